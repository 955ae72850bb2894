/*
 * Hosts the calculator as two action-bar tabs, payments and affordability, backed by a ViewPager,
 * and keeps the selected tab in step with the shown page. onCreate runs init, which builds the
 * pager adapter and the tabs, then shows the legal disclaimer until it has been acknowledged, then
 * wires page changes to tab selection. The Share menu item is passed to the listener that the
 * matching fragment registered through the static setters. setHasEmbeddedTabs uses reflection to
 * reach the action bar implementation under the support wrapper.
 */
package com.obdaro.ads.calculator.calculate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.obdaro.ads.calculator.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class CalculateActivity extends ActionBarActivity {

	private ActionBar actionBar;
	private ViewPager pager;
	/**
	 * Static, so a fragment can register through the static setters without a reference to this
	 * activity; each one must be set before Share is pressed on its tab.
	 */
	private static ShareInterfaceAffordability affordabilityInterface;
	private static ShareInterfacePayments paymentsInterface;

	/**
	 * Preference key whose value stays at the default 0 until the user confirms the disclaimer
	 * with its checkbox ticked, which stores 1.
	 */
	final String APP_CALCULATOR_LEGAL_ACK = "APP_CALCULATOR_LEGAL_ACK";
	public static int THEME = R.style.Theme_AppCompat;
	private Fragment paymentsFragment;
	private Fragment affordabilityFragment;
	private ActionBar.Tab paymentTab;
	private ActionBar.Tab affordabilityTab;

	public interface ShareInterfaceAffordability {
		void setShare(boolean flag);
	}

	public interface ShareInterfacePayments {
		void setShare(boolean flag);
	}

	public static void setPaymentsInterfaceListener(ShareInterfacePayments share) {
		paymentsInterface = share;
	}

	public static void setAffordabilityInterfaceListener(
			ShareInterfaceAffordability share) {
		affordabilityInterface = share;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so that inflating the layout uses the custom
		// action bar theme.
		setTheme(R.style.CustomActionBarTheme);
		setContentView(R.layout.activity_calculate);
		// init must run first, because setupEvents uses the pager that init assigns.
		init();
		displayDisclaimer();
		setupDefaults();
		setupEvents();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v7.app.ActionBarActivity#onOptionsItemSelected(android
	 * .view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item and the exit item both just close this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.exit) {
			finish();
		} else if (item.getItemId() == R.id.share) {
			// Position 0 is the payments tab because init adds it first; any other position is
			// sent to the affordability listener.
			if (getSupportActionBar().getSelectedTab().getPosition() == 0) {
				paymentsInterface.setShare(true);
			} else {
				affordabilityInterface.setShare(true);
			}
		}
		// Returns true for every item, including ones not matched above, so the superclass handler
		// is never consulted.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.FragmentActivity#onCreateOptionsMenu(android.view
	 * .Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// The main menu supplies the exit and share ids handled in onOptionsItemSelected.
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * 
	 * initialize variables
	 */
	private void init() {

		actionBar = getSupportActionBar();
		// setActionBar passes the actionBar field to setHasEmbeddedTabs, so the field has to be
		// assigned on the line above first.
		setActionBar();

		pager = (ViewPager) findViewById(R.id.pager);
		paymentsFragment = new PaymentsFragment();
		affordabilityFragment = new AffordabilityFragment();

		TabsPagerAdapter mAdapter = new TabsPagerAdapter(
				getSupportFragmentManager());

		pager.setAdapter(mAdapter);

		// Tab navigation is turned on before any tab is added.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Add each tab that should appear in the action bar.
		paymentTab = actionBar.newTab().setText(R.string.payments);
		affordabilityTab = actionBar.newTab().setText(R.string.affordability);

		// Add tabs to actionBar, specifying the tab's text and to which
		// TabListener
		// responds to tab events.
		paymentTab.setTabListener(new TabListener(paymentsFragment, pager));
		// Each tab gets a TabListener built from its own fragment and the shared pager.
		affordabilityTab.setTabListener(new TabListener(affordabilityFragment,
				pager));

		// The order of addTab fixes the tab positions at payments 0 and affordability 1, which
		// onOptionsItemSelected and onPageSelected rely on.
		actionBar.addTab(paymentTab);
		actionBar.addTab(affordabilityTab);

	}

	/**
	 * 
	 * Display Calculator legal disclaimer
	 */
	@SuppressLint("NewApi")
	private void displayDisclaimer() {
		final SharedPreferences pref = getPreferences(MODE_PRIVATE);
		int legalAck = pref.getInt(APP_CALCULATOR_LEGAL_ACK, 0);
		// A missing key reads as 0, so the dialog appears on the first launch and on every launch
		// until the acknowledgement is stored.
		if (legalAck == 0) {
			AlertDialog.Builder disclaimerDialogBuilder = new AlertDialog.Builder(
					this);
			LayoutInflater itemInflater = getLayoutInflater();
			View disclaimerView = itemInflater.inflate(
					R.layout.disclaimer_dialog, null);
			disclaimerDialogBuilder.setView(disclaimerView);
			disclaimerDialogBuilder
					.setTitle(getString(R.string.calc_legal_disclaimer_title));
			final CheckBox cb = (CheckBox) disclaimerView
					.findViewById(R.id.checkbox);
			disclaimerDialogBuilder.setPositiveButton(
					getString(R.string.calc_legal_disclaimer_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The acknowledgement is saved only when the checkbox is ticked;
							// otherwise the dialog shows again on the next launch.
							if (cb.isChecked()) {
								SharedPreferences.Editor editPref = pref.edit();
								editPref.putInt(APP_CALCULATOR_LEGAL_ACK, 1);
								editPref.commit();
							}
						}
					});
			disclaimerDialogBuilder
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog, for example with the back key, closes the
							// activity, so the calculator is reached only through the positive
							// button.
							finish();
						}
					});
			AlertDialog dialogAlert = disclaimerDialogBuilder.create();
			dialogAlert.show();
		}
	}

	private void setupDefaults() {

	}

	private void setupEvents() {
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int pos) {
				// The page index is used directly as the tab index, which relies on the tabs being
				// added in the same order as the adapter's pages.
				actionBar.setSelectedNavigationItem(pos);

			}

		});
	}

	private void setActionBar() {
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setBackgroundDrawable(null);
		getSupportActionBar().setLogo(
				getResources().getDrawable(R.drawable.calculate));
		// Passing false asks for the tabs in their own row below the bar rather than embedded in
		// it.
		setHasEmbeddedTabs(actionBar, false);
	}

	/**
	 * Uses reflection to call the hidden setHasEmbeddedTabs method of the
	 * underlying action bar implementation.
	 */
	public static void setHasEmbeddedTabs(Object inActionBar,
			boolean inHasEmbeddedTabs) {

		// For the three support classes named below, the lookup moves to the superclass, because
		// getDeclaredField only sees fields declared on that exact class. The value of mActionBar
		// then replaces the target, so setHasEmbeddedTabs is looked up on the wrapped bar's class.
		// If the field cannot be found or read, the exception is swallowed and the method is
		// looked up on the original object's class.
		Class<?> actionBarClass = inActionBar.getClass();
		Log.d("tag", "actionBarClass1:---" + actionBarClass.getName());
		Log.d("tag", "actionBarSuperClass2:---" + actionBarClass.getSuperclass());
		if (
				"android.support.v7.app.ActionBarImplJBMR2".equals(actionBarClass.getName()) || 
				"android.support.v7.app.ActionBarImplJB".equals(actionBarClass.getName()) || 
				"android.support.v7.app.ActionBarImplHC".equals(actionBarClass.getName())
				) 
		{
			Log.d("tag", "actionBarClass:---" + actionBarClass.getName());
			Log.d("tag", "actionBarSuperclass:--" + actionBarClass.getSuperclass());
			actionBarClass = actionBarClass.getSuperclass();
		}
		try {

			final Field actionBarField = actionBarClass.getDeclaredField("mActionBar");
			Log.d("tag", "actionBarFied:--" + actionBarField.toString());
			
			
			// setAccessible is needed before reading the field, since a field found with
			// getDeclaredField may be private.
			actionBarField.setAccessible(true);
			inActionBar = actionBarField.get(inActionBar);
			
			actionBarClass = inActionBar.getClass();

			Log.d("tag", "ActionBarClass:---" + actionBarClass.toString());
		} catch (IllegalAccessException | IllegalArgumentException
				| NoSuchFieldException e) {

		}

		// Any failure here is only logged, so the tab layout is left unchanged and the activity
		// carries on.
		try {
			final Method setHasEmbeddedTabsMethod = actionBarClass
					.getDeclaredMethod("setHasEmbeddedTabs",
							new Class[] { Boolean.TYPE });

			setHasEmbeddedTabsMethod.setAccessible(true);
			Log.d("tag",
					"ActionBar Method:---"
							+ setHasEmbeddedTabsMethod.toString());
			setHasEmbeddedTabsMethod.invoke(inActionBar,
					new Object[] { inHasEmbeddedTabs });

		} catch (NoSuchMethodException e2) {
			Log.d("tag", "NoSuchMethodException:---" + e2);
		} catch (InvocationTargetException e2) {
			Log.d("tag", "InvocationTargetException:---" + e2);
		} catch (IllegalAccessException e2) {
			Log.d("tag", "IllegalAccessException:---" + e2);
		} catch (IllegalArgumentException e2) {
			Log.d("tag", "IllegalArgumentException:---" + e2);
		}

	}
}
