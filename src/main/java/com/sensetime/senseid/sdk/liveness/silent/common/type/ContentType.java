package com.sensetime.senseid.sdk.liveness.silent.common.type;

/**
 * Marks what a library sends to the cloud, so that it comes back with the network result.
 */
public interface ContentType {
}
