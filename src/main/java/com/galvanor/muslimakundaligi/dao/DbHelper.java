/*
 * Holds one static method, saveQuote, which returns 0 for any context and quote.
 */
package com.galvanor.muslimakundaligi.dao;

import android.content.Context;

import com.galvanor.muslimakundaligi.dao.models.Quote;

public class DbHelper {
    public static long saveQuote(Context c, Quote quote) {
        return  0 ;
    }

}
