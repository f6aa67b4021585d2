package app.util;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one baseline JPEG (YCbCr without subsampling, the standard Huffman tables, quantisation
 * tables scaled to the quality) whose rows arrive in several bitmaps, so an image far taller than
 * one bitmap can hold is never in memory at once. {@link #start} writes the headers for the whole
 * image, each {@link #writeFrame} encodes the next rows (rows that do not fill a row of 8x8 blocks
 * wait for the next frame) and {@link #finish} encodes the rest, repeating the last row, and ends
 * the file. The stream is not closed.
 */
public class JpegWriter {
    private static final int[] ZIGZAG = {
            0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
            12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
            35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
            58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63};
    private static final int[] LUMINANCE_QUANT = {
            16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
            14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
            18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
            49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99};
    private static final int[] CHROMINANCE_QUANT = {
            17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99,
            24, 26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99};
    // Huffman tables of the JPEG standard (annex K.3): code counts per length 1..16, then values
    private static final int[] DC_LUMINANCE_BITS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] DC_CHROMINANCE_BITS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
    private static final int[] DC_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private static final int[] AC_LUMINANCE_BITS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
    private static final int[] AC_LUMINANCE_VALUES = {
            0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
            0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
            0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
            0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
            0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
            0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
            0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
            0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
            0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
            0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
            0xf9, 0xfa};
    private static final int[] AC_CHROMINANCE_BITS = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
    private static final int[] AC_CHROMINANCE_VALUES = {
            0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
            0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
            0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
            0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
            0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
            0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
            0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
            0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
            0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
            0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
            0xf9, 0xfa};
    /** COS[u][x] = C(u) / 2 * cos((2x + 1) u pi / 16), one dimension of the 8x8 DCT. */
    private static final double[][] COS = new double[8][8];

    static {
        for (int u = 0; u < 8; u++) {
            for (int x = 0; x < 8; x++) {
                COS[u][x] = (u == 0 ? Math.sqrt(0.5) : 1) / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
    }

    private final OutputStream out;
    private final int[][] quant = new int[2][64];
    // [table][symbol]: the code and its length; tables 0/1 DC luminance/chrominance, 2/3 AC
    private final int[][] codes = new int[4][256];
    private final int[][] sizes = new int[4][256];
    private final int[] lastDc = new int[3];
    private int width;
    private int[] rows;
    private int rowCount;
    private int bitBuffer;
    private int bitCount;

    public JpegWriter(int quality, OutputStream out) {
        this.out = out;
        // the quality scaling of the IJG library: 50 gives the tables as they are
        int q = Math.max(1, Math.min(100, quality));
        int scale = q < 50 ? 5000 / q : 200 - 2 * q;
        for (int i = 0; i < 64; i++) {
            quant[0][i] = Math.max(1, Math.min(255, (LUMINANCE_QUANT[i] * scale + 50) / 100));
            quant[1][i] = Math.max(1, Math.min(255, (CHROMINANCE_QUANT[i] * scale + 50) / 100));
        }
        buildCodes(0, DC_LUMINANCE_BITS, DC_VALUES);
        buildCodes(1, DC_CHROMINANCE_BITS, DC_VALUES);
        buildCodes(2, AC_LUMINANCE_BITS, AC_LUMINANCE_VALUES);
        buildCodes(3, AC_CHROMINANCE_BITS, AC_CHROMINANCE_VALUES);
    }

    /** Writes the headers of an image of this size (each at most 65535 pixels). */
    public void start(int width, int height) throws IOException {
        if (width <= 0 || height <= 0 || width > 0xFFFF || height > 0xFFFF) {
            throw new IllegalArgumentException("JPEG size out of range: " + width + "x" + height);
        }
        this.width = width;
        rows = new int[8 * width];
        rowCount = 0;
        lastDc[0] = lastDc[1] = lastDc[2] = 0;
        bitBuffer = 0;
        bitCount = 0;
        writeMarker(0xD8);
        // JFIF APP0: version 1.1, no density unit, 1:1, no thumbnail
        writeMarker(0xE0);
        writeShort(16);
        out.write(new byte[]{'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});
        for (int t = 0; t < 2; t++) {
            writeMarker(0xDB);
            writeShort(67);
            out.write(t);
            for (int k = 0; k < 64; k++) out.write(quant[t][ZIGZAG[k]]);
        }
        writeMarker(0xC0);
        writeShort(17);
        out.write(8);
        writeShort(height);
        writeShort(width);
        out.write(3);
        for (int c = 0; c < 3; c++) {
            out.write(c + 1);
            out.write(0x11);
            out.write(c == 0 ? 0 : 1);
        }
        writeHuffmanTable(0x00, DC_LUMINANCE_BITS, DC_VALUES);
        writeHuffmanTable(0x10, AC_LUMINANCE_BITS, AC_LUMINANCE_VALUES);
        writeHuffmanTable(0x01, DC_CHROMINANCE_BITS, DC_VALUES);
        writeHuffmanTable(0x11, AC_CHROMINANCE_BITS, AC_CHROMINANCE_VALUES);
        writeMarker(0xDA);
        writeShort(12);
        out.write(3);
        for (int c = 0; c < 3; c++) {
            out.write(c + 1);
            out.write(c == 0 ? 0x00 : 0x11);
        }
        out.write(new byte[]{0, 63, 0});
    }

    /**
     * Encodes the rows of the bitmap as the next rows of the image. A narrower bitmap has its last
     * column repeated, a wider one is cut to the image width.
     */
    public void writeFrame(Bitmap frame) throws IOException {
        int used = Math.min(frame.getWidth(), width);
        for (int y = 0; y < frame.getHeight(); y++) {
            int offset = rowCount * width;
            frame.getPixels(rows, offset, width, 0, y, used, 1);
            for (int x = used; x < width; x++) rows[offset + x] = rows[offset + used - 1];
            if (++rowCount == 8) encodeBlockRow();
        }
    }

    /** Encodes the rows still waiting, ends the entropy data and writes the end marker. */
    public void finish() throws IOException {
        if (rowCount > 0) {
            for (int r = rowCount; r < 8; r++) {
                System.arraycopy(rows, (rowCount - 1) * width, rows, r * width, width);
            }
            encodeBlockRow();
        }
        // the last byte is filled up with 1 bits
        if (bitCount > 0) writeBits(0x7F, 7);
        writeMarker(0xD9);
        out.flush();
    }

    private void encodeBlockRow() throws IOException {
        double[][] block = new double[3][64];
        int[] coefficients = new int[64];
        for (int bx = 0; bx < width; bx += 8) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    int pixel = rows[y * width + Math.min(bx + x, width - 1)];
                    int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
                    block[0][y * 8 + x] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
                    block[1][y * 8 + x] = -0.168736 * r - 0.331264 * g + 0.5 * b;
                    block[2][y * 8 + x] = 0.5 * r - 0.418688 * g - 0.081312 * b;
                }
            }
            for (int c = 0; c < 3; c++) {
                transform(block[c], quant[c == 0 ? 0 : 1], coefficients);
                encodeBlock(coefficients, c, c == 0 ? 0 : 1);
            }
        }
        rowCount = 0;
    }

    /** The quantised DCT of the block, in zigzag order. */
    private static void transform(double[] block, int[] table, int[] result) {
        double[] temp = new double[64];
        for (int y = 0; y < 8; y++) {
            for (int u = 0; u < 8; u++) {
                double sum = 0;
                for (int x = 0; x < 8; x++) sum += COS[u][x] * block[y * 8 + x];
                temp[y * 8 + u] = sum;
            }
        }
        for (int k = 0; k < 64; k++) {
            int index = ZIGZAG[k], v = index / 8, u = index % 8;
            double sum = 0;
            for (int y = 0; y < 8; y++) sum += COS[v][y] * temp[y * 8 + u];
            result[k] = (int) Math.round(sum / table[index]);
        }
    }

    private void encodeBlock(int[] coefficients, int component, int table) throws IOException {
        int diff = coefficients[0] - lastDc[component];
        lastDc[component] = coefficients[0];
        writeValue(table, 0, diff);
        int run = 0;
        for (int k = 1; k < 64; k++) {
            if (coefficients[k] == 0) {
                run++;
                continue;
            }
            while (run > 15) {
                // ZRL: sixteen zeros
                writeBits(codes[table + 2][0xF0], sizes[table + 2][0xF0]);
                run -= 16;
            }
            writeValue(table + 2, run << 4, coefficients[k]);
            run = 0;
        }
        // EOB when the block ends in zeros
        if (run > 0) writeBits(codes[table + 2][0], sizes[table + 2][0]);
    }

    /** The code of the symbol (its low 4 bits replaced by the value's bit count), then the value bits. */
    private void writeValue(int table, int symbol, int value) throws IOException {
        int magnitude = Math.abs(value), category = 0;
        while (magnitude > 0) {
            category++;
            magnitude >>= 1;
        }
        writeBits(codes[table][symbol | category], sizes[table][symbol | category]);
        if (category > 0) writeBits(value < 0 ? value - 1 : value, category);
    }

    private void writeBits(int bits, int count) throws IOException {
        bitBuffer = (bitBuffer << count) | (bits & ((1 << count) - 1));
        bitCount += count;
        while (bitCount >= 8) {
            int b = (bitBuffer >> (bitCount - 8)) & 0xFF;
            out.write(b);
            // a 0xFF byte in the entropy data is followed by a stuffed 0
            if (b == 0xFF) out.write(0);
            bitCount -= 8;
        }
        bitBuffer &= (1 << bitCount) - 1;
    }

    private void buildCodes(int table, int[] bits, int[] values) {
        int code = 0, k = 0;
        for (int length = 1; length <= 16; length++) {
            for (int i = 0; i < bits[length - 1]; i++) {
                codes[table][values[k]] = code++;
                sizes[table][values[k]] = length;
                k++;
            }
            code <<= 1;
        }
    }

    private void writeHuffmanTable(int classAndId, int[] bits, int[] values) throws IOException {
        writeMarker(0xC4);
        writeShort(2 + 1 + 16 + values.length);
        out.write(classAndId);
        for (int b : bits) out.write(b);
        for (int v : values) out.write(v);
    }

    private void writeMarker(int marker) throws IOException {
        out.write(0xFF);
        out.write(marker);
    }

    private void writeShort(int value) throws IOException {
        out.write(value >> 8);
        out.write(value & 0xFF);
    }
}
