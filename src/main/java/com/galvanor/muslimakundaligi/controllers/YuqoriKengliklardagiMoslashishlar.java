/*
 * Lists five selectable options, each bound to a string resource that supplies its display name,
 * with Qollama as the default.
 */
package com.galvanor.muslimakundaligi.controllers;

import android.content.Context;

import com.galvanor.muslimakundaligi.R;

public enum YuqoriKengliklardagiMoslashishlar {
    Qollama(R.string.Qollama),
    YaqinNormalKenglik(R.string.YaqinNormalKenglik),
    TunYarmi(R.string.TunYarmi),
    YettidanBiri(R.string.YettidanBiri),
    Burchakli(R.string.Burchakli);

    public static final YuqoriKengliklardagiMoslashishlar defValue = Qollama;
    private int resourceId;

    YuqoriKengliklardagiMoslashishlar(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Resolves the text through the given Context, so it follows the app's current locale.
     */
    public String getName(Context context) {
        return context.getString(resourceId);
    }
}
