/*
 * Shows a listing agent's name, title, photo, phone numbers, email, social links and website, and
 * offers ways to contact the agent. The agent and an optional listing arrive as serializable
 * fragment arguments. onCreateView fills the views through populateAndShow only when an agent is
 * present. Each contact row gets a click listener that sends its view to onPhoneNumberPress,
 * onEmailPress or onWebPress. These read the view's tag, look up the matching value on the agent,
 * and call the static doContactAgentBy helpers, which start an activity. When a logged-in agent
 * views their own card, extra subbranding and app URL rows are shown.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.db.table.subbranded_agents.ListingAgent;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.publishers.SubbrandingManager;
import com.obdaro.android.util.ShareUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.Serializable;

/**
 * Displays details about the listing agent and offers the user various ways to
 * contact that agent.
 */
public class ContactAgentFragment extends BaseFragment {
	private static final String TAG = ContactAgentFragment.class
			.getSimpleName();
	/**
	 * Argument keys are prefixed with the class's simple name, so callers must use these constants
	 * rather than bare strings.
	 */
	public static final String EXTRA_LISTING_AGENT = TAG + ":LISTING_AGENT";
	public static final String EXTRA_LISTING = TAG + ":LISTING";
	/**
	 * Stays null when the argument is missing or is not a ListingAgent. The click handlers read it
	 * without a null check, but their listeners are only attached after populateAndShow, which
	 * runs only when this is set.
	 */
	private ListingAgent agent;
	/**
	 * Optional, and null when no listing was passed. onEmailPress uses it only to add the MLS id
	 * and address to the email.
	 */
	private Listing listing;
	private View view;
	private SessionManager session;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		view = inflater.inflate(R.layout.contact_agent, container, false);
		session = getState().getSessionManager();
		// The instanceof check means a missing or wrongly typed argument leaves the field null
		// instead of throwing a ClassCastException.
		Serializable agentArg = getArguments().getSerializable(EXTRA_LISTING_AGENT);
		if (agentArg instanceof ListingAgent) {
			agent = (ListingAgent) agentArg;
		}
		Serializable listingArg = getArguments().getSerializable(EXTRA_LISTING);
		if (listingArg instanceof Listing) {
			listing = (Listing) listingArg;
		}
		// Without an agent, none of the text, visibility or listeners are set, and the inflated
		// layout is returned exactly as declared.
		if (null != agent) {
			populateAndShow();
		}
		return view;
	}

	public void onResume() {
		super.onResume();
		// Posted on every resume, not just on creation, so each return to this screen is counted
		// again.
		postToBus(new GoogleAnalyticEvent("Agent Contact Screen"));
	}

	public ActionBarInfoChangeEvent getActionBarInfo(
			DoAppActivityInterface activity, boolean initialRequest) {
		return ActionBarInfoChangeEvent.create(R.string.contact_agent_title);
	}

	/**
	 * Displays whatever agent info is available and initializes onClick
	 * listeners.
	 */
	private void populateAndShow() {
		// Phone rows pass the clicked view to both handlers. onWebPress only opens a page when the
		// tag is one of its web tags, so a phone tag ends up in the dialer alone.
		final View.OnClickListener phoneClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPhoneNumberPress(v);
				onWebPress(v);
			}
		};
		final View.OnClickListener emailClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEmailPress(v);
			}
		};
		final View.OnClickListener webClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWebPress(v);
			}
		};
		// The separator becomes a space only when a first name exists. For example, "Ann" and
		// "Lee" give "Ann Lee", "" and "Lee" give "Lee" with no leading space, and two empty
		// values give an empty name.
		String name = "";
		String nameSep = "";
		final String aName = agent.getName();
		if (aName != null && aName.length() > 0) {
			name = aName;
			nameSep = " ";
		}
		final String lName = agent.getLastName();
		if (lName != null && lName.length() > 0) {
			name += nameSep + lName;
		}

		final TextView nameTv = (TextView) view.findViewById(R.id.contactName);
		nameTv.setText(name);

		// Owner title
		final String title = agent.getOwnerTitle();
		final TextView titleTv = (TextView) view
				.findViewById(R.id.contactTitle);
		// A null or empty title collapses the row with GONE, so it takes up no space.
		if (title != null && title.length() > 0) {
			titleTv.setText(title);
			titleTv.setVisibility(View.VISIBLE);
		} else {
			titleTv.setVisibility(View.GONE);
		}
		// photo
		final ImageView photo = (ImageView) view
				.findViewById(R.id.contactImage);
		final ImageView photoMask = (ImageView) view
				.findViewById(R.id.contactImageMask);
		final ImageView photoCircle = (ImageView) view
				.findViewById(R.id.contactImageCircle);
		// A URL made only of whitespace fails the trimmed check and gets the default photo. A
		// non-blank URL is passed to the loader untrimmed.
		if (agent.getImageUrl() != null && agent.getImageUrl().trim().length() > 0) {
			ImageLoader.getInstance().displayImage(
					agent.getImageUrl(),
					photo,
					new ImageLoadingCompleteListener() {

						// When the download fails, the default drawable replaces the image. The
						// photo and its mask and circle overlays are made visible in every branch,
						// so the frame is never left half-drawn.
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							photo.setImageResource(R.drawable.default_agent_photo);
							photo.setVisibility(View.VISIBLE);
							photoMask.setVisibility(View.VISIBLE);
							photoCircle.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap bitmap) {
							// On success, the loader has already set the bitmap, so only the
							// visibility of the three views needs changing.
							photo.setVisibility(View.VISIBLE);
							photoMask.setVisibility(View.VISIBLE);
							photoCircle.setVisibility(View.VISIBLE);
						}
					});
		} else {
			photo.setImageResource(R.drawable.default_agent_photo);
			photo.setVisibility(View.VISIBLE);
			photoMask.setVisibility(View.VISIBLE);
			photoCircle.setVisibility(View.VISIBLE);
		}

		// Contact Info

		// Mobile Phone
		final String mobilePhoneNum = agent.getCellphone();
		final View mobilePhoneLayout = view
				.findViewById(R.id.mobilePhoneLayout);
		// A listener is attached only when a number exists, so a hidden row never reacts to
		// clicks. The underline is ORed into the existing paint flags so other flags are kept.
		if (mobilePhoneNum != null && mobilePhoneNum.length() > 0) {
			mobilePhoneLayout.setOnClickListener(phoneClickListener);
			final TextView mobilePhoneTv = (TextView) view
					.findViewById(R.id.mobilePhoneNumber);
			mobilePhoneTv.setText(mobilePhoneNum);
			mobilePhoneTv.setPaintFlags(mobilePhoneTv.getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
			mobilePhoneLayout.setVisibility(View.VISIBLE);
		} else {
			mobilePhoneLayout.setVisibility(View.GONE);
		}
		// Other Phone Number
		final String otherPhoneNumber = agent.getPhone();
		// The office number row shares the phone listener. onPhoneNumberPress tells it apart from
		// the mobile row by the view tag, so any tag other than "mobile" dials this number.
		final View otherPhoneLayout = view.findViewById(R.id.otherPhoneLayout);
		if (otherPhoneNumber != null && otherPhoneNumber.length() > 0) {
			otherPhoneLayout.setOnClickListener(phoneClickListener);
			final TextView otherPhoneTv = (TextView) view
					.findViewById(R.id.otherPhoneNumber);
			otherPhoneTv.setText(otherPhoneNumber);
			otherPhoneTv.setPaintFlags(otherPhoneTv.getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
			otherPhoneLayout.setVisibility(View.VISIBLE);
		} else {
			otherPhoneLayout.setVisibility(View.GONE);
		}
		// Email
		final String email = agent.getEmail();
		final View emailLayout = view.findViewById(R.id.emailLayout);
		if (email != null && email.length() > 0) {
			emailLayout.setOnClickListener(emailClickListener);
			final TextView emailTv = (TextView) view.findViewById(R.id.email);
			emailTv.setText(email);
			emailTv.setPaintFlags(emailTv.getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
			emailLayout.setVisibility(View.VISIBLE);
		} else {
			emailLayout.setVisibility(View.GONE);
		}
		// Social Links
		// facebook
		final String facebookUrl = agent.getFacebookUrl();
		// The social and website rows show fixed label text, not the URL itself. The URL is looked
		// up again at click time in onWebPress from the row's tag.
		final View facebookLayout = view.findViewById(R.id.facebookLayout);
		if (facebookUrl != null && facebookUrl.length() > 0) {
			facebookLayout.setOnClickListener(webClickListener);
			final TextView facebookLayoutTv = (TextView) view
					.findViewById(R.id.facebookLayoutTextView);
			facebookLayoutTv.setPaintFlags(facebookLayoutTv.getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
			facebookLayout.setVisibility(View.VISIBLE);
		} else {
			facebookLayout.setVisibility(View.GONE);
		}
		// linked in
		final String linkedInUrl = agent.getLinkedInUrl();
		final View linkedInLayout = view.findViewById(R.id.linkedInLayout);
		if (linkedInUrl != null && linkedInUrl.length() > 0) {
			linkedInLayout.setOnClickListener(webClickListener);
			final TextView linkedInLayoutTv = (TextView) view
					.findViewById(R.id.linkedInLayoutTextView);
			linkedInLayoutTv.setPaintFlags(linkedInLayoutTv.getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
			linkedInLayout.setVisibility(View.VISIBLE);
		} else {
			linkedInLayout.setVisibility(View.GONE);
		}
		// twitter
		final String twitterUrl = agent.getTwitterUrl();
		final View twitterLayout = view.findViewById(R.id.twitterLayout);
		if (twitterUrl != null && twitterUrl.length() > 0) {
			twitterLayout.setOnClickListener(webClickListener);
			final TextView twitterLayoutTv = (TextView) view
					.findViewById(R.id.twitterLayoutTextView);
			twitterLayoutTv.setPaintFlags(twitterLayoutTv.getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
			twitterLayout.setVisibility(View.VISIBLE);
		} else {
			twitterLayout.setVisibility(View.GONE);
		}
		// Website
		final String websiteUrl = agent.getWebAddress();
		final View websiteLayout = view.findViewById(R.id.webLayout);
		if (websiteUrl != null && websiteUrl.length() > 0) {
			websiteLayout.setOnClickListener(webClickListener);
			final TextView websiteLayoutTv = (TextView) view
					.findViewById(R.id.webLayoutTextView);
			websiteLayoutTv.setPaintFlags(websiteLayoutTv.getPaintFlags()
					| Paint.UNDERLINE_TEXT_FLAG);
			websiteLayout.setVisibility(View.VISIBLE);
		} else {
			websiteLayout.setVisibility(View.GONE);
		}
		// When no agent is logged in, the subbranding and hint layouts are left untouched and keep
		// the visibility from the XML.
		if (session.isAgentLoggedIn()) {
			SubbrandingManager sbm = session.getSubbrandingManager();
			String subbrandingKey = sbm.getAgentCode();
			View subbrandingLayout = view
					.findViewById(R.id.subbrandingKeyLayout);
			View hintLayout = view.findViewById(R.id.hintLayout);

			// The extra rows apply only when the logged-in agent's code equals the code of the
			// agent being shown, meaning the agent is viewing their own card.
			if (subbrandingKey.equals(agent.getCode())) {
				String subbrandingKeyLabel = sbm.getExtList()
						.getSubbrandingKeyLabel();
				if (subbrandingKey != null && subbrandingKey.trim().length() > 0) {
					((TextView) view.findViewById(R.id.subbrandingKeyLabel))
							.setText(subbrandingKeyLabel);
					((TextView) view.findViewById(R.id.subbrandingKey))
							.setText(subbrandingKey);
					subbrandingLayout.setVisibility(View.VISIBLE);
				} else {
					subbrandingLayout.setVisibility(View.GONE);
				}

				// The branding URL row is filled only for this self-view, and the share button
				// below is wired only when a URL exists.
				final String appUrl = session.getBrandingUrl();
				final View appUrlLayout = view.findViewById(R.id.appUrlLayout);
				if (appUrl != null && appUrl.length() > 0) {
					appUrlLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							// Copies the branding URL to the clipboard as plain text labelled
							// "URL", then confirms with a short toast.
							ClipboardManager myClipboard = (ClipboardManager) getActivity()
									.getApplicationContext()
									.getSystemService(
											Context.CLIPBOARD_SERVICE);
							ClipData myClip = ClipData.newPlainText("URL",
									appUrl);
							myClipboard.setPrimaryClip(myClip);

							Toast.makeText(
									getActivity().getApplicationContext(),
									"Text Copied", Toast.LENGTH_SHORT).show();

						}
					});
					view.findViewById(R.id.shareButton)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Starts the share flow built by ShareUtil from the clicked
									// view's context, independent of the agent's contact details.
									ContactAgentFragment.this
											.startActivity(ShareUtil
													.createShareAppViaContactsIntent(v
															.getContext()));

								}
							});
					final TextView appUrlLayoutTv = (TextView) view
							.findViewById(R.id.appUrl);
					appUrlLayoutTv.setText(appUrl);
					appUrlLayoutTv.setPaintFlags(appUrlLayoutTv.getPaintFlags()
							| Paint.UNDERLINE_TEXT_FLAG);
					appUrlLayout.setVisibility(View.VISIBLE);
				} else {
					appUrlLayout.setVisibility(View.GONE);
				}
				hintLayout.setVisibility(View.VISIBLE);

			} else {
				// For any other agent, both rows are hidden so one agent's subbranding key is not
				// shown on another's card.
				subbrandingLayout.setVisibility(View.GONE);
				hintLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates an intent to call the agent from the device's phone application.
	 * 
	 * @param activity
	 * 
	 * @param phoneNumber
	 *            The agent phone number.
	 */
	public static void doContactAgentByPhone(final Activity activity,
			final String phoneNumber) {
		// A null number does nothing, but an empty string is still passed on. The intent is built
		// with the application context and started from the given activity.
		if (null != phoneNumber) {
			activity.startActivity(ShareUtil.createPhoneIntent(
					activity.getApplicationContext(), phoneNumber));
		}
	}

	/**
	 * Creates an intent to email the agent using the device's default email
	 * application.
	 * 
	 * @param activity
	 * 
	 * @param emailAddress
	 *            The agent email address.
	 */
	public static void doContactAgentByEmail(final Activity activity,
			final String emailAddress) {
		// Delegates with no MLS id and no address, which produces the generic subject and an empty
		// body.
		doContactAgentByEmail(activity, emailAddress, null, null);
	}

	/**
	 * Creates an intent to email the agent using the device's default email
	 * application.
	 * 
	 * @param emailAddress
	 *            The agent email address.
	 * @param mlsId
	 *            The MLS id of an active listing.
	 */
	public static void doContactAgentByEmail(final Activity activity,
			final String emailAddress, final String mlsId,
			final String houseAddress) {
		if (null != emailAddress) {
			final String subject;
			final String message;
			// Picks the text in three cases. With no MLS id, the subject is generic and the body
			// is empty, and the address is ignored even if given. With an MLS id but no address,
			// the body names only the id. With both, the body names the id and the address.
			if (mlsId == null) {
				subject = activity
						.getString(R.string.contact_agent_email_subject);
				message = "";
			} else {
				subject = activity.getString(
						R.string.contact_agent_email_mls_subject, mlsId);
				if (null == houseAddress) {
					message = activity.getString(
							R.string.contact_agent_email_mls_body, mlsId);
				} else {
					message = activity
							.getString(R.string.contact_agent_email_mls_address_body,
									mlsId, houseAddress);
				}
			}
			// The single recipient is wrapped in an array because the intent builder accepts
			// several addresses.
			final Intent sendIntent = ShareUtil.createEmailIntent(activity,
					R.string.share_email, new String[] { emailAddress },
					subject, message, null, null);
			activity.startActivity(sendIntent);
		}
	}

	/**
	 * Launches the default browser and navigates to the URL of any supported
	 * social service that the agent has added to their profile.
	 * 
	 * @param url
	 *            The URL associated with the specified social service.
	 */
	public static void doContactAgentByUrl(final Activity activity,
			final String url) {
		if (null != url) {
			// ACTION_VIEW with the parsed URI lets the system pick the app that handles the link,
			// usually a browser.
			final Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			activity.startActivity(intent);
		}
	}

	/**
	 * The click listener for the clickable phone number objects. Tries to
	 * create a phone call to the corresponding agent.
	 * 
	 * @param view
	 */
	public void onPhoneNumberPress(final View view) {
		final String phoneNum;
		// The tag comes from the layout, and only "mobile" selects the cell number.
		if (view.getTag().equals("mobile")) {
			phoneNum = agent.getCellphone();
		} else {
			phoneNum = agent.getPhone();
		}
		if (null != phoneNum) {
			doContactAgentByPhone(getActivity(), phoneNum);
		}
	}

	/**
	 * The click listener for the clickable email address. Creates and email
	 * intent to compose a message to the listing agent.
	 * 
	 * @param view
	 */
	public void onEmailPress(View view) {
		final String email = agent.getEmail();
		String mlsId = null;
		String houseAddress = null;
		// Without a listing, mlsId stays null, so the email falls back to the generic subject and
		// empty body.
		if (null != listing) {
			mlsId = listing.getMlsId();
			houseAddress = listing.getAddress();
		}
		if (null != email) {
			doContactAgentByEmail(getActivity(), email, mlsId, houseAddress);
		}
	}

	/**
	 * The click listener for the clickable agent social details. Launches the
	 * default browser and navigates to the URL of the corresponding social
	 * service.
	 * 
	 * @param view
	 */
	public void onWebPress(View view) {
		String url = null;
		// Tags that are not strings would fail this cast. A null tag or a tag outside the five
		// known values leaves url null, and nothing is launched.
		final String tag = (String) view.getTag();
		if (null != tag) {
			if (tag.equals("web")) {
				url = agent.getWebAddress();
			} else if (tag.equals("twitter")) {
				url = agent.getTwitterUrl();
			} else if (tag.equals("facebook")) {
				url = agent.getFacebookUrl();
			} else if (tag.equals("linkedin")) {
				url = agent.getLinkedInUrl();
			} else if (tag.equals("appUrl")) {
				// "appUrl" is served by the session's branding URL rather than by the agent.
				url = session.getBrandingUrl();
			}
			if (null != url) {
				doContactAgentByUrl(getActivity(), url);
			}
		}
	}

}
