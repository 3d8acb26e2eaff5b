// Stand-in for the key-manager client API's log hook (com.ingrian.internal.ilc.IngrianLogService):
// the application hands an implementation to IngrianProvider and the API sends its messages there.
package com.ingrian.internal.ilc;

/**
 * Receives the log messages of the key-manager client API (sessions, key look-ups, failed bulk
 * entries).
 */
public interface IngrianLogService {

    void debug(String message);

    void warn(String message);
}
