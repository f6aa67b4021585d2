/*
 * Maps text one character at a time. A character listed in the properties table is replaced by the
 * first character of its value, other characters in the common CJK range become the upper-case
 * initial of their first pinyin reading, and everything else passes through.
 */
package app.util;

import android.content.Context;

import java.util.Properties;

import net.sourceforge.pinyin4j.PinyinHelper;

public class CharConverter {
    private Properties charMap;

    public CharConverter(Context context) {
        charMap = DataRow.loadProperties(context);
    }
    public char convertChar(char c) {
        // The table wins over pinyin: a mapped '中' uses its table value, while an unmapped one
        // gives 'Z' from "zhong1".
        return hasMapping(c) ? charMap.getProperty(String.valueOf(c)).charAt(0) : isChinese(c) ? initialOf(c) : c;
    }

    /** The capital first letter of the character's first pinyin reading (pinyin4j), or the character itself. */
    private char initialOf(char c) {
        String[] readings = PinyinHelper.toHanyuPinyinStringArray(c);
        return readings == null || readings.length == 0 || readings[0].isEmpty() ? c : Character.toUpperCase(readings[0].charAt(0));
    }
    public String convert(String str) {
        StringBuilder result = new StringBuilder();
        for (int i = 0, len = str.length(); i<len;i++) {
            result.append(convertChar(str.charAt(i)));
        }
        return result.toString();
    }
    public boolean isChinese(char c) {
        // Covers U+4E00 to U+9FA5 only, so ideographs outside that range are returned unchanged
        // unless mapped.
        return (String.valueOf(c)).matches("[\\u4e00-\\u9fa5]");
    }

    public boolean hasMapping(char c) {
        return charMap.containsKey(String.valueOf(c));
    }
}
