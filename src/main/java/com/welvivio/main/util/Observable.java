package com.welvivio.main.util;

/**
 * Something whose observers are told of its events through {@link Observer#update}.
 */
public interface Observable {
    void addObserver(Observer observer);

    void deleteObserver(Observer observer);
}
