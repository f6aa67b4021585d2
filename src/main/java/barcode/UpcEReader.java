// Kept in zxing's package: the reader it extends has package-private members.
package com.google.zxing.oned;

import com.google.zxing.common.BitArray;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

/**
 * UPC-E reader built on the shared UPC/EAN decoder. It decodes six data digits, derives the number
 * system and check digit from their parity, and validates the checksum on the expanded UPC-A form.
 */
public final class UpcEReader
extends UPCEANReader {
    private static final int[] ones;
    static final int[][] encodingPatterns;
    /**
     * Scratch widths reused by decodeDigit; decodeMiddle resets them on each call.
     */
    private final int[] counters;

    public UpcEReader() {
        this.counters = new int[4];
    }

    /**
     * Expands UPC-E into UPC-A, and the input needs at least seven characters. Example: "01234565"
     * has data "123456" with last digit 6, so the default branch builds "0" + "12345" + "0000" +
     * "6", and the trailing "5" gives "012345000065".
     */
    public static String expandUpcE(String upce) {
        char last;
        char[] upceNumbersCharArray = new char[6];
        upce.getChars(1, 7, upceNumbersCharArray, 0);
        StringBuilder result = new StringBuilder(12);
        result.append(upce.charAt(0));
        switch (last = upceNumbersCharArray[5]) {
            case '0': 
            case '1': 
            case '2': {
                result.append(upceNumbersCharArray, 0, 2);
                result.append(last);
                result.append("0000");
                result.append(upceNumbersCharArray, 2, 3);
                break;
            }
            case '3': {
                result.append(upceNumbersCharArray, 0, 3);
                result.append("00000");
                result.append(upceNumbersCharArray, 3, 2);
                break;
            }
            case '4': {
                result.append(upceNumbersCharArray, 0, 4);
                result.append("00000");
                result.append(upceNumbersCharArray[4]);
                break;
            }
            default: {
                result.append(upceNumbersCharArray, 0, 5);
                result.append("0000");
                result.append(last);
            }
        }
        if (upce.length() >= 8) {
            result.append(upce.charAt(7));
        }
        return result.toString();
    }

    /**
     * Looks for the parity mask in both number-system rows. It prepends the row index as the
     * number-system digit and appends the column index as the check digit, and throws
     * NotFoundException when neither row matches.
     */
    private static void appendSystemAndCheckDigit(StringBuilder result, int lgPatternFound) throws NotFoundException {
        for (int numSys = 0; numSys <= 1; ++numSys) {
            for (int digit = 0; digit < 10; ++digit) {
                if (lgPatternFound != encodingPatterns[numSys][digit]) continue;
                result.insert(0, (char)(48 + numSys));
                result.append((char)(48 + digit));
                return;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    @Override
    protected int decodeMiddle(BitArray row, int[] startRange, StringBuilder result) throws NotFoundException {
        int[] counts = this.counters;
        counts[0] = 0;
        counts[1] = 0;
        counts[2] = 0;
        counts[3] = 0;
        int end = row.getSize();
        int rowOffset = startRange[1];
        int lgPatternFound = 0;
        // Stops early if the row ends before six digits are read.
        for (int i = 0; i < 6 && rowOffset < end; ++i) {
            int bestMatch = UPCEANReader.decodeDigit(row, this.counters, rowOffset, L_AND_G_PATTERNS);
            // A G-pattern match returns 10 or more, so % 10 recovers the digit.
            result.append((char)(48 + bestMatch % 10));
            for (int counter : this.counters) {
                // Moves past the widths just measured, to the start of the next digit.
                rowOffset += counter;
            }
            if (bestMatch < 10) continue;
            // The first digit maps to bit 5, so a G-pattern there adds 32 to the mask.
            lgPatternFound |= 1 << 5 - i;
        }
        UpcEReader.appendSystemAndCheckDigit(result, lgPatternFound);
        return rowOffset;
    }

    @Override
    protected boolean checkChecksum(String s) throws FormatException {
        // UPC-E carries the UPC-A checksum, so the check runs on the expanded string.
        return super.checkChecksum(UpcEReader.expandUpcE(s));
    }

    @Override
    protected int[] decodeEnd(BitArray row, int endStart) throws NotFoundException {
        // Matches the end guard in ones, with the flag set to true.
        return UPCEANReader.findGuardPattern(row, endStart, true, ones);
    }

    @Override
    BarcodeFormat getBarcodeFormat() {
        return BarcodeFormat.UPC_E;
    }

    static {
        ones = new int[]{1, 1, 1, 1, 1, 1};
        encodingPatterns = new int[][]{{56, 52, 50, 49, 44, 38, 35, 42, 41, 37}, {7, 11, 13, 14, 19, 25, 28, 21, 22, 26}};
    }
}
