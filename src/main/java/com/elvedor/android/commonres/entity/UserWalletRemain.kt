/*
 * Holds wallet money and withdraw values as nullable strings; with no defaults, both must be
 * passed to the constructor.
 */
package com.elvedor.android.commonres.entity

data class UserWalletRemain(var money: String?, var withdraw: String?)
