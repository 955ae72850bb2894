/*
 * Opens the prequalify form from the calculator's tabs and checks what it sends. The calculator is
 * started from an intent and the affordability tab is selected so its fragment is present. Each
 * tab's button is then found through the fragment manager, and the intent from the payments tab is
 * used to build the form activity. fill() enters each field through its edit dialog. The send
 * button refuses an empty name before mailing an HTML body to the service address.
 */
package com.obdaro.ads.calculator.calculate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.obdaro.ads.calculator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Prequalify: the form goes by e-mail to the service address; a missing name is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrequalifyActivityTest {

	private static final String SERVICE = "rates@example.com";

	private PrequalifyActivity activity;

	private void fill(int field, String value) {
		// Each value field opens an edit dialog when tapped; OK commits the typed text, and the
		// idle lets the result reach the field before the next fill.
		activity.findViewById(field).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editValue)).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Finds the tab's button by fragment class; an AssertionError naming the class means no such
	 * fragment is attached.
	 */
	private static View prequalifyButton(CalculateActivity calculator, Class<?> tab) {
		for (Fragment f : calculator.getSupportFragmentManager().getFragments()) {
			if (tab.isInstance(f)) {
				return f.getView().findViewById(R.id.btnPrequalify);
			}
		}
		throw new AssertionError(tab);
	}

	@Test
	public void formFromThePaymentsTabIsMailedToTheServiceAddress() throws Exception {
		Intent start = new Intent(Intent.ACTION_MAIN)
				.putExtra(Constants.BUNDLE_HOUSEPRICE, "$200,000")
				.putExtra(Constants.BUNDLE_SERVICEEMAILID, SERVICE)
				.putExtra(Constants.BUNDLE_SHOPRATESLINK, "http://localhost:8765/rates");
		CalculateActivity calculator = Robolectric.buildActivity(CalculateActivity.class, start).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Each tab's "Prequalify now" button opens the form; the affordability tab's hands on the income.
		calculator.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		prequalifyButton(calculator, AffordabilityFragment.class).performClick();
		Intent affordable = shadowOf(calculator).getNextStartedActivity();
		assertEquals(PrequalifyActivity.class.getName(), affordable.getComponent().getClassName());
		// The affordability tab passes its income on as an int extra, 80,000 by default.
		assertEquals(80000, affordable.getIntExtra(Constants.BUNDLE_ANNUALINCOME, 0));

		prequalifyButton(calculator, PaymentsFragment.class).performClick();
		Intent form = shadowOf(calculator).getNextStartedActivity();
		assertEquals(PrequalifyActivity.class.getName(), form.getComponent().getClassName());

		// The form is built from the intent the payments tab started, so it carries the
		// calculator's price and down payment.
		activity = Robolectric.buildActivity(PrequalifyActivity.class, form).setup().visible().get();

		// With the name still empty, the form shows the name alert and starts nothing.
		activity.findViewById(R.id.btnGetMyRates).performClick();
		assertEquals(activity.getString(R.string.alertname),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());

		fill(R.id.txtNameValue, "Jane Buyer");
		fill(R.id.txtEmailValue, "jane@example.com");
		fill(R.id.txtPropertyZipValue, "12345");
		activity.findViewById(R.id.btnGetMyRates).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { SERVICE }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Prequalification Form", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String html = mail.getStringExtra(Intent.EXTRA_HTML_TEXT);
		assertTrue(html, html.contains("<p>Name:<br>Jane Buyer<p>Email ID:<br>jane@example.com"));
		// Price and down payment come from the calculator's start values; 20,000 of 200,000 is the
		// 10.00% shown as down payment interest.
		assertTrue(html, html.contains("<p>Property Zip Code:<br>12345<p>Price:<br>$200,000"
				+ "<p>Down Payment:<br>$20,000<p>Down Payment Interest:<br>10.00%"));
	}
}
