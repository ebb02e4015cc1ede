/*
 * Small static string helpers: a blank test that also treats a string starting with char code 160
 * as empty, an email format check built on Android's Patterns, reading trimmed text from an
 * EditText with null for blank input, and letter-by-letter Cyrillic-to-Latin transliteration
 * driven by a lookup table filled once in the static initializer.
 */
package com.nordatec.utils;

import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Set;

public class StringUtils {

    public static final String EMPTY = "";

    /**
     * Maps each lowercase and uppercase Cyrillic letter to a Latin spelling of one to three
     * letters, so transliterated text can be longer than the input; for example "щ" becomes "sht".
     */
    private static final HashMap<String, String> russianAlternative;
    static{

        russianAlternative = new HashMap<String, String>();
        russianAlternative.put("а", "a");
        russianAlternative.put("б", "b");
        russianAlternative.put("в", "v");
        russianAlternative.put("г", "g");
        russianAlternative.put("д", "d");
        russianAlternative.put("е", "e");
        russianAlternative.put("ж", "zh");
        russianAlternative.put("з", "z");
        russianAlternative.put("и", "i");
        russianAlternative.put("й", "y");
        russianAlternative.put("к", "k");
        russianAlternative.put("л", "l");
        russianAlternative.put("м", "m");
        russianAlternative.put("н", "n");
        russianAlternative.put("о", "o");
        russianAlternative.put("п", "p");
        russianAlternative.put("р", "r");
        russianAlternative.put("с", "s");
        russianAlternative.put("т", "t");
        russianAlternative.put("у", "u");
        russianAlternative.put("ф", "f");
        russianAlternative.put("х", "h");
        russianAlternative.put("ц", "ts");
        russianAlternative.put("ч", "ch");
        russianAlternative.put("ш", "sh");
        russianAlternative.put("щ", "sht");
        russianAlternative.put("ы", "y");
        russianAlternative.put("ь", "y");
        russianAlternative.put("ъ", "a");
        russianAlternative.put("э", "e");
        russianAlternative.put("ю", "yu");
        russianAlternative.put("я", "ya");
        russianAlternative.put("А", "A");
        russianAlternative.put("Б", "B");
        russianAlternative.put("В", "V");
        russianAlternative.put("Г", "G");
        russianAlternative.put("Д", "D");
        russianAlternative.put("Е", "E");
        russianAlternative.put("Ж", "Zh");
        russianAlternative.put("З", "Z");
        russianAlternative.put("И", "I");
        russianAlternative.put("Й", "Y");
        russianAlternative.put("К", "K");
        russianAlternative.put("Л", "L");
        russianAlternative.put("М", "M");
        russianAlternative.put("Н", "N");
        russianAlternative.put("О", "O");
        russianAlternative.put("П", "P");
        russianAlternative.put("Р", "R");
        russianAlternative.put("С", "S");
        russianAlternative.put("Т", "T");
        russianAlternative.put("У", "U");
        russianAlternative.put("Ф", "F");
        russianAlternative.put("Х", "H");
        russianAlternative.put("Ц", "Ts");
        russianAlternative.put("Ч", "Ch");
        russianAlternative.put("Ш", "Sh");
        russianAlternative.put("Щ", "Sht");
        russianAlternative.put("Ы", "Y");
        russianAlternative.put("Ь", "Y");
        russianAlternative.put("Ъ", "A");
        russianAlternative.put("Э", "E");
        russianAlternative.put("Ю", "Yu");
        russianAlternative.put("Я", "Ya");
    }

    /**
     * String.trim only strips chars with codes up to 32, so a leading char 160 would survive it;
     * that case is therefore tested first, on the untrimmed string. Null, "" and "   " all return
     * true.
     */
    public static boolean isEmpty(String str) {
        if (str != null && str.length() > 0 && str.charAt(0) == 160) {
            return true;
        } else {
            return TextUtils.isEmpty(str != null ? str.trim() : null);
        }
    }

    public static boolean isEmailValid(CharSequence email) {
        // Null returns false before any matcher is built.
        return (!(email == null)) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns null, not an empty string, when the view is null or holds only whitespace; otherwise
     * the trimmed text, so callers only need a null check.
     */
    public static String getTrimmedText(EditText editText) {
        return (editText == null ||
                TextUtils.isEmpty(editText.getText().toString().trim())) ? null :
                editText.getText().toString().trim();
    }

    /**
     * Each key is a single Cyrillic letter with no regex metacharacters, so replaceAll matches it
     * literally. Because every replacement is Latin, the HashMap's unspecified iteration order
     * cannot change the result: "Жук" becomes "Zhuk". Characters outside the table pass through
     * unchanged. s must not be null.
     */
    public static String translit(String s) {
        Set<String> letters = russianAlternative.keySet();
        for (String letter : letters) {
            s = s.replaceAll(letter, russianAlternative.get(letter));
        }
        return s;
    }

}
