/*
 * Declares a single no-argument operation, pushLocalSimCardInfo, for implementers to provide.
 */
package com.zy.callrecord.socket;

public interface SocketClientApi {
    void pushLocalSimCardInfo();
}
