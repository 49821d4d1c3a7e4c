/*
 * Outcome of an SDK call: OK, or an ERROR_ value naming which check or request failed.
 */
package com.sensetime.senseid.sdk.liveness.silent.common.type;

public enum ResultCode {
    OK,
    ERROR_LICENSE_FILE_NOT_FOUND,
    ERROR_CHECK_LICENSE_FAIL,
    ERROR_CHECK_CONFIG_FAIL,
    ERROR_WRONG_STATE,
    ERROR_API_KEY_SECRET,
    ERROR_NO_LISTENER_SET,
    ERROR_DETECT_FAIL,
    ERROR_NETWORK_FAIL,
    ERROR_SERVER
}
