/*
 * Builds Android chooser intents for sharing phone numbers, listings and the branded app. The
 * listing and branded-app builders pass fixed flags and optional in-app actions such as chat,
 * contacts or cart to createShareIntent or createEmailIntent. Those methods drop null actions,
 * append per-app targets found through the PackageManager, and wrap the result in a system
 * chooser. Share content is described by ShareMessage implementations, whose action, MIME type and
 * extras are copied onto an intent by the private createShareIntent(Intent, ShareMessage).
 * isTextHtml decides both the email MIME type and whether body text becomes styled text.
 */
package com.obdaro.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
import android.text.Html;
import android.util.Pair;

import com.obdaro.android.R;
import com.obdaro.android.data.ExtList;
import com.obdaro.android.data.exceptions.UnauthorizedException;
import com.obdaro.android.data.search.agents.AgentSearchData;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.publishers.SubbrandingManager;
import com.obdaro.android.ui.AgentDirectorySearchFragment;
import com.obdaro.android.ui.ChatFragment;
import com.obdaro.android.ui.ContactAddEditFragment;
import com.obdaro.android.ui.GlobalExceptionActivity;
import com.obdaro.android.ui.InstallThirdPartyActivity;
import com.obdaro.android.ui.SingleFragmentActivity;
import com.obdaro.android.ui.ViewUriActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ShareUtil {
	private static final String TAG = ShareUtil.class.getSimpleName();
	
	/**
	 * Strips every non-digit before building the URIs, so "+1 (800) 555-0100" becomes
	 * "18005550100". The SMS intent is the chooser's main target, and dialing is offered as an
	 * extra initial entry.
	 */
	public static Intent createPhoneIntent(Context context, String iNumber) {
		String number = iNumber.replaceAll("\\D","");
		
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		smsIntent.setData(Uri.fromParts("sms", number, null));
		
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.fromParts("tel", number, null));
		
		Intent chooser = Intent.createChooser(smsIntent, context.getString(R.string.share_via_phone));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ callIntent });
		
		return chooser;
	}
	
	public static Intent createShareBrandedApp(Activity context, ExtList extList, String subject, String shortMessage,
			String longMessage, String htmlMessage) {

		// Prefers the HTML body when it is non-empty and falls back to longMessage otherwise.
		// Social sharing is treated as authorized, no install offer is made, and the blocked mail
		// package is filtered out. The contacts action may be null, and createShareIntent drops
		// it.
		return createShareIntent(context,
				R.string.share_branded_app,
				new ShortShareMessage(shortMessage),
				new EmailShareMessage(context,
						new String[0],
						subject,
						(htmlMessage != null && htmlMessage.length() > 0)
						? htmlMessage
						: longMessage,
						null),
				!extList.isShareViaFacebookDisabled(),
				!extList.isShareViaTwitterDisabled(),
				true,
				false,
				true,
				createShareAppViaContacts(context, extList));
	}

	public static Intent createShareListingIntent(Activity context, Listing listing, ExtList extList, SessionManager session, SubbrandingManager subbranding) {
		String shareSubject = context.getResources().getString(R.string.check_out_this_listing);

		// Social sharing counts as authorized only when the session is logged in, and an install
		// offer is shown if the social app is missing. Both the chat and contact actions may be
		// null and are dropped downstream.
		return createShareIntent(context,
				R.string.share_listing,
				new ShortShareMessage(context.getString(R.string.share_short_message_prefix, listing.getShareUrl())),
				new EmailShareMessage(context,
						new String[0],
						shareSubject,
						context.getString(R.string.share_long_message_prefix, listing.getShareUrl()),
						null),
				!extList.isShareViaFacebookDisabled(),
				!extList.isShareViaTwitterDisabled(),
				session.isLoggedIn(),
				true,
				false,
				createChatIntent(context, listing, extList, session, subbranding),
				createMyContactIntent(context, listing, extList, session));
	}

	public static Intent createShareListingWithContactIntent(Activity context, String contactId, Listing listing,
															 String[] emails, ExtList extList, SessionManager session) {
		// The cart action exists only for Matrix clients with an agent signed in. Otherwise it
		// stays null, and createEmailIntent's null filter removes it.
		Intent cartIntent = null;
		if(extList.isMatrixClient() && session != null && session.isAgentLoggedIn()) {
			cartIntent = createAddToMatrixCartIntent(context, contactId, listing);
		}

		String shareSubject = context.getResources().getString(R.string.check_out_this_listing);
		String shareLongMessage = context.getString(R.string.share_long_message_prefix, listing.getShareUrl());

		return createEmailIntent(
				context,
				R.string.share_listing,
				emails,
				shareSubject,
				shareLongMessage,
				null,
				null,
				cartIntent);
	}

	/**
	 * Extra intents come first as chooser initial entries, and the mailto intent is the chooser's
	 * target. recipients must not be null.
	 */
	public static Intent createEmailIntent(Activity activity, int iChooserTitle, String[] recipients, String subject, String message, File attachment, String sender, Intent... additionalIntents) {
		ArrayList<Intent> initialIntents = new ArrayList<>();
		if (additionalIntents != null && additionalIntents.length > 0) {
			for (Intent additionalIntent : additionalIntents) {
				if (additionalIntent != null)
					initialIntents.add(additionalIntent);
			}
		}

		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));

		// Zero or one recipient goes straight into the To field. With three recipients and a
		// sender, the sender is the only To address and all three are BCC'd. Without a sender, To
		// is left unset.
		if (recipients.length <= 1) {
			emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		} else {
			// if we have multiple recipients, address the sender and blind copy everyone else
			if (sender != null && sender.length() > 0)
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sender});

			emailIntent.putExtra(Intent.EXTRA_BCC, recipients);
		}
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// HTML bodies are passed as styled text so mail apps render formatting rather than raw
		// tags.
		if (isTextHtml(message)) {
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
		} else {
			emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		}
		if (attachment != null) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
		}

		Intent chooser = Intent.createChooser(emailIntent, activity.getResources().getString(iChooserTitle));
		if (initialIntents.size() > 0) {
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Intent[initialIntents.size()]));
		}

		return chooser;
	}

	/**
	 * Builds the list of chooser entries in a fixed order: caller actions, then social app targets
	 * or fallbacks, then SMS, then alphabetically sorted handlers of the long message. The last
	 * entry becomes the chooser target, and the rest are passed as initial intents.
	 */
	public static Intent createShareIntent(
			final Activity context,
			final int chooserTitle,
			final ShareMessage shortMessage,
			final ShareMessage longMessage,
			final boolean includeFacebook,
			final boolean includeTwitter,
			final boolean isFacebookAuthorized,
			final boolean showInstallIntents,
			final boolean blockBadMailClients,
			final Intent... additionalIntents) {

		ArrayList<Intent> initialIntents = new ArrayList<Intent>();
		boolean foundFacebook = false;
		boolean foundTwitter = false;

		if (additionalIntents != null && additionalIntents.length > 0) {
			for (Intent additionalIntent : additionalIntents) {
				if (additionalIntent != null)
					initialIntents.add(additionalIntent);
			}
		}

		Intent shareWithAnything = new Intent(Intent.ACTION_SEND);
		shareWithAnything.setType("text/plain");

		// Scans apps that accept a plain-text ACTION_SEND, matching the social apps by
		// package-name prefix.
		if (includeFacebook || includeTwitter) {
			//look for installed apps that accept plain text shares
			List<ResolveInfo> metaDataIntentsList = context.getPackageManager().queryIntentActivities(shareWithAnything, 0);
			for (ResolveInfo ri : metaDataIntentsList) {
				ActivityInfo resActivityInfo = ri.activityInfo;
				if (resActivityInfo != null) {

					// foundFacebook is set even when the user is not authorized, so the install
					// offer below is skipped whenever the app exists.
					if (includeFacebook && resActivityInfo.packageName.startsWith("com.facebook.katana")) {
						foundFacebook = true;

						Intent newFacebookIntent = null;
						// When not authorized, the entry opens GlobalExceptionActivity carrying an
						// UnauthorizedException instead of sharing.
						if (isFacebookAuthorized) {
							if(shortMessage != null) {
								newFacebookIntent = createShareIntent(shortMessage);
								newFacebookIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
							}
						} else {
							newFacebookIntent = new Intent(context, GlobalExceptionActivity.class);
							newFacebookIntent.putExtra("EXTRA_EXCEPTION", new UnauthorizedException(context, R.string.share_via_facebook_requires_auth));
						}
						// The label and icon are resources of this app, so the LabeledIntent names
						// this app's package as their source.
						if (newFacebookIntent != null)
							initialIntents.add(new LabeledIntent(newFacebookIntent, context.getApplicationContext().getPackageName(), R.string.share_via_facebook, R.drawable.facebook));

					} else if (includeFacebook  && resActivityInfo.packageName.startsWith("com.facebook.pages.app")) {
                        // Added without a label and without setting foundFacebook, so the install
                        // offer can still appear alongside it.
                        if(shortMessage != null) {
                            Intent newFacebookIntent = createShareIntent(shortMessage);
                            newFacebookIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                            initialIntents.add(newFacebookIntent);
                        }
					} else if (includeTwitter && resActivityInfo.packageName.startsWith("com.twitter.android") && shortMessage != null) {
						foundTwitter = true;
						Intent newTwitterIntent = createShareIntent(shortMessage);
						newTwitterIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
						initialIntents.add(new LabeledIntent(newTwitterIntent, context.getApplicationContext().getPackageName(), R.string.share_via_twitter, R.drawable.twitter));
					}
				}
			}
		}
		//If the app was not installed, we use our activity
		if (includeTwitter && !foundTwitter && shortMessage != null) {
			Intent ourActivity = new Intent(context, ViewUriActivity.class);
			ourActivity.putExtra(ViewUriActivity.EXTRA_URI, "https://twitter.com/intent/tweet?text=" + shortMessage.toString());
			initialIntents.add(new LabeledIntent(ourActivity, context.getApplicationContext().getPackageName(), "Twitter (via Web)", R.drawable.twitter));
		}

		//if the facebook app does not exist, offer to install it
		if (includeFacebook && showInstallIntents && !foundFacebook) {
			Intent ourActivity = new Intent(context, InstallThirdPartyActivity.class);
			ourActivity.putExtra(InstallThirdPartyActivity.EXTRA_APP_PACKAGE, "com.facebook.katana");
			initialIntents.add(new LabeledIntent(ourActivity, context.getApplicationContext().getPackageName(), R.string.share_install_facebook, R.drawable.facebook));
		}

		//Add SMS intents
		if (Build.VERSION.SDK_INT >= 19) {
			String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shortMessage.getText());

			if (defaultSmsPackageName != null) {
				sendIntent.setPackage(defaultSmsPackageName);
				initialIntents.add(sendIntent);
			}
		} else {
			initialIntents.addAll(createShareIntents(context, new SmsShareMessage(shortMessage.getText())) );
		}

		// Each handler is recorded as packageName, className and its user-visible label in
		// simpleName. The label is the sort key.
		List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
		Intent prototypeIntent = createShareIntent(longMessage);
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(prototypeIntent, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				// When blockBadMailClients is true, the one listed mail package is excluded;
				// otherwise every resolved handler is kept.
				if (resolveInfo.activityInfo != null && (blockBadMailClients == false || !resolveInfo.activityInfo.packageName.equals("com.yahoo.mobile.client.android.mail"))) {
					HashMap<String, String> info = new HashMap<String, String>();
					info.put("packageName", resolveInfo.activityInfo.packageName);
					info.put("className", resolveInfo.activityInfo.name);
					info.put("simpleName", String.valueOf(resolveInfo.activityInfo.loadLabel(context.getPackageManager())));
					intentMetaInfo.add(info);
				}
			}
		}
		if (!intentMetaInfo.isEmpty()) {
			// sorted list
			Collections.sort(intentMetaInfo, new Comparator<HashMap<String, String>>() {
				@Override
				public int compare(HashMap<String, String> map, HashMap<String, String> map2) {
					return map.get("simpleName").compareToIgnoreCase(map2.get("simpleName"));
				}
			});
			// create the custom intent list
			for (HashMap<String, String> metaInfo : intentMetaInfo) {
				// Each target gets its own clone, so pinning the package and class does not alter
				// the prototype shared by later iterations.
				Intent targetedShareIntent = (Intent) prototypeIntent.clone();
				targetedShareIntent.setPackage(metaInfo.get("packageName"));
				targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
				initialIntents.add(targetedShareIntent);
			}
		}

		// Takes the last entry as the chooser target. With sorted mail handlers present, this is
		// the alphabetically last one, and everything earlier is shown as an initial entry.
		Intent chooser = Intent.createChooser(initialIntents.remove(initialIntents.size() - 1), context.getResources().getString(chooserTitle));

		if (initialIntents.size() > 0) {
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Intent[initialIntents.size()]));
		}

		return chooser;
	}

	/**
	 * Opens AgentDirectorySearchFragment over the contact repository in email-blast mode. It uses
	 * the application context, so any Context may be passed.
	 */
	public static Intent createShareAppViaContactsIntent(Context context) {
		Bundle args = new Bundle();
		args.putSerializable("ARG_REPOSITORY", AgentSearchData.AgentRepository.CONTACT);
		args.putSerializable("ARG_RESULT_ACTION", AgentDirectorySearchFragment.ResultAction.SHARE_EMAIL_BLAST);
		Intent intent = new Intent(context.getApplicationContext(), SingleFragmentActivity.class);
		intent.putExtras(args);
		intent.putExtra("EXTRA_FRAGMENT_CLASS", AgentDirectorySearchFragment.class.getCanonicalName());
		return intent;
	}

	/**
	 * creates a share intent for each app that supports the message type
	 */
	private static ArrayList<Intent> createShareIntents(Context context, ShareMessage message) {
		ArrayList<Intent> ret = new ArrayList<>();
		Intent shareIntent =  createShareIntent(message);
		List<ResolveInfo> resInfoList =
				context.getPackageManager()
						.queryIntentActivities(shareIntent, 0);

		for(ResolveInfo ri : resInfoList) {
			ActivityInfo resActivityInfo = ri.activityInfo;
			if (resActivityInfo != null) {
				// Copies the base intent so that pinning a class name on one entry leaves
				// shareIntent unchanged for the next.
				Intent intent = new Intent(shareIntent);
				intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
				ret.add(intent);
			}
		}

		return ret;
	}

	private static Intent createShareIntent(ShareMessage message) {
		return createShareIntent((Intent)null, message);
	}

	/**
	 * When baseIntent is given, it is modified in place and returned. The launcher category is
	 * removed, so a copied launcher intent does not carry it into the share.
	 */
	private static Intent createShareIntent(Intent baseIntent, ShareMessage message) {
		Intent shareIntent = (baseIntent == null) ? new Intent(Intent.ACTION_SEND) : baseIntent;
		shareIntent.removeCategory(Intent.CATEGORY_LAUNCHER);
		shareIntent.setAction(message.getAction());
		shareIntent.setType(message.getMimeType());

		for (Pair<String, ? extends Serializable> extra : message.getExtras()) {
			shareIntent.putExtra(extra.first, extra.second);
		}
		// For HTML email messages, EXTRA_TEXT is converted to styled text here, matching what
		// createEmailIntent does for its own body.
		for (Pair<String, CharSequence> extra : message.getCharSequenceExtras()) {
			if (message instanceof EmailShareMessage &&
					extra.first.equals(Intent.EXTRA_TEXT) &&
					((EmailShareMessage)message).isHtml()) {
				shareIntent.putExtra(extra.first, Html.fromHtml(extra.second.toString()));
			} else {
				shareIntent.putExtra(extra.first, extra.second);
			}
		}
		for (Pair<String, ? extends Parcelable> extra : message.getParcelableExtras()) {
			shareIntent.putExtra(extra.first, extra.second);
		}

		return shareIntent;
	}

	/**
	 * Returns null unless the app is subbranded and the user is logged in. A logged-in consumer
	 * always qualifies. An agent qualifies only if the listing's active flag is set or sharing all
	 * statuses is enabled.
	 */
	private static Intent createChatIntent(Context context, Listing listing, ExtList extList, SessionManager session, SubbrandingManager subbranding) {
		LabeledIntent labeledIntent = null;
		boolean isAgentLoggedIn = session != null && session.isAgentLoggedIn();
		boolean isLoggedIn = session != null && session.isLoggedIn();

		// only enabled when subbranded and logged in; agents also need an active listing unless all statuses may be shared
		if(subbranding.isSubbranded() && isLoggedIn && (listing.isShortDetailActiveFlagSet() || !isAgentLoggedIn || extList.isShareAllStatusesForHomeAssist())) {
			Intent chatIntent = new Intent(context, SingleFragmentActivity.class);

			Bundle args = new Bundle();
			args.putString("EXTRA_FRAGMENT_CLASS", ChatFragment.class.getCanonicalName());
			args.putString(ChatFragment.EXTRA_URL, extList.getCommunicationWebServiceUrl());
			args.putString(ChatFragment.EXTRA_MLS_ID_TO_SHARE, listing.getMlsId());

			chatIntent.putExtras(args);

			// Agents see the agent chat label and icon; consumers see a label that includes the
			// app name.
			labeledIntent = new LabeledIntent(
					chatIntent,
					context.getApplicationContext().getPackageName(),
					isAgentLoggedIn ? context.getString(R.string.menu_item_chat_agent) : context.getString(R.string.menu_item_chat_consumer_with_app_name, context.getString(R.string.app_name)),
					isAgentLoggedIn ? R.drawable.share_homeassist : R.drawable.share_chat);
		}

		return labeledIntent;
	}

	/**
	 * Offered only to signed-in agents when the contacts feature is on. It opens contact search in
	 * single-email mode with the listing's unique id attached.
	 */
	private static Intent createMyContactIntent(Activity context, Listing listing, ExtList extList, SessionManager session) {
		LabeledIntent intent = null;

		if(extList.shouldMyContacts() && session != null && session.isAgentLoggedIn()) {
			Intent myContactIntent = new Intent(context, SingleFragmentActivity.class);
			myContactIntent.putExtra("EXTRA_FRAGMENT_CLASS", AgentDirectorySearchFragment.class.getCanonicalName());
			myContactIntent.putExtra("ARG_REPOSITORY", AgentSearchData.AgentRepository.CONTACT);
			myContactIntent.putExtra("ARG_RESULT_ACTION", AgentDirectorySearchFragment.ResultAction.SHARE_EMAIL);
			myContactIntent.putExtra("ARG_LISTING_UNIQUE_ID", listing.getUniqueId());
			intent = new LabeledIntent(
					myContactIntent,
					context.getApplicationContext().getPackageName(),
					R.string.menu_item_mycontacts,
					R.drawable.share_contacts);
		}

		return intent;
	}

	/**
	 * Opens ContactAddEditFragment in add-to-cart mode for the given contact, passing the
	 * listing's MLS key rather than the whole unique id.
	 */
	private static Intent createAddToMatrixCartIntent(Activity context, String contactId, Listing listing) {
		Intent myCartIntent = new Intent(context, SingleFragmentActivity.class);
		myCartIntent.putExtra("EXTRA_FRAGMENT_CLASS", ContactAddEditFragment.class.getCanonicalName());
		myCartIntent.putExtra(ContactAddEditFragment.ARG_RESULT_ACTION, ContactAddEditFragment.ResultAction.ADD_TO_CART);
		myCartIntent.putExtra(ContactAddEditFragment.ARG_CONTACT_ID, contactId);
		myCartIntent.putExtra(ContactAddEditFragment.ARG_LISTING_UNIQUE_ID, listing.getUniqueId().getMlsKey());
		return new LabeledIntent(
				myCartIntent,
				context.getApplicationContext().getPackageName(),
				R.string.edit_contact_add_to_cart,
				R.drawable.share_cart);
	}

	/**
	 * Null-safe on extList. It returns null when contacts are disabled, and that null is later
	 * dropped from the chooser entries.
	 */
	private static Intent createShareAppViaContacts(Activity context, ExtList extList) {
		Intent ret = null;

		if (extList != null && extList.shouldMyContacts()) {
			ret = new LabeledIntent(
					createShareAppViaContactsIntent(context),
					context.getApplicationContext().getPackageName(),
					R.string.menu_item_mycontacts,
					R.drawable.share_contacts);
		}

		return ret;
	}

	/**
	 * Treats text as HTML when parsing produces any span. "<b>hi</b>" yields a style span and is
	 * HTML, while plain "hello" yields none. Null is never HTML.
	 */
	private static Boolean isTextHtml(final String text) {
		return text == null
				? false
				: Html.fromHtml(text).getSpans(0, Html.fromHtml(text).length(), Object.class).length != 0;
	}

	/**
	 * Describes a share as an action, a MIME type and three groups of extras. createShareIntent
	 * copies them in the order Serializable, CharSequence, then Parcelable, so a key repeated in a
	 * later group overwrites the earlier one.
	 */
	public static interface ShareMessage {
		public String getAction();
		public String getText();
		public String getMimeType();

		public Pair<String, ? extends Serializable>[] getExtras();
		public Pair<String, CharSequence>[] getCharSequenceExtras();
		public Pair<String, ? extends Parcelable>[] getParcelableExtras();
	}

	/**
	 * Plain-text ACTION_SEND whose body travels as EXTRA_TEXT. It is used for the social entries,
	 * the SMS entry and the web fallback.
	 */
	public static class ShortShareMessage implements ShareMessage {
		final private String body;

		public ShortShareMessage(final String iBody) {
			body = iBody;
		}

		@Override
		public String getText() {
			return body;
		}

		@Override
		public String getAction() {
			return Intent.ACTION_SEND;
		}

		@Override
		public String getMimeType() {
			return "text/plain";
		}

		@Override
		public Pair<String, ? extends Serializable>[] getExtras() {
			return new Pair[] {
				new Pair(Intent.EXTRA_TEXT, body)
			};
		}

		@Override
		public Pair<String, CharSequence>[] getCharSequenceExtras() {
			return new Pair[] {};
		}

		@Override
		public Pair<String, ? extends Parcelable>[] getParcelableExtras() {
			return new Pair[] {};
		}

		@Override
		public String toString() {
			// Never returns null, so it can be concatenated into a URL without producing the text
			// "null".
			String ret = "";

			if (body != null) {
				ret = body;
			}

			return ret;
		}
	}

	/**
	 * Used only on API levels below 19, where SMS apps are reached through ACTION_VIEW on the
	 * MMS/SMS directory type with the text in "sms_body".
	 */
	public final static class SmsShareMessage extends ShortShareMessage {
		public SmsShareMessage(final String iBody) {
			super(iBody);
		}

		@Override
		public String getAction() {
			return Intent.ACTION_VIEW;
		}

		@Override
		public String getMimeType() {
			return "vnd.android-dir/mms-sms";
		}

		@Override
		public Pair<String, ? extends Serializable>[] getExtras() {
			return new Pair[] {
					new Pair<>("sms_body", this.getText())
			};
		}
	}

	/**
	 * The long-form share: recipients, subject, body and an optional file attachment. HTML
	 * detection runs once in the constructor and fixes both the MIME type and how the body is
	 * attached.
	 */
	public static final class EmailShareMessage implements ShareMessage {
		private final String[] recipients;
		private final String subject;
		private final CharSequence body;
		private final Uri attachment;
		/**
		 * Stays false when the body is null.
		 */
		private Boolean isHtml = false;

		public EmailShareMessage(final Context context, final String[] iRecipients, final String iSubject, final String iBody, final File iAttachment) {
			recipients = iRecipients;
			subject = iSubject;
			body = iBody;

			if (body != null) {
				isHtml = ShareUtil.isTextHtml(body.toString());
			}

			if (iAttachment == null) {
				attachment = null;
			} else {
				// The file is stored as a file URI and delivered as EXTRA_STREAM by
				// getParcelableExtras.
				attachment = Uri.fromFile(iAttachment);
			}
		}

		/**
		 * The shorter constructors chain down to the five-argument one with a null context, an
		 * empty recipient list and no attachment by default.
		 */
		public EmailShareMessage(final String iSubject, final String iBody) {
			this(new String[0], iSubject, iBody, null);
		}

		public EmailShareMessage(final String[] iRecipients, final String iSubject, final String iBody) {
			this(iRecipients, iSubject, iBody, null);
		}

		public EmailShareMessage(final String[] iRecipients, final String iSubject, final String iBody, final File iAttachment) {
			this(null, iRecipients, iSubject, iBody, iAttachment);
		}

		public Boolean isHtml() { return isHtml; }

		@Override
		public String getText() {
			String ret = "";

			if (body != null) {
				ret = body.toString();
			}

			return ret;
		}

		@Override
		public String getAction() {
			return Intent.ACTION_SEND;
		}

		@Override
		public String getMimeType() {
			// Non-HTML bodies are typed text/rfc822, which steers the resolved handlers toward
			// mail apps.
			return isHtml ? "text/html" : "text/rfc822";
		}

		@Override
		public Pair<String, ? extends Serializable>[] getExtras() {
			// The subject is sent as both EXTRA_TITLE and EXTRA_SUBJECT, so apps that read either
			// one see it.
			return new Pair[] {
					new Pair(Intent.EXTRA_EMAIL, recipients),
					new Pair(Intent.EXTRA_TITLE, subject),
					new Pair(Intent.EXTRA_SUBJECT, subject)
			};
		}

		@Override
		public Pair<String, CharSequence>[] getCharSequenceExtras() {
			return new Pair[] {
					new Pair(Intent.EXTRA_TEXT, body)
			};
		}

		@Override
		public Pair<String, ? extends Parcelable>[] getParcelableExtras() {
			// An empty array when there is no attachment, so no EXTRA_STREAM key is set at all.
			return attachment != null
				? new Pair[] {
					new Pair(Intent.EXTRA_STREAM, attachment)
				}
				: new Pair[] {};
		}
	}
}
