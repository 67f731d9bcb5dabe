/*
 * Common entry point that each song search back end implements.
 */
package com.welvivio.main.util.songdb;

public interface ISongDatabaseConnection {
    void search(String clean);
}
