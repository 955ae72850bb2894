/*
 * Collects feedback made of a user type, an email address and free-text details, and posts it on
 * the bus as a request event. It reacts to the matching result event. The email field is prefilled
 * from the feedback manager's saved preference. The support link is wired up and shown only when
 * the external list supplies a support URL. The send item is disabled while a request is in
 * progress and turned back on at once after a validation error, or when the result arrives. The
 * fragment joins the bus on attach and leaves it on detach, so results reach it only while
 * attached.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.FeedbackRequestEvent;
import com.obdaro.android.data.events.FeedbackResultEvent;
import com.obdaro.android.data.feedback.FeedbackUserType;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.publishers.FeedbackManager;
import com.obdaro.android.util.Utils;
import com.squareup.otto.Subscribe;

public class FeedbackFragment extends ViewPagerDummyFragment {

    /**
     * Root of the inflated layout; the result handler and send handler look up their widgets in
     * it, so onCreateView must have run first.
     */
    private View view;
    /**
     * Send item from the last request that passed validation, kept so the result handler can turn
     * it back on; null until then.
     */
    private MenuItem send = null;

    /**
     * Delivered only between register in onAttach and unregister in onDetach.
     */
    @Subscribe
    public void onFeedbackResult(final FeedbackResultEvent result) {
        if (result.isSuccess()) {
            ((EditText) view.findViewById(R.id.details)).setText("");
            hideSoftKeyboard();
            postToBus(new GoogleAnalyticEvent("Feedback", "send feedback", result.getRequest().getEmail()));
            getDoAppActivity().toast(R.string.feedback_success);
            getDoAppActivity().setDefaultContent();
        } else {
            // On failure the entered text stays in place so the user can try again.
            getDoAppActivity().alert(R.string.feedback_error_communication);
        }
        if (send != null) {
            send.setEnabled(true);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.feedback, container, false);
        TextView emailView = (TextView) view.findViewById(R.id.emailAddress);
        final FeedbackManager fbm = getState().getFeedbackManager();
        emailView.setText(fbm.getEmailPreference());
        String supportUrl = getState().getExtList().getSupportUrl();
        final TextView supportLink = (TextView) view.findViewById(R.id.supportLink);
        // Without a support URL the link keeps the visibility set in the layout and has no click
        // handler.
        if (supportUrl != null) {
            supportLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The click runs the HELP navigation action instead of opening the support URL
                    // here.
                    NavActionEnum.HELP.onClick(getState(), (BaseActivity) getDoAppActivity(), null);
                }
            });
            supportLink.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            supportLink.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feedback_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.feedbackSendButton:
                onSendPressed(item);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        postToBus(new GoogleAnalyticEvent("Feedback Screen"));
        // Registering here is what lets onFeedbackResult receive result events.
        register(this);
    }

    @Override
    public void onDetach() {
        // Unregisters before the superclass detaches, so no result arrives after the fragment
        // leaves its activity.
        unregister(this);
        super.onDetach();
    }

    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(final DoAppActivityInterface activity, final boolean initialRequest) {
        return ActionBarInfoChangeEvent.create(R.string.menu_item_feedback);
    }

    public void onSendPressed(final MenuItem item) {
        // Disabled first to block repeat taps; each validation failure below turns it back on.
        item.setEnabled(false);
        final RadioGroup typeGroup = (RadioGroup) view.findViewById(R.id.userTypeLayout);
        final int selectedUserType = typeGroup.getCheckedRadioButtonId();
        FeedbackUserType type;
        // An empty radio group returns -1, which falls to the default case, so no choice is sent
        // as OTHER.
        switch (selectedUserType) {
            case R.id.homeBuyerOption:
                type = FeedbackUserType.HOME;
                break;
            case R.id.realEstateAgentOption:
                type = FeedbackUserType.AGENT;
                break;
            case R.id.realEstateBrokerOption:
                type = FeedbackUserType.BROKER;
                break;
            default:
                type = FeedbackUserType.OTHER;
                break;
        }
        final EditText emailEt = (EditText) view.findViewById(R.id.emailAddress);
        final String email = emailEt.getText().toString();
        final EditText detailsEt = (EditText) view.findViewById(R.id.details);
        final String details = detailsEt.getText().toString();
        // Email is checked before details, so only one error dialog is shown per tap.
        if (!Utils.isValidEmailAddress(email)) {
            showErrorMessage(R.string.feedback_error_email);
            item.setEnabled(true);
        } else if (details == null || details.length() == 0) {
            showErrorMessage(R.string.feedback_error_details);
            item.setEnabled(true);
        } else {
            postToBus(new FeedbackRequestEvent(type, email, details));
            // Kept only after a request is posted, so the result handler re-enables the same item.
            send = item;
        }
    }

    private void showErrorMessage(final int message) {
        // The dialog closes on OK or on cancel, because setCancelable(true) also allows back and
        // outside taps.
        new AlertDialog.Builder(getActivity()).setMessage(message).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
            }
        }).create().show();
    }

}
