/*
 * Bridges a serial device to the ConnectHandle interface: a background thread, started by the
 * constructor, polls the port's input stream and passes each chunk of received bytes to the
 * registered consumer. While no connection is open, that thread blocks on the mIsConnected monitor
 * until onConnect opens the port and wakes it. Sends, connects and disconnects synchronize on the
 * handle itself, so the streams are not swapped during a write. release stops the loop, and
 * nothing sets mRunning back to true.
 */
package com.mitalor.connect.port;

import com.naz.serial.port.SerialPort;
import com.mitalor.reader.base.Consumer;
import com.mitalor.reader.communication.ConnectHandle;
import com.mitalor.reader.util.LLLog;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  串口处理
 */
public class SerialPortHandle extends Thread implements ConnectHandle {

    private String mPort;
    private int mBaud;
    /**
     * Reused read buffer, so each poll reads at most 1024 bytes.
     */
    private byte[] dataBuffer = new byte[1024];
    private final AtomicBoolean mIsConnected = new AtomicBoolean(false);
    /**
     * Starts true so the loop runs from construction, and only release clears it.
     */
    private final AtomicBoolean mRunning = new AtomicBoolean(true);
    private volatile OutputStream mOutputStream;
    private volatile InputStream mInputStream;
    private volatile Consumer<byte[]> mConsumer;
    private SerialPort mSerialPort;

    public SerialPortHandle(String port, int baud) {
        mPort = port;
        mBaud = baud;

        // The reading thread starts at once and waits in run until the first successful onConnect.
        start();
    }

    @Override
    public synchronized boolean onConnect() {

        // Closes any previous port and streams first, so a reconnect does not leave the old port
        // open.
        onDisconnect();

        try {
            mSerialPort = new SerialPort(new File(mPort), mBaud);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();

            // 连接成功
            mIsConnected.set(true);
            // The flag is set before notify, and run rechecks it under the same lock, so a notify
            // sent before the thread waits is not lost.
            synchronized (mIsConnected) {
                // 通知监听
                mIsConnected.notify();
            }
        } catch (Exception e) {
            mIsConnected.set(false);
            LLLog.w("PCLog_Can't connect because: " + e.getMessage());
        }

        // False when opening the port threw; the cause is only logged.
        return mIsConnected.get();
    }

    @Override
    public boolean isConnected() {
        return mIsConnected.get();
    }

    @Override
    public void onSend(byte[] bytes) throws Exception {
        synchronized (this) {
            // Requires a successful onConnect, since mOutputStream is null before one and after
            // onDisconnect.
            mOutputStream.write(bytes);
        }
    }

    @Override
    public void onReceive(Consumer<byte[]> consumer) {
        mConsumer = consumer;
    }

    @Override
    public void onDisconnect() {

        synchronized (this) {

            mIsConnected.set(false);
            // close 流
            close(mOutputStream, mInputStream);
            mInputStream = null;
            mOutputStream = null;

            // close 串口管理
            if (mSerialPort != null) {
                mSerialPort.close();
                mSerialPort = null;
            }
        }
    }

    private void close(Closeable... cs) {
        for (Closeable c : cs) {
            if (c != null) {
                try {
                    // Close failures are swallowed so the remaining streams still get closed.
                    c.close();
                } catch (Throwable e) {
                    // nothing
                }
            }
        }
    }

    @Override
    public void release() {
        mRunning.set(false);
        // The interrupt wakes the thread from wait or sleep so it sees mRunning cleared without
        // waiting for a connection.
        interrupt();
    }

    @Override
    public void run() {
        LLLog.w("PCLog_SerialPortThread_is_run");
        while (mRunning.get()) {
            // 如果没有连接上 则等待直到连接上
            if (!mIsConnected.get()) {
                synchronized (mIsConnected) {
                    try {
                        LLLog.w("serial wait...");
                        // Rechecked under the lock so the thread does not wait after onConnect has
                        // already notified.
                        if (!mIsConnected.get()) mIsConnected.wait();
                        LLLog.i("serial wait done");
                    } catch (Exception e) {
                        // nothing
                    }
                }
            }
            // Local copy so available, read and the later identity check all use the same stream
            // even if onConnect replaces the field.
            InputStream in = mInputStream;
            try {
                // 接收数据
                int available = in.available();
                if (available <= 0) {
                    // 休眠 防止cpu高负荷运转
                    try {
                        Thread.sleep(100);
                    } catch (Throwable e) {
                    }
                    continue;
                }
                // Example: with 3000 bytes available, 1024 are read now and the rest on later
                // passes.
                if (available > dataBuffer.length) available = dataBuffer.length;

                int readLen = in.read(dataBuffer, 0, available);
                // read may return fewer bytes than requested, so the copy is sized by readLen
                // rather than available.
                byte[] receiveBytes = new byte[readLen];
                System.arraycopy(dataBuffer, 0, receiveBytes, 0, readLen);

                // 回调给监听者
                if (mConsumer != null)
                    mConsumer.accept(receiveBytes);

            } catch (Exception e) {
                LLLog.w("PCLog_ReceiveThread_is_error: " + e.getMessage());
                // Sends the loop back to waiting until the next onConnect, unless one has already
                // replaced the stream.
                synchronized (this) {
                    if (in == mInputStream) mIsConnected.set(false);
                }
            }
        }

        LLLog.w("PCLog_ReceiveThread_is_finished");
    }
}
