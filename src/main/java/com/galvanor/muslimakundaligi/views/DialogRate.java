/*
 * Shows a prompt asking the user to rate the app, built once in the constructor and shown on
 * demand. One button opens the app page, one just closes, and one stores a boolean preference
 * before closing. Every dismissal, including the cancel button, saves the current time under a
 * second preference key.
 */
package com.galvanor.muslimakundaligi.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.galvanor.muslimakundaligi.R;
import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;

public class DialogRate {
    AlertDialog mDialog;

    public DialogRate(final Context context) {
        init(context);
    }

    private void init(final Context context) {

        mDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.mamnun_bolsangiz_baho_bering)
                .setNegativeButton(R.string.bekorQil, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // The view's click handlers call mDialog.dismiss(), so the dialog is created before they
        // are set.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_rate, null);


        view.findViewById(R.id.baho_berish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmumiyFunksiyalar.goToAppPage(context);
                mDialog.dismiss();
            }
        });
        view.findViewById(R.id.keyintoq_eslat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        view.findViewById(R.id.dont_show_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                // The flag is written before dismiss, so the dismiss listener then saves the time
                // as well.
                editor.putBoolean(context.getString(R.string.BOSHQA_BAHO_BERISHNI_KORSATMA),true).apply();
                mDialog.dismiss();
            }
        });

        // The listener runs however the dialog closes, so rate, later, don't show and cancel all
        // save the timestamp; apply() writes in the background.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(context.getString(R.string.BAHO_BERISH_SANASI),System.currentTimeMillis()).apply();
            }
        });
        // The layout is attached with zero spacing; show() only displays the dialog built here.
        mDialog.setView(view, 0, 0, 0, 0);
    }

    public void show() {
        mDialog.show();
    }

}
