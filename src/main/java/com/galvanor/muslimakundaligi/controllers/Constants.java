/*
 * Holds public string constants: a GCM sender ID and two intent action names in the app's package
 * namespace.
 */
package com.galvanor.muslimakundaligi.controllers;

public class Constants {

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String ACTION_NOTIFY_NEW_QUOTE = "com.galvanor.muslimakundaligi.NOTIFY_QUOTE";
	public static final String ACTION_GCM_REG = "com.galvanor.muslimakundaligi.ACTION_GCM_REG";
}
