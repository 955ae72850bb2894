/*
 * Works out a monthly mortgage payment from a house price, down payment, interest rate, loan term,
 * property tax, house insurance, association dues and a mortgage-insurance switch, and shows the
 * total, a breakdown and a pie chart. Every input lives in a field of the fragment, and updateUI
 * rebuilds a PaymentCalculation from those fields after each change. Values come from three seek
 * bars, a list dialog for the loan term, and an edit dialog that opens when a value label is
 * tapped. In the edit dialog a TextWatcher parses and reformats the text on each keystroke and
 * writes the field at once. Done then copies the fields back to the labels and bars, while Cancel
 * restores a snapshot taken when the dialog opened. A share request from the host activity renders
 * the chart area to an image and mails it with the values as HTML.
 */
package com.obdaro.ads.calculator.calculate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obdaro.ads.calculator.R;
import com.obdaro.ads.calculator.uiutils.ButtonSelectable;
import com.obdaro.ads.calculator.uiutils.EditTextFonted;
import com.obdaro.ads.calculator.uiutils.GlobalLayout;
import com.obdaro.ads.calculator.uiutils.KeyboardListener;
import com.obdaro.ads.calculator.uiutils.TextViewFonted;

import java.text.DecimalFormat;

/**
 * Holds the whole calculator state in fields. Listeners write the fields and then call updateUI,
 * so a field changed without that call leaves the result labels and chart out of date.
 */
@SuppressLint("NewApi")
public class PaymentsFragment extends Fragment {
	/**
	 * Down payment in whole dollars. Each path that sets it holds it between 0 and intPrice.
	 */
	private int intDownPayment;
	/**
	 * House price in whole dollars, capped at 100,000,000 when typed into the dialog.
	 */
	private int intPrice;
	private View rootView;
	private SeekBar seekBarPrice;
	private SeekBar seekBarDownPayment;
	private SeekBar seekBarInterestRate;
	private TextViewFonted txtYourPayment;
	private TextViewFonted txtBrkDownPrincipalInterest;
	private TextViewFonted txtBrkDownPropertyTax;
	private TextViewFonted txtBrkDownHouseInsurance;
	private TextViewFonted txtBrkDownMortgageInsurance;
	private TextViewFonted txtDownPaymentInterest;
	private TextViewFonted txtLoan;
	private TextViewFonted txtMortgageInsurancePerYear;
	private TextViewFonted txtAdvanced;
	private TextViewFonted txtReset;
	private TextViewFonted txtPriceValue;
	private TextViewFonted txtDownPaymentValue;
	private TextViewFonted txtInterestRateValue;
	private TextViewFonted txtPropertyTaxValue;
	private TextViewFonted txtHouseInsuranceValue;
	private TextViewFonted txtAssociationDuesValue;
	private TextViewFonted txtShopRate;
	private ButtonSelectable btnCreditCheck;
	/**
	 * Loan length in years, read from the first word of the chosen loan-term entry.
	 */
	private int intLoanTerms;
	/**
	 * Yearly rate as a percent value, so 4.139 means 4.139 %. The rate seek bar stores it in
	 * thousandths, as 4139.
	 */
	private float floatInterestRate;
	/**
	 * Monthly dues in whole dollars. They are formatted with the monthly suffix and added to the
	 * property-tax slice.
	 */
	private int intAssociationDues;
	/**
	 * Yearly house insurance in dollars. Each price change resets it to 0.36 % of the price, which
	 * discards a value the user typed earlier.
	 */
	private float floatHouseIns;
	/**
	 * Property tax as a yearly percent of the price, for example 1.125.
	 */
	private float floatPropertyTaxPercent;
	private ToggleButton toggleMortgage;
	private RelativeLayout loanLayout;
	private RelativeLayout propertyLayout;
	private RelativeLayout houseLayout;
	private RelativeLayout associationDuesLayout;
	private RelativeLayout mortgageLayout;
	private View viewLoan;
	private View viewMortgage;
	private View viewHouse;
	private View viewProperty;
	private View viewDues;
	/**
	 * Exactly one of these six flags is set by the label click that opened the edit dialog. The
	 * shared watcher and dialogTitle use it to pick the parser and the title.
	 */
	private boolean isTxtDownPaymentClick;
	private boolean isTxtPriceClick;
	private boolean isTxtRateClick;
	private boolean isTxtPropertyTaxClick;
	private boolean isTxtHouseInsuranceClick;
	private boolean isTxtAssociationDuesClick;
	/**
	 * Loan-term entries from resources. Each entry must begin with a year count followed by
	 * whitespace, because loanTermsDialogClick parses that first word.
	 */
	private String[] loanTermsArray;
	/**
	 * Index of the loan term last picked, which is checked when the list dialog opens again.
	 */
	private int intPosition;
	/**
	 * Shared formatter that is rebuilt with a new pattern before almost every use. Code that
	 * formats a value must assign it first, or it inherits whatever pattern the previous step
	 * left.
	 */
	private DecimalFormat decimalFormatter;
	private PaymentCalculation calculation;
	private LinearLayout chartLayout;
	private RelativeLayout chartLayoutView;
	private GlobalLayout globalLayout;
	private PieChart chart;
	private DecimalFormat percentFormatter;
	private EditText editTextValue;
	private EditText editDownPaymentInterestValue;
	private AlertDialog.Builder editTextDialogBuilder;
	private View editTextView;
	private String title;
	private AlertDialog dialogAlert;
	private AlertDialog.Builder listDialogBuilder;
	/**
	 * Mortgage-insurance switch state, passed as the last argument of every PaymentCalculation.
	 */
	private boolean isToggleState;
	private Handler handler;
	private String ratesSite;
	private String creditCheckSite;
	private String serviceID;
	private String path;
	private String data;
	/**
	 * Tells the shared dialog button listener whether the list dialog or the edit dialog is open.
	 * The code that opens each dialog sets these two flags to opposite values.
	 */
	private boolean isLoanTermsDialog;
	private boolean isEditTextDialog;
	/**
	 * When set, typing in the percent field of the down-payment dialog recomputes the dollar
	 * amount. It starts false, so the initial text put into that field does not change the down
	 * payment, and it becomes true only when the field is clicked or focused.
	 */
	private boolean isEditDownPaymentInterest;
	private float floatDownPaymentInterest;
	/**
	 * Snapshot of every input, taken in showEditTextDialog and copied back by restoreSavedValues.
	 * The dialog watchers change the live fields as the user types, and this snapshot is what lets
	 * Cancel undo those changes.
	 */
	private int savedPrice;
	private int savedDownPayment;
	private float savedInterestRate;
	private float savedPropertyTaxPercent;
	private float savedHouseIns;
	private int savedAssociationDues;

