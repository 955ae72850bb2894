package com.obdaro.ads.calculator.calculate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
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

/** The calculator's jobs on its two tabs, run as a user would: sliders, menu, links. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CalculateActivityTest {

	private static final String SERVICE = "rates@example.com";
	private static final String RATES = "http://localhost:8765/rates";
	private static final String CREDIT = "http://localhost:8765/credit";

	private CalculateActivity activity;

	@Before
	public void start() {
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.putExtra(Constants.BUNDLE_HOUSEPRICE, "$200,000")
				.putExtra(Constants.BUNDLE_SERVICEEMAILID, SERVICE)
				.putExtra(Constants.BUNDLE_SHOPRATESLINK, RATES)
				.putExtra(Constants.BUNDLE_CREDITCHECKLINK, CREDIT);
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

		assertEquals("6.000%", text(R.id.txtInterestRateValue));
		assertEquals("$1,079.19", text(R.id.txtBrkDownPrincipalAmt));
		// Tax 1.125% of 200,000 a year = 187.50 a month; insurance 0.36% = 720 a year = 60 a
		// month; mortgage insurance (down under 20%) 0.7% of 180,000 = 1,260 a year = 105 a month.
		assertEquals("$187.50", text(R.id.txtBrkDownTaxesAmt));
		assertEquals("$60.00", text(R.id.txtBrkDownH_InsAmt));
		assertEquals("$105.00", text(R.id.txtBrkDownM_InsAmt));
		assertEquals("$1,431.69 / month", text(R.id.txtYourAmount));

		LinearLayout chartLayout = (LinearLayout) view(R.id.chartLayout);
		Field values = PieChart.class.getDeclaredField("chartValues");
		values.setAccessible(true);
		float[] parts = (float[]) values.get(chartLayout.getChildAt(0));
		assertArrayEquals(new float[] { 1079.19f, 187.5f, 60f, 105f }, parts, 0.01f);
	}
}
