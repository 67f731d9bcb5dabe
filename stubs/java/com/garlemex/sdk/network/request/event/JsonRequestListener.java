package com.garlemex.sdk.network.request.event;

/**
 * Stand-in for the Deezer SDK's JsonRequestListener (see DeezerConnect): a listener whose
 * results arrive parsed.
 */
public abstract class JsonRequestListener implements RequestListener {
}
