package com.bravinex.flashlight;

import android.app.Application;

/**
 * The Application class. It keeps which store the app came from; this package is the free build,
 * and only the paid app's package is PRO.
 */
public class app extends Application {
	private static final String PRO_PACKAGE = "com.bravinex.flashlightPRO";

	private boolean bAppAmazon = false;

	public void setAppAmazon(boolean bAmazon) {
		bAppAmazon = bAmazon;
	}

	public boolean isAppAmazon() {
		return bAppAmazon;
	}

	public boolean isAppPro() {
		return getPackageName().equals(PRO_PACKAGE);
	}
}
