/*
 * Named group holding a list of ImExprs, with every field defaulting to null.
 */
package com.elvedor.android.im.entity

data class ImExprGroup(var id: Int? = null, var name: String? = null, var exprs: List<ImExprs>? = null)
