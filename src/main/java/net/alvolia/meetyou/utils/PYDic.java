/*
 * Maps characters to pinyin with pinyin4j, set to lower case, no tones and v for ü, while ASCII
 * letters map to themselves. This per-character pinyin feeds an index letter, a numeric sort key,
 * and the spelling and initials of whole strings.
 */
package net.alvolia.meetyou.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of names, for the A-Z index, sorting and search.
 */
public class PYDic {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Lower-case pinyin of a Chinese character, the lower-cased letter itself, or null.
     */
    private static String pinyin(char c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toLowerCase(c));
        }
        try {
            String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            // A character with several readings yields its first one; non-Chinese characters give
            // null here.
            return all == null || all.length == 0 ? null : all[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }

    /**
     * The upper-case initial, or '#' for anything without one.
     */
    public static char getChar(char c) {
        String py = pinyin(c);
        return py == null ? '#' : Character.toUpperCase(py.charAt(0));
    }

    /**
     * Sort key: pinyin spelling order, characters without pinyin after all of them.
     */
    public static int getKey(char c) {
        String py = pinyin(c);
        if (py == null) {
            // 27^4 = 531441 is above the largest pinyin key, 531440 for "zzzz", so these sort
            // after all pinyin, ordered by char code among themselves.
            return 27 * 27 * 27 * 27 + c;
        }
        int key = 0;
        // Packs the first four letters in base 27, with a=1 and padding 0. "li" gives
        // ((12*27+9)*27)*27 = 242757, and shorter spellings sort before longer ones; "zhuang" and
        // "zhuan" both key on "zhua" and tie.
        for (int i = 0; i < 4; i++) {
            key = key * 27 + (i < py.length() ? py.charAt(i) - 'a' + 1 : 0);
        }
        return key;
    }

    public static String getPYString(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String py = pinyin(text.charAt(i));
            // Other characters are kept, lower-cased: "李a1" gives "lia1".
            builder.append(py == null ? String.valueOf(Character.toLowerCase(text.charAt(i))) : py);
        }
        return builder.toString();
    }

    public static String getIndexString(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char index = getChar(text.charAt(i));
            // Characters without pinyin stay as themselves in upper case, so "李a1" gives "LA1".
            builder.append(index == '#' ? Character.toUpperCase(text.charAt(i)) : index);
        }
        return builder.toString();
    }
}
