/*
 * Hosts a single fragment whose class name comes in an intent extra. When resumed without a
 * current fragment, it creates that class by reflection, passes the intent extras as arguments and
 * shows it either inside a login view pager or directly. Missing intents, missing extras and
 * classes that fail to load end the activity after logging. Back, home and exit all finish the
 * activity.
 */
package com.obdaro.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.obdaro.android.R;
import com.obdaro.android.util.Log;

public class SingleFragmentActivity extends BaseActivity {

	private final static String TAG = SingleFragmentActivity.class
			.getSimpleName();

	/**
	 * Intent extra holding the fully qualified name of the fragment class to create.
	 */
	public static final String EXTRA_FRAGMENT_CLASS = "EXTRA_FRAGMENT_CLASS";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResumeInitialized() {
		// A fragment is created only when none is shown, so resuming with one already in place
		// changes nothing.
		Fragment currentFragment = getCurrentFragment();
		try {
			if (currentFragment == null) {
				Intent intent = getIntent();
				if (intent == null) {
					Log.e(TAG, "No intent to pull fragment from");
					finish();
				} else {
					String fragmentClass = intent
							.getStringExtra(EXTRA_FRAGMENT_CLASS);
					if (fragmentClass == null) {
						Log.e(TAG, "No extra with 'EXTRA_FRAGMENT_CLASS'");
						finish();
					} else {
						// The extra is removed once read, so a later pass without a current
						// fragment finds no extra, logs, and finishes.
						intent.removeExtra(EXTRA_FRAGMENT_CLASS);
						try {
							// Reflection requires a public no-argument constructor; failures fall
							// into the catch blocks below.
							Class<?> clazz = Class.forName(fragmentClass);
							Object objectFragment = clazz.newInstance();
							// This check comes before the generic Fragment branch, so pager-dummy
							// fragments go into a login view pager instead of being set directly.
							if (objectFragment instanceof ViewPagerDummyFragment) {
								setContentView(R.layout.main_no_drawer);
                                final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                                setSupportActionBar(toolbar);
								register(this);
								ViewPagerDummyFragment fragment = (ViewPagerDummyFragment) objectFragment;
                                                    // The remaining intent extras become the fragment's
                                                    // arguments.
                                                    fragment.setArguments(intent.getExtras());
                                setContentToViewPager(new LoginViewPagerAdapter(
                                        SingleFragmentActivity.this,
                                        SingleFragmentActivity.this.getState(),
                                        getSupportFragmentManager(), null),
                                        fragment);
                            } else {
								if (objectFragment instanceof Fragment) {
									setContentView(R.layout.main_no_drawer);
                                    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                                    setSupportActionBar(toolbar);
									register(this);
									Fragment fragment = (Fragment) objectFragment;
									fragment.setArguments(intent.getExtras());
									// Shows the fragment with no animation resources and the final
									// flag false.
									setFragment(fragment, -1, -1, false);
								} else {
									// A class that is not a Fragment is only logged here; the
									// activity is not finished on this path.
									Log
											.e(TAG,
													"Class passed in is not of type Fragment");
								}
							}

						} catch (ClassNotFoundException cnfe) {
							// Each reflection failure logs the class name and closes the activity.
							Log.e(TAG, "Could not instantiate class: "
									+ fragmentClass, cnfe);
							finish();
						} catch (InstantiationException ie) {
							Log.e(TAG, "Could not instantiate class: "
									+ fragmentClass, ie);
							finish();
						} catch (IllegalAccessException iae) {
							Log.e(TAG, "Could not instantiate class: "
									+ fragmentClass, iae);
							finish();
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any other exception during setup is logged without finishing the activity.
			Log.e(TAG, "Could not open fragment activity", ex);
		}
	}

	@Override
	protected void onResumeNotInitialized() {
	}

	@Override
	public void setDefaultContent() {
		// Without a fragment the load is retried; with one the activity closes through
		// onBackPressed.
		if (getCurrentFragment() == null) {
			onResumeInitialized();
		} else {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always closes the activity instead of popping a fragment back stack.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.single_fragment_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;

		switch (item.getItemId()) {
		    case android.R.id.home:
			// Home and exit close the activity the same way back does.
			case R.id.exit:
				onBackPressed();
				retVal = true;
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}
}
