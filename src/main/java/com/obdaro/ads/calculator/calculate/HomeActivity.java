/*
 * First screen, where the user enters a default house price, a service email and a rates site. One
 * TextWatcher is shared by the three fields and sends each edit to the handler of whichever field
 * has focus. The handlers keep intPrice, serviceID and ratesSite up to date. The Next button or
 * the keyboard's Done action runs startActivity, which checks the input and opens
 * CalculateActivity with the entered text as Intent extras.
 */
package com.obdaro.ads.calculator.calculate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.obdaro.ads.calculator.R;
import com.obdaro.ads.calculator.uiutils.ButtonSelectable;
import com.obdaro.ads.calculator.uiutils.EditTextFonted;

import java.text.DecimalFormat;

/**
 * 
 * Main Interface Contains Default Housing price Service Email ID Rates Site
 * 
 */
public class HomeActivity extends Activity {

	//private variables
	private ButtonSelectable btnNext;
	/**
	 * Copies of the field text kept by the watcher; startActivity checks these rather than the
	 * fields for emptiness.
	 */
	private String ratesSite;
	private String serviceID;
	private String emailReg;
	private int intPrice;
	private DecimalFormat decimalFormatter;

	//filed bound to edittexts
	private EditTextFonted edtDefaultPrice, edtRatesSite, edtServiceID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);
		init();
		setUpEvents();

	}

	/**
	 * initialize variables
	 */
	private void init() {

		edtDefaultPrice = (EditTextFonted) findViewById(R.id.edtDefaultPrice);
		edtRatesSite = (EditTextFonted) findViewById(R.id.edtRatesSite);
		edtServiceID = (EditTextFonted) findViewById(R.id.edtServieEmailID);
		btnNext = (ButtonSelectable) findViewById(R.id.btnNext);

		/** String to recognise email pattern **/
		emailReg = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		ratesSite = "";
		serviceID = "";

	}

	/**
	 * set up events for button and edittexts
	 */
	private void setUpEvents() {

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity();
			}
		});

		// The default rates site is set before the watchers are attached, so ratesSite is assigned
		// directly to match the text.
		ratesSite = "yahoo.com";
		edtRatesSite.setText(ratesSite);
		edtDefaultPrice.addTextChangedListener(watcher);
		edtServiceID.addTextChangedListener(watcher);
		edtRatesSite.addTextChangedListener(watcher);
		edtDefaultPrice.setOnEditorActionListener(onEditorAction);
		edtRatesSite.setOnEditorActionListener(onEditorAction);
		edtServiceID.setOnEditorActionListener(onEditorAction);

	}

	/** Text Watcher for EditTexts **/
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Only the focused field's handler runs, so text set from code on an unfocused field
			// does not update the cached values.
			if (edtDefaultPrice.hasFocus()) {
				txtPriceOnTextOnChanged(s);
			}
			if (edtRatesSite.hasFocus()) {
				txtRatesSiteOnTextChanged(s);
			}
			if (edtServiceID.hasFocus()) {
				txtSeviceOnTextChanged(s);

			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * KeyListener
	 **/
	private TextView.OnEditorActionListener onEditorAction = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Only the Done action is consumed; other actions return false and get the keyboard's
			// default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE) {

				startActivity();

				handled = true;
			}
			return handled;
		}
	};

	/**
	 * Formats the entered price as currency, capped at 100000000
	 * @param s
	 */
	private void txtPriceOnTextOnChanged(CharSequence s) {

		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		// The currency symbol and grouping separators are stripped before parsing.
		String stringPrice = s.toString().replaceAll("[^0-9]", "");
		// At most nine digits keeps the parse within int range (999,999,999 is below
		// 2,147,483,647).
		if (stringPrice.length() <= 9) {
			if (stringPrice.equals("")) {
				intPrice = 0;
			} else {
				intPrice = Integer.parseInt(stringPrice);
			}
			// For example, 150000000 becomes 100000000.
			if (intPrice>100000000){
				intPrice=100000000;
			}
			// The watcher is detached during setText so the reformatted text is not handled again,
			// and the cursor is then moved to the end.
			edtDefaultPrice.removeTextChangedListener(watcher);
			edtDefaultPrice.setText(decimalFormatter.format(intPrice));
			edtDefaultPrice.setSelection(edtDefaultPrice.length());
			edtDefaultPrice.addTextChangedListener(watcher);
		} else {
			// Input longer than nine digits is replaced by the last accepted price, formatted
			// again.
			edtDefaultPrice.setText(decimalFormatter.format(intPrice));
		}
	}

	private void txtRatesSiteOnTextChanged(CharSequence s) {

		// Text that is only whitespace counts as empty, which startActivity rejects.
		if (!s.toString().trim().equals("")) {
			ratesSite = s.toString();
			edtRatesSite.setSelection(edtRatesSite.length());
		} else {
			ratesSite = "";
		}
	}

	private void txtSeviceOnTextChanged(CharSequence s) {

		serviceID = s.toString();
		edtServiceID.setSelection(edtServiceID.length());
	}

	/**
	 * open second screen
	 */
	private void startActivity() {
		// The checks run in order and only the first failure is shown as a dialog.
		if (edtDefaultPrice.getText().length() == 0) {
			showErrorMsgDialog(getString(R.string.alertprice));
		} else if (serviceID.length() == 0) {
			showErrorMsgDialog(getString(R.string.alertserviceID));
		} else if (!Utils.checkEmail(edtServiceID.getText().toString().trim())) {
			showErrorMsgDialog(getString(R.string.alertinvalidserviceID));
		} else if (ratesSite.length() == 0) {
			showErrorMsgDialog(getString(R.string.alertratesSite));
		} else {
			Intent intent = new Intent(HomeActivity.this,
					CalculateActivity.class);
			// The price is passed as its formatted text, not as intPrice.
			intent.putExtra(Constants.BUNDLE_HOUSEPRICE, edtDefaultPrice
					.getText().toString());
			intent.putExtra(Constants.BUNDLE_SERVICEEMAILID, edtServiceID
					.getText().toString());
			intent.putExtra(Constants.BUNDLE_SHOPRATESLINK, edtRatesSite.getText()
					.toString());
			startActivity(intent);
		}

	}

	/**
	 * 
	 * Display Error Alert
	 */
	private void showErrorMsgDialog(String message) {
		AlertDialog.Builder errorAlertBuilder = new AlertDialog.Builder(this);
		errorAlertBuilder.setMessage(message);
		errorAlertBuilder.setTitle(getResources().getString(
				R.string.alertdialogText));
		// A null listener means the OK button only closes the dialog.
		errorAlertBuilder.setPositiveButton(
				getResources().getString(R.string.alertokbutton), null);
		errorAlertBuilder.setCancelable(true);
		errorAlertBuilder.create().show();
	}

}
