package com.welvivio.main.util;

/**
 * The joined party: its code, name and the streaming source its songs come from. The
 * no-argument form stands for "no party yet" and has neither code nor source.
 */
public class Party {

    public enum StreamingSource {
        SPOTIFY, DEEZER
    }

    private String code;
    private String name;
    private StreamingSource streamingSource;

    public Party() {
    }

    public Party(String code, String name, StreamingSource streamingSource) {
        this.code = code;
        this.name = name;
        this.streamingSource = streamingSource;
    }

    public String getCode() {
        return code;
    }

    public StreamingSource getStreamingSource() {
        return streamingSource;
    }
}
