/*
 * Shows a share dialog with a button for each of ten messaging and social apps, and fills in and
 * shows each button only when that app's package is installed. share() inflates the layout and
 * sets each matching button's icon and label from the installed app. It stores the package name in
 * the button's tag and wires every button to one shared click listener. That listener reads the
 * tag back, gets a share intent for the text aimed at that package from UmumiyFunksiyalar, starts
 * it through a system chooser and closes the dialog. mDialog is set before the dialog is shown, so
 * it is in place by the time any button can be clicked.
 */
package com.galvanor.muslimakundaligi.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.galvanor.muslimakundaligi.R;
import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;

public class DialogShare {
	/**
	 * Set by openChooser just before show(), and dismissed by the click listener, so it only holds
	 * a dialog after share() has run.
	 */
	AlertDialog			mDialog;
	/**
	 * Used to inflate the layout, look up packages, host the dialog and start the chooser.
	 */
	Context				mContext;
	/**
	 * Passed unchanged into the share intent for whichever app the user picks.
	 */
	String				mText;

	/**
	 * Each package name is checked for installation, used to read that app's icon and label, and
	 * stored as its button's tag so the shared listener knows the target.
	 */
	static final String	PACKAGE_WHATSAPP		= "com.whatsapp";
	static final String	PACKAGE_VIBER			= "com.viber.voip";
	static final String	PACKAGE_WECHAT			= "com.tencent.mm";
	static final String	PACKAGE_SKYPE			= "com.skype.raider";
	static final String	PACKAGE_FACEBOOK		= "com.facebook.katana";
	static final String	PACKAGE_MESSENGER		= "com.facebook.orca";
	static final String	PACKAGE_TELEGRAM		= "org.telegram.messenger";
	static final String	PACKAGE_TWITTER			= "com.twitter.android";
	static final String	PACKAGE_OK				= "ru.ok.android";
	static final String	PACKAGE_MAIL_AGENT		= "ru.mail";

	/**
	 * Only stores its arguments; nothing is inflated or shown until share() is called.
	 */
	public DialogShare(Context context, String text) {
		mContext = context;
		mText = text;
	}

	/**
	 * Each call builds and shows a new dialog and overwrites mDialog, so the listener dismisses
	 * only the most recent one.
	 */
	public void share() {
		openChooser();
	}

