/*
 * Declares only a subset of the error codes that the Hyphenate SDK defines.
 */
package com.hyphenate;

/** Part of the IM SDK stand-in: the error codes its calls and connection events report. */
public final class EMError {
    public static final int GENERAL_ERROR = 1;
    public static final int INVALID_USER_NAME = 101;
    public static final int INVALID_PASSWORD = 102;
    public static final int USER_NOT_LOGIN = 201;
    public static final int USER_AUTHENTICATION_FAILED = 202;
    public static final int USER_ALREADY_LOGIN = 200;
    public static final int USER_NOT_FOUND = 204;
    public static final int SERVER_NOT_REACHABLE = 300;
    public static final int GROUP_INVALID_ID = 600;
    public static final int GROUP_PERMISSION_DENIED = 603;
    public static final int MESSAGE_INVALID = 500;
    public static final int MESSAGE_RECALL_TIME_LIMIT = 504;
    public static final int FILE_NOT_FOUND = 400;

    private EMError() {
    }
}
