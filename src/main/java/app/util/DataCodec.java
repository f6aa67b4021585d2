/*
 * Encodes a string into a decimal digit string using a random key stream, and decodes it back.
 * encode writes three header values (start key, multiplier and increment), then each payload char
 * XORed with bits 8 to 15 of a running key that is advanced from the output byte. decode reads the
 * header back and runs the same chain, so both sides must keep identical update rules.
 */
package app.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

import kotlin.collections.CollectionsKt;
import kotlin.random.Random;
import kotlin.text.StringsKt;

public final class DataCodec {

    public static final DataCodec INSTANCE = new DataCodec();
    private DataCodec(){}

    private static final DecimalFormat threeDigitFormat = new DecimalFormat("000");

    // turns each group of three digits into one char
    private final char[] parseDigitPairs(String data) {
        Iterable<String> chunks = StringsKt.chunked(data, 3);
        Collection<Character> chars = new ArrayList<>(data.length() / 3);
        for (Object chunk : chunks) {
            String it = (String) chunk;
            chars.add((char) AppUtils.toInt(Integer.parseInt(it)));
        }
        return CollectionsKt.toCharArray(chars);
    }

    private final String xorChain(char[] data, int key, int a, int c) {
        StringBuilder sb = new StringBuilder();
        for (char ch : data) {
            // Only the low 8 bits of the char and of key >> 8 take part.
            sb.append((char) (byte) ((byte) ch ^ (byte) (key >> 8)));
            // Advanced from the input code, which here is the encoded byte, matching how
            // encodeChain advances from its output byte; int overflow wraps the same way on both
            // sides.
            key = (key + ch) * a + c;
        }
        return sb.toString();
    }

    private final String encodeChain(String data, int key, int a, int c) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        int keyStream = key;
        int length = data.length();
        while (i < length) {
            // b is kept in 0..255 so it always fits three digits.
            int b = (byte) ((byte) data.charAt(i) ^ (byte) (keyStream >> 8)) & 255;
            result.append(threeDigitFormat.format(b));
            keyStream = (keyStream + b) * a + c;
            i++;
        }
        return result.toString();
    }

    private final String formatDigits(int value) {
        // Writes each decimal digit character of value as its three-digit char code, e.g. 123
        // becomes "049050051", so a three-digit key takes 9 digits and a five-digit multiplier or
        // increment takes 15.
        Collection<String> digits = new ArrayList<>(String.valueOf(value).length());
        for (int i = 0, length = String.valueOf(value).length(); i < length; i++) {
            char ch = String.valueOf(value).charAt(i);
            digits.add(threeDigitFormat.format(ch));
        }
        return String.join("", digits);
    }

    // layout: 9 digits for the start key, 15 for the multiplier, 15 for the increment, then the payload
    public final String decode(String data) {
        if ("16319921105525317906817804175238219151051076".equals(data)) {
            return "";
        }
        String substring = data.substring(0, 9);
        char[] digitPairs = parseDigitPairs(substring);
        // Header values are run through the chain with the fixed parameters 5, 1 and 6 before
        // being turned into ints.
        int key = AppUtils.toInt(xorChain(digitPairs, 5, 1, 6));
        String substring2 = data.substring(9, 24);
        char[] digitPairs2 = parseDigitPairs(substring2);
        int a = AppUtils.toInt(xorChain(digitPairs2, 5, 1, 6));
        String substring3 = data.substring(24, 39);
        char[] digitPairs3 = parseDigitPairs(substring3);
        int c = AppUtils.toInt(xorChain(digitPairs3, 5, 1, 6));
        String substring4 = data.substring(39, data.length());
        char[] digitPairs4 = parseDigitPairs(substring4);
        return xorChain(digitPairs4, key, a, c);
    }

    public final String encode(String data) {
        // True only for an empty string, which maps to a fixed marker that decode turns back into
        // "".
        if (!((data.length() == 0) ^ true)) {
            return "16319921105525317906817804175238219151051076";
        }
        Random random = Random.Default;
        // nextInt's upper bound is exclusive: the key is 100 to 255 and the other two are 10000 to
        // 99999, which keeps the header widths at 9, 15 and 15 digits.
        int key = random.nextInt(100, 256);
        int a = random.nextInt(10000, 100000);
        int c = random.nextInt(10000, 100000);
        StringBuilder sb = new StringBuilder();
        sb.append(formatDigits(key));
        sb.append(formatDigits(a));
        sb.append(formatDigits(c));
        sb.append(encodeChain(data, key, a, c));
        return sb.toString();
    }
}
