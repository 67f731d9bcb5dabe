package com.garlemex.sdk.network.request.event;

/**
 * Stand-in for the Deezer SDK's class of this name (see DeezerConnect): the request failures
 * that BufferManager reports. The SDK's names are kept as they are.
 */
public enum Blues {
    NO_CONNECTION_FOR_REQUEST;

    public Exception toError() {
        return new Exception(name());
    }
}
