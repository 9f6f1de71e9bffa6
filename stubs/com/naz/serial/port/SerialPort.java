// Stand-in for the outside serial-port driver library: hands the work on to jSerialComm.
package com.naz.serial.port;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private final com.fazecast.jSerialComm.SerialPort mPort;

    public SerialPort(File device, int baudrate) throws IOException {
        mPort = com.fazecast.jSerialComm.SerialPort.getCommPort(device.getPath());
        mPort.setBaudRate(baudrate);
        if (!mPort.openPort()) {
            throw new IOException("cannot open " + device);
        }
    }

    public InputStream getInputStream() {
        return mPort.getInputStream();
    }

    public OutputStream getOutputStream() {
        return mPort.getOutputStream();
    }

    public void close() {
        mPort.closePort();
    }
}
