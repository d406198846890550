/*
 * Checks that text, with carriage returns and line feeds removed, is nonempty padded standard
 * Base64 whose length divides by four.
 */
package com.bririlix.zarbolmasal.util;

public class Base64Check {

    // Standard Base64 with padding; line breaks (the server ends its body with one) are ignored
    public static boolean isBase64(String text) {
        if (text == null)
            return false;
        String s = text.replace("\r", "").replace("\n", "");
        return s.length() > 0 && s.length() % 4 == 0 && s.matches("[A-Za-z0-9+/]*={0,2}");
    }
}
