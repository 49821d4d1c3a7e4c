package com.sensetime.senseid.sdk.liveness.silent.common.network;

import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;

/**
 * One cloud answer: the code for its HTTP status (or for the failure to get one) and its body.
 */
public class HttpResult {
    private final ResultCode mResultCode;
    private final String mResultData;

    public HttpResult(ResultCode resultCode, String resultData) {
        mResultCode = resultCode;
        mResultData = resultData;
    }

    public ResultCode getResultCode() {
        return mResultCode;
    }

    /**
     * The body of a 200 answer; null otherwise.
     */
    public String getResultData() {
        return mResultData;
    }
}
