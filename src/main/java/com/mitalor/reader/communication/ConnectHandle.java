/*
 * Contract for a byte connection: connect, send, receive through a callback, disconnect, release.
 */
package com.mitalor.reader.communication;

import com.mitalor.reader.base.Consumer;

/**
 *  连接处理
 */
public interface ConnectHandle {

    boolean onConnect();

    boolean isConnected();

    void onSend(byte[] bytes) throws Exception;

    void onReceive(Consumer<byte[]> consumer);

    void onDisconnect();

    void release();
}
