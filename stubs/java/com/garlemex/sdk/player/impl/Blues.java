package com.garlemex.sdk.player.impl;

import com.garlemex.sdk.player.event.BufferState;

/**
 * Stand-in for the Deezer SDK's base class of BufferManager (not served). The SDK's names are
 * kept as they are. Each report that a subclass makes is handed to the listener that the
 * buffer's user sets.
 */
public abstract class Blues {

    public interface Listener {
        void accordion(double percent);

        void accordion(Exception exception, double percent);

        void accordion(BufferState state, double percent);
    }

    private volatile Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract long accordion();

    public abstract void agogoBells();

    public abstract void bagpipes();

    protected void accordion(double percent) {
        if (listener != null) {
            listener.accordion(percent);
        }
    }

    protected void accordion(Exception exception, double percent) {
        if (listener != null) {
            listener.accordion(exception, percent);
        }
    }

    protected void accordion(BufferState state, double percent) {
        if (listener != null) {
            listener.accordion(state, percent);
        }
    }
}
