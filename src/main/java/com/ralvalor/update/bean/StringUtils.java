/*
 * Collapses null and whitespace-only strings to one form, empty or null, and returns any other
 * string unchanged.
 */
package com.ralvalor.update.bean;

import android.support.annotation.Nullable;

class StringUtils {

    static String getEmptyIfNullOrBlank(@Nullable String nullableStr){
        // The trim only decides blankness: " a " is returned with its spaces, while " " yields "".
        if(nullableStr == null || nullableStr.trim().length() == 0){
            return "";
        }else {
            return nullableStr;
        }
    }

    static String getNullIfNullOrBlank(@Nullable String nullableStr){
        if(nullableStr == null || nullableStr.trim().length() == 0){
            return null;
        }else {
            return nullableStr;
        }
    }
}
