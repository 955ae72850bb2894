/*
 * Collects a mortgage prequalification request on one screen and sends it as an HTML message
 * through RealestateUtils.sendMail. Seek bars set price, down payment and a credit band, dialogs
 * edit the text and choice fields, and toggles set yes/no answers. The current values live in the
 * int and String fields: watchers and dialog callbacks write them while the user types, and
 * setChange copies them back to the screen's views once an edit is accepted. A single edit dialog,
 * TextWatcher and dialog click listener serve all the fields, so boolean flags set by each click
 * method decide which handler runs. onCreate runs init, setupDefaults and setupEvents in that
 * order, and the starting intent must carry extras, because setupDefaults reads them without a
 * null check.
 */
package com.obdaro.ads.calculator.calculate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obdaro.ads.calculator.R;
import com.obdaro.ads.calculator.uiutils.ButtonSelectable;
import com.obdaro.ads.calculator.uiutils.EditTextFonted;
import com.obdaro.ads.calculator.uiutils.TextViewFonted;

import java.text.DecimalFormat;
import java.text.MessageFormat;

/**
 * Screen views are bound once in init, but the edit dialog's EditTexts are inflated again each
 * time a field is tapped, so the fields that hold them always point at the most recent dialog.
 */
public class PrequalifyActivity extends ActionBarActivity {
	/**
	 * Rows shown only in advanced mode; txtAdvancedClick switches all of these, together with the
	 * matching views declared next, between VISIBLE and GONE as one group.
	 */
	private RelativeLayout ssLayout, annualIncomeLayout, monthlyDebtsLayout,
			propertyTypeLayout, homeUseLayout, loanTypeLayout,
			loanEligiblityLayout, bankruptLayout, foreclosureLayout,
			selfEmployedLayout;
	/**
	 * Bound to the EditTexts of the edit dialog now open; showEditTextDialog replaces both on
	 * every opening and attaches the watchers to the new views only.
	 */
	private EditText editTextValue, editDownPaymentInterestValue;
	private View editTextView, viewSS, viewAnnualIncome, viewMonthlyDebts,
			viewPropertyType, viewHomeUse, viewLoanType, viewLoanEligiblity,
			viewBankrupt, viewForeclosure, viewSelfEmployed;
	/**
	 * Methods rebuild decimalFormatter with the pattern they need right before they format,
	 * because other methods leave a currency, percent or digit-grouping pattern in it;
	 * percentFormatter is built only by the down-payment dialog handlers.
	 */
	private DecimalFormat decimalFormatter, percentFormatter;
	private TextViewFonted txtNameValue, txtEmailValue, txtPhoneValue,
			txtSSValue, txtPropertyZipValue, txtAnnualIncomeValue,
			txtMonthlyDebtsValue, txtPropertyTypeValue, txtHomeUseValue,
			txtLoanTypeValue, txtShopRates, txtReset, txtAdvanced,
			txtPriceValue, txtDownPaymentValue, txtCreditScoreValue,
			txtCreditScoreComment, txtDownPaymentInterest;
	private SeekBar seekBarPrice, seekBarDownPayment, seekBarCreditScore;
	private ToggleButton toggleLoanEligiblity, toggleBankrupt,
			toggleForeclosure, toggleSelfEmployed;
	private ButtonSelectable btnGetMyRates;
	/**
	 * listDialogBuilder is created in init and reused by the choice dialogs, while
	 * editTextDialogBuilder is rebuilt for every edit dialog.
	 */
	private AlertDialog.Builder listDialogBuilder, editTextDialogBuilder;
	private AlertDialog.Builder errorAlertBuilder;
	/**
	 * The dialog currently on screen; list selections, the edit dialog's buttons and the Done key
	 * all dismiss it through this field.
	 */
	private AlertDialog dialogAlert;
	/**
	 * The first four arrays come from resources and are indexed by the stored list positions;
	 * phoneNumArr and ssNoArr hold the three pieces that the MessageFormat patterns join with
	 * hyphens.
	 */
	private String[] creditScoreArray, loanTypeArray, propertyTypeArray,
			homeUseArray, phoneNumArr, ssNoArr;
	/**
	 * Amounts are whole numbers parsed from digit-only text. The position fields remember which
	 * item each choice dialog shows as checked, and title holds the string resource id that
	 * dialogTitle picks for the edit dialog.
	 */
	private int intPrice, intDownPayment, intAnnualIncome, intMonthyDebts,
			intLoanPosition, intPropertyPosition, intCreditPosition,
			intHomePosition, title;
	/**
	 * Held in whole-percent units, so 20.0 means twenty percent; it is divided by 100 before it is
	 * handed to a formatter.
	 */
	private float floatDownPaymentInterest;
	// Values held when an edit dialog opens, put back if that dialog is cancelled.
	private int savedPrice, savedDownPayment, savedAnnualIncome, savedMonthlyDebts;
	private String savedName, savedEmail, savedMobileNo, savedZipCode, savedSSCode;
	/**
	 * The first five flags choose which handler dialogOnclickListener calls, the field flags
	 * choose which handler watcher calls, and isEditDownPaymentInterest lets
	 * watcherDownPaymentInterest act. Each click method sets one flag of its group to true and
	 * clears the rest.
	 */
	private boolean isTxtCreditScoreDialog, isPropertyTypeDialog, isLoanDialog,
			isHomeUseDialog, isEditTextDialog, isTxtNameValueClick,
			isTxtEmailValueClick, isTxtPhoneValueClick,
			isTxtPropertyZipValueClick, isTxtPriceValueClick,
			isTxtDownPaymentValueClick, isTxtAnnualIncomeValueClick,
			isTxtMonthlyDebtsValueClick, isTxtSSValueClick,
			isEditDownPaymentInterest;
	/**
	 * stringMobileNo and stringSSCode hold digits only, with the hyphens stripped, while
	 * stringZipCode keeps the text as typed. serviceID and ratesSite come from the starting
	 * intent.
	 */
	private String stringEmail, stringName, emailReg, stringComment,
			stringCreditScore, stringPropertyType, stringLoanType,
			stringHomeUse, stringEligible, stringForeclosure,
			stringSelfEmployed, stringBankrupty, stringMobileNo,
			stringZipCode, stringSSCode, serviceID, ratesSite;
	/**
	 * Shared by all three seek bars and told apart by view id. setChange detaches it while it
	 * moves the bars, so only user drags and the calls in setupDefaults reach these handlers.
	 */
	private SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			int seekBarId = seekBar.getId();
			if (seekBarId == R.id.seekBarPrice) {
				// progress / 100 is integer division, so the value snaps down to a whole hundred
				// before it is shown: 123,456 becomes 1,234 and then 123,400. Math.round has
				// nothing left to round.
				progress = Math.round(progress / 100) * 100;
				seekBarPriceChanged(progress);
			} else if (seekBarId == R.id.seekBarDownPayment) {
				progress = Math.round(progress / 100) * 100;
				seekBarDownPaymentChanged(progress);
			} else if (seekBarId == R.id.seekBarCreditScore) {
				// The credit bar passes its raw step straight through, and
				// seekBarCreditScoreChanged maps it to a band.
				seekBarCreditScoreChanged(progress);
			}

		}
	};
	/**
	 * One listener serves all clickable views; each id check is a separate if, and only the branch
	 * that matches the tapped view's id runs.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if ((v.getId() == R.id.txtAdvanced)) {
				txtAdvancedClick();
			}
			if (v.getId() == R.id.btnGetMyRates) {
				btnGetMyRatesClick();
			}
			if (v.getId() == R.id.txtReset) {
				setupDefaults();
				setupDefaults();
			}
			if (v.getId() == R.id.txtPropertyTypeValue) {
				txtPropertyTypeValueClick();
			}
			if (v.getId() == R.id.txtLoanTypeValue) {
				txtLoanTypeValueClick();
			}
			if (v.getId() == R.id.txtHomeUsevalue) {
				txtHomeUseValueClick();
			}
			if (v.getId() == R.id.txtNameValue) {
				txtNameValueClick();
			}
			if (v.getId() == R.id.txtEmailValue) {
				txtEmailValueClick();
			}
			if (v.getId() == R.id.txtPhoneValue) {
				txtPhoneValueClick();
			}
			if (v.getId() == R.id.txtPropertyZipValue) {
				txtPropertyZipValueClick();
			}
			if (v.getId() == R.id.txtPriceValue) {
				txtPriceValueClick();
			}
			if (v.getId() == R.id.txtDownPaymentValue) {
				txtDownPaymentValueClick();
			}
			if (v.getId() == R.id.txtCreditScoreValue) {
				txtCreditScoreValueClick();
			}
			if (v.getId() == R.id.txtSSValue) {
				txtSSValueClick();
			}
			if (v.getId() == R.id.txtAnnualIncomeValue) {
				txtAnnualIncomeValueClick();
			}
			if (v.getId() == R.id.txtMonthlyDebtsValue) {
				txtMonthlyDebtsValueClick();
			}
			if (v.getId() == R.id.txtShopRate) {
				txtShopRatesClick();
			}
			// Taps on the percent field put the cursor before its last character, so typed digits
			// land ahead of the formatted suffix, and then let watcherDownPaymentInterest start
			// reacting to changes.
			if (v.getId() == R.id.editDownPaymentInterestValue) {
				if (editDownPaymentInterestValue.getText().length() > 0) {
					editDownPaymentInterestValue
							.setSelection(editDownPaymentInterestValue
									.getText().length() - 1);
				}
				isEditDownPaymentInterest = true;
			}
		}
	};
	/**
	 * Built by phoneFormat and SSFormat just before setChange formats the phone and SS texts.
	 */
	private MessageFormat phoneMsgFmt, ssNoMsgFmt;
	/**
	 * Attached only to the edit dialog's main field. Because one field flag is true at a time, a
	 * single handler parses and reformats the typed text for the field that opened the dialog.
	 */
	private TextWatcher watcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (isTxtNameValueClick) {
				txtNameValueOnTextChanged(s);
			}
			if (isTxtEmailValueClick) {
				txtEmailValueOnTextChanged(s);
			}
			if (isTxtPhoneValueClick) {
				txtPhoneValueOnTextChanged(s);
			}
			if (isTxtPropertyZipValueClick) {
				txtPropertyZipValueOnTextChanged(s);
			}
			if (isTxtPriceValueClick) {
				txtPriceValueOnTextChanged(s);
			}
			if (isTxtDownPaymentValueClick) {
				txtDownPaymentValueOnTextChanged(s);
			}
			if (isTxtSSValueClick) {
				txtSSValueOnTextChanged(s);
			}
			if (isTxtAnnualIncomeValueClick) {
				txtAnnualIncomeValueTextOnChanged(s);
			}
			if (isTxtMonthlyDebtsValueClick) {
				txtMonthlyDebtsValueTextOnChanged(s);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * The flag stays false while the dialog fills the percent field with its starting text, so
	 * that setText is ignored; tapping or focusing the field turns it on.
	 */
	private TextWatcher watcherDownPaymentInterest = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (isEditDownPaymentInterest) {
				txtDownPaymentInterestTextOnChanged(s);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Pressing Done on the soft keyboard commits like the positive button, dismissing the dialog
	 * and copying the edited values to the screen. Returning true consumes the action, and any
	 * other action is left to the default handling.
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
	/**
	 * The same listener receives list-item taps, where which is the item index, and edit-dialog
	 * button taps, where which is a DialogInterface button constant; the dialog flags tell these
	 * cases apart.
	 */
	private DialogInterface.OnClickListener dialogOnclickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (isTxtCreditScoreDialog) {
				txtCreditScoreValueDialogClick(which);
			}
			if (isPropertyTypeDialog) {
				txtPropertyValueDialogClick(which);
			}
			if (isLoanDialog) {
				txtLoanValueDialogClick(which);
			}
			if (isHomeUseDialog) {
				txtHomeUseValueDialogClick(which);
			}
			if (isEditTextDialog) {
				editTextValueDialogClick(which);
			}
		}
	};
	/**
	 * Scratch results of phoneFormat and SSFormat: the parsed number and its formatted string
	 * before it is split into three pieces.
	 */
	private String stringSSNoConvertedValue, stringMobileNoConvertedValue;
	long longSSNo, longMobileNo;
	/**
	 * Each toggle writes the yes or no resource string into its own field, which share places in
	 * the advanced message.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (buttonView.getId() == R.id.toggleBankrupt) {
				if (isChecked) {
					stringBankrupty = getString(R.string.yes);
				} else {
					stringBankrupty = getString(R.string.no);
				}
			}
			if (buttonView.getId() == R.id.toggleForeclosure) {
				if (isChecked) {
					stringForeclosure = getString(R.string.yes);
				} else {
					stringForeclosure = getString(R.string.no);
				}
			}
			if (buttonView.getId() == R.id.toggleLoanEligiblity) {
				if (isChecked) {
					stringEligible = getString(R.string.yes);
				} else {
					stringEligible = getString(R.string.no);
				}
			}
			if (buttonView.getId() == R.id.toggleSelfEmployed) {
				if (isChecked) {
					stringSelfEmployed = getString(R.string.yes);
				} else {
					stringSelfEmployed = getString(R.string.no);
				}
			}
			// Runs for every toggle change, so all screen views are rewritten from the fields, not
			// only the toggle's own value.
			setChange();
		}
	};

	/**
	 * The up arrow enabled in setActionBar closes the screen. true is returned for every item, so
	 * no item is passed on to other handlers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ((item.getItemId() == android.R.id.home)) {
			finish();
		}
		return true;
	}

	/**
	 * Before setupEvents runs, the calls in setupDefaults to setChecked and setProgress reach no
	 * listener, so the first start changes only the widgets and fields. A later reset, with the
	 * listeners attached, also runs the handlers for each value that actually changes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prequalify);
		init();
		setupDefaults();
		setupEvents();
		// ratesSite is only known after setupDefaults has read the intent. Without a link, the
		// shop-rates view is hidden and loses the listener that setupEvents just attached, so it
		// can never start WebViewActivity with a null link.
		if(ratesSite == null){
			txtShopRates.setVisibility(View.GONE);
			txtShopRates.setEnabled(false);
			txtShopRates.setClickable(false);
			txtShopRates.setOnClickListener(null);
		}
	}

	/**
	 * Binds the screen views to their fields. setActionBar runs first because it needs only the
	 * support action bar and none of these views.
	 */
	private void init() {
		setActionBar();
		txtNameValue = (TextViewFonted) findViewById(R.id.txtNameValue);
		txtEmailValue = (TextViewFonted) findViewById(R.id.txtEmailValue);
		txtPhoneValue = (TextViewFonted) findViewById(R.id.txtPhoneValue);
		txtDownPaymentInterest = (TextViewFonted) findViewById(R.id.txtDownPaymentInterest);
		txtCreditScoreComment = (TextViewFonted) findViewById(R.id.txtCreditScoreComment);
		txtSSValue = (TextViewFonted) findViewById(R.id.txtSSValue);
		txtPropertyZipValue = (TextViewFonted) findViewById(R.id.txtPropertyZipValue);
		txtAnnualIncomeValue = (TextViewFonted) findViewById(R.id.txtAnnualIncomeValue);
		txtMonthlyDebtsValue = (TextViewFonted) findViewById(R.id.txtMonthlyDebtsValue);
		txtPropertyTypeValue = (TextViewFonted) findViewById(R.id.txtPropertyTypeValue);
		txtHomeUseValue = (TextViewFonted) findViewById(R.id.txtHomeUsevalue);
		txtLoanTypeValue = (TextViewFonted) findViewById(R.id.txtLoanTypeValue);
		txtShopRates = (TextViewFonted) findViewById(R.id.txtShopRate);
		txtReset = (TextViewFonted) findViewById(R.id.txtReset);
		txtAdvanced = (TextViewFonted) findViewById(R.id.txtAdvanced);
		txtPriceValue = (TextViewFonted) findViewById(R.id.txtPriceValue);
		txtDownPaymentValue = (TextViewFonted) findViewById(R.id.txtDownPaymentValue);
		txtCreditScoreValue = (TextViewFonted) findViewById(R.id.txtCreditScoreValue);
		btnGetMyRates = (ButtonSelectable) findViewById(R.id.btnGetMyRates);
		toggleLoanEligiblity = (ToggleButton) findViewById(R.id.toggleLoanEligiblity);
		toggleBankrupt = (ToggleButton) findViewById(R.id.toggleBankrupt);
		toggleForeclosure = (ToggleButton) findViewById(R.id.toggleForeclosure);
		toggleSelfEmployed = (ToggleButton) findViewById(R.id.toggleSelfEmployed);
		seekBarPrice = (SeekBar) findViewById(R.id.seekBarPrice);
		seekBarDownPayment = (SeekBar) findViewById(R.id.seekBarDownPayment);
		seekBarCreditScore = (SeekBar) findViewById(R.id.seekBarCreditScore);
		ssLayout = (RelativeLayout) findViewById(R.id.ssLayout);
		annualIncomeLayout = (RelativeLayout) findViewById(R.id.annualIncomeLayout);
		monthlyDebtsLayout = (RelativeLayout) findViewById(R.id.monthlyDebtsLayout);
		propertyTypeLayout = (RelativeLayout) findViewById(R.id.propertyTypeLayout);
		homeUseLayout = (RelativeLayout) findViewById(R.id.homeUseLayout);
		loanTypeLayout = (RelativeLayout) findViewById(R.id.loanTypeLayout);
		loanEligiblityLayout = (RelativeLayout) findViewById(R.id.loanEligiblityLayout);
		bankruptLayout = (RelativeLayout) findViewById(R.id.bankruptLayout);
		foreclosureLayout = (RelativeLayout) findViewById(R.id.foreclosureLayout);
		selfEmployedLayout = (RelativeLayout) findViewById(R.id.selfEmployedLayout);
		viewSS = findViewById(R.id.viewSS);
		viewAnnualIncome = findViewById(R.id.viewAnnualIncome);
		viewMonthlyDebts = findViewById(R.id.viewMonthlyDebts);
		viewPropertyType = findViewById(R.id.viewPropertyType);
		viewHomeUse = findViewById(R.id.viewHomeUse);
		viewLoanType = findViewById(R.id.viewLoanType);
		viewLoanEligiblity = findViewById(R.id.viewLoanEligiblity);
		viewBankrupt = findViewById(R.id.viewBankrupt);
		viewForeclosure = findViewById(R.id.viewForeclosure);
		viewSelfEmployed = findViewById(R.id.viewSelfEmployed);
		// Created once and reused by the property-type and home-use dialogs. The loan-type and
		// credit dialogs replace it on API 11 and later, and from then on those two dialogs use
		// the dark-themed builder as well.
		listDialogBuilder = new AlertDialog.Builder(this);
	}

	/**
	 * The transparent icon together with setDisplayShowHomeEnabled(false) leaves only the title
	 * and the up arrow, which onOptionsItemSelected handles.
	 */
	private void setActionBar() {
		getSupportActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.prequalifytxt);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Puts every field and view back to its starting value. It runs from onCreate and from the
	 * reset view, and it reads amounts, the service id and the rates link from the intent extras
	 * each time, so a reset returns to the values the screen was started with.
	 */
	private void setupDefaults() {
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		loanTypeArray = getResources().getStringArray(R.array.loantermsarray);
		propertyTypeArray = getResources().getStringArray(
				R.array.propertytypearray);
		homeUseArray = getResources().getStringArray(R.array.houseusearray);
		creditScoreArray = getResources().getStringArray(
				R.array.creditScoreArray);
		// These settings match the yes/no strings assigned below, with self-employed on and the
		// other three off, so the toggles and the message text agree after a reset.
		toggleBankrupt.setChecked(false);
		toggleForeclosure.setChecked(false);
		toggleLoanEligiblity.setChecked(false);
		toggleSelfEmployed.setChecked(true);
		stringMobileNo = "";
		stringZipCode = "";
		stringEmail = "";
		stringSSCode = "";
		stringName = "";
		txtNameValue.setText(stringName);
		txtEmailValue.setText(stringEmail);
		txtPhoneValue.setText(stringMobileNo);
		txtPropertyZipValue.setText(stringZipCode);
		txtSSValue.setText(stringSSCode);
		// Missing keys fall back to 0 for the amounts and to null for the strings; a null
		// ratesSite hides the shop-rates link in onCreate.
		intPrice = getIntent().getExtras().getInt(Constants.BUNDLE_HOUSEPRICE,0);
		intDownPayment = getIntent().getExtras().getInt(Constants.BUNDLE_DOWNPAYMENT,0);
		serviceID = getIntent().getExtras().getString(Constants.BUNDLE_SERVICEEMAILID);
		ratesSite  = getIntent().getExtras().getString(Constants.BUNDLE_WEBVIEWLINK);
		// The down payment may not exceed the price: a price of 200,000 with a down payment of
		// 250,000 gives a down payment of 200,000.
		if(intDownPayment>=intPrice){
			intDownPayment = intPrice;
		}
		intAnnualIncome = getIntent().getExtras().getInt(Constants.BUNDLE_ANNUALINCOME, 0);
		intMonthyDebts = getIntent().getExtras().getInt(Constants.BUNDLE_MONTHLYDEBTS, 0);
		stringComment = getString(R.string.creditexcellent);
		stringCreditScore = getString(R.string.crdit740);
		// Choice fields start at the first item of each array, which matches the positions reset
		// to 0 below, so each dialog first opens with its first item checked.
		stringPropertyType = getResources().getStringArray(
				R.array.propertytypearray)[0];
		stringHomeUse = getResources().getStringArray(
				R.array.houseusearray)[0];
		stringLoanType = getResources().getStringArray(
				R.array.loantermsarray)[0]
				+ getString(R.string.fixed);
		txtPropertyTypeValue.setText(stringPropertyType);
		txtHomeUseValue.setText(stringHomeUse);
		txtLoanTypeValue.setText(stringLoanType);
		intPropertyPosition = 0;
		intHomePosition = 0;
		intLoanPosition = 0;
		intCreditPosition = 0;
		stringEligible = getString(R.string.no);
		stringForeclosure = getString(R.string.no);
		stringSelfEmployed = getString(R.string.yes);
		stringBankrupty = getString(R.string.no);
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		txtPriceValue.setText(decimalFormatter.format(intPrice));
		txtDownPaymentValue.setText(decimalFormatter.format(intDownPayment));
		decimalFormatter = new DecimalFormat("0.00%");
		seekBarPrice.setProgress(intPrice);
		seekBarDownPayment.setProgress(intDownPayment);
		// The down-payment bar's maximum is the price, capped at 500,000: a price of 300,000 gives
		// a maximum of 300,000, and a price of 750,000 gives 500,000.
		if(seekBarPrice.getProgress()<500000){
			seekBarDownPayment.setMax(seekBarPrice.getProgress());
		}else{
			seekBarDownPayment.setMax(500000);
		}
		// Fills the percent label from the amounts read above.
		calculateDownPaymentInterest();
		seekBarCreditScore.setProgress(8);
		txtCreditScoreValue.setText(stringCreditScore);
		txtCreditScoreComment.setText(stringComment);
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		txtAnnualIncomeValue.setText(decimalFormatter.format(intAnnualIncome));
		txtMonthlyDebtsValue.setText(decimalFormatter.format(intMonthyDebts));
		emailReg = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	}

	/**
	 * Attaches listeners to the screen views. The edit dialog's EditTexts get theirs in
	 * showEditTextDialog, because those views are created anew for each dialog.
	 */
	private void setupEvents() {
		txtAdvanced.setOnClickListener(onClickListener);
		txtReset.setOnClickListener(onClickListener);
		txtLoanTypeValue.setOnClickListener(onClickListener);
		txtHomeUseValue.setOnClickListener(onClickListener);
		txtPropertyTypeValue.setOnClickListener(onClickListener);
		txtNameValue.setOnClickListener(onClickListener);
		txtEmailValue.setOnClickListener(onClickListener);
		txtPriceValue.setOnClickListener(onClickListener);
		txtDownPaymentValue.setOnClickListener(onClickListener);
		txtCreditScoreValue.setOnClickListener(onClickListener);
		txtAnnualIncomeValue.setOnClickListener(onClickListener);
		txtMonthlyDebtsValue.setOnClickListener(onClickListener);
		txtSSValue.setOnClickListener(onClickListener);
		txtPropertyZipValue.setOnClickListener(onClickListener);
		txtPhoneValue.setOnClickListener(onClickListener);
		txtShopRates.setOnClickListener(onClickListener);
		btnGetMyRates.setOnClickListener(onClickListener);
		toggleBankrupt.setOnCheckedChangeListener(checkedChangeListener);
		toggleForeclosure.setOnCheckedChangeListener(checkedChangeListener);
		toggleLoanEligiblity.setOnCheckedChangeListener(checkedChangeListener);
		toggleSelfEmployed.setOnCheckedChangeListener(checkedChangeListener);
		seekBarPrice.setOnSeekBarChangeListener(onSeekBarChange);
		seekBarDownPayment.setOnSeekBarChangeListener(onSeekBarChange);
		seekBarCreditScore.setOnSeekBarChangeListener(onSeekBarChange);

	}

	/**
	 * Shows the snapped price, limits the down-payment bar to the new price capped at 500,000,
	 * then stores the price and recomputes the percent label.
	 */
	private void seekBarPriceChanged(int progress) {
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		txtPriceValue.setText(decimalFormatter.format(progress));
		if(progress <= intDownPayment){
			seekBarDownPayment.setMax(progress);
		}
		if(progress < 500000){
		seekBarDownPayment.setMax(progress);
		}else{
		seekBarDownPayment.setMax(500000);	
		}
		intPrice = progress;
		// The price is stored before the percent is recomputed, because
		// calculateDownPaymentInterest reads intPrice.
		calculateDownPaymentInterest();
	}

	/**
	 * Stores the snapped amount and recomputes the percent label against the current intPrice.
	 */
	private void seekBarDownPaymentChanged(int progress) {
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		txtDownPaymentValue.setText(decimalFormatter.format(progress));
		intDownPayment = progress;
		calculateDownPaymentInterest();
	}

	/**
	 * Steps 0 to 4 map from the lowest band to the highest. Any other step leaves the previous
	 * score and comment in the fields, but both views are still rewritten.
	 */
	private void seekBarCreditScoreChanged(int progress) {
		if (progress == 0) {
			stringCreditScore = getString(R.string.crdit350);
			stringComment = getString(R.string.creditpoor);
		}
		if (progress == 1) {
			stringCreditScore = getString(R.string.crdit640);
			stringComment = getString(R.string.creditfair);
		}
		if (progress == 2) {
			stringCreditScore = getString(R.string.crdit660);
			stringComment = getString(R.string.creditaverage);
		}
		if (progress == 3) {
			stringCreditScore = getString(R.string.crdit700);
			stringComment = getString(R.string.creditgood);
		}
		if (progress == 4) {
			stringCreditScore = getString(R.string.crdit740);
			stringComment = getString(R.string.creditexcellent);
		}
		txtCreditScoreValue.setText(stringCreditScore);
		txtCreditScoreComment.setText(stringComment);
	}

	/**
	 * Opens WebViewActivity with the link from the starting intent; it is reachable only when that
	 * link was present, because onCreate removes this listener otherwise.
	 */
	private void txtShopRatesClick() {
		Intent shoprates = new Intent(PrequalifyActivity.this,
				WebViewActivity.class);
		shoprates.putExtra(Constants.BUNDLE_WEBVIEWLINK, ratesSite);
		startActivity(shoprates);
	}

	/**
	 * The label text itself holds the mode. While it reads advancedText, the extra rows are
	 * hidden, and a tap shows them and switches the label to simpleText. btnGetMyRatesClick and
	 * share compare the label with simpleText to tell whether advanced mode is on.
	 */
	private void txtAdvancedClick() {
		if ((txtAdvanced.getText().toString().equals(getString(R.string.advancedText)))) {
			ssLayout.setVisibility(View.VISIBLE);
			annualIncomeLayout.setVisibility(View.VISIBLE);
			propertyTypeLayout.setVisibility(View.VISIBLE);
			monthlyDebtsLayout.setVisibility(View.VISIBLE);
			loanEligiblityLayout.setVisibility(View.VISIBLE);
			loanTypeLayout.setVisibility(View.VISIBLE);
			homeUseLayout.setVisibility(View.VISIBLE);
			bankruptLayout.setVisibility(View.VISIBLE);
			foreclosureLayout.setVisibility(View.VISIBLE);
			selfEmployedLayout.setVisibility(View.VISIBLE);
			viewSS.setVisibility(View.VISIBLE);
			viewAnnualIncome.setVisibility(View.VISIBLE);
			viewBankrupt.setVisibility(View.VISIBLE);
			viewLoanEligiblity.setVisibility(View.VISIBLE);
			viewHomeUse.setVisibility(View.VISIBLE);
			viewSelfEmployed.setVisibility(View.VISIBLE);
			viewPropertyType.setVisibility(View.VISIBLE);
			viewMonthlyDebts.setVisibility(View.VISIBLE);
			viewLoanType.setVisibility(View.VISIBLE);
			viewForeclosure.setVisibility(View.VISIBLE);
			txtAdvanced.setText(getString(R.string.simpleText));
		} else {
			ssLayout.setVisibility(View.GONE);
			annualIncomeLayout.setVisibility(View.GONE);
			propertyTypeLayout.setVisibility(View.GONE);
			monthlyDebtsLayout.setVisibility(View.GONE);
			loanEligiblityLayout.setVisibility(View.GONE);
			loanTypeLayout.setVisibility(View.GONE);
			homeUseLayout.setVisibility(View.GONE);
			bankruptLayout.setVisibility(View.GONE);
			foreclosureLayout.setVisibility(View.GONE);
			selfEmployedLayout.setVisibility(View.GONE);
			viewSS.setVisibility(View.GONE);
			viewAnnualIncome.setVisibility(View.GONE);
			viewBankrupt.setVisibility(View.GONE);
			viewLoanEligiblity.setVisibility(View.GONE);
			viewHomeUse.setVisibility(View.GONE);
			viewSelfEmployed.setVisibility(View.GONE);
			viewPropertyType.setVisibility(View.GONE);
			viewMonthlyDebts.setVisibility(View.GONE);
			viewLoanType.setVisibility(View.GONE);
			viewForeclosure.setVisibility(View.GONE);
			txtAdvanced.setText(getString(R.string.advancedText));
		}
	}
	/**
	 * Sets the dialog flags first so dialogOnclickListener routes the tap to
	 * txtPropertyValueDialogClick, and clears isEditDownPaymentInterest so the percent watcher
	 * stays idle.
	 */
	private void txtPropertyTypeValueClick() {
		isHomeUseDialog = false;
		isPropertyTypeDialog = true;
		isLoanDialog = false;
		isEditTextDialog = false;
		isTxtCreditScoreDialog = false;
		isEditDownPaymentInterest = false;
		listDialogBuilder.setTitle(R.string.propertytypedialog);
		listDialogBuilder.setSingleChoiceItems(propertyTypeArray, -1,
				dialogOnclickListener);
		dialogAlert = listDialogBuilder.create();
		dialogAlert.show();
		// The list is built with no item checked (-1), and the stored position is checked after
		// show(), once create() has made the ListView.
		dialogAlert.getListView().setItemChecked(intPropertyPosition, true);
	}

	/**
	 * Works like the property-type dialog, but on API 11 and later it first replaces the shared
	 * builder with a dark-themed one, which later property-type and home-use dialogs also reuse.
	 */
	@SuppressLint("NewApi")
	private void txtLoanTypeValueClick() {
		isHomeUseDialog = false;
		isPropertyTypeDialog = false;
		isLoanDialog = true;
		isEditTextDialog = false;
		isTxtCreditScoreDialog = false;
		isEditDownPaymentInterest = false;
		if (Build.VERSION.SDK_INT >= 11) {
			listDialogBuilder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_DARK);
		} else {
			listDialogBuilder = new AlertDialog.Builder(this);
		}
		listDialogBuilder.setTitle(R.string.loantypedialog);
		listDialogBuilder.setSingleChoiceItems(loanTypeArray, -1,
				dialogOnclickListener);
		dialogAlert = listDialogBuilder.create();
		dialogAlert.show();
		dialogAlert.getListView().setItemChecked(intLoanPosition, true);
	}

	/**
	 * Reuses the shared builder; its title and items are set anew here, so nothing left from the
	 * previous choice dialog carries over.
	 */
	private void txtHomeUseValueClick() {
		isHomeUseDialog = true;
		isPropertyTypeDialog = false;
		isEditTextDialog = false;
		isLoanDialog = false;
		isTxtCreditScoreDialog = false;
		isEditDownPaymentInterest = false;
		listDialogBuilder.setTitle(R.string.homeusedialog);
		listDialogBuilder.setSingleChoiceItems(homeUseArray, -1,
				dialogOnclickListener);
		dialogAlert = listDialogBuilder.create();
		dialogAlert.show();
		dialogAlert.getListView().setItemChecked(intHomePosition, true);
	}

	/**
	 * A tap on a band goes to txtCreditScoreValueDialogClick, which sets the score text and
	 * comment and closes the list.
	 */
	@SuppressLint("NewApi")
	private void txtCreditScoreValueClick() {
		isHomeUseDialog = false;
		isPropertyTypeDialog = false;
		isEditTextDialog = false;
		isLoanDialog = false;
		isTxtCreditScoreDialog = true;
		isEditDownPaymentInterest = false;
		if (Build.VERSION.SDK_INT >= 11) {
			listDialogBuilder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_DARK);
		} else {
			listDialogBuilder = new AlertDialog.Builder(this);
		}
		listDialogBuilder.setTitle(R.string.credit);
		listDialogBuilder.setSingleChoiceItems(creditScoreArray, -1,
				dialogOnclickListener);
		dialogAlert = listDialogBuilder.create();
		dialogAlert.show();
		dialogAlert.getListView().setItemChecked(intCreditPosition, true);
	}

	/**
	 * Each edit click first sets its own field flag, because showEditTextDialog calls dialogTitle,
	 * which reads the flag to pick the title. The text is set last, after the watcher is attached,
	 * so the starting text passes through the field's handler once and is parsed and reformatted.
	 */
	private void txtNameValueClick() {
		isTxtNameValueClick = true;
		isTxtEmailValueClick = false;
		isTxtPhoneValueClick = false;
		isTxtPropertyZipValueClick = false;
		isTxtPriceValueClick = false;
		isTxtDownPaymentValueClick = false;
		isTxtSSValueClick = false;
		isTxtAnnualIncomeValueClick = false;
		isTxtMonthlyDebtsValueClick = false;
		showEditTextDialog();
		editTextValueSelection();
		// Sentence-capitalised text on one line; the other fields keep whatever input type the
		// dialog layout gives them, except the email field, which sets its own.
		editTextValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editTextValue.setSingleLine();
		editTextValue.setText(txtNameValue.getText());
	}

	private void txtEmailValueClick() {
		isTxtNameValueClick = false;
		isTxtEmailValueClick = true;
		isTxtPhoneValueClick = false;
		isTxtPropertyZipValueClick = false;
		isTxtPriceValueClick = false;
		isTxtDownPaymentValueClick = false;
		isTxtSSValueClick = false;
		isTxtAnnualIncomeValueClick = false;
		isTxtMonthlyDebtsValueClick = false;
		showEditTextDialog();
		editTextValueSelection();
		// Email text goes through txtEmailValueOnTextChanged, which stores it as typed; the
		// pattern check happens only when the form is sent.
		editTextValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		editTextValue.setText(txtEmailValue.getText());
	}

	private void txtPhoneValueClick() {
		isTxtNameValueClick = false;
		isTxtEmailValueClick = false;
		isTxtPhoneValueClick = true;
		isTxtPropertyZipValueClick = false;
		isTxtPriceValueClick = false;
		isTxtDownPaymentValueClick = false;
		isTxtSSValueClick = false;
		isTxtAnnualIncomeValueClick = false;
		isTxtMonthlyDebtsValueClick = false;
		showEditTextDialog();
		editTextValueSelection();
		// Hyphens are stripped before the digits go in, and txtPhoneValueOnTextChanged then groups
		// them again in its own style.
		editTextValue.setText((txtPhoneValue.getText().toString()).replaceAll(
				"-", ""));
	}

	private void txtPropertyZipValueClick() {
		isTxtNameValueClick = false;
		isTxtEmailValueClick = false;
		isTxtPhoneValueClick = false;
		isTxtPropertyZipValueClick = true;
		isTxtPriceValueClick = false;
		isTxtDownPaymentValueClick = false;
		isTxtSSValueClick = false;
		isTxtAnnualIncomeValueClick = false;
		isTxtMonthlyDebtsValueClick = false;
		showEditTextDialog();
		editTextValueSelection();
		editTextValue.setText(txtPropertyZipValue.getText());
	}

	private void txtPriceValueClick() {
		isTxtNameValueClick = false;
		isTxtEmailValueClick = false;
		isTxtPhoneValueClick = false;
		isTxtPropertyZipValueClick = false;
		isTxtPriceValueClick = true;
		isTxtDownPaymentValueClick = false;
		isTxtSSValueClick = false;
		isTxtAnnualIncomeValueClick = false;
		isTxtMonthlyDebtsValueClick = false;
		showEditTextDialog();
		editTextValueSelection();
		// The shown price passes through txtPriceValueOnTextChanged, which strips everything but
		// digits and parses it back into intPrice.
		editTextValue.setText(txtPriceValue.getText());
	}

	private void txtDownPaymentValueClick() {
		isTxtNameValueClick = false;
		isTxtEmailValueClick = false;
		isTxtPhoneValueClick = false;
		isTxtPropertyZipValueClick = false;
		isTxtPriceValueClick = false;
		isTxtDownPaymentValueClick = true;
		isTxtSSValueClick = false;
		isTxtAnnualIncomeValueClick = false;
		isTxtMonthlyDebtsValueClick = false;
		showEditTextDialog();
		editTextValueSelection();
		// Only the down-payment dialog shows the percent field, so only it needs the select-all
		// and enable-on-focus listener.
		editDownPaymentInterestValueSelection();
		editTextValue.setText(txtDownPaymentValue.getText());
		// Setting the main text runs txtDownPaymentValueOnTextChanged, which writes a computed
		// percent into the second field; this line then replaces that with the percent shown on
		// the screen. The percent watcher ignores the change because showEditTextDialog cleared
		// its flag.
		editDownPaymentInterestValue.setText(txtDownPaymentInterest.getText()
				.toString());
	}

	private void txtSSValueClick() {
		isTxtNameValueClick = false;
		isTxtEmailValueClick = false;
		isTxtPhoneValueClick = false;
		isTxtPropertyZipValueClick = false;
		isTxtPriceValueClick = false;
		isTxtDownPaymentValueClick = false;
		isTxtSSValueClick = true;
		isTxtAnnualIncomeValueClick = false;
		isTxtMonthlyDebtsValueClick = false;
		showEditTextDialog();
		editTextValueSelection();
		// The raw digits are used here and not the displayed text; txtSSValueOnTextChanged groups
		// them again as the text is set.
		editTextValue.setText(stringSSCode);
	}

	private void txtAnnualIncomeValueClick() {
		isTxtNameValueClick = false;
		isTxtEmailValueClick = false;
		isTxtPhoneValueClick = false;
		isTxtPropertyZipValueClick = false;
		isTxtPriceValueClick = false;
		isTxtDownPaymentValueClick = false;
		isTxtSSValueClick = false;
		isTxtAnnualIncomeValueClick = true;
		isTxtMonthlyDebtsValueClick = false;
		showEditTextDialog();
		editTextValueSelection();
		// Same flow as the price: strip to digits, parse into intAnnualIncome and reformat.
		editTextValue.setText(txtAnnualIncomeValue.getText());
	}

	private void txtMonthlyDebtsValueClick() {
		isTxtNameValueClick = false;
		isTxtEmailValueClick = false;
		isTxtPhoneValueClick = false;
		isTxtPropertyZipValueClick = false;
		isTxtPriceValueClick = false;
		isTxtDownPaymentValueClick = false;
		isTxtSSValueClick = false;
		isTxtAnnualIncomeValueClick = false;
		isTxtMonthlyDebtsValueClick = true;
		showEditTextDialog();
		editTextValueSelection();
		editTextValue.setText(txtMonthlyDebtsValue.getText());
	}

	/**
	 * Saves the current values so that a cancel can put them back, inflates a new dialog view, and
	 * wires the watchers, the Done key and both buttons to it. The caller's field flag must
	 * already be set, because dialogTitle reads it.
	 */
	@SuppressLint("NewApi")
	private void showEditTextDialog() {
		isHomeUseDialog = false;
		isPropertyTypeDialog = false;
		isEditTextDialog = true;
		isLoanDialog = false;
		isTxtCreditScoreDialog = false;
		isEditDownPaymentInterest = false;
		savedPrice = intPrice;
		savedDownPayment = intDownPayment;
		savedAnnualIncome = intAnnualIncome;
		savedMonthlyDebts = intMonthyDebts;
		savedName = stringName;
		savedEmail = stringEmail;
		savedMobileNo = stringMobileNo;
		savedZipCode = stringZipCode;
		savedSSCode = stringSSCode;
		// A new builder and a new inflated view for each dialog, so no EditText or listener
		// carries over from an earlier dialog.
		editTextDialogBuilder = new AlertDialog.Builder(this);
		editTextView = getLayoutInflater().inflate(R.layout.custom_dialog,
				null);
		// Runs after editTextView is inflated, because the down-payment case looks up the percent
		// field inside it.
		dialogTitle();
		editTextDialogBuilder.setView(editTextView);
		editTextValue = (EditTextFonted) editTextView
				.findViewById(R.id.editValue);
		editDownPaymentInterestValue = (EditTextFonted) editTextView
				.findViewById(R.id.editDownPaymentInterestValue);
		// Runs after both EditTexts are bound, because it sets their text colour; on API 11 and
		// later it swaps in a dark-themed builder, so the title and buttons are set on the builder
		// it leaves behind.
		setTheme();
		editTextDialogBuilder.setTitle(title);
		editTextValue.addTextChangedListener(watcher);
		editDownPaymentInterestValue.addTextChangedListener(watcherDownPaymentInterest);
		editTextValue.setOnEditorActionListener(onEditorAction);
		editTextDialogBuilder.setNegativeButton(getResources().getString(
				R.string.alertcancelbutton), dialogOnclickListener);
		editTextDialogBuilder.setPositiveButton(getResources().getString(
				R.string.alertdonebutton), dialogOnclickListener);
		dialogAlert = editTextDialogBuilder.create();
		// Back or an outside tap cancels without a button, and the values the watchers wrote while
		// typing are put back just as the Cancel button does.
		dialogAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				restoreSavedValues();
			}
		});
		// Asks for the keyboard to open with the dialog, so typing can start at once.
		dialogAlert.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialogAlert.show();
	}

	/**
	 * The flags are tested in a fixed order and only one is true at a time; if none is set, title
	 * keeps its previous value.
	 */
	private void dialogTitle() {
		if (isTxtNameValueClick) {
			title = R.string.name;
		} else if (isTxtEmailValueClick) {
			title = R.string.e_mail;
		} else if (isTxtPhoneValueClick) {
			title = R.string.phone;
		} else if (isTxtPropertyZipValueClick) {
			title = R.string.zip;
		} else if (isTxtSSValueClick) {
			title = R.string.ss;
		} else if (isTxtPriceValueClick) {
			title = R.string.price;
		} else if (isTxtDownPaymentValueClick) {
			title = R.string.down;
			// Only this branch makes the percent field visible and gives it the shared click
			// listener, which positions the cursor and turns on the percent watcher.
			editDownPaymentInterestValue = (EditTextFonted) editTextView.findViewById(R.id.editDownPaymentInterestValue);
			editDownPaymentInterestValue.setVisibility(View.VISIBLE);
			editDownPaymentInterestValue.setOnClickListener(onClickListener);
		} else if (isTxtAnnualIncomeValueClick) {
			title = R.string.annualIncome;
		} else if (isTxtMonthlyDebtsValueClick) {
			title = R.string.monthlyDebts;
		}
	}

	/**
	 * On API 11 and later the text turns white and the builder is replaced with a dark-themed one;
	 * setView is then applied again because a new builder carries no view.
	 */
	@SuppressLint("NewApi")
	private void setTheme() {
		if (Build.VERSION.SDK_INT >= 11) {
			editTextValue.setTextColor(Color.WHITE);
			if(editDownPaymentInterestValue != null){
			editDownPaymentInterestValue.setTextColor(Color.WHITE);
			}
			editTextDialogBuilder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_DARK);
		}

		editTextDialogBuilder.setView(editTextView);
	}

	/**
	 * Selecting all text on focus means the first keystroke replaces the whole value, and the
	 * handler reformats it at once.
	 */
	private void editTextValueSelection() {
		editTextValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					editTextValue.selectAll();
				}
			}
		});
	}
	/**
	 * Besides selecting all, focus enables the percent watcher, so edits to the percent drive the
	 * amount from then on.
	 */
	private void editDownPaymentInterestValueSelection() {
		editDownPaymentInterestValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					editDownPaymentInterestValue.selectAll();
					isEditDownPaymentInterest = true;
				}
			}
		});
	}

	/**
	 * The name is trimmed before it is stored, so text made only of spaces stores an empty name,
	 * which btnGetMyRatesClick rejects.
	 */
	private void txtNameValueOnTextChanged(CharSequence s) {
		if (!(s.toString().trim()).equals("")) {
			stringName = (s.toString().trim());
			editTextValue.setSelection(editTextValue.length());
		} else {
			stringName = "";
		}
	}

	/**
	 * Stored untrimmed on each change, and the cursor is moved back to the end after each change.
	 */
	private void txtEmailValueOnTextChanged(CharSequence s) {
		stringEmail = s.toString();
		editTextValue.setSelection(editTextValue.length());
	}

	/**
	 * Up to 12 characters are accepted, ten digits plus two hyphens. The digits are grouped by
	 * fours with the "#,###,####" pattern and the commas become hyphens, so 5551234567 shows as
	 * 55-5123-4567. The watcher is detached while the text is rewritten so the rewrite does not
	 * call this handler again.
	 */
	private void txtPhoneValueOnTextChanged(CharSequence s) {
		decimalFormatter = new DecimalFormat("#,###,####");
		if (s.length() != 0) {
			if (s.length() <= 12) {
				stringMobileNo = (s.toString().replaceAll("[^0-9]", ""));
				editTextValue.removeTextChangedListener(watcher);
				editTextValue.setText(decimalFormatter.format(
						Long.parseLong(stringMobileNo)).replaceAll(",", "-"));
				editTextValue.setSelection(editTextValue.length());
				editTextValue.addTextChangedListener(watcher);
			} else {
				// Past 12 characters the text reverts to the last accepted digits. The watcher is
				// still attached, so the revert re-enters this handler with 12 characters and is
				// accepted again.
				editTextValue.setText(decimalFormatter.format(
						Long.parseLong(stringMobileNo)).replaceAll(",", "-"));
			}
		} else {
			stringMobileNo = "";
		}
	}

	/**
	 * Up to six characters are stored as typed. A seventh makes the text revert to the stored zip;
	 * since the watcher is attached at that moment, the revert re-enters with six characters and
	 * is accepted.
	 */
	private void txtPropertyZipValueOnTextChanged(CharSequence s) {
		if (s.length() <= 6) {
			stringZipCode = (s.toString());
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(stringZipCode);
			editTextValue.setSelection(editTextValue.length());
			editTextValue.addTextChangedListener(watcher);
		} else {
			editTextValue.setText(stringZipCode);
		}
	}

	/**
	 * Strips everything but digits, so currency symbols and separators from the formatted text
	 * drop out. At most nine digits are parsed, which always fits in an int, and the result is
	 * capped at 100,000,000; a tenth digit makes the text revert to the last accepted price.
	 */
	private void txtPriceValueOnTextChanged(CharSequence s) {
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		String stringPrice = s.toString().replaceAll("[^0-9]", "");
		if (stringPrice.length() <= 9) {
			if (stringPrice.equals("")) {
				intPrice = 0;
			} else {
				intPrice = Integer.parseInt(stringPrice);
			}
			if (intPrice > 100000000) {
				intPrice = 100000000;
			}
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(intPrice));
			editTextValue.setSelection(editTextValue.length());
			editTextValue.addTextChangedListener(watcher);
		} else {
			editTextValue.setText(decimalFormatter.format(intPrice));
		}
	}

	/**
	 * Parsed like the price but capped at intPrice, so with a price of 300,000, typing 350,000
	 * stores 300,000. The percent field is recomputed from the new amount: 60,000 of 300,000 gives
	 * 20.0, passed to the formatter as 0.2.
	 */
	private void txtDownPaymentValueOnTextChanged(CharSequence s) {
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		String stringDownPayment = s.toString().replaceAll("[^0-9]", "");
		if (stringDownPayment.length() <= 9) {
			if (stringDownPayment.equals("")) {
				intDownPayment = 0;
			} else {
				intDownPayment = Integer.parseInt(stringDownPayment);
			}
			if (intDownPayment > intPrice) {
				intDownPayment = intPrice;
			}
			// Both watchers stay detached while the amount and percent fields are rewritten, so
			// neither rewrite feeds back into the other.
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(intDownPayment));
			editTextValue.setSelection(editTextValue.length());
			// A price of 0 gives a percent of 0, so the division never has a zero divisor.
			if (intPrice != 0) {
				floatDownPaymentInterest = ((float) intDownPayment / (float) intPrice) * 100;
			} else {
				floatDownPaymentInterest = 0;
			}
			percentFormatter = new DecimalFormat(getString(R.string.percentformat));
			editDownPaymentInterestValue.removeTextChangedListener(watcherDownPaymentInterest);
			editDownPaymentInterestValue.setText(percentFormatter.format(floatDownPaymentInterest / 100));
			editDownPaymentInterestValue.addTextChangedListener(watcherDownPaymentInterest);
			editTextValue.addTextChangedListener(watcher);
		} else {
			editTextValue.setText(decimalFormatter.format(intDownPayment));
		}
	}
	/**
	 * Drives the amount from the typed percent. The digits are read as hundredths of a percent, so
	 * digits 2000 give 20.0, capped at 100. Up to five digits are accepted; more set the percent
	 * to 100. With a price of 0 the percent is forced back to 0 and the amount is left unchanged.
	 */
	private void txtDownPaymentInterestTextOnChanged(CharSequence s) {
		if(intPrice>0){
		percentFormatter = new DecimalFormat(getString(R.string.percentformat));
		String stringDownPaymentInterest = s.toString().replaceAll("[^0-9]", "");
		if (stringDownPaymentInterest.length() <= 5) {
			if (stringDownPaymentInterest.equals("")) {
				floatDownPaymentInterest = 0;
			} else {
				floatDownPaymentInterest = (Float.parseFloat(stringDownPaymentInterest))/100;
			}
			if (floatDownPaymentInterest > 100) {
				floatDownPaymentInterest = 100;
			}
			// Percent is held in whole-percent units, so the long cast truncates the product without
			// overflowing and the result is then divided by 100. With a price of 250,000 and 12.5,
			// (long) 3,125,000 / 100 gives 31,250.
			intDownPayment = (int) ((long) (floatDownPaymentInterest * intPrice) / 100);
			editDownPaymentInterestValue.removeTextChangedListener(watcherDownPaymentInterest);
			editDownPaymentInterestValue.setText(percentFormatter.format(floatDownPaymentInterest/100));
			// The cursor goes before the last character so further digits land ahead of the
			// formatted suffix, as the click listener does for this field.
			editDownPaymentInterestValue.setSelection(editDownPaymentInterestValue.length()-1);
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(intDownPayment));
			editTextValue.addTextChangedListener(watcher);
			editDownPaymentInterestValue.addTextChangedListener(watcherDownPaymentInterest);
		} else {
			floatDownPaymentInterest = 100;
			editDownPaymentInterestValue.setText(percentFormatter.format(floatDownPaymentInterest/100));
		}
		}
		else{
			floatDownPaymentInterest = 0;
			editDownPaymentInterestValue.removeTextChangedListener(watcherDownPaymentInterest);
			editDownPaymentInterestValue.setText(percentFormatter.format(floatDownPaymentInterest/100));
			editDownPaymentInterestValue.addTextChangedListener(watcherDownPaymentInterest);
		}
	}

	/**
	 * Accepts up to 11 characters, nine digits plus two hyphens. With more than six digits, the
	 * leading digits and a hyphen are followed by the last six grouped by fours, so 123456789
	 * shows as 123-45-6789. With six or fewer digits all are grouped by fours, so 12345 shows as
	 * 1-2345.
	 */
	private void txtSSValueOnTextChanged(CharSequence s) {
		decimalFormatter = new DecimalFormat("#,###,####");
		if (s.length() != 0) {
			if (s.length() <= 11) {
				stringSSCode = (s.toString().replaceAll("[^0-9]", ""));
				editTextValue.removeTextChangedListener(watcher);
				if (stringSSCode.length() > 6) {
					String leadingDigits = stringSSCode.substring(0, stringSSCode.length() - 6) + "-";
					String lastSixGrouped = decimalFormatter.format(
							Long.parseLong(stringSSCode.substring(stringSSCode.length() - 6))).replaceAll(",", "-");
					editTextValue.setText(leadingDigits + lastSixGrouped);
				} else {
					editTextValue.setText(decimalFormatter.format(
							Long.parseLong(stringSSCode)).replaceAll(",", "-"));
				}
				editTextValue.setSelection(editTextValue.length());
				editTextValue.addTextChangedListener(watcher);
			} else {
				// Past 11 characters the stored digits are rewritten grouped by fours only, as
				// 1-2345-6789. The watcher is still attached, so that text re-enters with 11
				// characters and is regrouped as 123-45-6789.
				editTextValue.setText(decimalFormatter.format(
						Long.parseLong(stringSSCode)).replaceAll(",", "-"));

			}
		} else {
			stringSSCode = "";
		}
	}

	/**
	 * Same steps as the price: digits only, at most nine parsed, capped at 100,000,000, and any
	 * longer input reverts to the last accepted amount.
	 */
	private void txtAnnualIncomeValueTextOnChanged(CharSequence s) {
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		String stringAnnualIncome = s.toString().replaceAll("[^0-9]", "");
		if (stringAnnualIncome.length() <= 9) {
			if (stringAnnualIncome.equals("")) {
				intAnnualIncome = 0;
			} else {
				intAnnualIncome = Integer.parseInt(stringAnnualIncome);
			}
			if (intAnnualIncome > 100000000) {
				intAnnualIncome = 100000000;
			}
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(intAnnualIncome));
			editTextValue.setSelection(editTextValue.length());
			editTextValue.addTextChangedListener(watcher);
		} else {
			editTextValue.setText(decimalFormatter.format(intAnnualIncome));
		}
	}

	/**
	 * Same steps again for monthly debts, with the same 100,000,000 cap.
	 */
	private void txtMonthlyDebtsValueTextOnChanged(CharSequence s) {
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		String stringDepts = s.toString().replaceAll("[^0-9]", "");
		if (stringDepts.length() <= 9) {
			if (stringDepts.equals("")) {
				intMonthyDebts = 0;
			} else {
				intMonthyDebts = Integer.parseInt(stringDepts);
			}
			if (intMonthyDebts > 100000000) {
				intMonthyDebts = 100000000;
			}
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(intMonthyDebts));
			editTextValue.setSelection(editTextValue.length());
			editTextValue.addTextChangedListener(watcher);
		} else {
			editTextValue.setText(decimalFormatter.format(intMonthyDebts));
		}
	}

	/**
	 * Index 0 is the highest band (740 text, excellent comment) and index 4 the lowest; an
	 * unexpected index only updates the stored position. The list closes on the first tap, with no
	 * confirm button.
	 */
	private void txtCreditScoreValueDialogClick(int which) {
		intCreditPosition = which;
		switch (intCreditPosition) {
		case 0:
			stringComment = getString(R.string.creditexcellent);
			stringCreditScore = getString(R.string.crdit740);
			break;
		case 1:
			stringComment = getString(R.string.creditgood);
			stringCreditScore = getString(R.string.crdit700);
			break;
		case 2:
			stringComment = getString(R.string.creditaverage);
			stringCreditScore = getString(R.string.crdit660);
			break;
		case 3:
			stringComment = getString(R.string.creditfair);
			stringCreditScore = getString(R.string.crdit640);
			break;
		case 4:
			stringComment = getString(R.string.creditpoor);
			stringCreditScore = getString(R.string.crdit350);
			break;
		default:
			break;
		}
		txtCreditScoreValue.setText(stringCreditScore);
		txtCreditScoreComment.setText(stringComment);
		dialogAlert.dismiss();
	}

	/**
	 * Stores the index, so the dialog reopens with this item checked, and copies the item text
	 * into the field used by share and into the screen view.
	 */
	private void txtPropertyValueDialogClick(int which) {
		intPropertyPosition = which;
		stringPropertyType = propertyTypeArray[intPropertyPosition].toString();
		txtPropertyTypeValue.setText(propertyTypeArray[intPropertyPosition]);
		dialogAlert.dismiss();
	}

	/**
	 * The stored text is the chosen term followed by the fixed suffix string, as setupDefaults
	 * builds it.
	 */
	private void txtLoanValueDialogClick(int which) {
		intLoanPosition = which;
		stringLoanType = loanTypeArray[intLoanPosition].toString()
				+ getString(R.string.fixed);
		txtLoanTypeValue.setText(stringLoanType);
		dialogAlert.dismiss();
	}

	/**
	 * Stores the index and the item text the same way as the property-type choice.
	 */
	private void txtHomeUseValueDialogClick(int which) {
		intHomePosition = which;
		stringHomeUse = homeUseArray[intHomePosition].toString();
		txtHomeUseValue.setText(homeUseArray[intHomePosition]);
		dialogAlert.dismiss();
	}

	/**
	 * The Done key on the keyboard takes the same commit path through onEditorAction.
	 */
	private void editTextValueDialogClick(int which) {
		// which == -1 is DialogInterface.BUTTON_POSITIVE. Cancel puts back the values held when
		// the dialog opened, which the watchers overwrote while typing, and closes the dialog.
		if (which == -1) {
			setChange();
			dialogAlert.dismiss();
		} else {
			restoreSavedValues();
			dialogAlert.dismiss();
		}
	}

	/**
	 * Only the fields are restored, not the views. The watchers change the fields but never the
	 * screen views, and setChange never ran, so the screen already shows the restored values.
	 */
	private void restoreSavedValues() {
		intPrice = savedPrice;
		intDownPayment = savedDownPayment;
		intAnnualIncome = savedAnnualIncome;
		intMonthyDebts = savedMonthlyDebts;
		stringName = savedName;
		stringEmail = savedEmail;
		stringMobileNo = savedMobileNo;
		stringZipCode = savedZipCode;
		stringSSCode = savedSSCode;
	}

	/**
	 * Computes the down payment as a share of the price: 60,000 of 300,000 gives 20.0, and 0.2 is
	 * passed to the formatter.
	 */
	private void calculateDownPaymentInterest() {
		decimalFormatter = new DecimalFormat(getString(R.string.percentformat));
		// A price of 0 shows 0 without dividing, since 0/0 in float arithmetic would give NaN.
		if (intPrice != 0) {
			floatDownPaymentInterest = ((float) intDownPayment / (float) intPrice) * 100;
		} else {
			floatDownPaymentInterest = 0;
		}
		txtDownPaymentInterest.setText(decimalFormatter
				.format(floatDownPaymentInterest / 100));
	}

	/**
	 * Copies every stored value to the screen after an accepted edit or a toggle change, and
	 * recomputes the percent label.
	 */
	private void setChange() {
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		txtNameValue.setText(stringName);
		txtEmailValue.setText(stringEmail);
		// An empty number clears the view; otherwise phoneFormat must run first, because it builds
		// phoneMsgFmt and phoneNumArr.
		if (stringMobileNo.length() == 0) {
			txtPhoneValue.setText("");
		} else {
			phoneFormat();
			txtPhoneValue.setText(phoneMsgFmt.format(phoneNumArr));
		}
		txtPropertyZipValue.setText(stringZipCode);
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		txtPriceValue.setText(decimalFormatter.format(intPrice));
		// The listener is detached while the bar moves, so a typed price such as 250,050 is not
		// snapped to 250,000 by seekBarPriceChanged.
		seekBarPrice.setOnSeekBarChangeListener(null);
		seekBarPrice.setProgress(intPrice);
		seekBarPrice.setOnSeekBarChangeListener(onSeekBarChange);
		txtDownPaymentValue.setText(decimalFormatter.format(intDownPayment));
		seekBarDownPayment.setOnSeekBarChangeListener(null);
		seekBarDownPayment.setProgress(intDownPayment);
		seekBarDownPayment.setOnSeekBarChangeListener(onSeekBarChange);
		// Keeps the down-payment bar's maximum at the price, capped at 500,000, as setupDefaults
		// and seekBarPriceChanged do.
		if(intPrice<500000){
			seekBarDownPayment.setMax(intPrice);
		}else{
			seekBarDownPayment.setMax(500000);
		}
		calculateDownPaymentInterest();
		// SSFormat must run before its array and format are used; an empty SS value clears the
		// view.
		if (stringSSCode.length() == 0) {
			txtSSValue.setText("");
		} else {
			SSFormat();
			txtSSValue.setText(ssNoMsgFmt.format(ssNoArr));
		}
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		txtAnnualIncomeValue.setText(decimalFormatter.format(intAnnualIncome));
		txtMonthlyDebtsValue.setText(decimalFormatter.format(intMonthyDebts));
	}

	/**
	 * Formats the stored digits with the phone pattern resource and splits the result into three
	 * pieces at character positions 3 and 6.
	 */
	private void phoneFormat() {
		longMobileNo = Long.parseLong(stringMobileNo);
		decimalFormatter = new DecimalFormat(getString(R.string.phoneformat));
		stringMobileNoConvertedValue = decimalFormatter.format(longMobileNo);
		phoneMsgFmt = new MessageFormat("{0}-{1}-{2}");
		phoneNumArr = new String[] {
				stringMobileNoConvertedValue.substring(0, 3),
				stringMobileNoConvertedValue.substring(3, 6),
				stringMobileNoConvertedValue.substring(6) };
	}

	/**
	 * Same approach as phoneFormat with the SS pattern resource, but it splits at positions 3 and
	 * 5, giving pieces of three, two and the rest.
	 */
	private void SSFormat() {
		longSSNo = Long.parseLong(stringSSCode);
		decimalFormatter = new DecimalFormat(getString(R.string.ssformat));
		stringSSNoConvertedValue = decimalFormatter.format(longSSNo);
		ssNoMsgFmt = new MessageFormat("{0}-{1}-{2}");
		ssNoArr = new String[] {
				stringSSNoConvertedValue.substring(0, 3),
				stringSSNoConvertedValue.substring(3, 5),
				stringSSNoConvertedValue.substring(5) };
	}

	/**
	 * A fresh builder for each message; the OK button has no listener, so tapping it only closes
	 * the dialog.
	 */
	private void showErrorMsgDialog(String message) {
		errorAlertBuilder = new AlertDialog.Builder(this);
		errorAlertBuilder.setMessage(message);
		errorAlertBuilder.setTitle(getResources().getString(
				R.string.alertdialogText));
		errorAlertBuilder.setPositiveButton(getResources().getString(
				R.string.alertokbutton), null);
		errorAlertBuilder.setCancelable(true);
		errorAlertBuilder.create().show();
	}

	/**
	 * The checks run in a fixed order and only the first failure is reported. Name, email and zip
	 * are required. The phone may be empty, but a nonempty number needs at least ten digits.
	 */
	private void btnGetMyRatesClick() {
		if (stringName.length() == 0) {
			showErrorMsgDialog(getString(R.string.alertname));
		} else if (stringEmail.length() == 0) {
			showErrorMsgDialog(getString(R.string.alertEmail));
		} else if (!(stringEmail).matches(emailReg)) {
			showErrorMsgDialog(getString(R.string.alertinvalidEmail));
		} else if ((stringMobileNo.length() != 0)
				&& (stringMobileNo.length() < 10) && (stringMobileNo.length() > 0)) {
			showErrorMsgDialog(getString(R.string.alertphone));
		} else if (stringZipCode.length() == 0) {
			showErrorMsgDialog(getString(R.string.alertzip));
		} else if (((String.valueOf(Long.parseLong(stringZipCode)))).length() < 4) {
			showErrorMsgDialog(getString(R.string.alertinvalidzip));
		} else if (((txtAdvanced.getText().toString()).equals(getString(R.string.simpleText)))
				&& (stringSSCode.length() != 0)
				&& (stringSSCode.length() < 9)
				&& (stringSSCode.length() > 0)) {
			showErrorMsgDialog(getString(R.string.alertss));
		} else {
			share();
		}
	}

	/**
	 * Builds the message from the screen views and the stored strings; an empty phone or SS view
	 * is replaced by the not-available string.
	 */
	private void share() {
		String ssvalue;
		String phonvalue;
		String data;
		if (txtSSValue.getText().toString().length() == 0) {
			ssvalue = getString(R.string.notavailable);
		} else {
			ssvalue = txtSSValue.getText().toString();
		}
		if (txtPhoneValue.getText().toString().length() == 0) {
			phonvalue = getString(R.string.notavailable);
		} else {
			phonvalue = txtPhoneValue.getText().toString();
		}
		// Advanced mode sends every field, including SS, income, debts, choices and toggles;
		// simple mode stops after the credit score comment.
		if (txtAdvanced.getText().toString().equals(getString(R.string.simpleText))) {
			data = "<html><body>Please review the following information to begin the prequalification process.I would like to also request that a mortgage professional contact me<p>Name:<br>"
					+ stringName
					+ "<p>Email ID :<br>"
					+ stringEmail
					+ "<p>Phone Number:<br>"
					+ phonvalue
					+ "<p>Property Zip Code:<br>"
					+ txtPropertyZipValue.getText().toString()
					+ "<p>Price:<br>"
					+ txtPriceValue.getText().toString()
					+ "<p>Down Payment:<br>"
					+ txtDownPaymentValue.getText().toString()
					+ "<p>Down Payment Interest:<br>"
					+ txtDownPaymentInterest.getText().toString()
					+ "<p>Credit Score:<br>"
					+ stringCreditScore
					+ "<p>Credit Score Comment:<br>"
					+ stringComment
					+ "<p>SS# Code :<br>"
					+ ssvalue
					+ "<p>Annual Income:<br>"
					+ txtAnnualIncomeValue.getText().toString()
					+ "<p>Monthly Debts:<br>"
					+ txtMonthlyDebtsValue.getText().toString()
					+ "<p>Property Type:<br>"
					+ stringPropertyType
					+ "<p>Home Use:<br>"
					+ stringHomeUse
					+ "<p>Loan Type:<br>"
					+ stringLoanType
					+ "<p>Eligible for VA Loans:<br>"
					+ stringEligible
					+ "<p>Bankruptkly Last 7 yrs:<br>"
					+ stringBankrupty
					+ "<p>Foreclosure Last 7 yrs:<br>"
					+ stringForeclosure
					+ "<p>Self Employed:<br>" + stringSelfEmployed
					+ "</body></html>";
		} else {
			data = "<html><body>Please review the following information to begin the prequalification process.I would like to also request that a mortgage professional contact me<p>Name:<br>"
					+ stringName
					+ "<p>Email ID:<br>"
					+ stringEmail
					+ "<p>Phone Number:<br>"
					+ phonvalue
					+ "<p>Property Zip Code:<br>"
					+ txtPropertyZipValue.getText().toString()
					+ "<p>Price:<br>"
					+ txtPriceValue.getText().toString()
					+ "<p>Down Payment:<br>"
					+ txtDownPaymentValue.getText().toString()
					+ "<p>Down Payment Interest:<br>"
					+ txtDownPaymentInterest.getText().toString()
					+ "<p>Credit Score:<br>"
					+ stringCreditScore
					+ "<p>Credit Score Comment:<br>"
					+ stringComment
					+ "</body></html>";
		} 
			// The HTML body, the title string, this activity and the serviceID from the starting
			// intent are passed to RealestateUtils.sendMail.
			RealestateUtils.sendMail(data, this ,"Prequalification Form",serviceID );	}
}
