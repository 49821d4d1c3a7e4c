package com.sensetime.senseid.sdk.liveness.silent.common;

import android.text.TextUtils;

import com.sensetime.senseid.sdk.liveness.silent.SilentLivenessEngine;
import com.sensetime.senseid.sdk.liveness.silent.common.network.HttpResult;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ContentType;
import com.sensetime.senseid.sdk.liveness.silent.common.type.LibraryStatus;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;

/**
 * Base of the SDK's libraries: keeps the library status, checks the licence and makes the engine
 * handle.
 */
public abstract class FinanceLibrary {
    private volatile LibraryStatus mLibraryStatus = LibraryStatus.IDLE;

    /**
     * Set by a release.
     */
    protected volatile boolean mAbortRequest = false;

    protected abstract int createHandleMethod(String config);

    /**
     * The helper that makes the cloud calls.
     */
    protected abstract Object getHttpUtils();

    protected abstract void onNetworkFinished(HttpResult result, ContentType contentType);

    /**
     * Drops what the library holds of its caller (such as the listener).
     */
    protected abstract void releaseReferences();

    protected LibraryStatus getLibraryState() {
        return mLibraryStatus;
    }

    protected void changeLibraryStatus(LibraryStatus status) {
        mLibraryStatus = status;
    }

    /**
     * A missing licence gives ERROR_LICENSE_FILE_NOT_FOUND; a licence the engine refuses gives
     * ERROR_CHECK_LICENSE_FAIL.
     */
    protected ResultCode checkLicense(String license) {
        if (TextUtils.isEmpty(license)) {
            return ResultCode.ERROR_LICENSE_FILE_NOT_FOUND;
        }

        return SilentLivenessEngine.checkLicense(license) == 0 ? ResultCode.OK : ResultCode.ERROR_CHECK_LICENSE_FAIL;
    }

    /**
     * Makes the engine handle for the config: PREPARED and OK when it is made, ERROR and
     * ERROR_CHECK_CONFIG_FAIL when it is refused.
     */
    public ResultCode createHandle(String config) {
        if (createHandleMethod(config) != 0) {
            changeLibraryStatus(LibraryStatus.ERROR);
            return ResultCode.ERROR_CHECK_CONFIG_FAIL;
        }

        changeLibraryStatus(LibraryStatus.PREPARED);
        return ResultCode.OK;
    }
}
