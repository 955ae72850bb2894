/*
 * Drives the calculator screen under Robolectric as a user would, after start() builds it from an
 * intent that carries a price, a service address and two links. Each test moves sliders, taps
 * views or menu items, and runs the main looper so that posted work lands. It then reads the shown
 * texts, the pie chart's stored values or the intents the activity started. The extras set in
 * start() are the inputs every expected figure comes from: the 200,000 price with its 20,000
 * default down payment, plus the address and links checked on share and on the link buttons.
 */
package com.obdaro.ads.calculator.calculate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdaro.ads.calculator.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The calculator's jobs on its two tabs, run as a user would: sliders, menu, links. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CalculateActivityTest {

	/**
	 * Extras handed to the activity; the share and link tests compare the started intents against
	 * these same constants, so changing one changes what those assertions expect.
	 */
	private static final String SERVICE = "rates@example.com";
	private static final String RATES = "http://localhost:8765/rates";
	private static final String CREDIT = "http://localhost:8765/credit";

	private CalculateActivity activity;

	@Before
	public void start() {
		// The price goes in already formatted, with a dollar sign and grouping commas, the same
		// form HomeActivity hands on.
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.putExtra(Constants.BUNDLE_HOUSEPRICE, "$200,000")
				.putExtra(Constants.BUNDLE_SERVICEEMAILID, SERVICE)
				.putExtra(Constants.BUNDLE_SHOPRATESLINK, RATES)
				.putExtra(Constants.BUNDLE_CREDITCHECKLINK, CREDIT);
		// setup() runs create, start and resume; visible() attaches the window so clicks and
		// layout work; the idle after it runs what the activity posted while starting, before any
		// test reads a view.
		activity = Robolectric.buildActivity(CalculateActivity.class, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void paymentsGiveTheMonthlyPaymentAndChartParts() throws Exception {
		// 200,000 with the default 20,000 down leaves a loan of 180,000; the rate slider moves to
		// 6%. Over 30 years: i = 0.005, n = 360, 180000 * i * 1.005^360 / (1.005^360 - 1) = 1079.19.
		((SeekBar) view(R.id.seekBarRate)).setProgress(6000);

		// Slider progress is in thousandths of a percent, so 6000 shows as 6.000%.
		assertEquals("6.000%", text(R.id.txtInterestRateValue));
		assertEquals("$1,079.19", text(R.id.txtBrkDownPrincipalAmt));
		// Tax 1.125% of 200,000 a year = 187.50 a month; insurance 0.36% = 720 a year = 60 a
		// month; mortgage insurance (down under 20%) 0.7% of 180,000 = 1,260 a year = 105 a month.
		assertEquals("$187.50", text(R.id.txtBrkDownTaxesAmt));
		assertEquals("$60.00", text(R.id.txtBrkDownH_InsAmt));
		assertEquals("$105.00", text(R.id.txtBrkDownM_InsAmt));
		// The monthly total is the sum of the four parts: 1,079.19 + 187.50 + 60 + 105 = 1,431.69.
		assertEquals("$1,431.69 / month", text(R.id.txtYourAmount));

		LinearLayout chartLayout = (LinearLayout) view(R.id.chartLayout);
		// The chart keeps its slice values in a private field, read here by reflection; the chart
		// is taken to be the layout's first child, and its values come in the same order as the
		// breakdown rows above.
		Field values = PieChart.class.getDeclaredField("chartValues");
		values.setAccessible(true);
		float[] parts = (float[]) values.get(chartLayout.getChildAt(0));
		assertArrayEquals(new float[] { 1079.19f, 187.5f, 60f, 105f }, parts, 0.01f);
	}

	@Test
	public void aCancelledPriceIsNotUsedAndAZeroRateSpreadsTheLoan() {
		// 50,000 typed into the price dialog and cancelled; at 0% the 180,000 loan over 360
		// months is 500 a month.
		view(R.id.txtPriceValue).performClick();
		// The latest dialog is the price editor that the click opened; cancelling it must leave
		// the start price in place.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.editValue)).setText("$50,000");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The idle lets anything the dismissal posted run before the rate changes.
		shadowOf(Looper.getMainLooper()).idle();
		((SeekBar) view(R.id.seekBarRate)).setProgress(0);

		assertEquals("$200,000", text(R.id.txtPriceValue));
		// At 0% the payment is the plain division 180,000 / 360 = 500, because the amortising
		// formula would give 0 / 0 at i = 0.
		assertEquals("$500.00", text(R.id.txtBrkDownPrincipalAmt));
	}

	@Test
	public void affordabilityGivesTheAffordablePrice() {
		// Income 120,000 and debts 500 a month, with the rate at 6% (price 200,000, down 20,000).
		((SeekBar) view(R.id.seekBarAnnualIncome)).setProgress(120000);
		((SeekBar) view(R.id.seekBarMonthlyDebts)).setProgress(500);
		((SeekBar) view(R.id.seekBarInterestRate)).setProgress(6000);

		// Income 10,000 a month, tax 30% = 3,000; (10,000 - 500 - 3,000) * 36% = 2,340 for the
		// mortgage, 4,160 remaining. Less house insurance 800/12, mortgage insurance on the loan
		// (200,000 - 20,000) * 0.7% / 12 and property tax 187.50 leaves 1,980.83 a month, worth
		// 1,980.83 * (1.005^360 - 1) / (0.005 * 1.005^360) plus the down payment.
		assertEquals("$10,000.00", text(R.id.txtMonthlyIncomeAmt));
		assertEquals("$3,000.00", text(R.id.txtIncomeTaxesAmt));
		assertEquals("$2,340.00", text(R.id.txtMortgagePaymentAmt));
		assertEquals("$4,160.00", text(R.id.txtRemainingAmt));
		// The expected price is worked out from the figures above, so the shown value is checked
		// to within a dollar and not to the cent.
		double principal = 2340 - 800 / 12.0 - 1260 / 12.0 - 187.5;
		double growth = Math.pow(1.005, 360);
		double afford = principal * (growth - 1) / (0.005 * growth) + 20000;
		double shown = Double.parseDouble(text(R.id.txtAffordAmount).replaceAll("[$,]", ""));
		// Pins the worked figure itself, so a slip in the arithmetic above can't pass unnoticed.
		assertEquals(350386.4, afford, 0.1);
		assertEquals(afford, shown, 1.0);
	}

	private Intent sharedMail(String subject) {
		// Share runs from the options menu; the 200 ms idle lets work that the menu action posts
		// with a delay run before the started activity is read.
		shadowOf(activity).clickMenuItem(R.id.share);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real mail intent in EXTRA_INTENT; the helper checks its recipient
		// and subject and returns it for the caller's checks of body and attachment.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { SERVICE }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		return mail;
	}

	@Test
	public void shareOnEachTabMailsTheResultsAndPicture() {
		Intent payments = sharedMail("Mortgage Payments");
		assertTrue(payments.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("<p>Price:<br>$200,000<p>Down Payment:<br>$20,000"));
		// The attachment Uri points at a file whose name depends on the tab, and the file must
		// hold data.
		File picture = new File(((Uri) payments.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("payments.png", picture.getName());
		assertTrue(picture.length() > 0);

		// Tab index 1 is affordability; its body carries the default income of 80,000 and debts of
		// 1,000, since no slider moved in this test.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent affordability = sharedMail("Home Affordability");
		assertTrue(affordability.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("<p>Annual Income:<br>$80,000<p>Monthly Debts:<br>$1,000"));
		picture = new File(((Uri) affordability.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("affordability.png", picture.getName());
		assertTrue(picture.length() > 0);
	}

	@Test
	public void shopRatesAndCreditCheckOpenTheirPages() {
		view(R.id.txtShop).performClick();
		Intent rates = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), rates.getComponent().getClassName());
		assertEquals(RATES, rates.getStringExtra(Constants.BUNDLE_WEBVIEWLINK));

		view(R.id.btnCreditCheck).performClick();
		Intent credit = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), credit.getComponent().getClassName());
		assertEquals(CREDIT, credit.getStringExtra(Constants.BUNDLE_WEBVIEWLINK));

		// The rates intent is replayed into the web page activity to check that it loads the link
		// and sets its title; the WebView is taken as the content view's first child.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, rates).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(RATES, shadowOf(web).getLastLoadedUrl());
		assertEquals("Shop Rates", page.getTitle().toString());
	}
}
