/*
 * Drives an interactive home affordability screen. A house price comes in through the launching
 * Intent, and the user adjusts income, debts, down payment and rate with seek bars, or opens a
 * dialog to type any of seven values or to pick a loan term or housing expense ratio. All inputs
 * live in int and float fields shared by every handler; each change rewrites those fields, updates
 * the matching label and calls updateUI, which builds a fresh AffordabilityCalculation and redraws
 * the results and a four-slice PieChart. onCreateView must run init, setupDefaults and setupEvents
 * in that order. Boolean flags record which dialog and field are open, so one click listener and
 * one text watcher serve them all, and the hosting activity can ask for the figures and a chart
 * image to be emailed.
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
import android.util.Log;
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
import com.obdaro.ads.calculator.uiutils.TextViewFonted;

import java.text.DecimalFormat;

@SuppressLint("NewApi")
public class AffordabilityFragment extends Fragment {

	private View rootView;
	private TextViewFonted txtAffordAmount, txtMonthlyIncomeAmt,
			txtMortgagePaymentAmt, txtDebtsAmt, txtIncomeTaxesAmt,
			txtRemainingAmt, txtDownPaymentInterest, txtMortgageInsuranceDollarPerYearValue;
	/**
	 * Labels that show the current inputs; each one is also clickable and opens a dialog, a text
	 * entry for the money and rate values and a list for the loan years and expense ratio.
	 */
	private TextViewFonted txtAnnualIncomeValue, txtMonthlyDebtsValue,
			txtDownPaymentValue, txtInterestRateValue, txtPropertyTaxRatePerYrValue,
			txtHouseInsuranceDollarPerYrValue, txtAssociationDuesDollarPerMonthValue, txtLoanYrs,
			txtHousingExpenseRatioValue, txtShopRate, txtReset, txtAdvanced;
	/**
	 * Both point into the most recent edit dialog and are replaced each time showEditTextDialog
	 * inflates a new layout.
	 */
	private EditText editTextValue;
	private EditText editDownPaymentInterestValue;
	private ButtonSelectable btnCreditCheck;
	private SeekBar seekBarAnnualIncome, seekBarMonthlyDebts, seekBarDownPayment,
			seekBarInterestRate;
	private LinearLayout affordChartLayout;
	private ToggleButton toggleMortgage;
	private RelativeLayout loanLayout, propertyTaxLayout, houseInsuranceLayout, associationDuesLayout, housingExpenseRatioLayout, mortgageInsuranceLayout;
	private View viewLoanTerm, viewPropertyTax, viewHouseInsurance, viewDues, viewHousingExpenseRatio, viewMortgageInsurance;
	/**
	 * Current inputs read and written directly by every handler; updateUI passes all of them, with
	 * isToggleState, to AffordabilityCalculation. intPrice is only ever set from the Intent extra
	 * in setupDefaults.
	 */
	private int intAnnualIncome, intHouseExpenseRatio, intAssociationDues,
		intDownPayment, intLoanTerms, intPrice, intMonthlyDebts;
	/**
	 * floatInterestRate and floatPropertyTaxPercent hold percents such as 4.139, not fractions;
	 * every label divides them by 100 before formatting. floatDownPaymentInterest is only used
	 * inside the down payment dialog.
	 */
	private float floatPropertyTaxPercent, floatHouseIns, floatInterestRate, floatDownPaymentInterest;
	// Values held when an edit dialog opens, put back if that dialog is cancelled.
	private int savedAnnualIncome, savedMonthlyDebts, savedDownPayment, savedAssociationDues;
	private float savedInterestRate, savedPropertyTaxPercent, savedHouseIns;
	private String[] loanTermsArray, houseExpenseArray;
	/**
	 * listDialogBuilder is created in init and replaced with a dark-themed builder when the loan
	 * term list opens on Honeycomb or later; the housing expense list reuses whichever builder is
	 * current.
	 */
	private AlertDialog.Builder listDialogBuilder, editTextDialogBuilder;
	/**
	 * The one dialog currently shown; the list and edit handlers close it through this field.
	 */
	private AlertDialog dialogAlert;
	private PieChart chart;
	private AffordabilityCalculation calculation;
	/**
	 * decimalFormatter is a single shared formatter that most methods replace with the pattern
	 * they need just before formatting, so its pattern at any moment depends on the last method
	 * that ran.
	 */
	private DecimalFormat decimalFormatter, percentFormatter;
	/**
	 * serviceID, ratesSite and creditCheckSite come from Intent extras; a null link hides its
	 * control in onCreateView. path and data are filled inside sendEmail.
	 */
	private String serviceID, ratesSite, creditCheckSite, path, data;
	private RelativeLayout chartLayoutView;
	/**
	 * Created in init on the thread that runs onCreateView, so the email work posted later runs on
	 * that same thread, where the views can be read.
	 */
	private Handler handler;
	/**
	 * The click handlers set these so that at most one dialog flag and at most one field flag is
	 * true at a time; the shared dialog listener and the text watcher dispatch on them.
	 * isEditDownPaymentInterest gates the percent watcher.
	 */
	private boolean isEditTextDialog, isLoanTermsDialog, isTxtDownPaymentClick,
			isTxtAssociationDuesClick, isTxtAnnualIncomeClick,
			isTxtMonthlyDebtsClick, isTxtRateClick, isTxtHouseInsuranceClick,
			isTxtPropertyTaxClick, isEditDownPaymentInterest, isHouseExpenseDialog;
	/**
	 * Mirrors toggleMortgage and is handed to every AffordabilityCalculation.
	 */
	private boolean isToggleState;
	private View editTextView;
	/**
	 * title holds a string resource id, not text. The two positions remember the list index last
	 * picked so that reopening a list checks that entry again.
	 */
	private int title, intTermsPosition, intExpenseItemPoistion;
	
	// Share Content On Affordability
	private CalculateActivity.ShareInterfaceAffordability shareInterface = new CalculateActivity.ShareInterfaceAffordability() {

		@Override
		public void setShare(boolean isShare) {

			// Only a true request builds and sends the email; false does nothing.
			if (isShare) {

				sendEmail();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The steps below must stay in this order: defaults write to views that init finds, and
		// events are attached only after the first values are shown, so the first setProgress
		// calls do not reach the seek bar listener.
		rootView = inflater.inflate(R.layout.fragment_affordability, container,
				false);

		init();

		setupDefaults();

		setupEvents();
		
		// A missing rates link leaves txtShopRate in place but invisible and unclickable, so it
		// keeps its layout space; the credit check button below is set to GONE and frees its
		// space.
		if(ratesSite == null) {
			
			txtShopRate.setVisibility(View.INVISIBLE);
			txtShopRate.setEnabled(false);
			txtShopRate.setClickable(false);
		}
		
		if(creditCheckSite == null) {
			
			btnCreditCheck.setVisibility(View.GONE);
			btnCreditCheck.setEnabled(false);
			btnCreditCheck.setClickable(false);
		}
		
		return rootView;
	}

	/**
	 * Looks up every view once per inflated layout and builds the default list dialog builder and
	 * the Handler; the other methods assume these fields are set.
	 */
	private void init() {

		// Initialize variables with id.
		txtAffordAmount = (TextViewFonted) rootView.findViewById(R.id.txtAffordAmount);
		txtMonthlyIncomeAmt = (TextViewFonted) rootView.findViewById(R.id.txtMonthlyIncomeAmt);
		txtMortgagePaymentAmt = (TextViewFonted) rootView.findViewById(R.id.txtMortgagePaymentAmt);
		txtDebtsAmt = (TextViewFonted) rootView.findViewById(R.id.txtDebtsAmt);
		txtIncomeTaxesAmt = (TextViewFonted) rootView.findViewById(R.id.txtIncomeTaxesAmt);
		txtRemainingAmt = (TextViewFonted) rootView.findViewById(R.id.txtRemainingAmt);
		txtAnnualIncomeValue = (TextViewFonted) rootView.findViewById(R.id.txtAnnualIncomeValue);
		txtMonthlyDebtsValue = (TextViewFonted) rootView.findViewById(R.id.txtMonthlyDebtsValue);
		txtDownPaymentValue = (TextViewFonted) rootView.findViewById(R.id.txtDownPaymentValue);
		txtDownPaymentInterest = (TextViewFonted) rootView.findViewById(R.id.txtDownPaymentInterest);
		txtInterestRateValue = (TextViewFonted) rootView.findViewById(R.id.txtInterestRateValue);
		txtLoanYrs = (TextViewFonted) rootView.findViewById(R.id.txtLoanYrs);
		txtPropertyTaxRatePerYrValue = (TextViewFonted) rootView.findViewById(R.id.txtPropertyTaxRatePerYrValue);
		txtHouseInsuranceDollarPerYrValue = (TextViewFonted) rootView.findViewById(R.id.txtHouseInsuranceDollarPerYrValue);
		txtAssociationDuesDollarPerMonthValue = (TextViewFonted) rootView.findViewById(R.id.txtAssociationDuesDollarPerMonthValue);
		txtHousingExpenseRatioValue = (TextViewFonted) rootView.findViewById(R.id.txtHousingExpenseRatioValue);
		txtMortgageInsuranceDollarPerYearValue = (TextViewFonted) rootView.findViewById(R.id.txtMortgageInsuranceDollarPerYearValue);
		txtReset = (TextViewFonted) rootView.findViewById(R.id.txtReset);
		txtAdvanced = (TextViewFonted) rootView.findViewById(R.id.txtAdvanced);
		txtShopRate = (TextViewFonted) rootView.findViewById(R.id.txtShopRate);
		seekBarAnnualIncome = (SeekBar) rootView
				.findViewById(R.id.seekBarAnnualIncome);
		seekBarMonthlyDebts = (SeekBar) rootView
				.findViewById(R.id.seekBarMonthlyDebts);
		seekBarDownPayment = (SeekBar) rootView
				.findViewById(R.id.seekBarDownPayment);
		seekBarInterestRate = (SeekBar) rootView
				.findViewById(R.id.seekBarInterestRate);
		btnCreditCheck = (ButtonSelectable) rootView.findViewById(R.id.btnCreditCheck);
		loanLayout = (RelativeLayout) rootView.findViewById(R.id.loanLayout);
		propertyTaxLayout = (RelativeLayout) rootView.findViewById(R.id.propertyTaxLayout);
		houseInsuranceLayout = (RelativeLayout) rootView.findViewById(R.id.houseInsuranceLayout);
		associationDuesLayout = (RelativeLayout) rootView.findViewById(R.id.associationDuesLayout);
		associationDuesLayout = (RelativeLayout) rootView.findViewById(R.id.associationDuesLayout);
		housingExpenseRatioLayout = (RelativeLayout) rootView.findViewById(R.id.housingExpenseRatioLayout);
		mortgageInsuranceLayout = (RelativeLayout) rootView.findViewById(R.id.mortgageInsuranceLayout);
		viewLoanTerm = (View) rootView.findViewById(R.id.viewLoanTerm);
		viewPropertyTax = (View) rootView.findViewById(R.id.viewPropertyTax);
		viewHouseInsurance = (View) rootView.findViewById(R.id.viewHouseInsurance);
		viewDues = (View) rootView.findViewById(R.id.viewDues);
		viewHousingExpenseRatio = (View) rootView.findViewById(R.id.viewHousingExpenseRatio);
		viewMortgageInsurance = (View) rootView.findViewById(R.id.viewMortgageInsurance);
		toggleMortgage = (ToggleButton) rootView
				.findViewById(R.id.toggleMortgage);
		affordChartLayout = (LinearLayout) rootView.findViewById(R.id.affordChartLayout);
		listDialogBuilder = new AlertDialog.Builder(getActivity());
		chartLayoutView = (RelativeLayout) rootView.findViewById(R.id.topLayout);

		handler = new Handler();

		// Preparing access to Activity
		CalculateActivity.setAffordabilityInterfaceListener(shareInterface);
	}

	/**
	 * Reads the price and links from the Intent and puts every input back to its default, writing
	 * labels and seek bars before one final updateUI. It also runs on Reset, when the seek bar
	 * listeners are already attached, so each setProgress can call onProgressChanged, which rounds
	 * and recomputes before the last updateUI.
	 */
	private void setupDefaults() {

		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat));
		
        loanTermsArray = getResources().getStringArray(R.array.loantermsarray);
        houseExpenseArray = getResources().getStringArray(R.array.houseexpensearray);
		
		// The price extra is a formatted string; removing every non-digit turns "$350,000" into
		// 350000. The extra must contain at least one digit, since parseInt of an empty string
		// throws NumberFormatException.
		intPrice = Integer.parseInt(getActivity().getIntent().getExtras().getString(Constants.BUNDLE_HOUSEPRICE).replaceAll("[^0-9]", ""));
		serviceID = getActivity().getIntent().getExtras().getString(Constants.BUNDLE_SERVICEEMAILID);
		ratesSite = getActivity().getIntent().getExtras().getString(Constants.BUNDLE_SHOPRATESLINK);
		creditCheckSite = getActivity().getIntent().getExtras().getString(Constants.BUNDLE_CREDITCHECKLINK);
		
		// Set default values and assign to texts
		intAnnualIncome = 80000;
		intDownPayment = 20000;
		// Keeps the default down payment within the price: a price of 15,000 gives a down payment
		// of 15,000 instead of 20,000.
		if (intDownPayment >= intPrice) intDownPayment = intPrice;
		floatInterestRate = 4.139f;
		intLoanTerms = 30;
		floatPropertyTaxPercent = 1.125f;
		floatHouseIns = 800f;
		intAssociationDues = 0;
		intMonthlyDebts = 1000;
		intHouseExpenseRatio = 36;

		txtAnnualIncomeValue.setText(decimalFormatter
				.format(intAnnualIncome));
		txtDownPaymentValue.setText(decimalFormatter
				.format(intDownPayment));
		txtMonthlyDebtsValue.setText(decimalFormatter
				.format(intMonthlyDebts));

		// Set default values to SeekBar.
		decimalFormatter = new DecimalFormat(
				getString(R.string.interestformat));
		// The rate is a percent and is divided by 100 before formatting, so 4.139 is passed as
		// 0.04139 to the resource pattern.
		txtInterestRateValue.setText(decimalFormatter.format(floatInterestRate / 100));

		seekBarAnnualIncome.setProgress(intAnnualIncome);
		seekBarDownPayment.setProgress(intDownPayment);
		// The interest bar counts thousandths of a percent: 4.139 becomes 4139, and
		// seekBarInterestRateChanged divides by 1000 to get it back.
		seekBarInterestRate.setProgress((int) (floatInterestRate * 1000));
		seekBarMonthlyDebts.setProgress(intMonthlyDebts);
		
		// Max value of DownPayment Seekbar.
		if (intPrice < 500000) seekBarDownPayment.setMax(intPrice);
		else seekBarDownPayment.setMax(500000);
		
		// The per-year suffix string is appended to the pattern itself, so the formatter prints it
		// after the number.
		decimalFormatter = new DecimalFormat(getString(R.string.interestformat) + getString(R.string.yr));
		txtPropertyTaxRatePerYrValue.setText(decimalFormatter.format(floatPropertyTaxPercent / 100));
		
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat) + getString(R.string.mo));
		txtAssociationDuesDollarPerMonthValue.setText(decimalFormatter.format(intAssociationDues));
		
		txtLoanYrs.setText(String.valueOf(intLoanTerms) + getString(R.string.yrs));
		
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat) + getString(R.string.yr));
		txtHouseInsuranceDollarPerYrValue.setText(decimalFormatter.format(floatHouseIns));
		
		txtHousingExpenseRatioValue.setText(String.valueOf(intHouseExpenseRatio) + "%");
		
		// List positions go back to the first entry, so the next list dialog checks index 0.
		intTermsPosition = 0;
		intExpenseItemPoistion = 0;
		updateUI();
	}

	private void setupEvents() {

		// Every clickable view shares one listener, which branches on the view id.
		txtAdvanced.setOnClickListener(onClickListener);
		txtReset.setOnClickListener(onClickListener);
		txtAnnualIncomeValue.setOnClickListener(onClickListener);
		txtMonthlyDebtsValue.setOnClickListener(onClickListener);
		txtDownPaymentValue.setOnClickListener(onClickListener);
		txtInterestRateValue.setOnClickListener(onClickListener);
		txtPropertyTaxRatePerYrValue.setOnClickListener(onClickListener);
		txtHouseInsuranceDollarPerYrValue.setOnClickListener(onClickListener);
		txtLoanYrs.setOnClickListener(onClickListener);
		txtHousingExpenseRatioValue.setOnClickListener(onClickListener);
		txtAssociationDuesDollarPerMonthValue.setOnClickListener(onClickListener);
		txtShopRate.setOnClickListener(onClickListener);
		btnCreditCheck.setOnClickListener(onClickListener);
		rootView.findViewById(R.id.btnPrequalify).setOnClickListener(onClickListener);
		toggleMortgage.setOnCheckedChangeListener(onCheckedChangeListener);

		// This runs after the toggle listener is attached; if it changes the state, the listener
		// sets isToggleState and recomputes.
		toggleMortgage.setChecked(true);
		seekBarAnnualIncome.setOnSeekBarChangeListener(onSeekBarChangeListener);
		seekBarMonthlyDebts.setOnSeekBarChangeListener(onSeekBarChangeListener);
		seekBarDownPayment.setOnSeekBarChangeListener(onSeekBarChangeListener);
		seekBarInterestRate.setOnSeekBarChangeListener(onSeekBarChangeListener);
	}

	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			int normalizedProgress;
			int id = seekBar.getId();
			if (id == R.id.seekBarAnnualIncome) {
				
				// progress / 100 is integer division, so the value is cut down before Math.round
				// sees it: 12,345 gives 123 and then 12,300, and 12,399 also gives 12,300. The
				// result never rounds up.
				normalizedProgress = Math.round(progress / 100) * 100;
				seekBarAnnualIncomeChanged(normalizedProgress);
			} else if (id == R.id.seekBarMonthlyDebts) {
				
				normalizedProgress = Math.round(progress / 100) * 100;
				seekBarMonthlyDeptsChanged(normalizedProgress);
			} else if (id == R.id.seekBarDownPayment) {
				
				normalizedProgress = Math.round(progress / 100) * 100;
				seekBarDownPaymentChanged(normalizedProgress);
			} else if (id == R.id.seekBarInterestRate) {
				
				// The interest bar is passed unrounded so that each thousandth of a percent stays
				// a distinct step.
				seekBarInterestRateChanged(progress);
			}
		}

	};

	/**
	 * The label and the field both follow the rounded bar value, and the results are recomputed on
	 * each bar movement.
	 */
	private void seekBarAnnualIncomeChanged(int normalizedProgress) {

		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat));
		txtAnnualIncomeValue.setText(decimalFormatter
				.format(normalizedProgress));
		intAnnualIncome = normalizedProgress;
		updateUI();
	}

	private void seekBarMonthlyDeptsChanged(int progress) {

		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat));
		txtMonthlyDebtsValue.setText(decimalFormatter.format(progress));
		intMonthlyDebts = progress;
		updateUI();
	}

	private void seekBarDownPaymentChanged(int normalizedProgress) {

		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat));
		txtDownPaymentValue.setText(decimalFormatter
				.format(normalizedProgress));
		intDownPayment = normalizedProgress;
		updateUI();
	}

	private void seekBarInterestRateChanged(int progress) {

		decimalFormatter = new DecimalFormat(
				getString(R.string.interestformat));
		// Converts the bar's thousandths back to a percent: 4139 / 1000f gives 4.139.
		floatInterestRate = (float) progress / 1000f;
		txtInterestRateValue.setText(decimalFormatter.format(floatInterestRate / 100));
		updateUI();
	}

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// Only the checked state is recorded; what it means for the result is decided inside
			// AffordabilityCalculation.
			if (isChecked) {
				
				isToggleState = true;
			} else {
				
				isToggleState = false;
			}
			
			updateUI();
		}
	};
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Shop Rates
			if (v.getId() == R.id.txtShopRate) {
				
				txtShopRatesClick();
			}
			
			// Advanced
			if(v.getId() == R.id.txtAdvanced) {
				
				txtAdvancedClick();
			}
			
			// Reset
			if(v.getId() == R.id.txtReset) {
				
				// Reset restores the inputs and labels but leaves the advanced section and the
				// toggle as they are.
				setupDefaults();
			}
			
			// Credit Check
			if(v.getId() == R.id.btnCreditCheck) {
				
				btnCreditCheckClick();
			}
			
			// Prequalify
			if(v.getId() == R.id.btnPrequalify) {
				
				btnPrequalifyNowClick();
			}
			
			// Details
			if(v.getId() == R.id.txtLoanYrs) {
				
				txtLoanYrsClick();
			}
			
			if(v.getId() == R.id.txtAnnualIncomeValue) {
				
				txtAnnualIncomeValueClick();
			}
			
			if(v.getId() == R.id.txtMonthlyDebtsValue) {
				
				txtMonthlyDebtsValueClick();
			}
			
			if(v.getId() == R.id.txtDownPaymentValue) {
				
				txtDownPaymentValueClick();
			}
			
			if(v.getId() == R.id.txtInterestRateValue) {
				
				txtInterestRateValueClick();
			}
			
			if(v.getId() == R.id.txtPropertyTaxRatePerYrValue) {
				
				txtPropertyTaxRatePerYrValueClick();
			}
			
			if(v.getId() == R.id.txtHouseInsuranceDollarPerYrValue) {
				
				txtHouseInsuranceDollarPerYrValueClick();
			}
			
			if(v.getId() == R.id.txtAssociationDuesDollarPerMonthValue) {
				
				txtAssociationDuesDollarPerMonthValueClick();
			}
			
			if(v.getId() == R.id.txtHousingExpenseRatioValue) {
				
				txtHousingExpenseRatioValueClick();
			}
			
			// Enabled EditDownPaymentInterestValue
			if(v.getId() == R.id.editDownPaymentInterestValue) {
				
				// The cursor goes one place before the end; an empty field is skipped because
				// length - 1 would be -1. The flag lets the percent watcher handle typing from now
				// on.
				if (editDownPaymentInterestValue.getText().length() > 0) {
					
					editDownPaymentInterestValue.setSelection(editDownPaymentInterestValue.getText().length() - 1);
				}
				
				isEditDownPaymentInterest = true;
			}
		}
	};
	
	/**
     * Loan rates page opened in WebViewActivity.
     */
    private void txtShopRatesClick() {

		// Reached only when ratesSite is non-null, because onCreateView disables the control
		// otherwise.
		Intent shoprates = new Intent(getActivity(), WebViewActivity.class);
		shoprates.putExtra(Constants.BUNDLE_WEBVIEWLINK, ratesSite);
		shoprates.putExtra(Constants.BUNDLE_WEBVIEWTITLE, getString(R.string.shopratetext));
		getActivity().startActivity(shoprates);
	}

	/**
	 * Prequalify button click to open prequalify screen.
	 */
	private void btnPrequalifyNowClick() {

		Intent prequalifyIntent = new Intent(getActivity(),
				PrequalifyActivity.class);
		// The price is passed on as an int extra, although it arrived here as a string extra.
		prequalifyIntent.putExtra(Constants.BUNDLE_HOUSEPRICE, intPrice);
		prequalifyIntent.putExtra(Constants.BUNDLE_DOWNPAYMENT, intDownPayment);
		prequalifyIntent
				.putExtra(Constants.BUNDLE_ANNUALINCOME, intAnnualIncome);
		prequalifyIntent
				.putExtra(Constants.BUNDLE_MONTHLYDEBTS, intMonthlyDebts);
		prequalifyIntent.putExtra(Constants.BUNDLE_SERVICEEMAILID, serviceID);
		prequalifyIntent.putExtra(Constants.BUNDLE_WEBVIEWLINK, ratesSite);
		startActivity(prequalifyIntent);
	}

	/**
	 * Credit Check button click to open creditCheckSite.
	 */
	private void btnCreditCheckClick() {

		Intent shoprates = new Intent(getActivity(), WebViewActivity.class);
		shoprates.putExtra(Constants.BUNDLE_WEBVIEWLINK, creditCheckSite);
		// The credit check link is used both as the page address and as the page title.
		shoprates.putExtra(Constants.BUNDLE_WEBVIEWTITLE, creditCheckSite);
		getActivity().startActivity(shoprates);
	}

	/**
	 * Advanced Layout
	 */
	private void txtAdvancedClick() {
		
		// The label's own text holds the state: showing advancedText means the extra rows are
		// hidden, so a tap shows them and switches the label to simpleText. sendEmail reads the
		// same text to decide how much to include.
		if (txtAdvanced.getText().toString().equals(
				getString(R.string.advancedText))) {
			
			loanLayout.setVisibility(View.VISIBLE);
			propertyTaxLayout.setVisibility(View.VISIBLE);
			houseInsuranceLayout.setVisibility(View.VISIBLE);
			associationDuesLayout.setVisibility(View.VISIBLE);
			housingExpenseRatioLayout.setVisibility(View.VISIBLE);
			mortgageInsuranceLayout.setVisibility(View.VISIBLE);
			viewLoanTerm.setVisibility(View.VISIBLE);
			viewHouseInsurance.setVisibility(View.VISIBLE);
			viewHousingExpenseRatio.setVisibility(View.VISIBLE);
			viewMortgageInsurance.setVisibility(View.VISIBLE);
			viewPropertyTax.setVisibility(View.VISIBLE);
			viewLoanTerm.setVisibility(View.VISIBLE);
			viewDues.setVisibility(View.VISIBLE);
			txtAdvanced.setText(getString(R.string.simpleText));
			
		} else {
			
			loanLayout.setVisibility(View.GONE);
			propertyTaxLayout.setVisibility(View.GONE);
			houseInsuranceLayout.setVisibility(View.GONE);
			associationDuesLayout.setVisibility(View.GONE);
			housingExpenseRatioLayout.setVisibility(View.GONE);
			mortgageInsuranceLayout.setVisibility(View.GONE);
			viewLoanTerm.setVisibility(View.GONE);
			viewHouseInsurance.setVisibility(View.GONE);
			viewHousingExpenseRatio.setVisibility(View.GONE);
			viewMortgageInsurance.setVisibility(View.GONE);
			viewPropertyTax.setVisibility(View.GONE);
			viewLoanTerm.setVisibility(View.GONE);
			viewDues.setVisibility(View.GONE);
			txtAdvanced.setText(getString(R.string.advancedText));
		}
	}
	
    /**
     * LoanTerms Dialog.
     */
	private void txtLoanYrsClick() {
		
		// These flags route the next taps on the shared dialog listener to loanTermsDialogClick;
		// the percent flag is cleared so a stale value cannot reach the percent watcher.
		isHouseExpenseDialog = false;
		isEditTextDialog = false;
        isLoanTermsDialog = true;
		isEditDownPaymentInterest = false;
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	
        	// On Honeycomb or later a new dark-themed builder replaces the one from init, and the
        	// housing expense list later reuses it.
        	listDialogBuilder = new AlertDialog.Builder(getActivity() , AlertDialog.THEME_HOLO_DARK);
        } else {
        	
        	listDialogBuilder= new AlertDialog.Builder(getActivity());
        }
		listDialogBuilder.setTitle(R.string.loantermdialog);
        // -1 leaves nothing checked when the list is built; the saved position is checked after
        // show, once the dialog's list view exists.
        listDialogBuilder.setSingleChoiceItems(loanTermsArray, -1, dialogOnclickListener);
		dialogAlert = listDialogBuilder.create();
		dialogAlert.show();
		dialogAlert.getListView().setItemChecked(intTermsPosition, true);
	}

	/**
     * AnnualIncome click
     */
	private void txtAnnualIncomeValueClick() {
		
		// Exactly one field flag is set, so the shared watcher parses typed text as annual income.
		isTxtAnnualIncomeClick = true;
		isTxtAssociationDuesClick = false;
		isTxtDownPaymentClick = false;
		isTxtMonthlyDebtsClick = false;
		isTxtHouseInsuranceClick = false;
		isTxtPropertyTaxClick = false;
		isTxtRateClick = false;

		showEditTextDialog();
		editTextValueSelection();
		// The watcher is already attached, so this setText passes the label text straight through
		// txtAnnualIncomeValueTextOnChanged, which reparses and reformats it and sets
		// intAnnualIncome.
		editTextValue.setText(txtAnnualIncomeValue.getText().toString());
	}

	/**
     * MonthlyDepts click
     */
	private void txtMonthlyDebtsValueClick() {
		
		isTxtAnnualIncomeClick = false;
		isTxtAssociationDuesClick = false;
		isTxtDownPaymentClick = false;
		isTxtMonthlyDebtsClick = true;
		isTxtHouseInsuranceClick = false;
		isTxtPropertyTaxClick = false;
		isTxtRateClick = false;

		showEditTextDialog();
		editTextValueSelection();
		// As with income, the label text is reparsed at once by the debts parser through the
		// attached watcher.
		editTextValue.setText(txtMonthlyDebtsValue.getText().toString());
	}

	/**
     * DownPayment click
     */
	private void txtDownPaymentValueClick() {
		
		isTxtAnnualIncomeClick = false;
		isTxtAssociationDuesClick = false;
		isTxtDownPaymentClick = true;
		isTxtMonthlyDebtsClick = false;
		isTxtHouseInsuranceClick = false;
		isTxtPropertyTaxClick = false;
		isTxtRateClick = false;

		showEditTextDialog();
		editTextValueSelection();
		// Both fields of the dialog get focus handlers; only the down payment dialog shows the
		// percent field.
		editDownPaymentInterestValueSelection();
		
		// This setText goes through txtDownPaymentValueTextOnChanged, which also writes the
		// percent field. The second setText reaches the percent watcher but is ignored, because
		// showEditTextDialog cleared isEditDownPaymentInterest.
		editTextValue.setText(txtDownPaymentValue.getText().toString());
		editDownPaymentInterestValue.setText(txtDownPaymentInterest.getText().toString());
	}

	/**
     * InterestRate click
     */
	private void txtInterestRateValueClick() {
		
		isTxtAnnualIncomeClick = false;
		isTxtAssociationDuesClick = false;
		isTxtDownPaymentClick = false;
		isTxtMonthlyDebtsClick = false;
		isTxtHouseInsuranceClick = false;
		isTxtPropertyTaxClick = false;
		isTxtRateClick = true;

		showEditTextDialog();
		editTextValueSelection();
		// The parser reads the label's digits as thousandths of a percent, so the label must show
		// exactly three decimals for the value to come back unchanged.
		editTextValue.setText(txtInterestRateValue.getText().toString());
	}

	/**
     * PropertyTax click
     */
	private void txtPropertyTaxRatePerYrValueClick() {
		
		isTxtAnnualIncomeClick = false;
		isTxtAssociationDuesClick = false;
		isTxtDownPaymentClick = false;
		isTxtMonthlyDebtsClick = false;
		isTxtHouseInsuranceClick = false;
		isTxtPropertyTaxClick = true;
		isTxtRateClick = false;

		showEditTextDialog();
		editTextValueSelection();
		// The parser keeps only the text before the first "%" and reads its digits as thousandths
		// of a percent.
		editTextValue.setText(txtPropertyTaxRatePerYrValue.getText().toString());
	}

	/**
     * HouseInsurance click
     */
	private void txtHouseInsuranceDollarPerYrValueClick() {
		
		isTxtAnnualIncomeClick = false;
		isTxtAssociationDuesClick = false;
		isTxtDownPaymentClick = false;
		isTxtMonthlyDebtsClick = false;
		isTxtHouseInsuranceClick = true;
		isTxtPropertyTaxClick = false;
		isTxtRateClick = false;

		showEditTextDialog();
		editTextValueSelection();
		// The parser reads only the first whitespace-separated token of this text.
		editTextValue.setText(txtHouseInsuranceDollarPerYrValue.getText().toString());
	}

	/**
     * AssociationDues click
     */
	private void txtAssociationDuesDollarPerMonthValueClick() {
		
		isTxtAnnualIncomeClick = false;
		isTxtAssociationDuesClick = true;
		isTxtDownPaymentClick = false;
		isTxtMonthlyDebtsClick = false;
		isTxtHouseInsuranceClick = false;
		isTxtPropertyTaxClick = false;
		isTxtRateClick = false;

		showEditTextDialog();
		editTextValueSelection();
		// As with insurance, only the first whitespace-separated token is parsed as whole dollars
		// per month.
		editTextValue.setText(txtAssociationDuesDollarPerMonthValue.getText().toString());
	}
	
	/**
     * HouseExpense Dialog.
     */
	private void txtHousingExpenseRatioValueClick() {
		
		isHouseExpenseDialog = true;
		isEditTextDialog = false;
        isLoanTermsDialog = false;
		isEditDownPaymentInterest = false;
		
		// Reusing the shared builder is possible because setTitle and setSingleChoiceItems replace
		// the title and items the loan term list left on it.
		listDialogBuilder.setTitle(R.string.houseexpensedialog);
        listDialogBuilder.setSingleChoiceItems(houseExpenseArray, -1, dialogOnclickListener);
		dialogAlert = listDialogBuilder.create();
		dialogAlert.show();
		dialogAlert.getListView().setItemChecked(intExpenseItemPoistion, true);
	}

	/**
     * Dialog(AlertDialog) for showEditText.
     */
	private void showEditTextDialog() {
		
		// Sets the dialog flags so that the shared button listener routes Done and Cancel to
		// editTextValueDialogClick.
		isEditTextDialog = true;
		isHouseExpenseDialog = false;
        isLoanTermsDialog = false;
		isEditDownPaymentInterest = false;
		
		// The snapshot is taken before any watcher runs, so Cancel and the back key can restore
		// the values from before this dialog opened.
		savedAnnualIncome = intAnnualIncome;
		savedMonthlyDebts = intMonthlyDebts;
		savedDownPayment = intDownPayment;
		savedAssociationDues = intAssociationDues;
		savedInterestRate = floatInterestRate;
		savedPropertyTaxPercent = floatPropertyTaxPercent;
		savedHouseIns = floatHouseIns;
		
		editTextDialogBuilder = new AlertDialog.Builder(getActivity());

		// A fresh layout is inflated on each call, so listeners and visibility set on an earlier
		// dialog's fields do not carry over. The percent field's visibility comes from the layout
		// unless dialogTitle shows it.
		editTextView = getActivity().getLayoutInflater().inflate(
				R.layout.custom_dialog, null);
		// dialogTitle must run after the inflate because it looks up the percent field inside
		// editTextView.
		dialogTitle();
		editTextDialogBuilder.setView(editTextView);

		editTextValue = (EditTextFonted) editTextView.findViewById(R.id.editValue);
		editDownPaymentInterestValue = (EditTextFonted) editTextView.findViewById(R.id.editDownPaymentInterestValue);
		// setTheme can swap editTextDialogBuilder for a themed one, so the title, buttons and
		// cancel listener are all set after it, on the builder that is actually created. The
		// setView above takes effect only when no swap happens, which is why setTheme sets the
		// view again.
		setTheme();
		editTextDialogBuilder.setTitle(title);
		editDownPaymentInterestValue = (EditTextFonted) editTextView.findViewById(R.id.editDownPaymentInterestValue);
		// The watchers are attached before the callers set the starting text, which is what makes
		// that first setText reformat.
		editTextValue.addTextChangedListener(watcher);
		editDownPaymentInterestValue.addTextChangedListener(watcherDownPaymentInterest);
		// The keyboard's Done action confirms the dialog like the positive button.
		editTextValue.setOnEditorActionListener(onEditorAction);

		// Both buttons share dialogOnclickListener, which uses isEditTextDialog to reach
		// editTextValueDialogClick.
		editTextDialogBuilder.setNegativeButton(getResources()
				.getString(R.string.alertcancelbutton), dialogOnclickListener);
		editTextDialogBuilder.setPositiveButton(getResources()
				.getString(R.string.alertdonebutton), dialogOnclickListener);
		// The back key or a tap outside cancels without pressing a button; this listener restores
		// the snapshot in that case too.
		editTextDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				restoreEditTextValues();
			}
		});

		dialogAlert = editTextDialogBuilder.create();
		// SOFT_INPUT_STATE_VISIBLE asks for the keyboard to be shown when the dialog window takes
		// focus.
		dialogAlert.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialogAlert.show();
	}

	/**
     * Function set dialog title.
     */
	private void dialogTitle() {
		
		// Picks the title resource from the field flags, and the first true flag wins. With no
		// flag set, title keeps its previous value.
		if (isTxtAnnualIncomeClick) {
			
			title = R.string.annualIncome;
		} else if (isTxtMonthlyDebtsClick) {
			
			title = R.string.monthlyDebts;
		} else if (isTxtDownPaymentClick) {
			
			title = R.string.down;
			editDownPaymentInterestValue = (EditTextFonted) editTextView
					.findViewById(R.id.editDownPaymentInterestValue);
			// For the down payment only, the percent field is shown, and its clicks go to the
			// shared listener, which moves the cursor and enables the percent watcher.
			editDownPaymentInterestValue.setVisibility(View.VISIBLE);
			editDownPaymentInterestValue.setOnClickListener(onClickListener);
		} else if (isTxtRateClick) {
			
			title = R.string.rate;
		} else if (isTxtPropertyTaxClick) {
			
			title = R.string.propertyTax;
		} else if (isTxtHouseInsuranceClick) {
			
			title = R.string.house;
		} else if (isTxtAssociationDuesClick) {
			
			title = R.string.dues;
		}
	}

	/**
	 * editTextValue selection event.
	 * 
	 */
	private void editTextValueSelection() {
		
		editTextValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// Selecting everything on focus makes the first keystroke replace the old value
				// instead of adding to it.
				if (hasFocus) editTextValue.selectAll();
			}
		});
	}

	/**
	 * DownPaymentIntrest selection event.
	 * 
	 */
	private void editDownPaymentInterestValueSelection() {
		
		editDownPaymentInterestValue
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Focus is what enables the percent watcher, so text written into this
						// field by code before the user moves there is not parsed back into a down
						// payment.
						if (hasFocus) {
							editDownPaymentInterestValue.selectAll();
							isEditDownPaymentInterest = true;
						}
					}
				});
	}
	
	/**
	 * AnnualIncome 'TextChanged' event.
	 * 
	 * @param s
	 *            editText text.
	 */
	private void txtAnnualIncomeValueTextOnChanged(CharSequence s) {
		
		// Runs on each edit: keeps only the digits, parses them, caps the result at 100,000,000
		// and writes it back formatted with the cursor at the end. If a keystroke leaves 80,0005
		// in the field, the digits 800005 become 800,005 in the currency format.
		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat));

		String stringAnnualIncome = s.toString().replaceAll("[^0-9]", "");
		// Allowing at most 9 digits keeps parseInt inside int range (999,999,999 < 2,147,483,647).
		// Everything but the digits is removed, so the locale's grouping separator is dropped too.
		if (stringAnnualIncome.length() <= 9) {
			
			if (stringAnnualIncome.equals("")) {
				
				intAnnualIncome = 0;
			} else {
				
				intAnnualIncome = Integer.parseInt(stringAnnualIncome);
			}
			
			if (intAnnualIncome > 100000000) intAnnualIncome = 100000000;
			
			// The watcher is detached around setText; otherwise writing the formatted text would
			// call this method again from inside itself.
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(intAnnualIncome));
			editTextValue.setSelection(editTextValue.length());
			editTextValue.addTextChangedListener(watcher);
		} else {
			
			// On more than nine digits the previous value is written back with the watcher still
			// attached, so this method runs again on that shorter text and takes the first branch.
			editTextValue.setText(decimalFormatter.format(intAnnualIncome));
		}
	}
	
	/**
	 * MonthlyDepts 'TextChanged' event.
	 * 
	 * @param s
	 *            editText text.
	 */
	private void txtMonthlyDebtsValueTextOnChanged(CharSequence s) {
		
		// Same steps as for annual income: digits only, a 100,000,000 cap, and the watcher
		// detached while the formatted value is written back.
		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat));

		String stringDepts = s.toString().replaceAll("[^0-9]", "");

		if (stringDepts.length() <= 9) {
			
			if (stringDepts.equals("")) {
				
				intMonthlyDebts = 0;
			} else {
				
				intMonthlyDebts = Integer.parseInt(stringDepts);
			}
			
			if (intMonthlyDebts > 100000000) intMonthlyDebts = 100000000;
			
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(intMonthlyDebts));
			editTextValue.setSelection(editTextValue.length());
			editTextValue.addTextChangedListener(watcher);
		} else {
			
			// Too many digits puts back the previous value, which passes through this method again
			// by the attached watcher.
			editTextValue.setText(decimalFormatter.format(intMonthlyDebts));
		}
	}

	/**
	 * DownPayment 'TextChanged' event.
	 * 
	 * @param s
	 *            editText text.
	 */
	private void txtDownPaymentValueTextOnChanged(CharSequence s) {
		
		// Parses the typed down payment like the income field, caps it at the price and then
		// refreshes the percent field to match.
		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat));

		String stringDownPayment = s.toString().replaceAll("[^0-9]", "");
		
		if (stringDownPayment.length() <= 9) {
			
			if (stringDownPayment.equals("")) {
				
				intDownPayment = 0;
			} else {
				
				intDownPayment = Integer.parseInt(stringDownPayment);
			}
			
			// Caps at the price: typing 400,000 for a 350,000 house stores 350,000.
			if (intDownPayment > intPrice) {
				
				intDownPayment = intPrice;
			}
			
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(intDownPayment));
			editTextValue.setSelection(editTextValue.length());
			
			// A calculation is built here only to read getDownPercent; it overwrites the shared
			// calculation field, which nothing reads again until updateUI builds a new one.
			calculation = new AffordabilityCalculation(intAnnualIncome,
				floatPropertyTaxPercent, floatInterestRate, floatHouseIns,
				intAssociationDues, intPrice, intDownPayment, intLoanTerms,
				intHouseExpenseRatio, intMonthlyDebts, isToggleState);
			
			percentFormatter = new DecimalFormat(
				getString(R.string.percentformat));
			// The percent watcher is detached so that writing the derived percent does not
			// recompute the down payment back from the rounded percent.
			editDownPaymentInterestValue.removeTextChangedListener(watcherDownPaymentInterest);
			editDownPaymentInterestValue.setText(percentFormatter
				.format(calculation.getDownPercent()));
			editDownPaymentInterestValue.addTextChangedListener(watcherDownPaymentInterest);
			editTextValue.addTextChangedListener(watcher);
		} else {
			
			editTextValue.setText(decimalFormatter.format(intDownPayment));
		}
	}
	
	/**
	 * DownPayment Interest 'TextChanged' event.
	 * 
	 * @param s
	 *            editText text.
	 */
	private void txtDownPaymentInterestTextOnChanged(CharSequence s) {
		
		// A percent can only be turned into dollars when there is a positive price; otherwise the
		// percent is forced to zero below.
		if (intPrice > 0) {
			
			percentFormatter = new DecimalFormat(
					getString(R.string.percentformat));

			String stringDownPaymentInterest = s.toString().replaceAll("[^0-9]", "");
			Log.d("stringDownPaymentInterest",
					"stringDownPaymentInterest: " + stringDownPaymentInterest);
			// Up to five digits are read as hundredths of a percent: digits 1250 give 12.5. The
			// result is capped at 100, the whole price.
			if (stringDownPaymentInterest.length() <= 5) {
				
				if (stringDownPaymentInterest.equals("")) {
					
					floatDownPaymentInterest = 0;
				} else {
					
					floatDownPaymentInterest = Float.parseFloat(stringDownPaymentInterest) / 100f;
				}
				
				if (floatDownPaymentInterest > 100) {
					
					floatDownPaymentInterest = 100;
				}
				
				// The down payment is derived from the percent and the price, cut down to whole
				// dollars. With 12.5 percent and a price of 250,000: (long)(3,125,000) / 100 =
				// 31,250. The long holds the product of a large price without overflowing.
				intDownPayment = (int) ((long)(floatDownPaymentInterest * intPrice) / 100);
				editDownPaymentInterestValue
						.removeTextChangedListener(watcherDownPaymentInterest);
				editDownPaymentInterestValue.setText(percentFormatter.format(floatDownPaymentInterest / 100));
				// The cursor goes one place before the end of the formatted percent.
				editDownPaymentInterestValue.setSelection(editDownPaymentInterestValue.length() - 1);

				// The down payment field is written with its watcher detached, so the dollar value
				// does not recompute the percent and loop.
				editTextValue.removeTextChangedListener(watcher);
				editTextValue.setText(decimalFormatter.format(intDownPayment));
				editTextValue.addTextChangedListener(watcher);
				editDownPaymentInterestValue
						.addTextChangedListener(watcherDownPaymentInterest);
			} else {
				
				// More than five digits sets 100 and writes it with the watcher attached, so the
				// formatted text comes back through this method and is parsed again.
				floatDownPaymentInterest = 100;
				editDownPaymentInterestValue.setText(percentFormatter.format(floatDownPaymentInterest / 100));
			}
			
		} else {
			
			// With no positive price the percent is shown as zero, written with the watcher
			// detached so it does not call back in.
			floatDownPaymentInterest = 0;
			editDownPaymentInterestValue.removeTextChangedListener(watcherDownPaymentInterest);
			editDownPaymentInterestValue.setText(percentFormatter.format(floatDownPaymentInterest / 100));
			editDownPaymentInterestValue.addTextChangedListener(watcherDownPaymentInterest);
		}
	}
	
	/**
	 * InterestRate 'TextChanged' event.
	 * 
	 * @param s
	 *            editText text.
	 */
	private void txtInterestRateTextOnChanged(CharSequence s) {
		
		// Up to six digits are read as thousandths of a percent: digits 4139 give 4.139, and
		// anything over 100 is capped, since six digits can reach 999.999.
		decimalFormatter = new DecimalFormat(getString(R.string.interestformat));

		String stringInterest = s.toString().replaceAll("[^0-9]", "");
		if (stringInterest.length() <= 6) {
			
			if (stringInterest.equals("")) {
				
				floatInterestRate = 0;
			} else {
				
				floatInterestRate = Float.parseFloat(stringInterest) / 1000f;
			}
			
			if (floatInterestRate > 100) {
				
				floatInterestRate = 100;
			}
			
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(floatInterestRate / 100));
			// The cursor goes one place before the end of the formatted rate.
			editTextValue.setSelection(editTextValue.length() - 1);
			editTextValue.addTextChangedListener(watcher);
		} else {
			
			editTextValue.setText(decimalFormatter.format(floatInterestRate / 100));
		}
	}

	/**
	 * PropertyTax 'TextChanged' event.
	 * 
	 * @param s
	 *            editText text.
	 */
	private void txtPropertyTaxTextOnChanged(CharSequence s) {
		
		// Only the text before the first "%" is parsed, and its digits are read as thousandths of
		// a percent: 1125 gives 1.125, capped at 100.
		decimalFormatter = new DecimalFormat(getString(R.string.interestformat) + getString(R.string.yr));
		String stringPropertyTax = s.toString().split("%")[0].replaceAll("[^0-9]", "");
		if (stringPropertyTax.length() <= 6) {
			
			if (stringPropertyTax.equals("")) {
				
				floatPropertyTaxPercent = 0;
			} else {
				
				floatPropertyTaxPercent = Float.parseFloat(stringPropertyTax) / 1000f;
			}
			
			if (floatPropertyTaxPercent > 100) {
				
				floatPropertyTaxPercent = 100;
			}
			
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(floatPropertyTaxPercent / 100));
			editTextValue.setSelection(editTextValue.length() - 6);
			editTextValue.addTextChangedListener(watcher);
		} else {
			
			editTextValue.setText(decimalFormatter.format(floatPropertyTaxPercent / 100));
		}
	}
	
	/**
	 * HouseInsurance 'TextChanged' event.
	 * 
	 * @param s
	 *            editText text.
	 */
	private void txtHouseInsuranceTextOnChanged(CharSequence s) {
		
		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat) + getString(R.string.yr));
		// Only the first whitespace-separated token is read, which drops the per-year suffix
		// before everything but the digits is removed.
		String stringHouseInsurance = s.toString().split("\\s+")[0].replaceAll("[^0-9]", "");
		
		// Up to nine digits are parsed as whole dollars per year into a float and capped at
		// 100,000,000.
		if (stringHouseInsurance.length() <= 9) {
			if (stringHouseInsurance.equals("")) {
				
				floatHouseIns = 0;
			} else {
				
				floatHouseIns = Float.parseFloat(stringHouseInsurance);
			}
			
			if (floatHouseIns > 100000000) {
				
				floatHouseIns = 100000000;
			}
			
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(floatHouseIns));
			editTextValue.setSelection(editTextValue.length() - 5);
			editTextValue.addTextChangedListener(watcher);
		} else {
			
			editTextValue.setText(decimalFormatter.format(floatHouseIns));
		}
	}

	/**
	 * AssociationDues 'TextChanged' event.
	 * 
	 * @param s
	 *            editText text.
	 */
	private void txtAssociationDuesTextOnChanged(CharSequence s) {
		
		decimalFormatter = new DecimalFormat(
				getString(R.string.currencyformat) + getString(R.string.mo));
		// Reads only the first whitespace-separated token, so the per-month suffix is dropped
		// before the digits are parsed.
		String stringDues = s.toString().split("\\s+")[0].replaceAll("[^0-9]", "");
		
		if (stringDues.length() <= 9) {
			
			if (stringDues.equals("")) {
				
				intAssociationDues = 0;
			} else {
				
				intAssociationDues = Integer.parseInt(stringDues);
			}
			
			// Capped at 100,000,000, the same limit as the other money fields.
			if (intAssociationDues > 100000000) {
				
				intAssociationDues = 100000000;
			}
			
			editTextValue.removeTextChangedListener(watcher);
			editTextValue.setText(decimalFormatter.format(intAssociationDues));
			editTextValue.setSelection(editTextValue.length() - 5);
			editTextValue.addTextChangedListener(watcher);
		} else {
			
			editTextValue.setText(decimalFormatter.format(intAssociationDues));
		}
	}

	/**
     * HouseExpense ItemClickListener.
     */
    private void houseExpenseDialogClick(int which) {
    
        // Stores the index so the list reopens on it, then parses the text before "%" as the
        // ratio: an entry of 36% gives 36. Each array entry must begin with an integer before its
        // "%", or parseInt throws.
        intExpenseItemPoistion = which;
        String value = houseExpenseArray[intExpenseItemPoistion].toString().split("%")[0];
        intHouseExpenseRatio = Integer.parseInt(value);
        txtHousingExpenseRatioValue.setText(houseExpenseArray[intExpenseItemPoistion]);
        dialogAlert.dismiss();
        updateUI();
    }
    
	/**
     * LoanTerms ItemClickListener.
     */
    private void loanTermsDialogClick(int which) {
    
        // Parses the first whitespace-separated token as years: an entry of 30 years gives 30.
        // Each entry must begin with an integer.
        intTermsPosition = which;
        String value = loanTermsArray[intTermsPosition].toString().split("\\s+")[0];
        intLoanTerms = Integer.parseInt(value);
        txtLoanYrs.setText(loanTermsArray[intTermsPosition]);
        dialogAlert.dismiss();
        updateUI();
    }

    /**
     * DialogClickListener for editText.
     */
    private void editTextValueDialogClick(int which) {
    	
    	// The text watchers have already stored the typed value in the int and float fields.
    	// Cancelling puts back the values held when the dialog opened.
    	if (which == AlertDialog.BUTTON_POSITIVE) {
    		
    		// The watchers have already set the fields, so setChange only copies them into the
    		// labels and seek bars and recomputes.
    		dialogAlert.dismiss();
    		setChange();
        } else {
        	
        	// Any other button restores the snapshot. The labels were never changed by the
        	// watchers, so they still match the restored values.
        	restoreEditTextValues();
        	dialogAlert.dismiss();
        }
    }

    /**
     * Puts back the seven values saved by showEditTextDialog; it is shared by the Cancel button
     * and the cancel listener.
     */
    private void restoreEditTextValues() {
    	intAnnualIncome = savedAnnualIncome;
    	intMonthlyDebts = savedMonthlyDebts;
    	intDownPayment = savedDownPayment;
    	intAssociationDues = savedAssociationDues;
    	floatInterestRate = savedInterestRate;
    	floatPropertyTaxPercent = savedPropertyTaxPercent;
    	floatHouseIns = savedHouseIns;
    }
	
	/**
	 * DialogOnclickListener is the children implementation of the
	 * DialogInterface.OnClickListener
	 */
	DialogInterface.OnClickListener dialogOnclickListener = new DialogInterface.OnClickListener() {
		
		// The dialog flags are set so that at most one is true, so each tap reaches a single
		// handler.
		public void onClick(DialogInterface dialog, int which) {
			
			if (isHouseExpenseDialog) houseExpenseDialogClick(which);
			
			if (isLoanTermsDialog) loanTermsDialogClick(which);
			
			if (isEditTextDialog) editTextValueDialogClick(which);
		}
		
	};
	
	/**
	 * Custom edittext change event.
	 * 
	 */
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			// Only one field flag is true while a dialog is open, so exactly one parser handles
			// each change.
			if (isTxtAnnualIncomeClick) txtAnnualIncomeValueTextOnChanged(s);
			
			if (isTxtMonthlyDebtsClick) txtMonthlyDebtsValueTextOnChanged(s);

			if (isTxtDownPaymentClick) txtDownPaymentValueTextOnChanged(s);

			if (isTxtRateClick) txtInterestRateTextOnChanged(s);

			if (isTxtPropertyTaxClick) txtPropertyTaxTextOnChanged(s);

			if (isTxtHouseInsuranceClick) txtHouseInsuranceTextOnChanged(s);

			if (isTxtAssociationDuesClick) txtAssociationDuesTextOnChanged(s);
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
	 * Custom edittext change event for downpayment interest.
	 * 
	 */
	private TextWatcher watcherDownPaymentInterest = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Changes are ignored until the user clicks or focuses the percent field, so text
			// written into it by code does not loop back into the down payment.
			if (isEditDownPaymentInterest) {
				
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
	 * Done button click listener.
	 */
	private TextView.OnEditorActionListener onEditorAction = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			// Done applies the typed values like the positive button and returns true to consume
			// the action; any other action returns false so the default handling runs.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				
				setChange();
				dialogAlert.dismiss();
				return true;
			}
			return false;
		}
	};

	/**
	 * Calculation function to calculate project output.
	 */
	private void updateUI() {
		
		// Rebuilds the calculation from the current fields on every change and shows results only
		// when both the monthly mortgage payment and the affordable amount are positive. Otherwise
		// the result labels are cleared and all four slices are zero; the down payment percent and
		// mortgage insurance labels are not touched then and keep their last values.
		decimalFormatter = new DecimalFormat(getString(R.string.decimalcurrencyformat));
		calculation = new AffordabilityCalculation(intAnnualIncome,
				floatPropertyTaxPercent, floatInterestRate, floatHouseIns,
				intAssociationDues, intPrice, intDownPayment, intLoanTerms,
				intHouseExpenseRatio, intMonthlyDebts, isToggleState);
		float chartValue[] = new float[4];

		if (calculation.getMonthlyMortgagePayment() > 0
				&& calculation.getAffordAmount() > 0) {
			
			txtMonthlyIncomeAmt.setText(decimalFormatter.format(calculation.getMonthlyIncome()));
			txtMortgagePaymentAmt.setText(decimalFormatter.format(calculation.getMonthlyMortgagePayment()));
			// Debts are shown straight from the input field, not from the calculation.
			txtDebtsAmt.setText(decimalFormatter.format(intMonthlyDebts));
			txtIncomeTaxesAmt.setText(decimalFormatter.format(calculation.getIncomeTax()));
			txtRemainingAmt.setText(decimalFormatter.format(calculation.getRemainingAmt()));
			// The formatter switches to the percent pattern for one label and then back to the
			// currency pattern for the rest.
			decimalFormatter = new DecimalFormat(getString(R.string.percentformat));
			txtDownPaymentInterest.setText(decimalFormatter.format(calculation.getDownPercent()));
			decimalFormatter = new DecimalFormat(getString(R.string.decimalcurrencyformat));
			txtMortgageInsuranceDollarPerYearValue.setText(decimalFormatter.format(calculation.getMortgageIns()) + getString(R.string.yr));
			txtAffordAmount.setText(decimalFormatter.format(calculation.getAffordAmount()));
			affordChartLayout.removeAllViews();

			chartValue[0] = calculation.getMonthlyMortgagePayment();
			chartValue[1] = intMonthlyDebts;
			chartValue[2] = calculation.getIncomeTax();
			chartValue[3] = calculation.getRemainingAmt();
		} else {
			
			txtAffordAmount.setText(getString(R.string.affordabilitynoresult));
			txtIncomeTaxesAmt.setText("");
			txtDebtsAmt.setText("");
			txtRemainingAmt.setText("");
			txtMonthlyIncomeAmt.setText("");
			txtMortgagePaymentAmt.setText("");

			chartValue[0] = 0;
			chartValue[1] = 0;
			chartValue[2] = 0;
			chartValue[3] = 0;
		}

		// The chart is replaced on every call with a new PieChart built from mortgage payment,
		// debts, income tax and remaining amount, in that order.
		affordChartLayout.removeAllViews();
		chart = new PieChart(getActivity().getApplicationContext(), chartValue);
		affordChartLayout.addView(chart);
	}

	/**
	 * set updated value in placeholer(texivie and seekbar) if user will change
	 * values in dialog ceditText.
	 */
	private void setChange() {
	  	
    	// Copies the fields confirmed in a dialog into every label and seek bar and then
    	// recomputes.
    	decimalFormatter = new DecimalFormat(getString(R.string.currencyformat));
		txtAnnualIncomeValue.setText(decimalFormatter.format(intAnnualIncome));
		// The listener is detached first because setProgress would call onProgressChanged, which
		// rounds down to hundreds and overwrites the typed value, turning 80,050 into 80,000. The
		// bar itself still clamps to its own maximum, while the field keeps the full value.
		seekBarAnnualIncome.setOnSeekBarChangeListener(null);
		seekBarAnnualIncome.setProgress(intAnnualIncome);
		seekBarAnnualIncome.setOnSeekBarChangeListener(onSeekBarChangeListener);

		txtDownPaymentValue.setText(decimalFormatter.format(intDownPayment));
		seekBarDownPayment.setOnSeekBarChangeListener(null);
		seekBarDownPayment.setProgress(intDownPayment);
		seekBarDownPayment.setOnSeekBarChangeListener(onSeekBarChangeListener);

		// The down payment bar's maximum is the smaller of the price and 500,000: a 350,000 price
		// gives 350,000, and 750,000 gives 500,000.
		if (intPrice < 500000) seekBarDownPayment.setMax(intPrice);
		else seekBarDownPayment.setMax(500000);

		txtMonthlyDebtsValue.setText(decimalFormatter.format(intMonthlyDebts));
		seekBarMonthlyDebts.setOnSeekBarChangeListener(null);
		seekBarMonthlyDebts.setProgress(intMonthlyDebts);
		seekBarMonthlyDebts.setOnSeekBarChangeListener(onSeekBarChangeListener);

		decimalFormatter = new DecimalFormat(getString(R.string.interestformat));
		txtInterestRateValue.setText(decimalFormatter.format(floatInterestRate / 100));
		seekBarInterestRate.setOnSeekBarChangeListener(null);
		// The rate goes back onto the bar in thousandths of a percent, matching
		// seekBarInterestRateChanged.
		seekBarInterestRate.setProgress((int) (floatInterestRate * 1000));
		seekBarInterestRate.setOnSeekBarChangeListener(onSeekBarChangeListener);
		
		decimalFormatter = new DecimalFormat(getString(R.string.interestformat) + getString(R.string.yr));
		txtPropertyTaxRatePerYrValue.setText(decimalFormatter.format(floatPropertyTaxPercent / 100));
		
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat) + getString(R.string.yr));
		txtHouseInsuranceDollarPerYrValue.setText(decimalFormatter.format(floatHouseIns));
		
		decimalFormatter = new DecimalFormat(getString(R.string.currencyformat) + getString(R.string.mo));
		txtAssociationDuesDollarPerMonthValue.setText(decimalFormatter.format(intAssociationDues));

		updateUI();
	}

	/**
	 * This function perform user defined actions to send email from device.
	 */
	private void sendEmail() {
		
		// The work is posted with a 100 ms delay on the Handler. It saves the top layout as an
		// image, builds an HTML body from the label texts and hands both to sendMail with the
		// subject and serviceID.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				
				// Save as Image(Bitmap).
				path = RealestateUtils.loadBitmapFromView(
						chartLayoutView, getString(R.string.imageAffordability));
				// The label reading simpleText means the advanced rows are visible, so the body
				// lists the advanced values too; otherwise it lists only the five basic values.
				if (txtAdvanced.getText().toString().equals(
						 getString(R.string.simpleText))){
					
					data = "<html><body><p>Annual Income:<br>"
							+ txtAnnualIncomeValue.getText().toString()
							+ "<p>Monthly Debts:<br>"
							+ txtMonthlyDebtsValue.getText().toString()
							+ "<p>Down Payment:<br>"
							+ txtDownPaymentValue.getText().toString()
							+ "<p>Down Payment Interest:<br>"
							+ txtDownPaymentInterest.getText().toString()
							+ "<p>Interest Rate:<br>"
							+ txtInterestRateValue.getText().toString()
							+ "<p>Loan Term:<br>"
							+ txtLoanYrs.getText().toString()
							+ "<p>Property Tax:<br>"
							+ txtPropertyTaxRatePerYrValue.getText().toString()
							+ "<p>House Insuarnce:<br>"
							+ txtHouseInsuranceDollarPerYrValue.getText().toString()
							+ "<p>Association Dues:<br>"
							+ txtAssociationDuesDollarPerMonthValue.getText().toString()
							+ "<p>Housing Expense Ratio:<br>"
							+ txtHousingExpenseRatioValue.getText().toString()
							+ "<p>Mortgage Insurance per Year:<br>"
							+ txtMortgageInsuranceDollarPerYearValue.getText().toString()
							+ "</body></html>";
				} else {
				
				data = "<html><body><p>Annual Income:<br>"
						+ txtAnnualIncomeValue.getText().toString()
						+ "<p>Monthly Debts:<br>"
						+ txtMonthlyDebtsValue.getText().toString()
						+ "<p>Down Payment:<br>"
						+ txtDownPaymentValue.getText().toString()
						+ "<p>Down Payment Interest:<br>"
						+ txtDownPaymentInterest.getText().toString()
						+ "<p>Interest Rate:<br>"
						+ txtInterestRateValue.getText().toString()
						+ "</body></html>";
				}

				RealestateUtils.sendMail(data, path, getActivity(),
						getString(R.string.subjectAffordability), serviceID);
			}
		}, 100);
	}

	/**
     * Theme based upon android version.
     */
    @SuppressLint("NewApi")
	private void setTheme() {
    	
        // On Honeycomb or later the typed text turns white and a new dark-themed builder replaces
        // the one from showEditTextDialog. setView is repeated because the replacement builder has
        // no view yet; on older versions the existing builder is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        
        	editTextValue.setTextColor(Color.WHITE);
        	if (editDownPaymentInterestValue != null) {
				editDownPaymentInterestValue.setTextColor(Color.WHITE);
			}
            editTextDialogBuilder = new AlertDialog.Builder(getActivity() , AlertDialog.THEME_HOLO_DARK);
        }
        editTextDialogBuilder.setView(editTextView);
    }
}
