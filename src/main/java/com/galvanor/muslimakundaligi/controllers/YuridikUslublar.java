/*
 * Two selectable options, each pairing a string resource with a step count, with Hanafi as the
 * default.
 */
package com.galvanor.muslimakundaligi.controllers;

import android.content.Context;

import com.galvanor.muslimakundaligi.R;

public enum YuridikUslublar {
    Hanafi(R.string.Hanafi, 2),
    Boshqalar(R.string.Boshqalar, 1);

    public static final YuridikUslublar defValue = Hanafi;
    private int resourceID;
    private int step;

    YuridikUslublar(int resourceID, int step) {
        this.resourceID = resourceID;
        this.step = step;
    }

    public String getName(Context context) {
        // Builds a label from the option's name, step and the Soya string: Hanafi yields "(2 x …)"
        // and Boshqalar yields "(1 x …)".
        return context.getString(resourceID) + " (" + String.valueOf(step) + " x " + context.getResources().getString(R.string.Soya) + ")";
    }

    public int getStep() {
        return step;
    }
}
