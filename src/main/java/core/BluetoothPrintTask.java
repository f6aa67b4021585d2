package core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;

import printer.HtmlGenerator;
import printer.PrinterConnection;
import t1.CommandParams;

/**
 * Sends a task to a Bluetooth printer over the serial port profile. The address is the printer's
 * MAC address; a new address closes the old connection.
 */
public class BluetoothPrintTask extends PrinterConnection {
    public static final Factory FACTORY = new Factory();
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket;

    public BluetoothPrintTask(HtmlGenerator printerWriter) {
        super(printerWriter);
    }

    @Override
    public void open() {
        close();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IllegalStateException("蓝牙未开启");
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(getAddress());
            adapter.cancelDiscovery();
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            try {
                s.connect();
            } catch (IOException e) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // the connection is dropped either way
                }
                throw e;
            }
            socket = s;
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("连接打印机失败:" + getAddress(), e);
        }
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        if (socket == null) {
            throw new IOException("打印机未连接");
        }
        return socket.getOutputStream();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        if (socket == null) {
            throw new IOException("打印机未连接");
        }
        return socket.getInputStream();
    }

    @Override
    public void close() {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // the connection is dropped either way
            }
        }
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * The task starts with an empty 58mm GBK generator; callers set the real one with
         * setPrinterWriter.
         */
        public BluetoothPrintTask create() {
            return new BluetoothPrintTask(new CommandParams(PaperType.Type58, Charset.forName("GBK"), Collections.emptyList()));
        }
    }

    /**
     * Paper widths: characters of the normal font on one line, and printable dots per line.
     */
    public enum PaperType {
        Type58(58, 32, 384),
        Type80(80, 48, 576),
        Type110(110, 64, 768);

        private final int widthMm;
        private final int chars;
        private final int dots;

        PaperType(int widthMm, int chars, int dots) {
            this.widthMm = widthMm;
            this.chars = chars;
            this.dots = dots;
        }

        public int getWidthMm() {
            return widthMm;
        }

        public int getChars() {
            return chars;
        }

        public int getDots() {
            return dots;
        }
    }
}
