/*
 * Defines a single exception type that carries its category as an integer error code instead of
 * using subclasses. Callers build it through the companion factory functions. Each factory fixes
 * one ErrorCode constant and forwards the message and cause to Exception.
 */
package com.ai.osmos.utils

/**
 * The constructor is protected, so outside code gets instances from the factories below.
 * timestampMs defaults to the wall-clock time at construction.
 */
class ExceptionHandler protected constructor(
    message: String?,
    cause: Throwable?,
    val errorCode: Int,
    val timestampMs: Long = System.currentTimeMillis()
) : Exception(message, cause) {

    /**
     * Each factory leaves cause null when it is omitted and keeps timestampMs at its default.
     */
    companion object {
        fun networkFailure(message: String?, cause: Throwable? = null) =
            ExceptionHandler(
                message, cause,
                errorCode = ErrorCode.ERROR_CODE_NETWORK_FAILURE
            )

        fun invalidConfig(message: String?, cause: Throwable? = null) =
            ExceptionHandler(
                message, cause,
                errorCode = ErrorCode.ERROR_CODE_INVALID_CONFIG
            )

        fun adLoadFailed(message: String?, cause: Throwable? = null) =
            ExceptionHandler(
                message, cause,
                errorCode = ErrorCode.ERROR_CODE_AD_LOAD_FAILED
            )

        fun playerError(message: String?, cause: Throwable? = null) =
            ExceptionHandler(
                message, cause,
                errorCode = ErrorCode.ERROR_CODE_PLAYER_ERROR
            )

        fun timeout(message: String?, cause: Throwable? = null) =
            ExceptionHandler(
                message, cause,
                errorCode = ErrorCode.ERROR_CODE_TIMEOUT
            )

        fun unknown(message: String?, cause: Throwable? = null) =
            ExceptionHandler(
                message, cause,
                errorCode = ErrorCode.ERROR_CODE_UNKNOWN
            )
    }
}
