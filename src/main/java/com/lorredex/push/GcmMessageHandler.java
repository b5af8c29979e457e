/*
 * Turns GCM push messages into system notifications and handles the taps, action buttons and
 * dismissals those notifications send back. onMessageReceived drops messages meant for another
 * device, empty messages and already-seen message ids. It then queues a task on a shared
 * single-thread executor; the task stores any in-app payload in shared preferences and calls
 * sendNotification. onEvent reaches sendNotification through the default EventBus, which each
 * instance joins in its constructor and leaves in onDestroy. Every PendingIntent built here
 * targets ChabokNotificationOpenedReceiver; handleClickNotification classifies such intents, posts
 * a CommunicateEvent, then opens a URL, rebroadcasts an action or starts an activity.
 */
package com.lorredex.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import rest.Installation;

import com.lorredex.push.service.ChabokNotificationOpenedReceiver;
import com.google.android.gms.gcm.GcmListenerService;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageHandler extends GcmListenerService {
	
	public static final String TAG = GcmMessageHandler.class.getName();
	/**
	 * Shared by every instance and pre-incremented before each notify call, so successive
	 * notifications get ids 1, 2, 3 and none replaces an earlier one.
	 */
	private static int notificationId = 0;
	
	/**
	 * Registered in the constructor; the same bus delivers NotificationInfo posts to onEvent.
	 */
	private EventBus eventBus = EventBus.getDefault();
	/**
	 * Static and single-threaded, so queued notification tasks run one at a time, in order, off
	 * the listener's thread. The preference read-modify-write in those tasks therefore never
	 * interleaves with another task from this class.
	 */
	private static final ScheduledExecutorService scheduler =
		     Executors.newSingleThreadScheduledExecutor();
	 
	
	/**
	 * Registration must be matched by the unregister call in onDestroy, since the default bus
	 * keeps a reference to this instance.
	 */
	public GcmMessageHandler() {
		super();
	    eventBus.register(this);
	}

	@Override
    public void onMessageReceived(String from, Bundle data) {
		String deviceId = null;
		// A message carrying a deviceId is kept only when it equals this installation's id,
		// ignoring case; a message with no deviceId passes.
		if ((deviceId = data.getString("deviceId")) != null) {
			String currentDeviceId = AdpPushClient.get().getInstallationId();
			if (!deviceId.equalsIgnoreCase(currentDeviceId)) {
				return;
			}
		}
		
		String alert = data.getString("message");
		String title = data.getString("title");
		// Dropped only when both message and title are null or empty; either one alone is enough
		// to continue.
		if ((alert==null || alert.equalsIgnoreCase("")) && (title==null || title.equalsIgnoreCase(""))) return;

		// validate message id
		String messageId = null;
		if ((messageId = data.getString("messageId")) != null) {
			// Messages without a messageId skip duplicate detection entirely.
			if (PushConnection.isDuplicate(messageId)) return;
		}
		
		final String pushPayload = data.getString("push");
    	// Builds the storage key for in-app payloads. For example, app id a1, user u7 and
    	// collapse_key news give app/a1/user/u7/news. A missing collapse_key is appended as the
    	// text null by string concatenation.
    	final String topicName = "app/"+AdpPushClient.get().getAppId()+"/user/"+AdpPushClient.get().getUserId()+"/"+data.getString("collapse_key");
		
		if (title == null) {
			title = data.getString("messageFrom");
		}
		
		// Badge equals androidBadge (default "0") plus the stored unseen count; "3" with 2 unseen
		// gives 5. A non-numeric androidBadge throws here, before the try below.
		final ChabokNotification notification = new ChabokNotification(messageId, 
				title, 
				alert, 
				Integer.valueOf(data.getString("androidBadge", "0"))+getUnseenBadge(), 
				data);
		
		String trackId = null;
		if ((trackId = data.getString("trackId")) != null) {
			notification.setTrackId(trackId);
		}
		
		// Holds the raw collapse_key, not the built path; sendNotification uses it for the channel
		// name and the per-topic settings lookup.
		notification.setTopicName(data.getString("collapse_key"));

		final Context ctx = this;
		// This check also asks hasNotified, which sendNotification feeds through
		// addNotifiedMessage, so a message that was already shown is not shown again.
		try {
			// Check for Duplicate
			if (messageId!=null && (PushConnection.isDuplicate(messageId) || AdpPushClient.hasNotified(messageId))) {
					Log.w(TAG, "Don't notify, messageId already delivered!");
					return;
			}
			
			// Prepare Notification
			final Class activityToOpen = AdpPushClient.get().getNotifActivityClass(data);
			// Captures the final locals so the storing and notifying happen on the scheduler
			// thread, not the caller's.
			Runnable task = new Runnable() {

            @Override
            public final void run() {
            	// Only messages with a push payload are stored; all others go straight to the
            	// notification.
            	if (pushPayload != null) {
					// Store Messages
					SharedPreferences settings = getApplicationContext().getSharedPreferences(Installation.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			    	Set<String> strInAppMessages = settings.getStringSet("pendingInAppMsgs", null);
			    	// Copies into a new set, because the set returned by getStringSet must not be
			    	// modified in place.
			    	strInAppMessages = strInAppMessages == null ? new HashSet<String>() : new HashSet<String>(strInAppMessages);
					
					// Each entry is the topic path, the separator literal and the raw payload.
					// Because it is a set, an identical entry added twice is kept only once.
					strInAppMessages.add(topicName+"_BAHDRPA_"+pushPayload);
				
					SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(Installation.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
					editor.putStringSet("pendingInAppMsgs", 
			    			new HashSet<String>(Arrays.asList(strInAppMessages.toArray(new String[strInAppMessages.size()]))));
				
					// apply writes asynchronously; a later task still sees the new set because
					// SharedPreferences updates its in-memory copy at once.
					editor.apply();
            	}
            	
            	sendNotification(ctx, activityToOpen, notification);

            }};
        // A delay of zero runs the task as soon as the scheduler thread is free, behind any
        // earlier tasks.
        scheduler.schedule(task, 0, TimeUnit.SECONDS);

        } catch (ClassNotFoundException e) {
        	
        	// cannot send notification when no subscriber for Intents
        	 Log.e(TAG, "cannot send notification when no subscriber for Intents", e);
        	
        } catch (Exception e) {
        	 // Falls back to a notification with no handler activity, built directly on the
        	 // calling thread.
        	 Log.e(TAG, "Error handling GCM ", e);
        	 sendNotification(this, null, notification);
        }
    }
	
	/**
	 * Called by EventBus for each posted NotificationInfo. A canceled one is dropped; canNotify is
	 * only logged.
	 */
	public void onEvent(NotificationInfo notificationInfo) {
		Log.w(TAG, "Should? Notify GCM message (canNotify,isCanceled): "+notificationInfo.isCanNofity()+","+notificationInfo.isCanceled());
		
		if (notificationInfo.isCanceled()) return;
		
		// Prepare Notification
    	String title = null;
		// Same title fallback as onMessageReceived: title first, then messageFrom.
		if ((title = notificationInfo.getIntent().getExtras().getString("title")) == null) {
			title = notificationInfo.getIntent().getExtras().getString("messageFrom");
		}
		// Badge is computed the same way as in onMessageReceived, from androidBadge plus the
		// unseen count.
		ChabokNotification notification = new ChabokNotification(notificationInfo.getIntent().getExtras().getString("messageId"),
				title, 
				notificationInfo.getIntent().getExtras().getString("message"), 
				Integer.valueOf(notificationInfo.getIntent().getExtras().getString("androidBadge", "0"))+getUnseenBadge(), 
				notificationInfo.getIntent().getExtras());
		
		sendNotification(this, notificationInfo.getClient().getActivityClass(), notification);
	}

	/**
	 * Create and show a simple notification containing the received GCM message.
	 *
	 * @param message
	 *            GCM message received.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	public static void sendNotification(Context context, Class activityClass, ChabokNotification message) {
		// Any exception in the body is logged and the notification is dropped; nothing propagates
		// to the caller.
		try {
			PackageInfo pkgInfo = null;
			String messageId = message.getId();
			String trackId = message.getTrackId();
			CharSequence appName = null;
			// Used as channel id and name when neither a topic nor a message object supplies one.
			CharSequence notifchannelName = "CHABOK_CHANNEL";
			CharSequence title = null;
			String body = null;
			
			pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(pkgInfo.packageName, 0);
			appName = appinfo.nonLocalizedLabel;
			title = appName;
			
			Intent launchIntent = new Intent(context, ChabokNotificationOpenedReceiver.class);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Marks a content tap, so handleClickNotification can recognize it when neither the
			// dismiss nor the action flag is present.
			launchIntent.putExtra("CHABOK_NOTIFICATION", true);
			if (activityClass != null)
				launchIntent.putExtra("CHABOK_NOTIFICATION_HANDLER", activityClass.getName());
			
			// All extras go onto the tap intent. Bundle values for messageId, trackId, title and
			// body replace the ones taken from the notification object.
			if (message.getExtras() != null) {
				Log.i(TAG, "Notification Extras "+message.getExtras());
				launchIntent.putExtras(message.getExtras());
				if (message.getExtras().getString("messageId")!=null)
					messageId = message.getExtras().getString("messageId");
				if (message.getExtras().getString("trackId")!=null)
					trackId = message.getExtras().getString("trackId");
				if (message.getExtras().getString("title")!=null)
					title = message.getExtras().getString("title");
				if (message.getExtras().getString("body")!=null)
					body = message.getExtras().getString("body");
			}
			if (message!=null && message.getTopicName()!=null)
				notifchannelName = getChannelName(message.getTopicName());
			
			// When a message object is attached, its channel, ids and flags overwrite the same
			// keys copied from the extras. Its alert title always becomes the content title, but
			// only a PushMessage supplies the body.
			if (message.getMessage() != null) {
				notifchannelName = getChannelName(message.getMessage().getChannel());
				message.setTopicName(message.getMessage().getChannel());
				launchIntent.putExtra("collapse_key", message.getMessage().getChannel());
		        launchIntent.putExtra("messageId", message.getMessage().getId());
		        launchIntent.putExtra("trackId", message.getMessage().getTrackId());
		        if (message.getMessage().getData() != null)
		        	launchIntent.putExtra("data", message.getMessage().getData().toString());
				launchIntent.putExtra("live", message.getMessage().isLive());
				launchIntent.putExtra("stateful", message.getMessage().isStateful());
				launchIntent.putExtra("inapp", message.getMessage().isInApp());
				launchIntent.putExtra("topicName", message.getMessage().getChannel());
				launchIntent.putExtra("expireAt", message.getMessage().getExpireAt());
				launchIntent.putExtra("receivedAt", message.getMessage().getReceivedAt());
				if (message.getMessage() instanceof PushMessage) {
					launchIntent.putExtra("title", message.getMessage().getAlertTitle());
					launchIntent.putExtra("body", message.getMessage().getAlertText());
					body = message.getMessage().getAlertText();
				}
				title = message.getMessage().getAlertTitle();
			}
			
			// Recorded before anything is built, so a later copy of this message is suppressed by
			// hasNotified even if the build below fails or is vetoed.
			if (messageId != null)
				AdpPushClient.get().addNotifiedMessage(messageId);
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			// On Android O and later, a notification needs a channel. The id and the visible name
			// are the same string, so each distinct channel name gets its own channel; re-creating
			// an existing id does not change its importance.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				NotificationChannel mChannel = null;
				mChannel = new NotificationChannel(notifchannelName.toString(), notifchannelName, NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(mChannel);
			}
			
			// Display options come from the message object's notification JSON or, failing that,
			// from the extras bundle converted to JSON.
			JSONObject notifExtras = null;
			if (message.getMessage() != null)
				notifExtras = message.getMessage().getNotification();
			else if (message.getExtras() != null) {
				String extrasJsonStr = bundleToJson(message.getExtras());
				notifExtras = new JSONObject(extrasJsonStr);
			}
			
			// Carried on the tap intent; handleClickNotification opens this URL instead of an
			// activity.
			if (notifExtras != null && notifExtras.has("clickUrl")) {
				launchIntent.putExtra("clickUrl", notifExtras.getString("clickUrl"));
		    }
			
			// Masking with 0xfffffff keeps the low 28 bits of the clock, so the request code is
			// never negative. FLAG_UPDATE_CURRENT replaces the extras of any matching
			// PendingIntent that already exists.
			PendingIntent intent = PendingIntent.getBroadcast(context, (int)(System.currentTimeMillis() & 0xfffffff), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// The dismiss intent carries the resolved ids so buildActionJson can report which
			// message was dismissed.
			Intent dismissIntent = new Intent(context, ChabokNotificationOpenedReceiver.class);
			dismissIntent.putExtra("CHABOK_DISMISS_NOTIFICATION", true);
			dismissIntent.putExtra("messageId", messageId);
			dismissIntent.putExtra("trackId", trackId);
			// A second clock read mostly gives the content intent's code, and extras don't tell
			// PendingIntents apart: the action does, so that FLAG_UPDATE_CURRENT doesn't turn the
			// content intent into this one.
			dismissIntent.setAction("CHABOK_DISMISS_NOTIFICATION");
			PendingIntent deleteIntent = PendingIntent.getBroadcast(context, (int)(System.currentTimeMillis() & 0xfffffff), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			/** Setup the notification **/
			// Now we use Builder. to set various notification parameters
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, notifchannelName.toString())
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_HIGH)
				.setTicker(message.getText())
				.setContentTitle(title)
				.setContentText(message.getText())
				.setContentIntent(intent)
				.setDeleteIntent(deleteIntent);
			
			// A non-blank body replaces the message text as content text; the ticker keeps the
			// message text.
			if (body!=null && !body.trim().isEmpty())
				mBuilder.setContentText(body);

			// From Lollipop on, small icons are drawn as single-color masks, so the silhouette
			// icon is chosen there.
			boolean hasSilhouette = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				hasSilhouette = true;
			}
			mBuilder.setSmallIcon((hasSilhouette?AdpPushClient.get().getNotificationIconSilhouette():AdpPushClient.get().getNotificationIcon()));

			// The app's own icon is the default large icon; mediaUrl or largeIcon may replace it
			// below.
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), appinfo.icon);
			mBuilder.setLargeIcon(bm);

			// -1 means no explicit badge was sent; this decides between setBadge and incBadge
			// later.
			int badge = -1;
			if (notifExtras != null) {
				if (notifExtras.has("androidBadge")) {
					badge = notifExtras.getInt("androidBadge");
				}
				
				// The name is looked up as a drawable in this app; a lookup result of 0 keeps the
				// default icon.
				if (notifExtras.has("smallIcon")) {
					String smallIconName = notifExtras.getString("smallIcon");
					if (smallIconName != null && smallIconName.trim() != "") {
						int smallIconId = getIconResourceId(smallIconName, context);
						if (smallIconId != 0)
							mBuilder.setSmallIcon(smallIconId);
					}
				}
				
				// A missing leading '#' is added, so ff0000 becomes #ff0000. After validation the
				// LED blinks 300 ms on and 3000 ms off.
				if (notifExtras.has("ledColor")) {
					String ledColor = notifExtras.getString("ledColor");
					if (ledColor != null && ledColor.trim() != "") {
						if (!ledColor.startsWith("#"))
							ledColor = "#"+ledColor;
						
						if (isValidHexColor(ledColor)) {
							int color = Color.parseColor(ledColor);
							mBuilder.setLights(color, 300, 3000);
						}
					}
				}
				
				// Actions may arrive as a JSON string when they come from the bundle conversion,
				// where values stay strings, or as a real array from the message object.
				if (notifExtras.has("actions")) {
					JSONArray actions = null;
					if (notifExtras.get("actions").getClass() == String.class) {
						String actionsJsonStr = notifExtras.getString("actions");
						actions = new JSONArray(actionsJsonStr);
					} else {
						actions = notifExtras.getJSONArray("actions");
					}
					if (actions != null)
						addActionButtons(mBuilder, actions, context, messageId, trackId);
				}
				
				// The image is downloaded on the current thread before the notification is shown.
				// On success it becomes a big-picture style, and optionally the large icon as
				// well.
				String mediaUrl = null;
				if (notifExtras.has("mediaUrl")) {
					mediaUrl = notifExtras.getString("mediaUrl");
					if (mediaUrl != null && mediaUrl.trim() != "") {
						Bitmap mediaBm = downloadBitmap(mediaUrl);
						if (mediaBm != null) {
							NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle().bigPicture(mediaBm);
							mBuilder.setStyle(s);
							if (notifExtras.has("useAsLargeIcon")) {
								if (notifExtras.getBoolean("useAsLargeIcon")) {
									mBuilder.setLargeIcon(mediaBm);
								}
							}
						}
					}
				}
				
				String notifColor = null;
				// Sets the accent color, using the same '#' prefixing and validation as ledColor.
				if (notifExtras.has("color")) {
					notifColor = notifExtras.getString("color");
					if (notifColor != null && notifColor.trim() != "") {
						if (!notifColor.startsWith("#"))
							notifColor = "#"+notifColor;
						
						if (isValidHexColor(notifColor)) {
							int color = Color.parseColor(notifColor);
							mBuilder.setColor(color);
						}
					}
				}
				
				// Applied last, so a downloaded largeIcon overrides both the app icon and a media
				// image used as large icon.
				String largeIcon = null;
				if (notifExtras.has("largeIcon")) {
					largeIcon = notifExtras.getString("largeIcon");
					if (largeIcon != null && largeIcon.trim() != "") {
						Bitmap iconBm = downloadBitmap(largeIcon);
						if (iconBm != null)
							mBuilder.setLargeIcon(iconBm);
					}
				}
			}
			
			// Per-topic settings keyed by the raw topic name can turn the alert flag on or off and
			// set a custom sound.
			HashMap<String, HashMap> notifSetting = AdpPushClient.get().getNotificationSettings();
			if (notifSetting != null && notifSetting.containsKey(message.getTopicName())) {
				message.setAlert(Boolean.parseBoolean(notifSetting.get(message.getTopicName()).get("alert").toString()));
				if (notifSetting.get(message.getTopicName()).get("sound") != null)
					message.setSound((String) notifSetting.get(message.getTopicName()).get("sound"));
			}
			
			if (message.isAlert()) {
				if (message.getSound() == null || message.getSound().isEmpty()) {
					mBuilder.setSound(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
				} else {
					String sound = message.getSound();
					String ext = MimeTypeMap.getFileExtensionFromUrl(message.getSound());
					if (ext != null && ext != "") sound = sound.replace("."+ext, "");
					
					mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
				}
			}
			
			// Shows the full content on the lock screen from Lollipop on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			}

			// The client hook can edit the builder or veto the notification by returning false;
			// the message id stays recorded either way.
			if (AdpPushClient.get().prepareNotification(message, mBuilder)) {

				Notification notif = mBuilder.build();

				// An explicit badge is stored and, when badges are enabled, applied through
				// ShortcutBadger. Without one, the badge count only grows while the app is in the
				// background.
				if (badge >= 0) {
					AdpPushClient.get().setBadge(badge);

					if (AdpPushClient.get().isBadgeEnabled())
						ShortcutBadger.applyNotification(context, notif, AdpPushClient.get().getBadge());
				} else {
					if (AdpPushClient.get().isBackground())
						AdpPushClient.get().incBadge();
				}

				// Use the notification manager to actually show the notification
				notificationManager.notify(++notificationId, notif);
			}
		} catch (Exception e){
			Log.e(TAG, "Error notifying user ", e);
		}
	}
	

	/**
	 * Maps a slash-separated topic to a readable name; the order of the checks matters.
	 * public/news gives news. <anything>/<this deviceId> gives This Device. private/alerts or
	 * <userId>/inbox gives Personal alerts (private) or Personal inbox (private). Any other topic
	 * gives its first segment, and null gives UNKNOWN.
	 */
	private static String getChannelName(String channel) {
		if (channel == null) return "UNKNOWN";
		
		String[] channelSeparated = channel.split("/");
		String deviceId = AdpPushClient.get().getInstallationId();
		String userId = AdpPushClient.get().getUserId();
		if (channelSeparated.length > 1) {
			if (channelSeparated[0].contentEquals("public"))
				return channelSeparated[1];
			else if (deviceId!=null && channelSeparated[1].contentEquals(deviceId))
				return "This Device";
			else if (channelSeparated[0].contentEquals("private") || (userId!=null && channelSeparated[0].contentEquals(userId)))
				return "Personal "+channelSeparated[1]+" (private)";
		}
		
		return channelSeparated[0];
	}
	
	/**
	 * Accepts '#' followed by exactly six or three hex digits in either case; the pattern is
	 * compiled on every call.
	 */
	private static boolean isValidHexColor(String ledColor) {
		if (ledColor == null) return false;
		Pattern p = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
		Matcher m = p.matcher(ledColor);
		return m.matches();
	}
	
	@SuppressWarnings("deprecation")
	private static String bundleToJson(Bundle bundles) {
		JSONObject json = new JSONObject();
		Set<String> keys = bundles.keySet();
		for (String key : keys) {
			try {
				json.put(key, bundles.get(key));
			} catch(JSONException e) {
			}
		}
		return json.toString();
	}
	
	private static Bitmap downloadBitmap(String strURL) {
		try {
			Pattern p = Pattern.compile("^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$");
			if (!p.matcher(strURL).find())
				return null;
			
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			return myBitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Entries with a blank id or title are skipped. Each button's intent uses its index as request
	 * code and its id as action, so buttons within one notification get distinct PendingIntents.
	 * An icon name that does not resolve gives icon 0.
	 */
	private static void addActionButtons(NotificationCompat.Builder mBuilder, JSONArray actions, Context context, String messageId, String trackId) throws JSONException {
		if (actions == null) return;

		for (int i=0; i<actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			String id = "";
			String title = "";
			String iconName = "";
			if (action.has("id")) {
				id = action.getString("id");
			}
			if (action.has("title")) {
				title = action.getString("title");
			}
			
			if (action.has("icon")) {
				iconName = action.getString("icon");
			}
			
			if (title.trim().isEmpty() || id.trim().isEmpty())
				continue;
			
			int icon = getIconResourceId(iconName, context);
			
			Intent intentAction = new Intent(context, ChabokNotificationOpenedReceiver.class);
			intentAction.putExtra("CHABOK_ACTION_BUTTON", true);
			intentAction.putExtra("CHABOK_ACTION_ID", id);
			intentAction.putExtra("CHABOK_ACTION_TITLE", title);
			if (action.has("url")) {
				String actionUrl = action.getString("url");
				intentAction.putExtra("CHABOK_ACTION_URL", actionUrl);
			}
			if (messageId != null)
				intentAction.putExtra("messageId", messageId);
			if (trackId != null)
				intentAction.putExtra("trackId", trackId);
			intentAction.setAction(id);
			PendingIntent pendingIntentAction = PendingIntent.getBroadcast(context, i, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
			
			mBuilder.addAction(icon, title, pendingIntentAction);
		}
	}
	
	/**
	 * Returns the drawable id for the trimmed name in this app's package, or 0. A name consisting
	 * of one digit, which matches ^[0-9] as a whole string, also returns 0.
	 */
	private static int getIconResourceId(String iconName, Context context) {
		if (iconName == null) return 0;
		
		iconName = iconName.trim();
		if (iconName==null || iconName.matches("^[0-9]"))
			return 0;
		
		int icon = 0;
		
		Resources res = context.getResources();
		if (res != null) {
			String pkg = context.getPackageName();
			if (pkg != null)
				icon = res.getIdentifier(iconName, "drawable", pkg);
		}
		
		if (icon != 0)
			return icon;
		
		return 0;
	}
	
	/**
	 * Reads the stored unseen count, default 0, from the same preferences file that holds the
	 * pending in-app messages.
	 */
	private int getUnseenBadge() {
		return getApplicationContext().getSharedPreferences(Installation.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getInt("androidUnseenBadge", 0);
	}
	
	/**
	 * True only for intents built by addActionButtons, which set this flag.
	 */
	private static boolean isActionButtonIntent(Intent intent) {
		if (intent != null) {
			if(intent.getBooleanExtra("CHABOK_ACTION_BUTTON", false)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for the delete intent built in sendNotification.
	 */
	private static boolean isDismissIntent(Intent intent) {
		if (intent != null) {
			if(intent.getBooleanExtra("CHABOK_DISMISS_NOTIFICATION", false)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * The timestamp is taken on entry for actionTs. Checks run in a fixed order: dismiss, then
	 * action button, then plain open; an intent with none of the three flags is ignored. The
	 * CommunicateEvent is posted before the client hook runs, so it is sent even when the hook
	 * stops further handling.
	 */
	public static void handleClickNotification(Context context, Intent intent) {
		long now = System.currentTimeMillis();
		if(!isDismissIntent(intent) && !isActionButtonIntent(intent) &&
				!(intent != null && intent.hasExtra("CHABOK_NOTIFICATION")))
		{
			return; //// It's not chabok intent :/
		}

		ChabokNotificationAction notifAction = new ChabokNotificationAction();
		if (isDismissIntent(intent)) {
			notifAction.type = ChabokNotificationAction.ActionType.Dismissed;
		} else if (isActionButtonIntent(intent)) {
			notifAction.type = ChabokNotificationAction.ActionType.ActionTaken;
			notifAction.actionID = intent.getStringExtra("CHABOK_ACTION_ID");
			if (intent.hasExtra("CHABOK_ACTION_URL")) {
				notifAction.actionUrl = intent.getStringExtra("CHABOK_ACTION_URL");
			}
		} else {
			notifAction.type = ChabokNotificationAction.ActionType.Opened;
			if (intent.hasExtra("clickUrl")) {
				notifAction.actionUrl = intent.getStringExtra("clickUrl");
			}
		}

		JSONObject notifActionJson = buildActionJson(intent, now, notifAction);
		CommunicateEvent ce = new CommunicateEvent(notifActionJson, EventStatus.ClickedNotification);
		if (notifAction.type == ChabokNotificationAction.ActionType.Dismissed) {
			ce.status = EventStatus.DismissedNotification;
		}
		EventBus.getDefault().post(ce);
		

		// Custom Implementation, finalize payload
		boolean stopActivity = AdpPushClient.get().notificationOpened(intent.getExtras(), notifAction);

		// Do not Intervene if dismission
		boolean dismission = isDismissIntent(intent);
		// A true result from the hook, or a dismissal, ends handling here, so no URL or activity
		// is opened.
		if (stopActivity || dismission) return;
		
		if (notifAction.type == ChabokNotificationAction.ActionType.ActionTaken) {
			Intent mIntent = new Intent();
			mIntent.setAction(notifAction.actionID);
			mIntent.setPackage(context.getPackageName());
			// Copies every extra from the tapped intent, so receivers in this package registered
			// for the action id see the same message data.
			mIntent.replaceExtras(intent);
			context.sendBroadcast(mIntent);
			if (intent.hasExtra("CHABOK_ACTION_URL"))
				openUrl(context, intent, "CHABOK_ACTION_URL", "----> Start launch action url = ");
			
			// Do not intervene if action button.
			return;
		}

		if (notifAction.type == ChabokNotificationAction.ActionType.Opened) {
			if (intent.hasExtra("clickUrl"))
				openUrl(context, intent, "clickUrl", "----> Start launch click url = ");
			else {
				try {
					// A ClassNotFoundException or launch failure is caught here and only printed,
					// so nothing is launched.
					Class activityClass = AdpPushClient.get().getNotifActivityClass(intent.getExtras());

					Intent mIntent = new Intent(context, activityClass);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					context.startActivity(mIntent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@NonNull
	private static JSONObject buildActionJson(Intent intent, long now, ChabokNotificationAction notifAction) {
		JSONObject notifActionJson = new JSONObject();
        try {
			// The constant 1 is always sent; msgId, trackId and actionId are added only when
			// present.
			notifActionJson.put("type", 1);
			String messageId = null;
			if ((messageId = intent.getExtras().getString("messageId")) != null) {
				notifActionJson.put("msgId", messageId);
			}
			String trackId = null;
			if ((trackId = intent.getExtras().getString("trackId")) != null) {
				notifActionJson.put("trackId", trackId);
			}
			String actionId = null;
			if ((actionId = notifAction.actionID) != null) {
				notifActionJson.put("actionId", actionId);
			}
			// Milliseconds since the epoch, captured when the intent arrived, not when this JSON
			// is built.
			notifActionJson.put("actionTs", now);
			if (notifAction.type == ChabokNotificationAction.ActionType.Opened) {
				notifActionJson.put("actionType", "OPENED");
			} else if (notifAction.type == ChabokNotificationAction.ActionType.Dismissed) {
				notifActionJson.put("actionType", "DISMISSED");
			} else if (notifAction.type == ChabokNotificationAction.ActionType.ActionTaken) {
				notifActionJson.put("actionType", "ACTION_TAKEN");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notifActionJson;
	}

	private static void openUrl(Context context, Intent intent, String clickUrl, String msg) {
		try {
			String clickUrlVal = intent.getStringExtra(clickUrl);
			if (!clickUrlVal.contains("://"))
				clickUrlVal = "http://" + clickUrlVal;

			Intent mIntent = new Intent(Intent.ACTION_VIEW);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			mIntent.setData(Uri.parse(clickUrlVal));

			context.startActivity(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    public void onDestroy() {
        // !!!! You have to unregister yourself because you are registered on static-variable !!!
        eventBus.unregister(this);
        // Unregistering happens before super.onDestroy, so no event reaches a service that is
        // being torn down.
        super.onDestroy();
    }
}
