/*
 * Checks the start screen's Next button. With a field empty or invalid, it shows one alert and
 * starts nothing. With a price, a valid address and a link, it starts the calculator with the
 * price formatted for the default locale. Text goes in through type(), which focuses each field
 * first, so any formatting the field does while it has focus happens as it would for a user.
 */
package com.obdaro.ads.calculator.calculate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.ads.calculator.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The calculator's start screen: Next opens the calculator, or shows the first failing check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HomeActivityTest {

	private HomeActivity activity;

	/** Types into a field as a user does: the field has the focus while its text changes. */
	private void type(int field, String text) {
		EditText edit = (EditText) activity.findViewById(field);
		// Focus comes first because the price field reformats what is typed, as the German test
		// relies on when it reads back "$35.000".
		edit.requestFocus();
		edit.setText(text);
	}

	private String alertAfterNext() {
		activity.findViewById(R.id.btnNext).performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void nextOpensTheCalculatorOrShowsItsAlert() {
		activity = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();

		// With every field empty, the price check fails first, so its alert is the one shown.
		assertEquals(activity.getString(R.string.alertprice), alertAfterNext());

		type(R.id.edtDefaultPrice, "350000");
		type(R.id.edtServieEmailID, "rates@example");
		assertEquals(activity.getString(R.string.alertinvalidserviceID), alertAfterNext());
		// An address with nothing after the @ but a bare name fails the address check, and no
		// activity is started.
		assertNull(shadowOf(activity).getNextStartedActivity());

		type(R.id.edtServieEmailID, "rates@example.com");
		type(R.id.edtRatesSite, "http://localhost:8765/rates");
		activity.findViewById(R.id.btnNext).performClick();

		Intent calculator = shadowOf(activity).getNextStartedActivity();
		assertEquals(CalculateActivity.class.getName(), calculator.getComponent().getClassName());
		// The raw 350000 arrives formatted with a dollar sign and comma grouping.
		assertEquals("$350,000", calculator.getStringExtra(Constants.BUNDLE_HOUSEPRICE));
		assertEquals("rates@example.com", calculator.getStringExtra(Constants.BUNDLE_SERVICEEMAILID));
		assertEquals("http://localhost:8765/rates", calculator.getStringExtra(Constants.BUNDLE_SHOPRATESLINK));
	}

	@Test
	public void aPriceIsReadUnderALocaleThatGroupsWithDots() {
		Locale locale = Locale.getDefault();
		// The default locale is swapped here and put back in finally, so later tests don't run
		// under it.
		Locale.setDefault(Locale.GERMANY);
		try {
			activity = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
			type(R.id.edtDefaultPrice, "35000");
			EditText price = (EditText) activity.findViewById(R.id.edtDefaultPrice);
			// one more digit typed after the shown "$35.000"
			type(R.id.edtDefaultPrice, price.getText() + "0");
			type(R.id.edtServieEmailID, "rates@example.com");
			type(R.id.edtRatesSite, "http://localhost:8765/rates");
			activity.findViewById(R.id.btnNext).performClick();

			Intent next = shadowOf(activity).getNextStartedActivity();
			// Typing 0 after $35.000 gives $350.000: the dot is read as grouping, not as a decimal
			// point, and the calculator shows the same text.
			assertEquals("$350.000", next.getStringExtra(Constants.BUNDLE_HOUSEPRICE));
			CalculateActivity calculator = Robolectric.buildActivity(CalculateActivity.class, next).setup().get();
			assertEquals("$350.000", ((TextView) calculator.findViewById(R.id.txtPriceValue)).getText().toString());
		} finally {
			Locale.setDefault(locale);
		}
	}
}
