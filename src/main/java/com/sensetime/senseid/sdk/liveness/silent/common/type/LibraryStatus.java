package com.sensetime.senseid.sdk.liveness.silent.common.type;

/**
 * Life cycle of a library: IDLE until a handle is made, PREPARED after it, STARTED while frames
 * are taken, STOPPED after a run, ERROR when the engine refused a step.
 */
public enum LibraryStatus {
    IDLE, PREPARED, STARTED, STOPPED, ERROR
}
