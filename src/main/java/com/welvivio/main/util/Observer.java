package com.welvivio.main.util;

/**
 * Told of an {@link Observable}'s events; arg names the event.
 */
public interface Observer {
    void update(Observable observable, Object arg);
}
