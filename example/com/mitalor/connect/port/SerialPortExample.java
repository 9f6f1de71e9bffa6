/*
 * Command-line demo that opens the serial port named by the first argument at the baud rate given
 * by the second. It prints each received chunk to standard output and sends each line read from
 * standard input. At end of input it disconnects, and it releases the handle whether or not the
 * connection succeeded.
 */
package com.mitalor.connect.port;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 *  示例: java SerialPortExample <port> <baud>
 */
public class SerialPortExample {

    public static void main(String[] args) throws Exception {
        SerialPortHandle handle = new SerialPortHandle(args[0], Integer.parseInt(args[1]));
        handle.onReceive(bytes -> System.out.print(new String(bytes)));
        boolean connected = handle.onConnect();
        System.out.println("onConnect: " + connected);
        if (connected) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                // readLine strips the line terminator, so a newline is added back before the
                // platform-charset bytes are sent.
                handle.onSend((line + "\n").getBytes());
            }
            handle.onDisconnect();
        } else {
            System.out.println("Can't connect to " + args[0]);
        }
        handle.release();
    }
}
