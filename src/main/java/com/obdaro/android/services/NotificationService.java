package com.obdaro.android.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.obdaro.android.AppState;
import com.obdaro.android.DoAppApplication;
import com.obdaro.android.data.Settings;
import com.obdaro.android.data.events.ChatNotificationEvent;
import com.obdaro.android.data.search.AppMetaDataAction;
import com.obdaro.android.ui.ChatFragment;
import com.obdaro.android.ui.MLSPickerActivity;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.compat.CompatUtils;
import com.obdaro.android.util.json.JsonUtil;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Asks the chat's unread service, every out-of-app interval of the settings, how many chat
 * messages the logged-in user has not read, and posts the answer on the bus as a
 * ChatNotificationEvent. When the count grows while the app is not in front, and notifications are
 * on, it also raises a notification that opens the chat, with sound and vibration as set.
 * <p>
 * The service is asked with {"metaData", "userData"} and answers
 * {"unread_count": n, "agent_name": "...", "message": "..."} (name and message optional).
 */
public class NotificationService extends Service {
	private static final String TAG = NotificationService.class.getSimpleName();

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "chat";

	private HandlerThread thread;
	private Handler handler;
	private int lastUnreadCount = 0;

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			checkUnread();
			handler.postDelayed(this, Settings.getNotificationsOutOfAppPref(NotificationService.this));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		thread = new HandlerThread(TAG);
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(poll);
		handler.post(poll);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(poll);
		thread.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on the service's own thread. Nothing is asked until the app has started and a user is
	 * logged in, nor when the ext list has no unread service.
	 */
	private void checkUnread() {
		final DoAppApplication app = (DoAppApplication) getApplication();
		final AppState state = app.getState();
		if (state == null || !state.isInitialized() || !state.getSessionManager().isLoggedIn()) {
			return;
		}
		final String url = state.getExtList().getCommunicationUnreadWebServiceUrl();
		if (url == null) {
			return;
		}

		final HashMap<String, Serializable> request = new HashMap<String, Serializable>();
		request.put("metaData", state.getMetaData(AppMetaDataAction.GET));
		request.put("userData", state.getSessionManager().getUserData());
		final JsonParser parser = JsonUtil.post(url, request);
		if (parser == null) {
			return;
		}
		final JsonNode response;
		try {
			response = parser.readValueAsTree();
		} catch (Exception e) {
			Log.w(TAG, "Unreadable answer from " + url, e);
			return;
		}
		if (response == null || response.get("unread_count") == null) {
			return;
		}
		final int unreadCount = response.get("unread_count").getValueAsInt();
		final String agentName = response.has("agent_name") ? response.get("agent_name").getValueAsText() : null;
		final String message = response.has("message") ? response.get("message").getValueAsText() : null;
		final String chatUrl = state.getExtList().getCommunicationWebServiceUrl();

		final ChatNotificationEvent event = new ChatNotificationEvent(getApplicationContext(), chatUrl, unreadCount,
				agentName, message, null);
		app.getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				app.getBus().post(event);
			}
		});

		if (unreadCount > lastUnreadCount && !isAppInFront() && Settings.getNotificationsPref(this)) {
			notify(event);
		}
		lastUnreadCount = unreadCount;
	}

	private boolean isAppInFront() {
		final ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	/**
	 * Tapping the notification opens the launcher activity with the chat's url, which leads to the
	 * chat.
	 */
	private void notify(ChatNotificationEvent event) {
		final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		final Intent chat = new Intent(this, MLSPickerActivity.class);
		chat.putExtra(ChatFragment.EXTRA_URL, event.getUrl());
		chat.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final PendingIntent open = PendingIntent.getActivity(this, 0, chat,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		final Notification.Builder builder;
		if (CompatUtils.isAtLeast(Build.VERSION_CODES.O)) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		int defaults = 0;
		if (Settings.getNotificationsSoundPref(this)) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (Settings.getNotificationsVibratePref(this)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(event.getAgentName() != null ? event.getAgentName() : getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(event.getMessage() != null ? event.getMessage() : event.getUnreadCount() + " unread messages")
				.setNumber(event.getUnreadCount())
				.setDefaults(defaults)
				.setAutoCancel(true)
				.setContentIntent(open);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
