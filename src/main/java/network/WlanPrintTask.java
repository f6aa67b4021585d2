/*
 * Drives one HTTP POST per open: open prepares the connection, openOutputStream gives the request
 * body, and openInputStream gives a stream that fetches the response only when first read. The
 * generator must finish writing the body before reading, and close disconnects.
 */
package network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import printer.HtmlGenerator;
import printer.PrinterConnection;

/**
 * Sends a task to a cloud printer service: the generator writes the form body of one POST to the
 * url and reads the service's reply.
 */
public class WlanPrintTask extends PrinterConnection {
    private HttpURLConnection connection;

    public WlanPrintTask(HtmlGenerator printerWriter, String url) {
        super(printerWriter);
        // The url is kept as the connection address, so open reads it back through getAddress.
        setAddress(url);
    }

    @Override
    public void open() {
        close();
        try {
            // A url whose scheme gives no HttpURLConnection fails the cast and a malformed url is
            // an IOException; both become IllegalStateException. openConnection does not connect
            // yet, so network errors show up on the stream calls.
            HttpURLConnection c = (HttpURLConnection) new URL(getAddress()).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection = c;
        } catch (IOException | ClassCastException e) {
            throw new IllegalStateException("无法连接云打印服务:" + getAddress(), e);
        }
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        if (connection == null) {
            throw new IOException("云打印服务未连接");
        }
        return connection.getOutputStream();
    }

    /**
     * The reply can only be read after the body is written, so the stream asks the connection
     * for it on the first read.
     */
    @Override
    public InputStream openInputStream() throws IOException {
        final HttpURLConnection c = connection;
        if (c == null) {
            throw new IOException("云打印服务未连接");
        }
        return new InputStream() {
            private InputStream reply;

            private InputStream reply() throws IOException {
                if (reply == null) {
                    // getResponseCode completes the request, so nothing can be added to the body
                    // after the first read; codes of 400 and up become an IOException that carries
                    // the code.
                    int code = c.getResponseCode();
                    if (code >= 400) {
                        throw new IOException("云打印服务返回 " + code);
                    }
                    reply = c.getInputStream();
                }
                return reply;
            }

            @Override
            public int read() throws IOException {
                return reply().read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return reply().read(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // Only a reply already fetched is closed; closing an unread stream does not send
                // the request.
                if (reply != null) {
                    reply.close();
                }
            }
        };
    }

    @Override
    public void close() {
        HttpURLConnection c = connection;
        connection = null;
        if (c != null) {
            c.disconnect();
        }
    }
}
