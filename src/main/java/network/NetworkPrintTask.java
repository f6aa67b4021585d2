/*
 * Holds one TCP socket to a printer: open closes any earlier socket and connects to the address
 * and port, the stream getters hand out that socket's streams, and close drops it.
 */
package network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import printer.HtmlGenerator;
import printer.PrinterConnection;

/**
 * Sends a task to a network printer over a TCP socket on the given port. The address is the
 * printer's host name or IP address.
 */
public class NetworkPrintTask extends PrinterConnection {
    /**
     * Serves as both the connect timeout and the read timeout, so a printer that stops answering
     * makes a read fail with SocketTimeoutException after ten seconds.
     */
    private static final int TIMEOUT_MS = 10000;
    private final int port;
    private Socket socket;

    public NetworkPrintTask(HtmlGenerator printerWriter, int port) {
        super(printerWriter);
        this.port = port;
    }

    public final int getPort() {
        return port;
    }

    @Override
    public void open() {
        close();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(getAddress(), port), TIMEOUT_MS);
            s.setSoTimeout(TIMEOUT_MS);
            socket = s;
        } catch (IOException | IllegalArgumentException e) {
            try {
                s.close();
            } catch (IOException ignored) {
                // nothing was opened
            }
            throw new IllegalStateException("连接打印机失败:" + getAddress() + ":" + port, e);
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
        // The field is cleared before closing, so a second close does nothing and a later open
        // starts from no socket.
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // the connection is dropped either way
            }
        }
    }
}
