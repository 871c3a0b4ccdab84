/*
 * Treats a null or zero-length character sequence as empty.
 */
package com.calvalio.TAT.util;

public class CharSequenceUtils {
    public static boolean isEmpty(CharSequence str){
        return str == null || str.length() == 0;
    }
}
