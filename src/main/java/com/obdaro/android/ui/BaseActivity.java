/*
 * Base activity that wires the app's event bus, start-up sequence, progress and alert dialogs, and
 * the fragment or ViewPager content area. An inner subscriber object is registered with the bus in
 * onResume and unregistered in onPause, and it forwards each event to a handler here; handlers
 * that touch views hop to the UI thread with runOnUiThread. Start-up runs onResumeFragments →
 * InitializeEvent → onInitializeEvent (state init and the onResumeNotInitialized hook) →
 * LoadingEvents that update the progress dialog until COMPLETE, which parses the startup intent,
 * calls afterAppInitialization and checks the notification service. Content is either one fragment
 * in R.id.fragment or a tabbed ViewPager; setFragment clears any pager and records the current
 * fragment. Facebook session changes come back through a UiLifecycleHelper whose status callback
 * is this activity's call method.
 */
package com.obdaro.android.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obdaro.android.AppState;
import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.ActionBarToggleEvent;
import com.obdaro.android.data.events.AddHistoryRequestEvent;
import com.obdaro.android.data.events.AppPauseEvent;
import com.obdaro.android.data.events.AppResumeEvent;
import com.obdaro.android.data.events.ClearHistoryRequestEvent;
import com.obdaro.android.data.events.ConnectivityChangedEvent;
import com.obdaro.android.data.events.DebugModeChangedEvent;
import com.obdaro.android.data.events.DrawerChangeEvent;
import com.obdaro.android.data.events.HistoryChangedEvent;
import com.obdaro.android.data.events.InitializeEvent;
import com.obdaro.android.data.events.IntentParserEvent;
import com.obdaro.android.data.events.LoadingEvent;
import com.obdaro.android.data.events.LoginRequestEvent;
import com.obdaro.android.data.events.LoginResultEvent;
import com.obdaro.android.data.events.LogoutResultEvent;
import com.obdaro.android.data.events.NavigationActionEvent;
import com.obdaro.android.data.events.SomethingBrokeEvent;
import com.obdaro.android.data.events.UnauthorizedActionEvent;
import com.obdaro.android.data.exceptions.GlobalException;
import com.obdaro.android.data.metrics.GoogleAnalyticDimension;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.session.LoginResult;
import com.obdaro.android.data.session.LoginType;
import com.obdaro.android.data.startup.StartupIntentParser;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.publishers.SubbrandingManager;
import com.obdaro.android.services.NotificationService;
import com.obdaro.android.util.FacebookUtils;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.obdaro.android.util.compat.CompatUtils;
import com.obdaro.android.util.thirdparty.slidingtabs.SlidingTabLayout;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.Date;

/**
 * Base activity that handles the bus events for the current fragment.
 *
 * Apps that extend this class should override {@link #onResumeNotInitialized()} and {@link #onResumeInitialized()}
 */
public abstract class BaseActivity extends ActionBarActivity implements DoAppActivityInterface, StatusCallback {

	/**
	 * Tag for this class's debug log lines.
	 */
	private static final String TAG = BaseActivity.class.getSimpleName();
	private Object eventSubscriber;

	/**
	 * Set from the CRASH_RECOVERY intent extra in onCreate and passed to AppState.init when
	 * initialization starts.
	 */
	private boolean hasCrashed = false;
	private UiLifecycleHelper fbLifecycle;
	/**
	 * True when the launching intent carries ChatFragment.EXTRA_URL; it triggers an extra
	 * handleLogin call during onCreate.
	 */
	private boolean notificationCalling = false;

	/**
	 * Set by setFragment right after its transaction is committed; when a ViewPager is shown this
	 * holds the dummy fragment passed to setContentToViewPager.
	 */
	private Fragment mCurrentFragment;
	/**
	 * Queued by setNextFragment and consumed by transitionToNextFragment; setFragment and
	 * clearBackStack reset it to null.
	 */
	private Fragment mNextFragment;
	private boolean mAddNextFragmentToBackStack;
	/**
	 * Pager page that was showing when setFragment last detached the ViewPager adapter.
	 */
	private int mLastViewPagerIndex = 0;

	/**
	 * Built lazily by setLoading(int, int) and set back to null on dismissal, so the next loading
	 * call builds a fresh dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Built once on the first no-data event and reused for later ones.
	 */
	private Dialog noConnectivityDialog;

	private Toast t = null;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStatusBarColor exists only from Lollipop on, so older devices keep their default
		// status bar colour.
		if (CompatUtils.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
			getWindow().setStatusBarColor(Color.BLACK);
		}