	/**
	 * Registered with CalculateActivity in init. A share request from the activity with true
	 * starts the delayed email capture.
	 */
	private CalculateActivity.ShareInterfacePayments shareInterface = new CalculateActivity.ShareInterfacePayments() {

		@Override
		public void setShare(boolean isShare) {
			if (isShare) {
				sendEmail();
			}

		}
	};
	/**
	 * One listener serves all three bars and tells them apart by view id. Every change reformats
	 * the matching label and recomputes the result.
	 */
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// Progress is in dollars for the price and down-payment bars, and in thousandths of a
			// percent for the rate bar.
			int seekBarID = seekBar.getId();

			if (seekBarID == R.id.seekBarPrice) {

				// The integer division runs before Math.round, so the value is cut down to a whole
				// hundred. For example, 250,049 becomes 2,500 and then 250,000.
				int price = Math.round(progress / 100) * 100;

				seekBarPriceChanged(price);
			}

			else if (seekBarID == R.id.seekBarDownPayment) {

				int downPayment = Math.round(progress / 100) * 100;

				seekBarDownPaymentChanged(downPayment);
			}

			else if (seekBarID == R.id.seekBarRate) {

				seekBarInterestRateChanged(progress);

			}
		}
	};
	/**
	 * Forwards the mortgage-insurance switch to toggleChecked.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			toggleChecked(isChecked);

		}
	};
	/**
	 * One listener for every tappable control, matched by id. Each value label opens the edit
	 * dialog with its own flag set.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.txtShop)
				txtShopRatesClick();

			if (v.getId() == R.id.btnCreditCheck)
				btnCreditCheckClick();

			if (v.getId() == R.id.btnPrequalify)
				btnPrQualifiedClick();

			if (v.getId() == R.id.txtAdvanced)
				txtAdvancedClick();

			if (v.getId() == R.id.txtLoanYrs)
				txtLoanClick();

			// Reset goes back through setupDefaults, which reads the intent extras again and
			// restores the default rate, term, tax, insurance and dues.
			if (v.getId() == R.id.txtReset) {

				setupDefaults();

				setupDefaults();

			}

			if (v.getId() == R.id.txtPriceValue)
				txtPriceValueClick();

			if (v.getId() == R.id.txtDownPaymentValue)
				txtDownPaymentValueClick();

			if (v.getId() == R.id.txtInterestRateValue)
				txtInterestRateValueClick();

			if (v.getId() == R.id.txtPropertyTaxValue)
				txtPropertyTaxValueClick();

			if (v.getId() == R.id.txtHouseInsuranceValue)
				txtHouseInsuranceValueClick();

			if (v.getId() == R.id.txtAssociationDuesValue)
				txtAssociationDuesValueClick();

			// A click in the percent field of the down-payment dialog allows its watcher to
			// recompute the dollar amount.
			if (v.getId() == R.id.editDownPaymentInterestValue) {

				isEditDownPaymentInterest = true;

			}

		}
	};
	/**
	 * Shared by the loan-term list and the edit dialog buttons. The isLoanTermsDialog and
	 * isEditTextDialog flags send each click to the right handler.
	 */
	private DialogInterface.OnClickListener dialogOnclickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (isLoanTermsDialog)
				loanTermsDialogClick(which);

			if (isEditTextDialog)
				editTextValueDialogClick(which);

		}
	};
	/**
	 * Attached to the main field of the edit dialog. The flag set by the label click decides which
	 * parser runs, and each parser writes its field before the dialog closes.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// A typed price also resets house insurance to 0.36 % of the new price. For example,
			// 300,000 gives 1,080 a year.
			if (isTxtPriceClick) {
				txtPriceOnTextOnChanged(s);
				floatHouseIns = (float) intPrice * (float) 0.0036;
			}

			if (isTxtDownPaymentClick)

				txtDownPaymentTextOnChanged(s);

			if (isTxtRateClick)
				txtInterestRateTextOnChanged(s);

			if (isTxtPropertyTaxClick)
				txtPropertyTaxTextOnChanged(s);

			if (isTxtHouseInsuranceClick)
				txtHouseInsuranceTextOnChanged(s);

			if (isTxtAssociationDuesClick)
				txtAssociationDuesTextOnChanged(s);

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
	 * Watches the percent field of the down-payment dialog and turns a typed percent into a dollar
	 * down payment.
	 */
	private TextWatcher watcherDownPaymentInterest = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (isEditDownPaymentInterest) {

				// Keeps the cursor just before the last character of the percent text.
				if (editDownPaymentInterestValue.getText().length() > 0)
					editDownPaymentInterestValue
							.setSelection(editDownPaymentInterestValue.getText()
									.length() - 1);

				txtDownPaymentInterestTextOnChanged(s);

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
	 * The keyboard's Done action closes the edit dialog and applies the values, as the Done button
	 * does.
	 */
	private TextView.OnEditorActionListener onEditorAction = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				dialogAlert.dismiss();
				setChange();
				handled = true;
			}
			return handled;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_payments, container,
				false);

		// The order matters here. init must find the views before setupDefaults writes to them,
		// and listeners are attached only after the defaults are set, so setting the defaults
		// fires no callbacks.
		init();
		setupDefaults();
		setupEvents();
		// The link extras are read in setupDefaults, so these checks must come after it. A missing
		// link hides its control.
		if (ratesSite == null) {
			txtShopRate.setVisibility(View.INVISIBLE);
			txtShopRate.setEnabled(false);
			txtShopRate.setClickable(false);
			txtShopRate.setOnClickListener(null);
		}

		if (creditCheckSite == null) {
			btnCreditCheck.setVisibility(View.GONE);
			btnCreditCheck.setEnabled(false);
			btnCreditCheck.setClickable(false);
		}

		return rootView;
	}

	/**
	 * Looks up every view from rootView, so it must run after the layout is inflated. It also
	 * creates the Handler used by sendEmail and registers the share callback.
	 */
	private void init() {
		globalLayout = (GlobalLayout) rootView.findViewById(R.id.globalLayout);
		seekBarPrice = (SeekBar) rootView.findViewById(R.id.seekBarPrice);
		seekBarDownPayment = (SeekBar) rootView
				.findViewById(R.id.seekBarDownPayment);
		seekBarInterestRate = (SeekBar) rootView.findViewById(R.id.seekBarRate);
		txtYourPayment = (TextViewFonted) rootView
				.findViewById(R.id.txtYourAmount);
		txtBrkDownPrincipalInterest = (TextViewFonted) rootView
				.findViewById(R.id.txtBrkDownPrincipalAmt);
		txtBrkDownPropertyTax = (TextViewFonted) rootView
				.findViewById(R.id.txtBrkDownTaxesAmt);
		txtBrkDownHouseInsurance = (TextViewFonted) rootView
				.findViewById(R.id.txtBrkDownH_InsAmt);
		txtBrkDownMortgageInsurance = (TextViewFonted) rootView
				.findViewById(R.id.txtBrkDownM_InsAmt);
		txtDownPaymentInterest = (TextViewFonted) rootView
				.findViewById(R.id.txtDownPaymentInterest);
		txtLoan = (TextViewFonted) rootView.findViewById(R.id.txtLoanYrs);
		txtMortgageInsurancePerYear = (TextViewFonted) rootView
				.findViewById(R.id.txtMorgagePerYear);
		txtAdvanced = (TextViewFonted) rootView.findViewById(R.id.txtAdvanced);
		txtReset = (TextViewFonted) rootView.findViewById(R.id.txtReset);
		txtPriceValue = (TextViewFonted) rootView
				.findViewById(R.id.txtPriceValue);
		txtDownPaymentValue = (TextViewFonted) rootView
				.findViewById(R.id.txtDownPaymentValue);
		txtInterestRateValue = (TextViewFonted) rootView
				.findViewById(R.id.txtInterestRateValue);
		txtPropertyTaxValue = (TextViewFonted) rootView
				.findViewById(R.id.txtPropertyTaxValue);
		txtHouseInsuranceValue = (TextViewFonted) rootView
				.findViewById(R.id.txtHouseInsuranceValue);
		txtAssociationDuesValue = (TextViewFonted) rootView
				.findViewById(R.id.txtAssociationDuesValue);
		txtShopRate = (TextViewFonted) rootView.findViewById(R.id.txtShop);
		btnCreditCheck = (ButtonSelectable) rootView
				.findViewById(R.id.btnCreditCheck);
		toggleMortgage = (ToggleButton) rootView
				.findViewById(R.id.toggleMortgage);
		loanLayout = (RelativeLayout) rootView.findViewById(R.id.loanLayout);
		propertyLayout = (RelativeLayout) rootView
				.findViewById(R.id.propertyLayout);
		houseLayout = (RelativeLayout) rootView.findViewById(R.id.houseLayout);
		associationDuesLayout = (RelativeLayout) rootView
				.findViewById(R.id.asociationDuesLayout);
		mortgageLayout = (RelativeLayout) rootView
				.findViewById(R.id.mortgageLayout);

		viewLoan = (View) rootView.findViewById(R.id.viewLoan);
		viewMortgage = (View) rootView.findViewById(R.id.viewMortgage);
		viewHouse = (View) rootView.findViewById(R.id.viewHouse);
		viewProperty = (View) rootView.findViewById(R.id.viewProperty);
		viewDues = (View) rootView.findViewById(R.id.viewDues);
		chartLayout = (LinearLayout) rootView.findViewById(R.id.chartLayout);
		chartLayoutView = (RelativeLayout) rootView.findViewById(R.id.topLayout);

		// This Handler is created on the thread running onCreateView, so the Runnable that
		// sendEmail posts later runs on that same thread.
		handler = new Handler();

		CalculateActivity.setPaymentsInterfaceListener(shareInterface);

	}

	/**
	 * Loads the intent extras and fixed defaults into the fields, writes the labels and seek bars,
	 * then recomputes. Reset calls it too, which is why it reads the extras again.
	 */
	private void setupDefaults() {

		// Loading the loan-term list here refreshes it on each reset.
		loanTermsArray = getResources().getStringArray(R.array.loantermsarray);

		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));

		// The price extra arrives as display text. Everything but the digits is removed before
		// parsing, whatever the locale's grouping separator, so "$250,000" becomes 250000.
		intPrice = Integer
				.parseInt(getActivity().getIntent().getExtras()
						.getString(Constants.BUNDLE_HOUSEPRICE)
						.replaceAll("[^0-9]", ""));

		serviceID = getActivity().getIntent().getExtras()
				.getString(Constants.BUNDLE_SERVICEEMAILID);

		ratesSite = getActivity().getIntent().getExtras()
				.getString(Constants.BUNDLE_SHOPRATESLINK);

		creditCheckSite = getActivity().getIntent()
				.getExtras()
				.getString(Constants.BUNDLE_CREDITCHECKLINK);

		// The default down payment is 20,000, but a lower price limits it. For example, a price of
		// 15,000 gives a down payment of 15,000.
		intDownPayment = 20000;

		if (intDownPayment >= intPrice) {

			intDownPayment = intPrice;

		}

		// The rate, term and tax defaults are fixed here and are not taken from the intent.
		floatInterestRate = 4.139f;

		intLoanTerms = 30;

		floatPropertyTaxPercent = 1.125f;

		// Default yearly house insurance is 0.36 % of the price, so 250,000 gives 900.
		floatHouseIns = intPrice * 0.0036f;

		intAssociationDues = 0;

		txtPriceValue.setText(decimalFormatter.format(intPrice));
		txtDownPaymentValue.setText(decimalFormatter.format(intDownPayment));

		// The rate is divided by 100 before formatting, so this pattern receives a fraction, such
		// as 0.04139 for 4.139 %.
		decimalFormatter = new DecimalFormat(
				getString(R.string.interestformat));

		txtInterestRateValue.setText(decimalFormatter.format(floatInterestRate
				/ 100.0f));

		seekBarPrice.setProgress(intPrice);
		seekBarDownPayment.setProgress(intDownPayment);
		// The rate bar holds thousandths of a percent, so 4.139 becomes 4139.
		seekBarInterestRate.setProgress((int) (floatInterestRate * 1000));

		// The down-payment bar's maximum follows the price but never goes above 500,000. For
		// example, a price of 300,000 gives a maximum of 300,000, and 750,000 gives 500,000.
		if (seekBarPrice.getProgress() < 500000) {

			seekBarDownPayment.setMax(seekBarPrice.getProgress());
		}

		else {
			seekBarDownPayment.setMax(500000);

		}

		decimalFormatter = new DecimalFormat(
				getString(R.string.interestformat) + getString(R.string.yr));

		txtPropertyTaxValue.setText(decimalFormatter
				.format(floatPropertyTaxPercent / 100));

		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat) + getString(R.string.mo));

		txtAssociationDuesValue.setText(decimalFormatter
				.format(intAssociationDues));

		txtLoan.setText(String.valueOf(intLoanTerms) + getString(R.string.yrs));

		floatHouseIns = intPrice * 0.0036f;

		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat) + getString(R.string.yr));
		txtHouseInsuranceValue.setText(decimalFormatter.format(floatHouseIns));

		// Moves the loan-term selection back to the first list entry for the next time the list
		// dialog opens.
		intPosition = 0;

		updateUI();

	}

	/**
	 * Attaches all listeners after the defaults are in place.
	 */
	private void setupEvents() {

		globalLayout.setListener(new KeyboardListener() {

			@Override
			public void onBackKeyPressed() {

			}
		});
		seekBarPrice.setOnSeekBarChangeListener(onSeekBarChangeListener);
		seekBarDownPayment.setOnSeekBarChangeListener(onSeekBarChangeListener);
		seekBarInterestRate.setOnSeekBarChangeListener(onSeekBarChangeListener);
		txtAdvanced.setOnClickListener(onClickListener);
		txtReset.setOnClickListener(onClickListener);
		txtLoan.setOnClickListener(onClickListener);
		txtPriceValue.setOnClickListener(onClickListener);
		txtDownPaymentValue.setOnClickListener(onClickListener);
		txtInterestRateValue.setOnClickListener(onClickListener);
		txtPropertyTaxValue.setOnClickListener(onClickListener);
		txtHouseInsuranceValue.setOnClickListener(onClickListener);
		txtAssociationDuesValue.setOnClickListener(onClickListener);
		txtShopRate.setOnClickListener(onClickListener);
		btnCreditCheck.setOnClickListener(onClickListener);
		rootView.findViewById(R.id.btnPrequalify).setOnClickListener(onClickListener);
		toggleMortgage.setOnCheckedChangeListener(checkedChangeListener);
		// This runs after the listener is attached, so if the switch changes state, toggleChecked
		// records it and recomputes with mortgage insurance on.
		toggleMortgage.setChecked(true);

	}

	/**
	 * Handles the price bar after rounding to a hundred. It sets the price, resets house insurance
	 * to 0.36 % of the price, adjusts the down-payment bar's range and recomputes.
	 */
	private void seekBarPriceChanged(int progress) {

		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));

		txtPriceValue.setText(decimalFormatter.format(progress));

		if (progress <= intDownPayment) {

			seekBarDownPayment.setMax(progress);
		}

		// Whatever the earlier check did, this block sets the final maximum of the down-payment
		// bar to the price, up to 500,000.
		if (progress < 500000) {

			seekBarDownPayment.setMax(progress);
		}

		else {
			seekBarDownPayment.setMax(500000);

		}

		intPrice = progress;
		floatHouseIns = (float) intPrice * (float) 0.0036;

		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat) + getString(R.string.yr));

		txtHouseInsuranceValue.setText(decimalFormatter.format(floatHouseIns));

		updateUI();

	}

	/**
	 * Handles the down-payment bar after rounding to a hundred, then recomputes.
	 */
	private void seekBarDownPaymentChanged(int progress) {

		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));

		txtDownPaymentValue.setText(decimalFormatter.format(progress));

		intDownPayment = progress;

		updateUI();

	}

	/**
	 * Handles the rate bar, whose progress is in thousandths of a percent.
	 */
	private void seekBarInterestRateChanged(int progress) {

		decimalFormatter = new DecimalFormat(
				getString(R.string.interestformat));

		// For example, progress 4139 gives a rate of 4.139 %.
		floatInterestRate = (float) progress / 1000;

		txtInterestRateValue.setText(decimalFormatter.format(floatInterestRate
				/ 100.0f));

		updateUI();
	}

	/**
	 * Opens the rates link, taken from the intent, in the in-app web view.
	 */
	private void txtShopRatesClick() {
		Intent shoprates = new Intent(getActivity(), WebViewActivity.class);
		shoprates.putExtra(Constants.BUNDLE_WEBVIEWLINK, ratesSite);
		shoprates.putExtra(Constants.BUNDLE_WEBVIEWTITLE,
				getString(R.string.shopratetext));
		getActivity().startActivity(shoprates);

	}

	/**
	 * Each label click clears the other five flags and sets its own before showEditTextDialog,
	 * because dialogTitle reads these flags.
	 */
	private void txtPriceValueClick() {
		isTxtPriceClick = true;
		isTxtAssociationDuesClick = false;
		isTxtPropertyTaxClick = false;
		isTxtHouseInsuranceClick = false;
		isTxtRateClick = false;
		isTxtDownPaymentClick = false;
		showEditTextDialog();
		editTextValueSelection();
		// The dialog is already showing here, so filling the field runs the watcher. The label
		// text, such as "$250,000", is parsed and reformatted at once.
		editTextValue.setText(txtPriceValue.getText().toString());

	}

	private void txtDownPaymentValueClick() {
		isTxtDownPaymentClick = true;
		isTxtPriceClick = false;
		isTxtPropertyTaxClick = false;
		isTxtHouseInsuranceClick = false;
		isTxtRateClick = false;
		isTxtAssociationDuesClick = false;
		showEditTextDialog();
		editTextValueSelection();
		// Only the down-payment dialog uses the second field, which shows the down payment as a
		// percent of the price.
		editDownPaymentInterestValueSelection();
		editTextValue.setText(txtDownPaymentValue.getText().toString());
		// Its watcher does nothing yet, because showEditTextDialog cleared
		// isEditDownPaymentInterest, so this text does not change the down payment.
		editDownPaymentInterestValue.setText(txtDownPaymentInterest.getText()
				.toString());

	}

	private void txtInterestRateValueClick() {
		isTxtDownPaymentClick = false;
		isTxtPriceClick = false;
		isTxtPropertyTaxClick = false;
		isTxtHouseInsuranceClick = false;
		isTxtRateClick = true;
		isTxtAssociationDuesClick = false;
		showEditTextDialog();
		editTextValueSelection();
		editTextValue.setText(txtInterestRateValue.getText().toString());

	}

	private void txtPropertyTaxValueClick() {
		isTxtDownPaymentClick = false;
		isTxtPriceClick = false;
		isTxtPropertyTaxClick = true;
		isTxtHouseInsuranceClick = false;
		isTxtRateClick = false;
		isTxtAssociationDuesClick = false;
		showEditTextDialog();
		editTextValueSelection();
		editTextValue.setText(txtPropertyTaxValue.getText().toString());

	}

	private void txtHouseInsuranceValueClick() {
		isTxtDownPaymentClick = false;
		isTxtPriceClick = false;
		isTxtPropertyTaxClick = false;
		isTxtHouseInsuranceClick = true;
		isTxtRateClick = false;
		isTxtAssociationDuesClick = false;
		showEditTextDialog();
		editTextValueSelection();
		editTextValue.setText(txtHouseInsuranceValue.getText().toString());

	}

	private void txtAssociationDuesValueClick() {
		isTxtDownPaymentClick = false;
		isTxtPriceClick = false;
		isTxtPropertyTaxClick = false;
		isTxtHouseInsuranceClick = false;
		isTxtRateClick = false;
		isTxtAssociationDuesClick = true;
		showEditTextDialog();
		editTextValueSelection();
		editTextValue.setText(txtAssociationDuesValue.getText().toString());
	}

	/**
	 * Builds and shows the edit dialog. The dialog shares its button listener with the loan-term
	 * list.
	 */
	private void showEditTextDialog() {
		isEditTextDialog = true;
		isLoanTermsDialog = false;
		isEditDownPaymentInterest = false;
		// The inputs are saved before any typing, so Cancel and the back key can return them
		// exactly.
		savedPrice = intPrice;
		savedDownPayment = intDownPayment;
		savedInterestRate = floatInterestRate;
		savedPropertyTaxPercent = floatPropertyTaxPercent;
		savedHouseIns = floatHouseIns;
		savedAssociationDues = intAssociationDues;

		editTextDialogBuilder = new AlertDialog.Builder(getActivity());
		editTextView = getActivity().getLayoutInflater().inflate(
				R.layout.custom_dialog, null);
		// This must run after the layout is inflated, because the down-payment branch looks up its
		// percent field in editTextView.
		dialogTitle();
		editTextDialogBuilder.setView(editTextView);
		editTextValue = (EditTextFonted) editTextView
				.findViewById(R.id.editValue);
		editDownPaymentInterestValue = (EditTextFonted) editTextView
				.findViewById(R.id.editDownPaymentInterestValue);
		// setTheme may replace the builder with a themed one, so the title and buttons are set
		// only after it.
		setTheme();
		editTextDialogBuilder.setTitle(title);
		editTextValue.addTextChangedListener(watcher);
		editDownPaymentInterestValue.addTextChangedListener(watcherDownPaymentInterest);
		editTextValue.setOnEditorActionListener(onEditorAction);

		editTextDialogBuilder.setNegativeButton(getResources().getString(
				R.string.alertcancelbutton), // Cancel button
				dialogOnclickListener);
		editTextDialogBuilder.setPositiveButton(getResources().getString(
				R.string.alertdonebutton), dialogOnclickListener); // OK button
		dialogAlert = editTextDialogBuilder.create();
		// Dismissing the dialog with the back key or a touch outside it also undoes the typed
		// changes.
		dialogAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				restoreSavedValues();
			}
		});

		// Opens the soft keyboard together with the dialog.
		dialogAlert.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialogAlert.show();

	}

	/**
	 * On Honeycomb and later, this builds a new dark-themed builder and colours the text white.
	 * Because the view set on the old builder is lost, it sets the view again at the end.
	 */
	@SuppressLint("NewApi")
	private void setTheme() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			editTextValue.setTextColor(Color.WHITE);
			if (editDownPaymentInterestValue != null) {
				editDownPaymentInterestValue.setTextColor(Color.WHITE);
			}
			editTextDialogBuilder = new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_HOLO_DARK);
		}
		editTextDialogBuilder.setView(editTextView);
	}

	/**
	 * Picks the dialog title from the click flag that is set. For the down payment it also shows
	 * the percent field and routes clicks on it to onClickListener.
	 */
	private void dialogTitle() {
		if (isTxtPriceClick)
			title = getResources().getString(R.string.price);
		else if (isTxtDownPaymentClick) {
			title = getResources().getString(R.string.down);
			editDownPaymentInterestValue = (EditTextFonted) editTextView
					.findViewById(R.id.editDownPaymentInterestValue);
			editDownPaymentInterestValue.setVisibility(View.VISIBLE);
			editDownPaymentInterestValue.setOnClickListener(onClickListener);

		} else if (isTxtRateClick)
			title = getResources().getString(R.string.rate);
		else if (isTxtPropertyTaxClick)
			title = getResources().getString(R.string.propertyTax);
		else if (isTxtHouseInsuranceClick)
			title = getResources().getString(R.string.house);
		else if (isTxtAssociationDuesClick)
			title = getResources().getString(R.string.dues);
	}

	/**
	 * Selects the whole field when it gains focus, so new typing replaces the old value.
	 */
	private void editTextValueSelection() {
		editTextValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus)
					editTextValue.selectAll();

			}
		});
	}

	/**
	 * Focusing the percent field both selects its text and allows percent input to change the down
	 * payment.
	 */
	private void editDownPaymentInterestValueSelection() {
		editDownPaymentInterestValue
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						if (hasFocus) {
							editDownPaymentInterestValue.selectAll();
							isEditDownPaymentInterest = true;
						}

					}
				});
	}

	/**
	 * Opens the prequalify screen with the current price and down payment.
	 */
	private void btnPrQualifiedClick() {
		Intent prequalifyIntent = new Intent(getActivity(),
				PrequalifyActivity.class);

		// The price is passed here as an int, while this fragment receives the same key as display
		// text.
		prequalifyIntent.putExtra(Constants.BUNDLE_HOUSEPRICE, intPrice);
		prequalifyIntent.putExtra(Constants.BUNDLE_DOWNPAYMENT, intDownPayment);
		prequalifyIntent.putExtra(Constants.BUNDLE_SERVICEEMAILID, serviceID);
		prequalifyIntent.putExtra(Constants.BUNDLE_WEBVIEWLINK, ratesSite);
		startActivity(prequalifyIntent);
	}

	/**
	 * Opens the credit-check link, taken from the intent, in the in-app web view.
	 */
	private void btnCreditCheckClick() {
		Intent shoprates = new Intent(getActivity(), WebViewActivity.class);
		shoprates.putExtra(Constants.BUNDLE_WEBVIEWLINK, creditCheckSite);
		shoprates.putExtra(Constants.BUNDLE_WEBVIEWTITLE,
				getString(R.string.credit_check));
		getActivity().startActivity(shoprates);

	}

	/**
	 * Switches between the simple and advanced views by comparing the label with the advanced-text
	 * string. The advanced view shows the loan, mortgage, dues, tax and insurance rows with their
	 * separators, and the label then reads as the simple-text string.
	 */
	private void txtAdvancedClick() {

		// sendEmail reads this same label to decide how many values to put in the email.
		if (txtAdvanced.getText().toString()
				.equals(getString(R.string.advancedText))) {

			loanLayout.setVisibility(View.VISIBLE);
			mortgageLayout.setVisibility(View.VISIBLE);
			associationDuesLayout.setVisibility(View.VISIBLE);
			propertyLayout.setVisibility(View.VISIBLE);
			houseLayout.setVisibility(View.VISIBLE);
			viewDues.setVisibility(View.VISIBLE);
			viewHouse.setVisibility(View.VISIBLE);
			viewLoan.setVisibility(View.VISIBLE);
			viewMortgage.setVisibility(View.VISIBLE);
			viewProperty.setVisibility(View.VISIBLE);
			txtAdvanced.setText(getString(R.string.simpleText));
		}

		else {

			loanLayout.setVisibility(View.GONE);
			mortgageLayout.setVisibility(View.GONE);
			associationDuesLayout.setVisibility(View.GONE);
			propertyLayout.setVisibility(View.GONE);
			houseLayout.setVisibility(View.GONE);
			viewDues.setVisibility(View.GONE);
			viewHouse.setVisibility(View.GONE);
			viewLoan.setVisibility(View.GONE);
			viewMortgage.setVisibility(View.GONE);
			viewProperty.setVisibility(View.GONE);
			txtAdvanced.setText(getString(R.string.advancedText));

		}
	}

	/**
	 * Records the switch state and recomputes, whichever way the switch was turned.
	 */
	private void toggleChecked(boolean isChecked) {

		if (isChecked) {
			isToggleState = true;
			updateUI();
		}

		else {
			isToggleState = false;
			updateUI();

		}

	}

	/**
	 * Recomputes everything from the current fields. It sets the down-payment percent, the
	 * breakdown labels, the total and the yearly mortgage insurance, and rebuilds the pie chart.
	 */
	private void updateUI() {

		decimalFormatter = new DecimalFormat(getString(R.string.percentformat));
		calculation = new PaymentCalculation(intPrice, intDownPayment,
				floatInterestRate, intLoanTerms, floatPropertyTaxPercent,
				floatHouseIns, intAssociationDues, isToggleState);
		txtDownPaymentInterest.setText(decimalFormatter.format(calculation
				.getDownPercent()));
		decimalFormatter = new DecimalFormat(
				getString(R.string.decimalcurrencyformat));
		txtBrkDownPrincipalInterest.setText(decimalFormatter
				.format(calculation.getPrincipalAmt()));
		// The tax line and its chart slice show monthly property tax plus association dues.
		txtBrkDownPropertyTax.setText(decimalFormatter.format(calculation
				.getPropertyTaxAmt() + intAssociationDues));
		txtBrkDownHouseInsurance.setText(decimalFormatter.format(calculation
				.getHouseIns()));
		// Mortgage insurance is yearly, so it is divided by 12 for the monthly breakdown. For
		// example, 1,200 a year shows as 100.
		txtBrkDownMortgageInsurance.setText(decimalFormatter.format(calculation
				.getMortgageIns() / 12f));
		txtYourPayment.setText(decimalFormatter.format(calculation
				.getTotalMonthlyPayment())
				+ getString(R.string.paymentsresult));
		txtMortgageInsurancePerYear.setText(decimalFormatter.format(calculation
				.getMortgageIns()) + getString(R.string.yr));
		// Each call drops the previous chart and adds a new PieChart, so only one chart is ever
		// shown.
		chartLayout.removeAllViews();
		float[] chartValues = new float[4];
		chartValues[0] = calculation.getPrincipalAmt();
		chartValues[1] = calculation.getPropertyTaxAmt() + intAssociationDues;
		chartValues[2] = calculation.getHouseIns();
		chartValues[3] = calculation.getMortgageIns() / 12f;

		chart = new PieChart(getActivity().getApplicationContext(), chartValues);
		chartLayout.addView(chart);

		// With no price and no dues, the total is replaced by the no-result text and the breakdown
		// labels are blanked. The chart is still rebuilt from the zero values.
		if (intPrice == 0 && intAssociationDues == 0) {

			txtYourPayment.setText(getString(R.string.paymentsnoresult));
			txtBrkDownHouseInsurance.setText("");
			txtBrkDownMortgageInsurance.setText("");
			txtBrkDownPrincipalInterest.setText("");
			txtBrkDownPropertyTax.setText("");
		}
	}

	/**
	 * Shows the loan terms as a single-choice list, dark-themed on Honeycomb and later.
	 */
	private void txtLoanClick() {
		isEditTextDialog = false;
		isLoanTermsDialog = true;
		isEditDownPaymentInterest = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			listDialogBuilder = new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_HOLO_DARK);
		} else {
			listDialogBuilder = new AlertDialog.Builder(getActivity());
		}

		listDialogBuilder.setTitle(R.string.loantermdialog);
		listDialogBuilder.setSingleChoiceItems(loanTermsArray, -1,
				dialogOnclickListener);

		dialogAlert = listDialogBuilder.create();
		dialogAlert.show();
		// The ListView exists only after show(), so the saved position is checked here and not
		// passed to setSingleChoiceItems.
		dialogAlert.getListView().setItemChecked(intPosition, true);

	}

	/**
	 * A tap on a term applies it at once and closes the list dialog.
	 */
	private void loanTermsDialogClick(int which) {
		intPosition = which;
		// Takes the first whitespace-separated word of the entry as the year count, so an entry
		// like "15 years" gives 15.
		String value = loanTermsArray[intPosition].toString().split("\\s+")[0];
		intLoanTerms = Integer.parseInt(value);

		txtLoan.setText(loanTermsArray[intPosition]);

		dialogAlert.dismiss();

		updateUI();

	}

	private void editTextValueDialogClick(int which) {
		// The watchers have already parsed the typed values. Done pushes them to the labels and
		// bars, while Cancel restores the values held when the dialog opened and closes it.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dialogAlert.dismiss();
			setChange();
		} else {
			restoreSavedValues();
			dialogAlert.dismiss();
		}
	}

	/**
	 * Copies the snapshot from showEditTextDialog back into the fields. It does not touch labels
	 * or bars, which the watchers never changed.
	 */
	private void restoreSavedValues() {
		intPrice = savedPrice;
		intDownPayment = savedDownPayment;
		floatInterestRate = savedInterestRate;
		floatPropertyTaxPercent = savedPropertyTaxPercent;
		floatHouseIns = savedHouseIns;
		intAssociationDues = savedAssociationDues;
	}

	/**
	 * Parses typed price text as whole dollars and rewrites the field in currency format.
	 */
	private void txtPriceOnTextOnChanged(CharSequence s) {

		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		// Every non-digit is removed, so "$250,000" becomes "250000".
		String stringPrice = s.toString().replaceAll("[^0-9]", "");
		// Up to nine digits always fit in an int. Ten or more put back the last accepted price,
		// and that write runs the watcher again and reformats the field.
		if (stringPrice.length() <= 9) {

			if (stringPrice.equals("")) {

				intPrice = 0;
			} else {
				intPrice = Integer.parseInt(stringPrice);
			}

			// Caps the price at 100,000,000.
			if (intPrice > 100000000) {

				intPrice = 100000000;
			}

			// The watcher is removed while the field is rewritten, or setText would run this
			// method again. The cursor then goes to the end.
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(intPrice));
			editTextValue.setSelection(editTextValue.length());
			editTextValue.addTextChangedListener(watcher);

		}

		else
			editTextValue.setText(decimalFormatter.format(intPrice));

	}

	/**
	 * Parses typed down-payment text, limits it to the price and updates the percent field to
	 * match.
	 */
	private void txtDownPaymentTextOnChanged(CharSequence s) {

		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		String stringDownPayment = s.toString().replaceAll("[^0-9]", "");

		if (stringDownPayment.length() <= 9) {

			if (stringDownPayment.equals("")) {

				intDownPayment = 0;

			} else {
				intDownPayment = Integer.parseInt(stringDownPayment);
			}

			// A down payment above the price is cut to the price. For example, typing 300,000
			// against a price of 250,000 leaves 250,000.
			if (intDownPayment > intPrice) {

				intDownPayment = intPrice;

			}
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(intDownPayment));
			editTextValue.setSelection(editTextValue.length());

			// A fresh PaymentCalculation supplies the percent that the current amount makes of the
			// price.
			calculation = new PaymentCalculation(intPrice, intDownPayment,
					floatInterestRate, intLoanTerms, floatPropertyTaxPercent,
					floatHouseIns, intAssociationDues, isToggleState);
			percentFormatter = new DecimalFormat(
					getString(R.string.percentformat));
			// The percent field's watcher is removed while it is rewritten, so the new percent
			// does not compute the dollar amount again.
			editDownPaymentInterestValue.removeTextChangedListener(watcherDownPaymentInterest);
			editDownPaymentInterestValue
					.setText(percentFormatter.format(calculation
							.getDownPercent()));
			editDownPaymentInterestValue
			.addTextChangedListener(watcherDownPaymentInterest);
			editTextValue.addTextChangedListener(watcher);
		} else
			editTextValue.setText(decimalFormatter.format(intDownPayment));
	}

	/**
	 * Turns a typed percent into a dollar down payment and rewrites both fields of the dialog.
	 */
	private void txtDownPaymentInterestTextOnChanged(CharSequence s) {
		
		// With no price, any percent gives zero, so the field is reset to 0 %.
		if (intPrice > 0) {
		percentFormatter = new DecimalFormat(getString(R.string.percentformat));
		String stringDownPaymentInterest = s.toString().replaceAll("[^0-9]", "");

		// The digits are read as hundredths of a percent. For example, "12.50%" becomes 1250 and
		// then 12.5. Five digits allow up to 999.99 before the cap.
		if (stringDownPaymentInterest.length() <= 5) {

			if (stringDownPaymentInterest.equals("")) {
				floatDownPaymentInterest = 0.0F;

			} else {
				floatDownPaymentInterest = Float
						.parseFloat(stringDownPaymentInterest) / 100.0F;

			}

			// Caps the percent at 100, which gives a down payment equal to the price.
			if (floatDownPaymentInterest > 100.0F) {

				floatDownPaymentInterest = 100.0F;
			}

			// This multiplies the percent by the price and then divides by 100. For example, 12.5
			// × 200000 = 2500000, and 2500000 / 100 = 25000. The product is truncated to long,
			// which a large price cannot overflow, before the division.
			intDownPayment = (int) ((long) (floatDownPaymentInterest*intPrice) / 100);

			// Both watchers are detached while the two fields are rewritten, so neither write runs
			// the other parser.
			editDownPaymentInterestValue.removeTextChangedListener(watcherDownPaymentInterest);
			editDownPaymentInterestValue.setText(percentFormatter
					.format(floatDownPaymentInterest / 100.0f));
			editDownPaymentInterestValue.setSelection(editDownPaymentInterestValue.length() - 1);
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(intDownPayment));
			editTextValue.addTextChangedListener(watcher);
			editDownPaymentInterestValue.addTextChangedListener(watcherDownPaymentInterest);
		} else {
			// More than five digits sets the percent to 100 %. The watcher stays attached here, so
			// the rewritten text is parsed again.
			floatDownPaymentInterest = 100.0F;
			editDownPaymentInterestValue.setText(percentFormatter
					.format(floatDownPaymentInterest / 100.0f));
		}
		 } else {
			 floatDownPaymentInterest = 0.0F;
			 editDownPaymentInterestValue.removeTextChangedListener(watcherDownPaymentInterest);
			 editDownPaymentInterestValue.setText(percentFormatter
			 .format(floatDownPaymentInterest / 100.0f));
			 editDownPaymentInterestValue.addTextChangedListener(watcherDownPaymentInterest);
			 }
	}

	/**
	 * Parses typed interest text as thousandths of a percent and rewrites it in the rate format.
	 */
	private void txtInterestRateTextOnChanged(CharSequence s) {

		decimalFormatter = new DecimalFormat(
				getString(R.string.interestformat));

		String stringInterest = s.toString().replaceAll("[^0-9]", "");

		if (stringInterest.length() <= 6) {
			if (stringInterest.equals("")) {

				floatInterestRate = 0.0f;

			} else {
				// For example, "4.139%" becomes 4139 and then 4.139.
				floatInterestRate = Float.parseFloat(stringInterest) / 1000.0f;

			}

			if (floatInterestRate > 100.0f) {

				floatInterestRate = 100.0f;
			}

			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter
					.format(floatInterestRate / 100.0f));
			// Keeps the cursor just before the last character of the formatted rate.
			editTextValue.setSelection(editTextValue.length() - 1);
			editTextValue.addTextChangedListener(watcher);
		}

		 else
		 editTextValue.setText(decimalFormatter.format(floatInterestRate /
		 100.0f));
	}

	/**
	 * Parses typed property tax as thousandths of a percent and rewrites it with the yearly
	 * suffix.
	 */
	private void txtPropertyTaxTextOnChanged(CharSequence s) {

		decimalFormatter = new DecimalFormat(
				getString(R.string.interestformat) + getString(R.string.yr));

		// Only the text before the first "%" is used, so any digits in the suffix are ignored.
		// "1.125%" becomes 1125 and then 1.125.
		String stringPropertyTax = s.toString().split("%")[0]
				.replaceAll("[^0-9]", "");

		if (stringPropertyTax.length() <= 6) {

			if (stringPropertyTax.equals("")) {

				floatPropertyTaxPercent = 0.0f;

			} else {
				floatPropertyTaxPercent = Float.parseFloat(stringPropertyTax) / 1000.0f;

			}

			if (floatPropertyTaxPercent > 100.0f) {

				floatPropertyTaxPercent = 100.0f;
			}

			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter
					.format(floatPropertyTaxPercent / 100.0f));
			// Puts the cursor six characters before the end, ahead of the formatted suffix.
			editTextValue.setSelection(editTextValue.length() - 6);
			editTextValue.addTextChangedListener(watcher);
		}

		else
			editTextValue.setText(decimalFormatter
					.format(floatPropertyTaxPercent / 100.0f));

	}

	/**
	 * Parses typed yearly house insurance in whole dollars and rewrites it with the yearly suffix.
	 */
	private void txtHouseInsuranceTextOnChanged(CharSequence s) {

		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat) + getString(R.string.yr));

		// The first whitespace-separated word is taken and everything but its digits is
		// removed. The remainder is parsed as yearly dollars.
		String stringHouseInsurance = s.toString().split("\\s+")[0]
				.replaceAll("[^0-9]", "");
		// Up to nine digits are accepted, and the value is capped at 100,000,000. Longer input
		// puts back the last accepted value.
		if (stringHouseInsurance.length() <= 9) {

			if (stringHouseInsurance.equals("")) {
				floatHouseIns = 0.0f;
			} else {
				floatHouseIns = Float.parseFloat(stringHouseInsurance);
			}

			if (floatHouseIns > 100000000) {
				floatHouseIns = 100000000.0f;
			}

			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(floatHouseIns));
			// Puts the cursor five characters before the end, ahead of the yearly suffix.
			editTextValue.setSelection(editTextValue.length() - 5);
			editTextValue.addTextChangedListener(watcher);

		}

		else {

			editTextValue.setText(decimalFormatter.format(floatHouseIns));
		}

	}

	/**
	 * Parses typed monthly dues in whole dollars and rewrites them with the monthly suffix,
	 * capping them at 100,000,000.
	 */
	private void txtAssociationDuesTextOnChanged(CharSequence s) {
		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat) + getString(R.string.mo));

		// Only the first whitespace-separated word is used, with its non-digits removed.
		String stringDues = s.toString().split("\\s+")[0]
				.replaceAll("[^0-9]", "");

		if (stringDues.length() <= 9) {

			if (stringDues.equals("")) {
				intAssociationDues = 0;
			} else {
				intAssociationDues = Integer.parseInt(stringDues);
			}
			if (intAssociationDues > 100000000) {
				intAssociationDues = 100000000;
			}

			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(intAssociationDues));
			// Puts the cursor five characters before the end, ahead of the monthly suffix.
			editTextValue.setSelection(editTextValue.length() - 5);
			editTextValue.addTextChangedListener(watcher);

		}

		else {
			editTextValue.setText(decimalFormatter.format(intAssociationDues));

		}

	}

	/**
	 * Applies the values from the edit dialog. It writes every label and bar from the fields, then
	 * recomputes.
	 */
	private void setChange() {

		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		txtPriceValue.setText(decimalFormatter.format(intPrice));
		// Each bar's listener is detached while its progress is set, so onProgressChanged cannot
		// round or overwrite the typed value. For example, a typed price of 250,049 would
		// otherwise become 250,000.
		seekBarPrice.setOnSeekBarChangeListener(null);
		seekBarPrice.setProgress(intPrice);
		seekBarPrice.setOnSeekBarChangeListener(onSeekBarChangeListener);

		txtDownPaymentValue.setText(decimalFormatter.format(intDownPayment));
		seekBarDownPayment.setOnSeekBarChangeListener(null);
		seekBarDownPayment.setProgress(intDownPayment);
		seekBarDownPayment.setOnSeekBarChangeListener(onSeekBarChangeListener);
		// The down-payment bar's maximum is the price, capped at 500,000, as when the price bar
		// moves.
		if (intPrice < 500000) {

			seekBarDownPayment.setMax(intPrice);
		} else {
			seekBarDownPayment.setMax(500000);

		}

		decimalFormatter = new DecimalFormat(
				getString(R.string.interestformat));
		txtInterestRateValue.setText(decimalFormatter
				.format(floatInterestRate / 100.0f));

		seekBarInterestRate.setOnSeekBarChangeListener(null);
		// Converts the percent back to bar units, so 4.139 becomes 4139.
		seekBarInterestRate.setProgress((int) (floatInterestRate * 1000));
		seekBarInterestRate.setOnSeekBarChangeListener(onSeekBarChangeListener);

		decimalFormatter = new DecimalFormat(
				getString(R.string.interestformat) + getString(R.string.yr));
		txtPropertyTaxValue.setText(decimalFormatter
				.format(floatPropertyTaxPercent / 100.0f));

		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat) + getString(R.string.yr));
		txtHouseInsuranceValue.setText(decimalFormatter
				.format(floatHouseIns));

		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat) + getString(R.string.mo));
		txtAssociationDuesValue.setText(decimalFormatter
				.format(intAssociationDues));

		// The labels and bars now match the fields, and this call refreshes the totals and the
		// chart.
		updateUI();

	}

	/**
	 * Builds the share email a short time later on the Handler's thread. It captures the chart
	 * area as an image and lists the input values as HTML.
	 */
	public void sendEmail() {
		// The work waits 100 ms before it runs.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The image path returned here is the email attachment.
				path = RealestateUtils
						.loadBitmapFromView(chartLayoutView,
								getString(R.string.imagePayments));
				// This label reads as the simple-text string while the advanced rows are shown. In
				// that case every value goes into the email, otherwise only price, down payment,
				// its percent and rate.
				if (txtAdvanced.getText().toString()
						.equals(getString(R.string.simpleText))) {

					data = "<html><body><p>Price:<br>"
							+ txtPriceValue.getText().toString()
							+ "<p>Down Payment:<br>"
							+ txtDownPaymentValue.getText().toString()
							+ "<p>Down Payment Interest:<br>"
							+ txtDownPaymentInterest.getText().toString()
							+ "<p>Interest Rate:<br>"
							+ txtInterestRateValue.getText().toString()
							+ "<p>Loan Term:<br>"
							+ txtLoan.getText().toString()
							+ "<p>Property Tax:<br>"
							+ txtPropertyTaxValue.getText().toString()
							+ "<p>House Insuarnce:<br>"
							+ txtHouseInsuranceValue.getText().toString()
							+ "<p>Association Dues:<br>"
							+ txtAssociationDuesValue.getText().toString()
							+ "<p>Mortgage Insurance per Year:<br>"
							+ txtMortgageInsurancePerYear.getText().toString()
							+ "</body></html>";
				}

				else {

					data = "<html><body><p>Price:<br>"
							+ txtPriceValue.getText().toString()
							+ "<p>Down Payment:<br>"
							+ txtDownPaymentValue.getText().toString()
							+ "<p>Down Payment Interest:<br>"
							+ txtDownPaymentInterest.getText().toString()
							+ "<p>Interest Rate:<br>"
							+ txtInterestRateValue.getText().toString()
							+ "</body></html>";

				}

				// Sends the HTML body, the image path and the subject to the service address
				// received in the intent.
				RealestateUtils.sendMail(data, path, getActivity(),
						getString(R.string.subjectPayments), serviceID);

			}
		}, 100);

	}
}
