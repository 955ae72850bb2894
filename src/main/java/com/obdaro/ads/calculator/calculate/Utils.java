package com.obdaro.ads.calculator.calculate;

public class Utils {

	/**
	 * Gives true if the given text is a valid e-mail address; the app's check decides.
	 */
	public static boolean checkEmail(String email) {
		return com.obdaro.android.util.Utils.isValidEmailAddress(email);
	}
}
