/*
 * Streams a file as a request body of Base64 text, encoding it in 510-byte chunks so the whole
 * file is never held in memory. The body length comes from a lazy counting pass in MyFunction that
 * repeats writeTo's chunking exactly, so contentLength matches the bytes written, at the cost of
 * reading the file twice. toString encodes the whole file at once with different flags, and that
 * is not what gets sent. Checked I/O exceptions are rethrown unchecked through sneakyThrow.
 */
package app.network;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public final class FileRequestBody extends RequestBody {
    // Bytes read per chunk; a multiple of 3, so full chunks encode to Base64 without padding
    private final int chunkSize;
    /**
     * Holds the Long from MyFunction. It is computed on the first contentLength call and then
     * reused, so later changes to the file are not reflected.
     */
    private final Lazy encodedLength$delegate;
    private final File file;

    public FileRequestBody(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        this.file = file;
        // 510 bytes are 170 three-byte groups, which encode to 680 Base64 characters plus the line
        // breaks the default flag adds.
        this.chunkSize = 510;
        this.encodedLength$delegate = LazyKt.lazy(new MyFunction());
    }


    // Counts the Base64 length of the file the same way writeTo encodes it
    public class MyFunction extends Lambda implements Function0 {
        public MyFunction() {
            super(0);

        }

        @Override
        public final Long invoke() {
            try {
                long encodedSize = 0;
                // A missing file or a directory counts as length 0, which matches writeTo sending
                // nothing in that case.
                if (FileRequestBody.this.getFile().exists() && !FileRequestBody.this.getFile().isDirectory()) {
                    FileInputStream stream = new FileInputStream(FileRequestBody.this.getFile());
                    try {
                        // Sized for one chunk plus the 0 to 2 bytes left over from the previous
                        // round, which are always moved to the front.
                        byte[] cache = new byte[(FileRequestBody.this.chunkSize + 2)];
                        byte[] binData = new byte[FileRequestBody.this.chunkSize];

                        int left = 0;
                        for (int read = stream.read(binData); read >= 0; read = stream.read(binData)) {
                            System.arraycopy(binData, 0, cache, left, read);
                            int limit = left + read;
                            // Rounds down to whole 3-byte groups. With 1 byte carried and 510
                            // read, limit is 511, 510 bytes are encoded and 1 is carried again.
                            // Reads may return fewer than 510 bytes, so a carry can occur mid-file
                            // too.
                            read = (limit / 3) * 3;
                            byte[] temp = Base64.encode(cache, 0, read, 0);
                            encodedSize += temp.length;
                            left = limit - read;
                            System.arraycopy(cache, read, cache, 0, left);
                        }
                        // The final 1 or 2 leftover bytes are encoded with padding.
                        if (left > 0) {
                            encodedSize += Base64.encode(cache, 0, left, 0).length;
                        }
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(stream, e);
                        throw e;
                    }
                    CloseableKt.closeFinally(stream, null);
                }
                return Long.valueOf(encodedSize);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }
    }

    private final long getEncodedLength() {
        return ((Number) this.encodedLength$delegate.getValue()).longValue();
    }

    @Override
    public String toString() {
        try {
            // Reads the entire file into memory and encodes it with flags 11 (URL_SAFE, NO_WRAP
            // and NO_PADDING), unlike the chunked body.
            if (this.file.exists()) {
                FileInputStream inputStream = new FileInputStream(this.file);
                String encodeToString;
                try {
                    encodeToString = Base64.encodeToString(ByteStreamsKt.readBytes(inputStream), 11);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(inputStream, e);
                    throw e;
                }
                CloseableKt.closeFinally(inputStream, null);
                Intrinsics.checkNotNullExpressionValue(encodeToString, "file.inputStream().use {\u2026ase64.URL_SAFE)\n        }");
                return encodeToString;
            } else {
                return "";
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void writeTo(BufferedSink bufferedSink) {
        try {
            Intrinsics.checkNotNullParameter(bufferedSink, "sink");
            if (this.file.exists() && !this.file.isDirectory()) {
                FileInputStream inputStream = new FileInputStream(this.file);
                try {
                    OutputStream outputStream = bufferedSink.outputStream();

                    byte[] cache = new byte[(this.chunkSize + 2)];
                    byte[] binData = new byte[this.chunkSize];
                    long encodedSize = 0;

                    int left = 0;
                    int read = inputStream.read(binData);
                    // Same chunking as MyFunction.invoke. Any change here must be mirrored there,
                    // or contentLength will disagree with the bytes sent.
                    while (read >= 0) {
                        System.arraycopy(binData, 0, cache, left, read);
                        int limit = left + read;
                        read = (limit / 3) * 3;
                        // Flag 0 is Base64.DEFAULT. Each chunk is encoded on its own with its own
                        // line breaks, so the output differs from encoding the whole file at once.
                        byte[] temp = Base64.encode(cache, 0, read, 0);
                        encodedSize += temp.length;
                        outputStream.write(temp);
                        // Flushing after every chunk pushes data to the sink as it is encoded
                        // rather than only at the end.
                        outputStream.flush();
                        left = limit - read;
                        System.arraycopy(cache, read, cache, 0, left);

                        read = inputStream.read(binData);
                    }
                    if (left > 0) {
                        byte[] temp = Base64.encode(cache, 0, left, 0);
                        encodedSize += temp.length;
                        outputStream.write(temp);
                        outputStream.flush();
                    }
                    System.out.println(encodedSize);

                    Unit unit = Unit.INSTANCE;
                } catch (Throwable e) {
                    CloseableKt.closeFinally(inputStream, e);
                    throw e;
                }
                CloseableKt.closeFinally(inputStream, null);
            } else {
                // Nothing is written for a missing file or a directory, giving an empty body of
                // length 0.
                bufferedSink.flush();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public long contentLength() {
        return getEncodedLength();
    }

    public final File getFile() {
        return this.file;
    }

    @Override
    public MediaType contentType() {
        // Labels the body form-urlencoded, although its content is the Base64 text from writeTo.
        MediaType parse = MediaType.Companion.parse("application/x-www-form-urlencoded");
        Intrinsics.checkNotNull(parse);
        return parse;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
