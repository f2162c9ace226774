/*
 * Lists the prayer-time calculation methods. Each one is tied to a string resource ID, so its
 * display name comes from the Context passed to getName and follows that Context's resources and
 * locale. OZM is exposed as the default.
 */
package com.galvanor.muslimakundaligi.controllers;

import android.content.Context;

import com.galvanor.muslimakundaligi.R;

public enum HisoblashUsullari {

	OZM(R.string.OZM), MWL(R.string.MWL), Jafari(R.string.Jafari), Karachi(
			R.string.Karachi), ISNA(R.string.ISNA), Makkah(R.string.Makkah), Misr(
			R.string.Egypt), Russia(R.string.RussiaHajjFund), FixedAngleInterval(
			R.string.FixedAngleInterval), MufiyatKirgizistana(
			R.string.MufiyatKirgizistana), DUMRT(R.string.DUMRT), BELORUSSIYA(
			R.string.Belorussiya), UKRAINE(R.string.Ukaine), KAZAKISTAN(
			R.string.Qozoqiston), UOIF(R.string.UOIF);

	/**
	 * String resource ID of the display name, set once by the constructor.
	 */
	private int resourceId;

	HisoblashUsullari(int resourceId) {
		this.resourceId = resourceId;
	}
	public String getName(Context context) {
		return context.getString(resourceId);
	}

	public static final HisoblashUsullari defValue = OZM;

}
