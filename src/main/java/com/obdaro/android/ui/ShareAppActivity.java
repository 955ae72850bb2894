/*
 * Shows a prompt inviting the user to share the app with contacts. The submit button records an
 * analytics event, opens a share-via-contacts intent and closes the screen. Leaving by back, home
 * or exit instead opens a postpone/decline list; either choice logs analytics, saves the answer to
 * the session manager on a background task and closes the activity.
 */
package com.obdaro.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obdaro.android.R;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.util.ShareUtil;
import com.obdaro.android.util.Utils;
import com.obdaro.android.util.compat.CompatUtils;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class ShareAppActivity extends BaseActivity {

	private static final String TAG = ShareAppActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Touch-outside dismissal only exists on newer platform versions, so it is set only past
        // the version check.
        if(CompatUtils.isNewerThan(11)) {
            setFinishOnTouchOutside(true);
        }

        setContentView(R.layout.share_my_app);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.shareSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is posted before the share intent starts and the activity
                // finishes.
                postToBus(new GoogleAnalyticEvent("email blast chosen"));
                final Intent intent = ShareUtil
                        .createShareAppViaContactsIntent(getBaseContext());
                startActivity(intent);
                finish();
            }
        });
	}

	@Override
	protected void onResumeInitialized() {

	}

	@Override
	protected void onResumeNotInitialized() {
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
            // Home and exit do not simply close; both route through the postpone/decline dialog so
            // the user's answer gets recorded.
            case android.R.id.home:
            case R.id.exit: {
				showPostponeDialog();
				retVal = true;
				break;
			}
			default: {
				retVal = super.onOptionsItemSelected(item);
			}
		}
		return retVal;
	}

	private void showPostponeDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 of the reminder choices means postpone and index 1 means decline; any
				// other index closes the dialog without saving or finishing.
				if (which == 0) {
					postToBus(new GoogleAnalyticEvent("email blast postpone"));
					// The status is written on a background task, and finish() runs straight after
					// without waiting for it.
					Utils.execute(new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							getState().getSessionManager().setShareBlastStatus(SessionManager.EmailBlastCommand.POSTPONED);
							return null;
						}
					}, new Void[0]);
					finish();
				} else if (which == 1) {
					postToBus(new GoogleAnalyticEvent(
							"email blast decline"));
					Utils.execute(new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							getState().getSessionManager().setShareBlastStatus(SessionManager.EmailBlastCommand.DECLINED);
							return null;
						}
					}, new Void[0]);
					finish();
				}
			}
		};
		// The list items come from the reminder_choices array, whose order must match the index
		// checks above.
		builder.setItems(R.array.reminder_choices, ocl).create().show();
	}

	@Override
	public void onBackPressed() {
		// Back opens the same dialog as the exit buttons.
		showPostponeDialog();
	}

	@Override
	public void setDefaultContent() {
		setContentView(R.layout.share_my_app);
	}

	/**
	 * Serializable payload whose JSON has a single "type" field fixed to SHARE_BLAST.
	 */
	public static class ShareAppActionInfo implements Serializable {

		@JsonProperty("type")
		private final String type;

		public ShareAppActionInfo() {
			type = "SHARE_BLAST";
		}
	}
}
