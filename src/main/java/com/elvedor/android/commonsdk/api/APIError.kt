package com.elvedor.android.commonsdk.api

/**
 * The failures that API calls end with, as GlobalErrorProcessor maps them.
 */
sealed class APIError(message: String?, cause: Throwable?) : Exception(message, cause) {

    /** The server answered with a failure code (or an HTTP error code) and a message. */
    class ServerError(val errorCode: Int, val errorMsg: String) : APIError(errorMsg, null)

    /** The connection failed or timed out. */
    class ConnectFailedException(cause: Throwable) : APIError(cause.message, cause)

    /** Any other failure. */
    class NormalAPIException(message: String?, cause: Throwable?) : APIError(message, cause)
}
