package edu.cmu.ml.rtw.nlp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Decodes percent-encoded strings (such as Wikipedia page titles in URLs) as UTF-8. */
public class PercentEncoding2UTF8 {

    /**
     * Each %XX becomes the byte XX and the bytes are read as UTF-8; everything else, '+'
     * included, is kept.  e.g. "Caf%C3%A9_au_lait" gives "Café_au_lait".
     */
    public static String Convert2UTF(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            if (s.charAt(i) == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                int n = Character.charCount(s.codePointAt(i));
                byte[] b = s.substring(i, i + n).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
                i += n;
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
