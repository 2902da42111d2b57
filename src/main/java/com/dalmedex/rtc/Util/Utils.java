/*
 * Builds random strings of a given length from lowercase letters and digits.
 */
package com.dalmedex.rtc.Util;

import java.util.Random;

public class Utils {

    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    public static String getRandomString(int sizeOfRandomString)
    {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        // A size of zero gives an empty string, and a negative size makes the StringBuilder
        // constructor throw.
        for(int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }
}
