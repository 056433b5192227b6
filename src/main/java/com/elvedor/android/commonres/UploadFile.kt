/*
 * Wraps the nullable url that an upload response carries as its data.
 */
package com.elvedor.android.commonres

data class UploadFile(var url: String?)
