/*
 * Static text helpers: conversions between Bundle, JSONObject and Map, word capitalising, contact
 * initials, pinyin transliteration, URL encoding and a URL-safe Base64 pair. The only shared state
 * is the pinyin output formats set up once in the static block. getContactInitials is the largest
 * piece: it sorts a display name into all-ASCII, all-non-ASCII and mixed cases and, depending on
 * where the non-ASCII characters fall, picks an uppercase tag of at most two characters, or the
 * last three characters of a numeric name.
 */
package org.norlevan.ngn.utils;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.google.common.base.CharMatcher;
import com.vdurmont.emoji.EmojiParser;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.model.NgnContact;

abstract public class StringUtil {

    /**
     * Built once in the static block and reused on every call: readings without tone marks, and
     * readings with tone numbers.
     */
    private static HanyuPinyinOutputFormat plainPinyinFormat, tonePinyinFormat;

    static {
        plainPinyinFormat = new HanyuPinyinOutputFormat();
        plainPinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        tonePinyinFormat = new HanyuPinyinOutputFormat();
        tonePinyinFormat.setToneType(HanyuPinyinToneType.WITH_TONE_NUMBER);
    }

    /**
     * Null or empty bundles give null rather than an empty object; every value is stored as its
     * String.valueOf text, so a null value becomes "null" and numbers lose their type.
     */
    public static JSONObject bundleToJson(Bundle bundle) {
        if (bundle == null || bundle.isEmpty())
            return null;
        try {
            JSONObject ret = new JSONObject();
            for (String key : bundle.keySet()) {
                ret.put(key, String.valueOf(bundle.get(key)));
            }
            return ret;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Debug text in the form "---{a = 1;b = null;}---", with fixed messages for a null or an empty
     * bundle.
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        sb.append("---{");
        if (bundle == null) {
            sb.append("Bundle is null!");
        } else {
            if (!bundle.isEmpty()) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    sb.append(key).append(" = ").append(value != null ? value.toString() : "null").append(";");
                }
            } else {
                sb.append("Bundle is empty!");
            }
        }
        sb.append("}---");
        return sb.toString();
    }

    public static String capitalizeWords(String string) {
        return capitalizeWordsBy(string, null);
    }

    /**
     * Title-cases the first character and each character after a delimiter, leaving the rest as
     * they are; null delims means whitespace. "hello wORLD" gives "Hello WORLD", and with delims
     * {'-'} "jean-luc x" gives "Jean-Luc x". Null or empty input is returned unchanged.
     */
    public static String capitalizeWordsBy(String string, char[] delims) {
        if ((string == null) || (string.length() == 0)) {
            return string;
        }
        int len = string.length();
        StringBuffer sb = new StringBuffer(len);
        boolean upper = true;
        for (int i = 0; i < len; i++) {
            char ch = string.charAt(i);
            boolean isDelim = false;
            int de = (delims != null) ? delims.length : 0;
            if (delims != null) {
                for (int j = 0; j < de; j++) {
                    if (ch == delims[j]) {
                        isDelim = true;
                        break;
                    }
                }
            } else {
                isDelim = Character.isWhitespace(ch);
            }

            if (isDelim) {
                sb.append(ch);
                upper = true;
            } else if (upper) {
                sb.append(Character.toTitleCase(ch));
                upper = false;
            } else {
                sb.append(ch);
            }

        }

        return sb.toString();
    }

    /**
     * True only when no character is ASCII, so an empty array gives true and ['é', 'a'] gives
     * false.
     */
    public static boolean allNonAscii(char[] chars) {
        boolean allNonAscii = true;
        for (char ch : chars) {
            if (CharMatcher.ascii().matchesAllOf(String.valueOf(ch))) {
                allNonAscii = false;
            }
        }
        return allNonAscii;
    }

    /**
     * Returns -1, 0 or 1 by comparison, avoiding the overflow that lhs - rhs could cause for
     * far-apart values.
     */
    public static int compareLong(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /**
     * Concatenates with no separator; a null or empty array gives an empty string, so toPinyin
     * appends nothing when PinyinHelper returns null.
     */
    private static String joinStrings(String[] strings) {
        StringBuilder result = new StringBuilder();
        if (strings != null && strings.length > 0)
            for (int i = 0; i < strings.length; i++)
                result.append(strings[i]);
        return result.toString();
    }

    /**
     * Copies each top-level key with its own type where Bundle has a matching put method;
     * JSONObject.NULL, nested objects, arrays and other numbers are stored as their toString text.
     * A key that fails to read is skipped.
     */
    public static Bundle jsonToBundle(final JSONObject json) {
        Bundle bundle = new Bundle();
        for (final String key : new Iterable<String>() {

            public Iterator<String> iterator() {
                return json.keys();
            }
        }) {
            Object value;
            try {
                value = json.get(key);
                if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else {
                    bundle.putString(key, value.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bundle;
    }

    /**
     * The raw map is cast to String entries, so every key and value must be a String; anything
     * else fails with ClassCastException when passed to putString.
     */
    public static Bundle mapToBundle(Map map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> pair : ((Set<Map.Entry<String, String>>) map.entrySet())) {
            bundle.putString(pair.getKey(), pair.getValue());
        }

        return bundle;
    }

    public static String getContactInitials(NgnContact contact) {
        // Emoji are stripped first so they never become initials.
        String name = EmojiParser.removeAllEmojis(contact.getDisplayName());
        String preidentifier = "";

        // ascii
        if (CharMatcher.ascii().matchesAllOf(name)) {
            // Names that Double.parseDouble accepts keep their last three characters, e.g.
            // "13812345678" gives "678"; this branch is not cut to two, and shorter names stay
            // whole.
            if (isNumeric(name)) {
                int beginIndex = name.length() - 3;
                if (beginIndex >= 0)
                    name = name.substring(beginIndex);
            } else {
                int beginIndex = 0;
                int counter = 0;
                // Takes the first character of up to two non-empty space-separated words: "john
                // ronald smith" gives "JR", and "alice" gives "A" because a one-word split stops
                // after its first letter.
                for (String str : name.split(" ")) {
                    if (str.isEmpty()) {
                        continue;
                    }
                    preidentifier += str.substring(beginIndex, beginIndex + 1);

                    counter++;
                    if (counter == 2 || name.split(" ").length < 2) {
                        break;
                    }
                }
                name = preidentifier;
            }
        } else {
            // temp is the name without \W characters such as spaces and punctuation; it feeds the
            // all-non-ASCII test and the fallback further down.
            String temp = name.replaceAll("\\W", "");
            char[] tempArr = temp.toCharArray();

            //全是非ascii
            if (allNonAscii(tempArr)) {
                // allNonAscii is also true for an empty temp; either way the last two characters
                // are kept, or temp itself when it is shorter.
                temp = temp.length() > 1 ? temp.substring(temp.length() - 2) : temp;
                name = temp;
            } else {
                String[] names = name.split(" ");
                String firstPart = names[0];

                //ascii开头
                if (CharMatcher.ascii().matchesAllOf(firstPart)) {
                    // The first word is ASCII, so the loop finds the later word holding non-ASCII
                    // characters; when several do, the last one wins because each match overwrites
                    // nonAsciiIndex.
                    int nonAsciiIndex = -1;
                    for (int i = 1; i < names.length; i++) {
                        String part = names[i];
                        if (!CharMatcher.ascii().matchesAllOf(part)) {
                            nonAsciiIndex = i;
                        }
                    }

                    String nonAsciiNamePart = names[nonAsciiIndex];

                    //后边最后一个单词
                    if (nonAsciiIndex == names.length - 1) {
                        // That word is the last one, so it pairs with the word before it; a single
                        // character follows that word's first letter, so "Tom é" gives "TÉ".
                        String beforeName = names[nonAsciiIndex - 1];
                        String corePart = "";

                        //非ascii就一个字符
                        if (nonAsciiNamePart.length() == 1) {
                            corePart = beforeName.toCharArray()[0] + nonAsciiNamePart;

                        //构造连续的两个
                        } else {
                            // A longer word gives two characters: a non-ASCII first character plus
                            // the next one, or else the first character plus the first non-ASCII
                            // one after it, so "Ann Zoé" gives "ZÉ".
                            char[] nonAsciiPartArr = nonAsciiNamePart.toCharArray();
                            corePart = String.valueOf(nonAsciiPartArr[0]);

                            for (int i = 1; i < nonAsciiPartArr.length; i++) {
                                if (!CharMatcher.ascii().matchesAllOf(corePart)) {
                                    corePart = corePart + nonAsciiPartArr[i];
                                    break;
                                }
                                if (!CharMatcher.ascii().matchesAllOf(String.valueOf(nonAsciiPartArr[i]))) {
                                    corePart = corePart + nonAsciiPartArr[i];
                                    break;
                                }
                            }
                        }

                        name = corePart;

                    }
                    //非最后一个单词
                    else {
                        // When that word is not the last one, a single character is followed by
                        // the next word's first letter, so "Ann é Lee" gives "ÉL"; a longer word
                        // uses the same two-character rule.
                        String afterName = names[nonAsciiIndex + 1];

                        //非ascii就一个字符
                        if (nonAsciiNamePart.length() == 1) {
                            name = "" + nonAsciiNamePart + afterName.toCharArray()[0];
                        }
                        // 构造连续的两个非ascii
                        else {
                            char[] nonAsciiPartArr = nonAsciiNamePart.toCharArray();
                            String corePart = String.valueOf(nonAsciiPartArr[0]);

                            for (int i = 1; i < nonAsciiPartArr.length; i++) {
                                if (!CharMatcher.ascii().matchesAllOf(String.valueOf(corePart))) {
                                    corePart = corePart + nonAsciiPartArr[i];
                                    break;
                                }
                                if (!CharMatcher.ascii().matchesAllOf(String.valueOf(nonAsciiPartArr[i]))) {
                                    corePart = corePart + nonAsciiPartArr[i];
                                    break;
                                }
                            }

                            name = corePart;
                        }
                    }
                } else {
                    //非ascii开头, 先从第一个单词取字符
                    String corePart;
                    // A first word of two or more characters that are all non-ASCII returns its
                    // first two at once; a mixed one keeps its first character plus the first
                    // non-ASCII character after it, so "aé" gives "aé" but "éa" only "é". A
                    // one-character first word is kept whole.
                    if (firstPart.length() != 1) {
                        char[] firstPartArr = firstPart.toCharArray();
                        if (allNonAscii(firstPartArr)) {
                            return (String.valueOf(firstPartArr[0]) + firstPartArr[1]).toUpperCase();
                        }
                        corePart = String.valueOf(firstPartArr[0]);
                        for (int i = 1; i < firstPartArr.length; i++) {
                            if (!CharMatcher.ascii().matchesAllOf(String.valueOf(firstPartArr[i]))) {
                                corePart = corePart + firstPartArr[i];
                                break;
                            }
                        }
                    } else {
                        corePart = "" + firstPart;
                    }

                    // A single character is topped up from the later words when there are any; if
                    // they are all ASCII the second word's first letter is added, so "é Bob" gives
                    // "ÉB".
                    if (corePart.length() == 1 && names.length > 1) {
                        boolean isAscii = true;

                        for (int i = 1; i < names.length; i++) {
                            if (!CharMatcher.ascii().matchesAllOf(names[i])) {
                                isAscii = false;
                                break;
                            }
                        }

                        //所有的部分都是ascii
                        if (isAscii) {
                            corePart = corePart + names[1].toCharArray()[0];
                        }
                     //会有非ascii出现
                        else{
                            // Otherwise the loop records the first and last later words holding
                            // non-ASCII characters; nonAllAscii drops to 0 once any of them also
                            // holds ASCII characters.
                            int nonAsciiIndexFirstOccur = -1;
                            int nonAsciiIndexLastOccur = -1;
                            int nonAllAscii = 1;

                            for(int i =1; i <names.length; i++){
                                String part = names[i];

                                if(!CharMatcher.ascii().matchesAllOf(part)){
                                    if(nonAsciiIndexFirstOccur== -1){
                                        nonAsciiIndexFirstOccur = i;
                                    }

                                    if(!allNonAscii(part.toCharArray())){
                                        nonAllAscii = 0;
                                        nonAsciiIndexLastOccur = i;
                                    }else{
                                        nonAsciiIndexLastOccur = i;
                                    }
                                }

                            }

                            //全是非ascii, 取第一和最后一个
                            if(nonAllAscii == 1){
                                //开头是非ascii，后面的部分全是非ascii
                                if(nonAsciiIndexFirstOccur ==nonAsciiIndexLastOccur && nonAsciiIndexFirstOccur==1){
                                    // Only the second word has non-ASCII characters, and all of
                                    // its characters are: it is appended whole and the cut below
                                    // keeps its first character, so "é üö Bob" gives "ÉÜ".
                                    corePart = corePart + names[nonAsciiIndexFirstOccur];
                                }
                                //中间有ascii
                                else{
                                    // Otherwise the last such word joins a neighbour, replacing
                                    // the first word's character: as the final word it follows the
                                    // word before it, taken whole if that word is all non-ASCII or
                                    // by its first letter if ASCII, so "é Bob ü" gives "BÜ";
                                    // elsewhere it takes the next word's first character.
                                    String lastPart = names[nonAsciiIndexLastOccur];
                                    if(nonAsciiIndexLastOccur == names.length -1){
                                        String beforePart = names[nonAsciiIndexLastOccur - 1];

                                        //beforePart 不是ascii
                                        if(!CharMatcher.ascii().matchesAllOf(beforePart)){
                                            char[] beforePartChar = beforePart.toCharArray();
                                            if(allNonAscii(beforePartChar)){
                                                corePart = beforePart + lastPart;
                                            }else{
                                                String firstCh = String.valueOf(beforePartChar[0]);

                                                for(int i =1; i < beforePartChar.length; i++){
                                                    //firstCh不是ascii,读到了一个ascii
                                                    if(!CharMatcher.ascii().matchesAllOf(firstCh)){
                                                        firstCh = firstCh + beforePartChar[i];
                                                        break;
                                                    }else{
                                                        if(CharMatcher.ascii().matchesAllOf(String.valueOf(beforePartChar[i]))){
                                                            firstCh = firstCh + beforePartChar[i];
                                                            break;
                                                        }
                                                    }
                                                }
                                                corePart = firstCh + lastPart;
                                            }

                                        //beforePart是ascii
                                        }else{
                                            String firstCh = String.valueOf(beforePart.toCharArray()[0]);
                                            corePart = firstCh + lastPart;
                                        }

                                        //lastPart不是最后一个
                                    }else{
                                        String nextPart = names[nonAsciiIndexLastOccur + 1];
                                        corePart = lastPart + nextPart.toCharArray()[0];
                                    }
                                }

                            //非全是非ascii
                            }else{
                                // A mixed word is present, so the result comes from the last
                                // non-ASCII word alone: whole if all non-ASCII, else cut by the
                                // two-character rule, so "é Bob aü" gives "AÜ".
                                firstPart = names[nonAsciiIndexLastOccur];

                                char[] firstPartArray = firstPart.toCharArray();
                                if(!allNonAscii(firstPartArray)){
                                    firstPart = String.valueOf(firstPartArray[0]);

                                    for(int i =1; i<firstPartArray.length; i++){
                                        //firstPart当前是ascii，读到一个非ascii
                                        if(!CharMatcher.ascii().matchesAllOf(firstPart)){
                                            firstPart = firstPart + firstPartArray[i];
                                            break;
                                        }else{
                                            if(!CharMatcher.ascii().matchesAllOf(String.valueOf(firstPartArray[i]))){
                                                firstPart = firstPart + firstPartArray[i];
                                                break;
                                            }
                                        }
                                    }
                                }

                                corePart = firstPart;
                            }
                        }
                    }

                    name = corePart;
                }
            }
            // 空
            if (name.length() == 0 && tempArr.length > 0) {
                // If the rules leave nothing, the first one or two characters of temp are used.
                name = tempArr.length > 1 ? String.valueOf(tempArr[0]) + tempArr[1] : String.valueOf(tempArr[0]);
            }

            //大于两个字符
            if (name.length() > 2) {
                // Only this branch is cut to two characters; the numeric ASCII case can keep
                // three.
                name = name.substring(0, 2);
            }
        }
        // toUpperCase uses the default locale.
        return name.toUpperCase();
    }

    /**
     * 汉字转为拼音
     */
    public static String toPinyin(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            // Only CJK Unified Ideographs are converted, with every reading PinyinHelper returns
            // for the character joined together; other characters are copied.
            sb.append(isChineseChar(ch) ? joinStrings(PinyinHelper.toHanyuPinyinStringArray(ch)) : ch);
        }
        return sb.toString();
    }

    /**
     * 汉字转为无声调拼音
     */
    public static String toPinyinPlain(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            try {
                // Every character goes to PinyinHelper with the toneless format and only the first
                // reading is kept; a character with no reading, or a format error, is copied as it
                // is.
                String[] strArr = PinyinHelper.toHanyuPinyinStringArray(ch, plainPinyinFormat);
                sb.append((strArr != null && strArr.length > 0) ? strArr[0] : ch);
            } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }


    /**
     * Checks only the basic CJK Unified Ideographs block, not its extension or compatibility
     * blocks.
     */
    private static boolean isChineseChar(char ch) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch);
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;
    }

    /**
     * Uses Double.parseDouble, so forms such as "1e3", "-2.5", "NaN" and " 12 " count as numeric;
     * a null argument throws NullPointerException, which is not caught.
     */
    public static boolean isNumeric(String str) {
        try {
            double d = Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * ASCII letters only, at least one; an empty string gives false.
     */
    public static boolean isLetters(String str) {
        return str.matches("[a-zA-Z]+");
    }

    public static boolean startsWithChinese(String str) {
        if(str == null || str.length() == 0) {
            return false;
        }
        char ch = str.charAt(0);
        return isChineseChar(ch);
    }

    /**
     * Fully opaque; each colour channel is drawn from 0 to 255.
     */
    public static int randomColor() {
        Random random = new Random();
        return Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }

    public static String urlDecode(String content) {
        return Uri.decode(content);
    }

    /**
     * Uri.encode escapes everything except letters, digits and _-!.~'()*, with a space becoming
     * %20 rather than +.
     */
    public static String urlEncode(String content) {
        return Uri.encode(content);
    }

    /**
     * URL-safe Base64 of the UTF-8 text, for values that travel in links and SIP headers.
     */
    public static String encode(String content) {
        // "hi?" gives "aGk_" where standard Base64 would give "aGk/"; the '=' padding is kept.
        return Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Reverses encode; also takes standard Base64.
     */
    public static String decode(String content) {
        if (content == null) {
            return null;
        }
        // Mapping '+' and '/' to '-' and '_' lets standard input decode with the URL-safe
        // alphabet, so "aGk/" also gives "hi?". Input that is not Base64 makes Base64.decode throw
        // IllegalArgumentException.
        return new String(Base64.decode(content.replace('+', '-').replace('/', '_'), Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    /**
     * False only when the value is Base64 of printable text, that is, when decode applies to it.
     */
    public static boolean isDecoded(String content) {
        try {
            String plain = decode(content);
            // A null argument makes decode return null, and the exception from plain.isEmpty()
            // then gives true, as does any decoding failure.
            return plain.isEmpty() || !plain.matches("[\\p{Print}\\s]+");
        } catch (Exception e) {
            return true;
        }
    }
}
