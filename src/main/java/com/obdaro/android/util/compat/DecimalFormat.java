/*
 * Passes the rounding mode to the superclass only when CompatUtils.isNewerThan(FROYO) holds; on
 * older platforms the call does nothing.
 */
package com.obdaro.android.util.compat;

import android.os.Build;

import java.math.RoundingMode;

public class DecimalFormat extends java.text.DecimalFormat {

	public DecimalFormat(String pattern) {
		super(pattern);		
	}
	
	@Override
	public void setRoundingMode(RoundingMode roundingMode) {
		if (CompatUtils.isNewerThan(Build.VERSION_CODES.FROYO)) {
			super.setRoundingMode(roundingMode);
		}
	}
	
}