		// Both animations are loaded here and used by setFragment and setContentToViewPager, so
		// those methods depend on onCreate having run first.
		slideOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_slide_out_bottom);
		slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_slide_in_top);

		hasCrashed = getIntent().getBooleanExtra("CRASH_RECOVERY", false);
		notificationCalling = getIntent().hasExtra(ChatFragment.EXTRA_URL);
		// When opened from a chat notification, login handling starts during creation; onResume
		// calls handleLogin again.
		if (notificationCalling) {
			handleLogin();
		}

		// Each method only forwards to the matching handler below; the handlers, not this object,
		// decide which thread does the work.
		eventSubscriber = new Object() {
			@Subscribe public void onIntentParserEvent(IntentParserEvent event) {
				BaseActivity.this.onIntentParserEvent(event);
			}

			@Subscribe public void onLoadingEvent(LoadingEvent event) {
				BaseActivity.this.onLoadingEvent(event);
			}

			@Subscribe public void onInitializeEvent(InitializeEvent event) {
				BaseActivity.this.onInitializeEvent(event);
			}

			@Subscribe public void onLoginResultEvent(LoginResultEvent event) {
				BaseActivity.this.onLoginResultEvent(event);
			}

			@Subscribe public void onLogoutResultEvent(LogoutResultEvent event) {
				BaseActivity.this.onLogoutResultEvent(event);
			}

			// ActionBar
			@Subscribe public void onActionBarToggleEvent(ActionBarToggleEvent event) {
				BaseActivity.this.onActionBarToggleEvent(event);
			}

			@Subscribe public void onActionBarChangedEvent(ActionBarInfoChangeEvent event) {
				BaseActivity.this.onActionBarInfoChangeEvent(event);
			}

			@Subscribe public void onConnectivityChangedEvent(ConnectivityChangedEvent event) {
				BaseActivity.this.onConnectivityChangedEvent(event);
			}

			@Subscribe public void onNavigationActionEvent(NavigationActionEvent event) {
				BaseActivity.this.onNavigationActionEvent(event);
			}

			@Subscribe public void onUnauthorizedActionEvent(UnauthorizedActionEvent event) {
				BaseActivity.this.onUnauthorizedActionEvent(event);
			}

			@Subscribe public void onSomethingBrokeEvent(SomethingBrokeEvent event) {
				BaseActivity.this.onSomethingBrokeEvent(event);
			}

			@Subscribe public void onDebugModeChangedEvent(DebugModeChangedEvent event) {
				// WebView.setWebContentsDebuggingEnabled needs API 19, and it is run on the UI
				// thread because bus events can arrive from the background handler thread.
				if (Build.VERSION.SDK_INT >= 19) {
					final boolean debugFlag = event.getDebugMode();
					runOnUiThread(new Runnable() {
						@SuppressLint("NewApi")
						@Override public void run() {WebView.setWebContentsDebuggingEnabled(debugFlag);}
					});
				}
			}

			// History requests are answered with a HistoryChangedEvent only; no history is stored
			// in this class.
			@Subscribe public void onAddHistoryRequestEvent(AddHistoryRequestEvent event) {
				postToBus(new HistoryChangedEvent());
			}

			@Subscribe public void onClearHistoryRequestEvent(ClearHistoryRequestEvent event) {
				postToBus(new HistoryChangedEvent());
			}
		};

		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {

			}
		});

		// Passing this as the StatusCallback sends Facebook session state changes to call(); the
		// lifecycle methods below forward to the helper so it can track the session.
		fbLifecycle = new UiLifecycleHelper(this, (StatusCallback) this);
		fbLifecycle.onCreate(savedInstanceState);
	}

	/**
	 * Subclass hook, called from onInitializeEvent after state initialization has been started.
	 */
	protected abstract void onResumeNotInitialized();

	/**
	 * Subclass hook, called from onResumeFragments on each resume once the app state is already
	 * initialized.
	 */
	protected abstract void onResumeInitialized();

	@Override protected void onResume() {
		super.onResume();
		fbLifecycle.onResume();
		// Registered after super.onResume and paired with unregister in onPause.
		register(eventSubscriber);
		handleLogin();
	}

	@Override protected void onResumeFragments() {
		super.onResumeFragments();

		// Posted straight to the bus instead of through postToBus, so it is not deferred to the
		// background handler; the subscriber registered in onResume is already listening.
		if (!getApp().getState().isInitialized()) {
			getApp().getBus().post(new InitializeEvent());
		} else {
			onResumeInitialized();
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		fbLifecycle.onDestroy();
	}

	@Override protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		fbLifecycle.onSaveInstanceState(savedInstanceState);
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "Received new Intent");
		// Replacing the stored intent matters because both parse paths read getIntent() when they
		// run.
		setIntent(intent);

		// Before initialization the intent is not parsed here; onLoadingEvent parses getIntent()
		// once loading completes, which picks up this intent.
		if (getState() != null && getState().isInitialized()) {
			// Parse the new intent once the state has been initialized
			Handler bgHandler = getApp().getBgHandler();
			bgHandler.post(new Runnable() {
				@Override public void run() {
					StartupIntentParser.parse(getIntent(),
							getApp().getBus());
				}
			});
		}
	}

	/**
	 * An app session that is logged in posts AppResumeEvent; otherwise a logged-in Facebook
	 * session with every required permission posts a Facebook login request, and one missing
	 * permissions is closed and its token cleared. With neither session nothing is posted.
	 */
	private void handleLogin() {
		final SessionManager ourSession = getState().getSessionManager();
		Session facebookSession = Session.getActiveSession();
		if (ourSession != null && ourSession.isLoggedIn()) {
			postToBus(new AppResumeEvent());
		} else if (FacebookUtils.isLoggedIn(facebookSession)) {
			if (FacebookUtils.hasAllRequiredPermissions(facebookSession)) {
				postToBus(LoginRequestEvent.createFacebook());
			} else {
				facebookSession.closeAndClearTokenInformation();
			}
		}
	}

	protected boolean isFragmentShowing() {
		// Anything that is not the visible ViewPager counts as a fragment, so this depends on the
		// layout having R.id.viewpager.
		return !isViewPagerShowing();
	}

	protected boolean isViewPagerShowing() {
		return getCurrentViewPager().getVisibility() == View.VISIBLE;
	}

	// ////////////////////////////UI Helpers/////////////////////////////////
	public void setActivityProgress(int progress) {
		// Values 0 to 99 show the spinner, while negatives and 100 or more hide it; for example, 0
		// shows it and 100 hides it. Layouts without R.id.spinner are left alone.
		ProgressBar spinner = (ProgressBar) this.findViewById(R.id.spinner);
		if (spinner != null) {
			if (progress >= 0 && progress < 100) {
				spinner.setVisibility(View.VISIBLE);
			} else {
				spinner.setVisibility(View.GONE);
			}
		}
	}

	public void showProgressSpinner(boolean show) {
		// Maps onto setActivityProgress: show passes 0, hide passes 100.
		if (show) {
			setActivityProgress(0);
		} else {
			setActivityProgress(100);
		}
	}

	@Override public void setLoading(boolean showLoading) {
		// Hiding dismisses the dialog and drops it; hiding when no dialog exists does nothing.
		if (showLoading) {
			setLoading(R.string.loading_started);
		} else if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override public void setLoading(int textResource) {
		setLoading(textResource, -1);
	}

	@Override public void setLoading(int textResource, int progress) {
		// The max is set only when the dialog is created, as the LoadingEvent type count minus 2,
		// matching onLoadingEvent's ordinal − 2 progress values.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMax(LoadingEvent.Type.values().length - 2);
		}
		// A progress of −1 means indeterminate, which is how the one- and two-argument overloads
		// call this.
		if (progress == -1) {
			progressDialog.setIndeterminate(true);
		} else {
			progressDialog.setIndeterminate(false);
			try {
				progressDialog.setProgress(progress);
			} catch (NullPointerException ignored) {
			}
		}

		// A text resource of −1 leaves the previous message in place.
		if (textResource != -1) {
			progressDialog.setMessage(getString(textResource));
		}

		// show runs on every call, so repeated loading updates reuse the one dialog.
		progressDialog.show();
	}

	@Override public void alert(int message) {
		// No title; only the message is shown.
		alert(null, getString(message));
	}

	@Override public void alert(int title, int message) {
		alert(getString(title), getString(message));
	}

	@Override public AlertDialog alert(String title, String message) {
		// Returns the dialog already shown; both the OK button and cancelling just dismiss it.
		return new Builder(this).setTitle(title).setMessage(message).setCancelable(true)
				.setPositiveButton(android.R.string.ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		}).show();
	}

	@Override public void toast(int message) {
		toast(getString(message));
	}

	@Override public void toast(int message, int length) {
		toast(getString(message), length);
	}

	@Override public void toast(String message) {
		toast(message, Toast.LENGTH_SHORT);
	}

	@Override public void toast(String message, int length) {
		// The previous toast is cancelled, so rapid calls replace the message rather than queue
		// behind it.
		if (t != null) {
			t.cancel();
		}

		t = Toast.makeText(this, message, length);
		t.show();
	}

	@Override protected void onPause() {
		super.onPause();
		unregister(eventSubscriber);
		fbLifecycle.onPause();
		// The loading dialog is dismissed so it does not stay up while the activity is paused, and
		// AppPauseEvent goes out after this activity has stopped listening.
		setLoading(false);
		postToBus(new AppPauseEvent());
	}

	public final void onIntentParserEvent(IntentParserEvent event) {
		// Only SUBBRANDING is acted on: its first parameter is stored as the agent in preferences,
		// then subbranding is applied; other actions are ignored and an empty parameter list would
		// fail on get(0).
		switch (event.getAction()) {
			case SUBBRANDING:
				SubbrandingManager sbm = getState().getSubbrandingManager();
				if (sbm != null) {
					sbm.setAgentInPrefs(event.getParams().get(0));
					sbm.doSubbranding();
				}
				break;
		}
	}

	public final void onInitializeEvent(InitializeEvent event) {
		// Order: show the loading dialog, start state initialization with the crash-recovery flag,
		// then run the subclass hook.
		setLoading(true);
		getApp().getState().init(hasCrashed);
		onResumeNotInitialized();
	}

	/**
	 * Empty hook that subclasses can override; it runs once loading completes, before the loading
	 * dialog is dismissed.
	 */
	public void afterAppInitialization() {
	}

	/**
	 * When loading is complete and the state is initialized, parses the startup
	 * intent and finishes initialization; otherwise updates the loading dialog.
	 */
	public final void onLoadingEvent(LoadingEvent event) {
		// COMPLETE counts only if the state also reports initialized; otherwise the event falls
		// through to the progress update below.
		if (LoadingEvent.Type.COMPLETE.equals(event.getType()) && getApp().getState().isInitialized()) {
			// The startup intent is parsed on the background handler, and its results come back as
			// bus events such as IntentParserEvent.
			Handler bgHandler = getApp().getBgHandler();
			bgHandler.post(new Runnable() {
				@Override public void run() {
					StartupIntentParser.parse(getIntent(),
							getApp().getBus());
				}
			});

			afterAppInitialization();
			setLoading(false);
			checkNotificationService();
		} else {
			// Progress is the type's ordinal minus 2; for example, ordinal 5 shows 3 of the
			// dialog's max, ordinal 1 gives −1 (indeterminate), and ordinal 0 gives −2.
			setLoading(event.getTextResourceId(), event.getType().ordinal() - 2);
		}
	}

	/**
	 * Alerts and metrics are only handled while a BaseFragment is showing.
	 */
	public void onLoginResultEvent(LoginResultEvent result) {
		// Alerts, metrics and setDefaultContent happen only while a BaseFragment is the current
		// fragment; result.first is the outcome and result.second an optional server message.
		if (getCurrentFragment() instanceof BaseFragment) {
			setLoading(false);
			if (!LoginResult.SUCCEEDED.equals(result.first)) {
				// No alert while the result still reports loading; a non-empty server message wins
				// over the outcome's resource, and a resource of −1 means there is no message to
				// show.
				if (!result.isLoading()) {
					if (result.second != null && result.second.length() != 0) {
						alert(null, result.second);
					} else if (result.first.getErrorMessageResource() != -1) {
						alert(result.first.getErrorMessageResource());
					}
				}
				// The unsuccessful-login metric is posted for every failure, including ones still
				// loading.
				postToBus(new GoogleAnalyticEvent("Login Control", "unsuccessful login", result.second));
			} else {
				SessionManager session = getState().getSessionManager();
				if (session.getUserData().getLoginType().equals(LoginType.FACEBOOK)) {
					postToBus(new GoogleAnalyticEvent("Login Control", "successful facebook connect", session.getUserId()));
				} else {
					postToBus(new GoogleAnalyticEvent("Login Control", "successful login", session.getUserId()));
				}

				String gender = session.getUserData().getExtras().getGender();
				Date birthday = session.getUserData().getExtras().getBirthday();
				String relationshipStatus = session.getUserData().getExtras().getRelationshipStatus();
				// Birth year stays null when no birthday is known, so the dimensions get a null
				// year.
				String year = null;
				if (birthday != null) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(birthday);
					year = String.valueOf(calendar.get(Calendar.YEAR));
				}

				// The two checks are independent, so a session with both agent and consumer logged
				// in posts both dimensions.
				if (session.isAgentLoggedIn()) {
					postToBus(new GoogleAnalyticDimension("Agent", gender, year, relationshipStatus));
				}
				if (session.isConsumerLoggedIn()) {
					postToBus(new GoogleAnalyticDimension("Consumer", gender, year, relationshipStatus));
				}

				setDefaultContent();
			}
		}

		// Runs on every login result, success or not, when a BaseFragment or LoadingFragment is
		// current; an agent flagged for the email blast is sent to ShareAppActivity.
		if (getCurrentFragment() instanceof BaseFragment || getCurrentFragment() instanceof LoadingFragment) {
			SessionManager session = getState().getSessionManager();
			if (session.isAgentLoggedIn() && session.showEmailBlast()) {
				Intent intent = new Intent(this, ShareAppActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Called if there was a LogoutResultEvent
	 */
	public void onLogoutResultEvent(LogoutResultEvent event) {
		// Anything other than FAILED is treated as a completed logout.
		if (!LogoutResultEvent.FAILED.equals(event)) {
			// Clear the image cache on logout
			Log.d(TAG, "Clearing image cache due to logout");
			// Both the memory and disc image caches are emptied, then default content is set.
			ImageLoader uil = ImageLoader.getInstance();
			uil.clearMemoryCache();
			uil.clearDiscCache();
			setDefaultContent();
		}
	}

	/**
	 * Response for ConnectivityChangedEvent: shows a dialog when data is not enabled.
	 */
	public final void onConnectivityChangedEvent(ConnectivityChangedEvent event) {
		Log.d(TAG, "Received ConnectivityChangedEvent");
		// Only loss of data is handled; when data returns nothing happens here and an open dialog
		// stays until the user dismisses it.
		if (!event.isDataEnabled()) {
			if (noConnectivityDialog == null) {
				// The dialog is not cancelable, so the user must pick OK or the settings button.
				noConnectivityDialog = new Builder(this)
						.setTitle(getResources().getText(R.string.loading_nodata_title))
						.setMessage(getResources().getText(R.string.loading_nodata_message))
						.setCancelable(false)
						.setPositiveButton("OK", new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setNegativeButton(getResources().getText(R.string.loading_nodata_button_negative), new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
								// NEW_TASK starts the system wireless settings screen as its own
								// task.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								dialog.dismiss();
							}
						}).create();
			}
			// Skipped while the dialog is already showing, so repeated events do not stack
			// dialogs; the loading dialog is hidden first.
			if (noConnectivityDialog != null && !noConnectivityDialog.isShowing()) {
				setLoading(false);
				noConnectivityDialog.show();
			}
		}
	}

	public void onNavigationActionEvent(final NavigationActionEvent event) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				// The navigation item performs its own action; a true return closes the drawer
				// through the UI handler.
				if (event.getNavigationItem().onClick(getState(),
						BaseActivity.this, event.getArguments())) {
					postToBusForUi(DrawerChangeEvent.closeDrawer());
				}
			}
		});
	}

	public final void onUnauthorizedActionEvent(final UnauthorizedActionEvent event) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				new Builder(BaseActivity.this)
						.setMessage(event.getMessage(BaseActivity.this))
						.setCancelable(true).setOnCancelListener(
						new OnCancelListener() {
							@Override
							public void onCancel(
									DialogInterface dialog) {
								dialog.dismiss();
							}
						}).setNegativeButton(
						android.R.string.cancel,
						new OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(
						R.string.unauthorized_action_button_text,
						new OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Drawer activities show the login pager in place; any other
								// activity opens SingleFragmentActivity with the login fragment's
								// class name as an extra.
								if (BaseActivity.this instanceof NavDrawerActivity) {
									LoginDummyFragment frag = new LoginDummyFragment();
									LoginViewPagerAdapter adapter = new LoginViewPagerAdapter(
											BaseActivity.this,
											getState(),
											getSupportFragmentManager(), null);

									setContentToViewPager(
											adapter, frag);

								} else {
									Intent intent = new Intent(
											BaseActivity.this,
											SingleFragmentActivity.class);
									intent.putExtra(
											"EXTRA_FRAGMENT_CLASS",
											LoginDummyFragment.class
													.getCanonicalName());
									startActivity(intent);
								}
								dialog.dismiss();
							}
						}).show();
			}
		});

	}

	public void onSomethingBrokeEvent(final SomethingBrokeEvent event) {
		runOnUiThread(new Runnable() {
			@Override 
			public void run() {
				Toast.makeText(BaseActivity.this,
                        event.getMessage(BaseActivity.this), Toast.LENGTH_LONG)
                        .show();
			}
		});
	}

	/**
	 * A null exception becomes a generic hard exception. Soft ones show a long toast and run the
	 * callbacks at once; hard ones show a dialog and run the callbacks when it is confirmed or
	 * cancelled. Callbacks run in argument order.
	 */
	public static void handleGlobalException(final Context context,
	                                         final GlobalException ex,
	                                         final Runnable... onOks) {
		GlobalException exception;
		if (ex == null) {
			// fall back to a generic hard exception
			exception = new GlobalException(context) {
				@Override public boolean isHardException() {
					return true;
				}
			};
		} else {
			exception = ex;
		}
		boolean isToast = !exception.isHardException();
		if (isToast) {
			// A BaseActivity context uses its own toast method, so this toast replaces any toast
			// it shows.
			if (context instanceof BaseActivity) {
				((BaseActivity) context).toast(exception.getMessage(),
						Toast.LENGTH_LONG);
			} else {
				Toast.makeText(context, exception.getMessage(),
						Toast.LENGTH_LONG).show();
			}
			// The varargs array is null only when a caller passes null explicitly; with no
			// arguments it is empty.
			if (onOks != null) {
				for (Runnable onOk : onOks) {
					onOk.run();
				}
			}
		} else {
			// The context must be able to host a dialog, which in practice means an Activity.
			new Builder(context)
					.setTitle(
							context.getResources().getString(
									R.string.generic_error_title))
					.setMessage(exception.getMessage())
					.setCancelable(true)
					.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (onOks != null) {
								for (Runnable onOk : onOks) {
									onOk.run();
								}
							}
							dialog.dismiss();
						}
					})
					.setPositiveButton(android.R.string.ok,
							new OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									if (onOks != null) {
										for (Runnable onOk : onOks) {
											onOk.run();
										}
									}
									dialog.dismiss();
								}
							}).show();
		}
	}

	/**
	 * Event handling for ActionBarToggleEvents, called by the eventSubscriber.
	 */
	private void onActionBarToggleEvent(final ActionBarToggleEvent event) {
		// Both R.id.toolbar and R.id.tabs must exist in the layout. Hiding the toolbar posts
		// closeDrawer(true) and showing it posts closeDrawer(false).
		runOnUiThread(new BaseFragment.RunnableFragment() {
			@Override public void run() {
				final View toolbar = findViewById(R.id.toolbar);
				final View tabs = findViewById(R.id.tabs);

				if (event.isShowActionBar()) {
					toolbar.setVisibility(View.VISIBLE);
					postToBus(DrawerChangeEvent.closeDrawer(false));
				} else {
					toolbar.setVisibility(View.GONE);
					postToBus(DrawerChangeEvent.closeDrawer(true));
				}

				if (event.isShowTabs()) {
					tabs.setVisibility(View.VISIBLE);
				} else {
					tabs.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Called by the eventSubscriber too. This sets the action bar info based on
	 * what the fragment sends it.
	 */
	private void onActionBarInfoChangeEvent(final ActionBarInfoChangeEvent event) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				ActionBar actionBar = getSupportActionBar();
				// The soft input mode changes only when the event sets one.
				if (event.getSoftInputMode() != null) {
					getWindow().setSoftInputMode(event.getSoftInputMode().intValue());
				}

				String title = event.getTitle(getResources());
				// Subtitle is touched only when a title is given; a null subtitle then clears any
				// old one.
				if (title != null) {
					actionBar.setTitle(title);
					String subtitle = event.getSubtitle(getResources());
					if (subtitle != null) {
						actionBar.setSubtitle(event.getSubtitle(getResources()));
					} else {
						actionBar.setSubtitle(null);
					}
				}
				if (event.getSelectedTab() != null) {
					// Switches tab without smooth scrolling.
					getCurrentViewPager().setCurrentItem(event.getSelectedTab(), false);
				}
			}
		});
	}

	private boolean isDrawerOpen() {
		// Activities that are not a NavDrawerActivity always report the drawer closed.
		boolean isDrawerOpen = false;
		if (this instanceof NavDrawerActivity) {
			isDrawerOpen = ((NavDrawerActivity) this).isDrawerOpen();
		}
		return isDrawerOpen;
	}

	public final void register(Object object) {
		// The no-argument overloads register or unregister the activity itself, not
		// eventSubscriber.
		getApp().getBus().register(object);
	}

	protected final void register() {
		register(this);
	}

	protected final void unregister(Object object) {
		getApp().getBus().unregister(object);
	}

	protected final void unregister() {
		unregister(this);
	}

	@Override public final void postToBus(final Object object) {
		// Logged at once, but the post itself is queued on the background handler, so subscribers
		// run later on that handler's thread; this is why the view-touching handlers use
		// runOnUiThread.
		Log.d("BUS", Utils.getBusLogLine(getApp(), object));
		getApp().getBgHandler().post(new Runnable() {
			@Override public void run() {
				getApp().getBus().post(object);
			}
		});
	}

	public final void postToBusForUi(final Object object) {
		Log.d("BUS-UI", Utils.getBusLogLine(getApp(), object));
		// Same as postToBus but queued on the UI handler, so subscribers run on the main thread.
		getApp().getUiHandler().post(new Runnable() {
			@Override public void run() {
				getApp().getBus().post(object);
			}
		});
	}

	// /////////////////// SETTERS & GETTERS////////////////////

	@Override
	public DoAppApplication getApp() {
		// Relies on the application class being DoAppApplication; any other class makes this cast
		// throw.
		return (DoAppApplication) getApplicationContext();
	}

	public AppState getState() {
		return getApp().getState();
	}

	public Fragment getNextFragment() {
		return mNextFragment;
	}

	public Fragment getCurrentFragment() {
		return mCurrentFragment;
	}

	/**
	 * Get the ViewPager of this activity
	 *
	 * @return	The ViewPager view
	 */
	public ViewPager getCurrentViewPager() {
		return (ViewPager) findViewById(R.id.viewpager);
	}

	public int getLastViewPagerIndex() {
		return mLastViewPagerIndex;
	}

	public void setLastViewPagerIndex(int lastViewPagerIndex) {
		mLastViewPagerIndex = lastViewPagerIndex;
	}

	public void setLoadingFragment() {
		// No animations, and the back stack is cleared because addToBackStack is false.
		setFragment(new LoadingFragment(), -1, -1, false);
	}

	private Animation slideInAnimation;
	private Animation slideOutAnimation;

	/**
	 * Set the ViewPager Adapter to the ViewPager
	 *
	 * @param adapter   The Pager Adapter to use with the view pager
	 * @param fragment  {@link ViewPagerDummyFragment} Dummy Fragment to tag the ViewPager with.
	 * @return	Return The Pager that has been updated
	 */
	public ViewPager setContentToViewPager(PagerAdapter adapter,
										   ViewPagerDummyFragment fragment) {
		// Needs a layout with R.id.viewpager_tabs, R.id.viewpager and R.id.tabs.
		final LinearLayout vpt  = (LinearLayout) findViewById(R.id.viewpager_tabs);
		final ViewPager pager	= (ViewPager) findViewById(R.id.viewpager);

		final SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tabs);
		showProgressSpinner(false);

		// setFragment runs before the new adapter is attached because it detaches the pager's
		// adapter and hides the tab container; done afterwards it would remove this adapter.
		setFragment(fragment, -1, -1, false);
		pager.setAdapter(adapter);

		// The login pager opens on the agent page only when the last login type was AGENT.
		// Otherwise it stays on the consumer page.
		if (adapter instanceof LoginViewPagerAdapter) {
			SessionManager sessionManager = getState().getSessionManager();
			if (sessionManager.isLastLoginTypeSet()) {
				if (LoginType.AGENT.equals(sessionManager.getLastLoginType())) {
					pager.setCurrentItem(LoginDummyFragment.AGENT_INDEX);
				}
			}
		}

		adapter.notifyDataSetChanged();

		// Tagging the pager with the dummy fragment mirrors mCurrentFragment, which setFragment
		// has just set to that same fragment.
		pager.setTag(fragment);
		supportInvalidateOptionsMenu();

		// Colours are set before setViewPager, which builds the tab strip from the adapter.
		tabs.setSelectedIndicatorColors(getResources().getColor(R.color.color_accent));
		tabs.setTextColor(getResources().getColor(R.color.white));

		tabs.setViewPager(pager);


		// The tab container that setFragment just slid out is shown again with the slide-in
		// animation.
		vpt.setVisibility(View.VISIBLE);
		vpt.startAnimation(slideInAnimation);

		return pager;
	}

	public void setFragment(Fragment fragment) {
		setFragment(fragment, -1, -1, false);
	}

	/**
	 * Inject a regular fragment into R.id.fragment
	 *
	 * @param fragment				The fragment to set
	 * @param inAnimation			Optional In Animation
	 * @param outAnimation			Optional Out Animation
	 * @param addToBackStack		Optional add fragment to backstack
	 */
	@Override
	public void setFragment(final Fragment fragment, int inAnimation,
			int outAnimation, boolean addToBackStack) {

		// ViewPagerFragments belong in setContentToViewPager; passing one here throws.
		if (fragment instanceof ViewPagerFragment) {
			throw new UnsupportedOperationException("Cannot setFragment() with a ViewPagerFragment.");
		}

		LinearLayout vpt = (LinearLayout) findViewById(R.id.viewpager_tabs);
		// The tab container is slid out and hidden on every call, including calls made from
		// setContentToViewPager.
		if (vpt != null) {
			vpt.startAnimation(slideOutAnimation);
			vpt.setVisibility(View.GONE);
		}

		// Save off the last ViewPager Index if the ViewPager is being cleared
		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		if (viewPager != null) {
			// The page index is saved before the adapter is removed, because removing it clears
			// the pages.
			mLastViewPagerIndex = viewPager.getCurrentItem();
			viewPager.setAdapter(null);
		}
		supportInvalidateOptionsMenu();
		FragmentManager fm = getSupportFragmentManager();

		FragmentTransaction ft = fm.beginTransaction();
		// Custom animations apply only when both ids are given; −1 in either means none.
		if (inAnimation != -1 && outAnimation != -1) {
			ft.setCustomAnimations(inAnimation, outAnimation);
		}

		if (fragment != null) {
			ft.replace(R.id.fragment, fragment);
		} else {
			ft.remove(mCurrentFragment);
		}

		if (addToBackStack) {
			ft.addToBackStack(fragment.toString());
		} else {
			// Skipping the back stack clears the whole back stack, so the new fragment becomes the
			// root.
			clearBackStack();
		}
		// Allowing state loss lets this commit run after onSaveInstanceState without throwing, at
		// the cost of the change not being saved.
		ft.commitAllowingStateLoss();

		// Fields update right away even though the commit itself runs later.
		mCurrentFragment = fragment;
		mNextFragment = null;
		if (fragment instanceof DoAppFragmentInterface) {
			// The fragment's action bar info, if any, goes out on the bus, and
			// onActionBarInfoChangeEvent applies it.
			ActionBarInfoChangeEvent event = ((DoAppFragmentInterface)fragment).getActionBarInfo(this, true);
			if (event != null) {
				postToBus(event);
			}
		}
	}

	public void setNextFragment(Fragment nextFragment, Boolean addNextFragmentToBackStack) {
		mNextFragment = nextFragment;
		// Stored as a primitive, so a null Boolean throws NullPointerException on unboxing.
		mAddNextFragmentToBackStack = addNextFragmentToBackStack;
	}

	protected void transitionToNextFragment() {
		// No-op unless setNextFragment queued a fragment; the transition fades in and slides the
		// old fragment out.
		if (mNextFragment != null) {
			showProgressSpinner(false);
			setFragment(mNextFragment, R.anim.abc_fade_in, R.anim.abc_slide_out_bottom, mAddNextFragmentToBackStack);
		}
	}

	/**
	 * Clear the backstack using the fragment stack
	 */
	protected final void clearBackStack() {
		// The queued next fragment is dropped as part of clearing.
		mNextFragment = null;
		FragmentManager fm = getSupportFragmentManager();
		// popBackStack is asynchronous, so the entry count does not change during the loop and one
		// pop is queued per entry; for example, 3 entries queue 3 pops.
		for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
			fm.popBackStack();
		}
	}

	// ///////////////////////////////////////////////////////////

	@Override public void call(Session session, SessionState state, Exception exception) {
		Log.d(TAG, "Facebook authentication callback");
		// A logged-in Facebook session with every required permission shows the login dialog and
		// requests a Facebook login; a failed login hides the dialog; other states are ignored.
		if (FacebookUtils.isLoggedIn(session)
				&& FacebookUtils.hasAllRequiredPermissions(session)) {
			setLoading(R.string.login_loading);
			postToBus(LoginRequestEvent.createFacebook());
		} else if (SessionState.CLOSED_LOGIN_FAILED.equals(state)) {
			setLoading(false);
		}
	}

	/* For Facebook */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook login activity result has to reach the helper to complete the session.
		fbLifecycle.onActivityResult(requestCode, resultCode, data);
	}

	private void checkNotificationService() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		boolean isRunning = false;
		// All running services are scanned for NotificationService by class name.
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (NotificationService.class.getName().equals(service.service.getClassName())) {
				isRunning = true;
			}
		}
		// The service is started only when it is not already running and chat notifications are
		// enabled in the ext list.
		if (!isRunning) {
			if (getState().getExtList().isChatNotificationServiceEnabled()) {
				Log.d(TAG, "Starting NotificationService in background");
				Context context = getApplicationContext();
				Intent notificationService = new Intent(context, NotificationService.class);
				context.startService(notificationService);
			}
		}
	}
}
