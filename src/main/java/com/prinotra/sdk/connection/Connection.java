/*
 * Abstract byte link that a subclass implements: bytes go out through write or getOutputStream and
 * come in through available and read or getInputStream, and setUartService hands in the
 * UartService the link works through.
 */
package com.prinotra.sdk.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * 로봇 제어기와의 연결 (BTConnection 이 구현)
 * 
 */
public abstract class Connection {

    public abstract void close() throws Exception;

    public abstract void setUartService(UartService uartService);

    public abstract void write(byte[] buffer) throws IOException;

    public abstract int available() throws IOException;

    public abstract int read() throws IOException;

    public abstract boolean isWriteAble() throws IOException;

    public abstract String getDeviceName();

    public abstract boolean isTxBusy();

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

}
