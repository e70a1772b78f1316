package com.ai.osmos.utils

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * OSMOS SDK Error Codes
 *
 * All error codes range from 1001 onward.
 * These errors are used to categorize failures
 * in ad operations, network issues, and SDK behavior.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ErrorCode {
    /**
     * With SOURCE retention the annotation is gone at runtime. These are plain Ints usable
     * anywhere, numbered consecutively 1001–1006.
     */
    companion object {
        const val ERROR_CODE_NETWORK_FAILURE = 1001
        const val ERROR_CODE_INVALID_CONFIG = 1002
        const val ERROR_CODE_AD_LOAD_FAILED = 1003
        const val ERROR_CODE_PLAYER_ERROR = 1004
        const val ERROR_CODE_TIMEOUT = 1005
        const val ERROR_CODE_UNKNOWN = 1006
    }
}
