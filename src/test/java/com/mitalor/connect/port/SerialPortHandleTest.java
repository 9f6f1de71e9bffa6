/*
 * Uses socat to create two linked pseudo-terminals and opens the handle on one link while the test
 * reads and writes the other as the device. setUp waits for both links, opens the device end and
 * installs a receive callback that collects bytes and records the largest chunk delivered in one
 * call. The tests cover connecting, sending, receiving, reconnecting and thread shutdown, and
 * tearDown disconnects, releases and kills socat.
 */
package com.mitalor.connect.port;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Drives SerialPortHandle on one end of a socat pty pair; the test plays the device on the other.
 */
public class SerialPortHandleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Process socat;
    private FileInputStream fromDevice;
    private FileOutputStream toDevice;
    private SerialPortHandle handle;
    /**
     * The receive callback writes here while test threads read it; ByteArrayOutputStream methods
     * are synchronized.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Largest byte count handed to the callback in one call.
     */
    private final AtomicInteger largestPass = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        File a = new File(tmp.getRoot(), "ttyA"), b = new File(tmp.getRoot(), "ttyB");
        // raw,echo=0 makes the ptys pass bytes unchanged and not echo them back.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        // socat creates the links after start returns, so opening them before they exist would
        // throw FileNotFoundException.
        await(() -> a.exists() && b.exists());
        fromDevice = new FileInputStream(b);
        toDevice = new FileOutputStream(b);
        handle = new SerialPortHandle(a.getPath(), 115200);
        handle.onReceive(bytes -> {
            received.write(bytes, 0, bytes.length);
            largestPass.accumulateAndGet(bytes.length, Math::max);
        });
    }

    @After
    public void tearDown() throws Exception {
        handle.onDisconnect();
        handle.release();
        fromDevice.close();
        toDevice.close();
        socat.destroy();
    }

    /**
     * Polls every 20 ms and fails the test if the condition is still false after about 5 seconds.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void connect() {
        assertTrue(handle.onConnect());
        assertTrue(handle.isConnected());

        SerialPortHandle missing = new SerialPortHandle(tmp.getRoot() + "/none", 115200);
        assertFalse(missing.onConnect());
        assertFalse(missing.isConnected());
        missing.release();
    }

    @Test
    public void send() throws Exception {
        handle.onConnect();
        handle.onSend("ab".getBytes());
        handle.onSend("cd".getBytes());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // The two sends may arrive across several polls, so each poll drains all available bytes
        // until four have arrived.
        await(() -> {
            while (fromDevice.available() > 0) got.write(fromDevice.read());
            return got.size() >= 4;
        });
        assertEquals("abcd", got.toString());
    }

    @Test
    public void receive() throws Exception {
        handle.onConnect();
        byte[] sent = new byte[3000];
        // Casting to byte wraps every 256, giving a repeating 0 to 255 pattern in which lost or
        // reordered bytes show up.
        for (int i = 0; i < sent.length; i++) sent[i] = (byte) i;
        toDevice.write(sent);
        await(() -> received.size() >= sent.length);
        assertArrayEquals(sent, received.toByteArray());
        // With at most 1024 bytes per call, the 3000 bytes need at least three callback calls.
        assertTrue(largestPass.get() <= 1024);
    }

    @Test
    public void disconnectAndConnectAgain() throws Exception {
        handle.onConnect();
        handle.onDisconnect();
        assertFalse(handle.isConnected());
        // Once disconnected, sending must throw.
        assertThrows(Exception.class, () -> handle.onSend("x".getBytes()));

        assertTrue(handle.onConnect());
        toDevice.write("again".getBytes());
        // Exact equality also checks that no other bytes were delivered around the reconnect.
        await(() -> received.toString().equals("again"));
    }

    @Test
    public void releaseEndsTheReceiveThread() throws Exception {
        SerialPortHandle waiting = new SerialPortHandle(tmp.getRoot() + "/none", 115200);
        // A handle that never connected still runs its thread into WAITING, and release must let
        // it end within 2 seconds.
        await(() -> waiting.getState() == Thread.State.WAITING);
        waiting.release();
        waiting.join(2000);
        assertFalse(waiting.isAlive());

        // The same must hold for a connected handle.
        handle.onConnect();
        handle.release();
        handle.join(2000);
        assertFalse(handle.isAlive());
    }
}
