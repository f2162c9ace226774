/*
 * Contract for objects that can turn themselves into ContentValues for a database write.
 */
package com.galvanor.muslimakundaligi.dao;

import android.content.ContentValues;

public interface ContentValuesCreater {
    ContentValues toValues();
}
