package com.garlemex.sdk.network.request.event;

/**
 * Stand-in for the Deezer SDK's RequestListener (see DeezerConnect).
 */
public interface RequestListener {
    void onResult(Object result, Object requestId);

    void onUnparsedResult(String requestResponse, Object requestId);

    void onException(Exception exception, Object requestId);
}
