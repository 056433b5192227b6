/*
 * Top-level integer constants, importable without any holder object.
 */
package com.elvedor.android.commonsdk.api

const val HTTP_CODE_SUCCESSFUL = 10000

const val AUTH_CODE_INVALID = 40002