	private void openChooser() {
		// Inflated with no parent because the dialog adopts it later through setView.
		View customView = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_share, null);
		// Every block below follows the same steps: the app's icon as the left compound drawable,
		// its own label as text, its package as tag, then visible with the shared listener. A
		// package that is not installed leaves its button as the layout defines it. Adding an app
		// takes a constant, a button id in the layout and one more block like this.
		if (UmumiyFunksiyalar.isPackageInstalled(PACKAGE_WHATSAPP, mContext)) {
			Button button = (Button) customView.findViewById(R.id.whatsapp);
			button.setCompoundDrawablesWithIntrinsicBounds(
					UmumiyFunksiyalar.getApplicationIcon(PACKAGE_WHATSAPP,
							mContext), null, null, null);
			button.setText(UmumiyFunksiyalar.getApplicationLabel(
					PACKAGE_WHATSAPP, mContext));
			// The tag is the only link from a button to its package; the listener turns it back
			// into a String with toString().
			button.setTag(PACKAGE_WHATSAPP);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(mButtonsOnClickListener);
		}
		if (UmumiyFunksiyalar.isPackageInstalled(PACKAGE_VIBER, mContext)) {
			Button button = (Button) customView.findViewById(R.id.viber);
			button.setCompoundDrawablesWithIntrinsicBounds(
					UmumiyFunksiyalar.getApplicationIcon(PACKAGE_VIBER,
							mContext), null, null, null);
			button.setText(UmumiyFunksiyalar.getApplicationLabel(
					PACKAGE_VIBER, mContext));
			button.setTag(PACKAGE_VIBER);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(mButtonsOnClickListener);
		}
		if (UmumiyFunksiyalar.isPackageInstalled(PACKAGE_WECHAT, mContext)) {
			Button button = (Button) customView.findViewById(R.id.wechat);
			button.setCompoundDrawablesWithIntrinsicBounds(
					UmumiyFunksiyalar.getApplicationIcon(PACKAGE_WECHAT,
							mContext), null, null, null);
			button.setText(UmumiyFunksiyalar.getApplicationLabel(
					PACKAGE_WECHAT, mContext));
			button.setTag(PACKAGE_WECHAT);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(mButtonsOnClickListener);
		}
		if (UmumiyFunksiyalar.isPackageInstalled(PACKAGE_SKYPE, mContext)) {
			Button button = (Button) customView.findViewById(R.id.skype);
			button.setCompoundDrawablesWithIntrinsicBounds(
					UmumiyFunksiyalar.getApplicationIcon(PACKAGE_SKYPE,
							mContext), null, null, null);
			button.setText(UmumiyFunksiyalar.getApplicationLabel(PACKAGE_SKYPE,
					mContext));
			button.setTag(PACKAGE_SKYPE);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(mButtonsOnClickListener);
		}
		if (UmumiyFunksiyalar.isPackageInstalled(PACKAGE_FACEBOOK, mContext)) {
			Button button = (Button) customView.findViewById(R.id.facebook);
			button.setCompoundDrawablesWithIntrinsicBounds(
					UmumiyFunksiyalar.getApplicationIcon(PACKAGE_FACEBOOK,
							mContext), null, null, null);
			button.setText(UmumiyFunksiyalar.getApplicationLabel(
					PACKAGE_FACEBOOK, mContext));
			button.setTag(PACKAGE_FACEBOOK);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(mButtonsOnClickListener);
		}
		if (UmumiyFunksiyalar.isPackageInstalled(PACKAGE_MESSENGER, mContext)) {
			Button button = (Button) customView.findViewById(R.id.messanger);
			button.setCompoundDrawablesWithIntrinsicBounds(
					UmumiyFunksiyalar.getApplicationIcon(PACKAGE_MESSENGER,
							mContext), null, null, null);
			button.setText(UmumiyFunksiyalar.getApplicationLabel(
					PACKAGE_MESSENGER, mContext));
			button.setTag(PACKAGE_MESSENGER);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(mButtonsOnClickListener);
		}
		if (UmumiyFunksiyalar.isPackageInstalled(PACKAGE_TELEGRAM, mContext)) {
			Button button = (Button) customView.findViewById(R.id.telegram);
			button.setCompoundDrawablesWithIntrinsicBounds(
					UmumiyFunksiyalar.getApplicationIcon(PACKAGE_TELEGRAM,
							mContext), null, null, null);
			button.setText(UmumiyFunksiyalar.getApplicationLabel(
					PACKAGE_TELEGRAM, mContext));
			button.setTag(PACKAGE_TELEGRAM);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(mButtonsOnClickListener);
		}
		if (UmumiyFunksiyalar.isPackageInstalled(PACKAGE_TWITTER, mContext)) {
			Button button = (Button) customView.findViewById(R.id.twitter);
			button.setCompoundDrawablesWithIntrinsicBounds(
					UmumiyFunksiyalar.getApplicationIcon(PACKAGE_TWITTER,
							mContext), null, null, null);
			button.setText(UmumiyFunksiyalar.getApplicationLabel(
					PACKAGE_TWITTER, mContext));
			button.setTag(PACKAGE_TWITTER);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(mButtonsOnClickListener);
		}
		if (UmumiyFunksiyalar.isPackageInstalled(PACKAGE_OK, mContext)) {
			Button button = (Button) customView.findViewById(R.id.ok);
			button.setCompoundDrawablesWithIntrinsicBounds(
					UmumiyFunksiyalar
							.getApplicationIcon(PACKAGE_OK, mContext), null,
					null, null);
			button.setText(UmumiyFunksiyalar.getApplicationLabel(PACKAGE_OK,
					mContext));
			button.setTag(PACKAGE_OK);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(mButtonsOnClickListener);
		}
		if (UmumiyFunksiyalar.isPackageInstalled(PACKAGE_MAIL_AGENT, mContext)) {
			Button button = (Button) customView.findViewById(R.id.mail_agent);
			button.setCompoundDrawablesWithIntrinsicBounds(
					UmumiyFunksiyalar.getApplicationIcon(PACKAGE_MAIL_AGENT,
							mContext), null, null, null);
			button.setText(UmumiyFunksiyalar.getApplicationLabel(
					PACKAGE_MAIL_AGENT, mContext));
			button.setTag(PACKAGE_MAIL_AGENT);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(mButtonsOnClickListener);
		}
		// The fallback button is wired every time, whichever apps are installed.
		customView.findViewById(R.id.others).setOnClickListener(
				mButtonsOnClickListener);
		// The negative button's listener is empty because AlertDialog itself dismisses the dialog
		// when one of its buttons is pressed.
		mDialog = new AlertDialog.Builder(mContext).setNegativeButton(R.string.bekorQil,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setTitle(R.string.baham_korish).create();
		// Zero spacing lets the custom layout fill the dialog's content area without the default
		// inset.
		mDialog.setView(customView, 0, 0, 0, 0);
		mDialog.show();
	}

	/**
	 * Shared by every button. As a field initializer it is set during construction, before share()
	 * can reach openChooser, so no button is given a null listener.
	 */
	View.OnClickListener	mButtonsOnClickListener	= new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													String packageName = v
															.getTag()
															.toString();
													// Builds the intent for the tagged package; the
													// wrapper below shows the system picker under the
													// same title string as the dialog.
													Intent intent = UmumiyFunksiyalar
															.getShareIntent(
																	mContext,
																	mText,
																	true,
																	packageName);
													mContext.startActivity(Intent
															.createChooser(
																	intent,
																	mContext.getString(R.string.baham_korish)));
													// Dismissed after the chooser starts, so the dialog
													// is gone when the user comes back.
													mDialog.dismiss();
												}
											};
}
