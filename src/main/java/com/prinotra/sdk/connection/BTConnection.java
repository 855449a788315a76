/*
 * Implements Connection over Bluetooth, using either a classic RFCOMM socket opened by the address
 * constructor or a UartService supplied through setUartService(). The I/O methods check the socket
 * first and fall back to the service only when no usable socket exists, so the socket path wins
 * when both are present. The constructor tries three ways to open the socket and closes each
 * failed attempt before the next. close() releases both the socket and the service.
 */
package com.prinotra.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 
 * 블루투스 연결에 관한 클래스
 * 
 */
public class BTConnection extends Connection {

    public static final int BLE_MIN_SDK_VERSION = Build.VERSION_CODES.KITKAT;

    private BluetoothAdapter                mAdapter;
    private BluetoothSocket                 mSocket;
    private BluetoothDevice                 mDevice;
    private InputStream                     mIs;
    ArrayList<Byte>                         mData;
    /**
     * Set only through setUartService(). It is still null during the constructor, so the
     * constructor's close() calls touch only the socket.
     */
    private UartService                     mUartService = null;

    private static final UUID               MY_UUID_INSECURE = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Leaves the socket and device null, so this instance works only through a UartService set
     * later. getInputStream() and getOutputStream() throw on the null socket.
     */
    public BTConnection() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * A null address skips all setup, leaving even mAdapter null.
     */
    public BTConnection(String address) throws Exception {
        if (address != null) {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
            // This call is outside the try, so an invalid address throws straight to the caller
            // with no fallback.
            mDevice = mAdapter.getRemoteDevice(address);

            try {
                mSocket = mDevice
                        .createRfcommSocketToServiceRecord(MY_UUID_INSECURE);
                mSocket.connect();
                mIs = mSocket.getInputStream();

            } catch (Exception e) {
                // Each socket that fails is closed before the next one replaces it or the last
                // failure propagates.
                close();
                try {
                    // Fall back to the hidden createRfcommSocket(int) on channel 1
                    Method mMethod = mDevice.getClass().getMethod(
                            "createRfcommSocket", new Class[] { int.class });
                    // The channel number 1 is passed to the method found by reflection on the
                    // device's class.
                    mSocket = (BluetoothSocket) mMethod.invoke(mDevice, 1);
                    mSocket.connect();
                    mIs = mSocket.getInputStream();
                }

                catch (Exception ee) {
                    close();
                    // Last resort: insecure RFCOMM socket
                    mSocket = mDevice
                            .createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
                    // Only this last attempt's IOException reaches the caller. Exceptions from the
                    // two earlier attempts are discarded.
                    try {
                        mSocket.connect();
                    } catch (IOException eee) {
                        close();
                        throw eee;
                    }
                    mIs = mSocket.getInputStream();
                }
            }
        }
    }

    public static boolean isEnableBluetooth() {
        boolean isEnable = false;
        try {
            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter() returns null on devices without Bluetooth. The resulting
            // exception is caught, so the method returns false.
            isEnable = mAdapter.isEnabled();
        } catch (Exception e) {
        }
        return isEnable;
    }

    @Override
    public void close() throws Exception {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // disconnect() and close() are tried separately, so a failure in one still lets the other
        // run.
        if (mUartService != null) {
            try {
                mUartService.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mUartService.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setUartService(UartService uartService) {
        mUartService = uartService;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // BluetoothSocket.isConnected() exists only from API 14, so on older versions the write
        // goes ahead whenever a socket with an output stream exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mSocket != null && mSocket.getOutputStream() != null && mSocket.isConnected()) {
                mSocket.getOutputStream().write(buffer);
                mSocket.getOutputStream().flush();
            } else if (mUartService != null) {
                mUartService.writeRXCharacteristic(buffer);
            }
        } else {
            if (mSocket != null && mSocket.getOutputStream() != null) {
                mSocket.getOutputStream().write(buffer);
                mSocket.getOutputStream().flush();
            } else if (mUartService != null) {
                mUartService.writeRXCharacteristic(buffer);
            }
        }
    }

    @Override
    public int available() throws IOException {
        int count = 0;
        if (mSocket != null && mSocket.getInputStream() != null) {
            // When a socket exists, its count is returned even if a service is also set.
            count = mSocket.getInputStream().available();
        } else if (mUartService != null) {
            return mUartService.available();
        }
        return count;
    }

    @Override
    public int read() throws IOException {
        // Stays 0 when neither a socket nor a service is present. A socket stream returns -1 at
        // end of stream.
        int data = 0;
        if (mSocket != null) {
            // Fetches and caches the stream when the constructor did not set it.
            if(mIs == null)
                mIs = mSocket.getInputStream();
            data = mIs.read();

        } else if (mUartService != null) {
            data = mUartService.read();
        }
        return data;
    }

    @Override
    public boolean isWriteAble() throws IOException {
        boolean isWriteAble = false;
        // True as soon as a socket or a service exists. Connection state is not checked here.
        if (mSocket != null && mSocket.getInputStream() != null) {
            isWriteAble = true;
        } else if (mUartService != null) {
            isWriteAble = true;
        }
        return isWriteAble;
    }

    @Override
    public String getDeviceName() {
        // Stays empty when neither a device nor a service is set. mDevice is set only by the
        // address constructor.
        String name = "";
        if (mDevice != null) {
            name = mDevice.getName();
        } else if (mUartService != null) {
            name = mUartService.getDeviceName();
        }
        return name;
    }

    @Override
    public boolean isTxBusy() {
        // Socket connections are never reported busy; only the service can report busy.
        boolean isBusy = false;
        if (mUartService != null) {
            isBusy = mUartService.isTxBusy();
        }
        return isBusy;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Needs the socket from the address constructor. Without one it throws
        // NullPointerException, and getOutputStream() below behaves the same way.
        return mSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

}
