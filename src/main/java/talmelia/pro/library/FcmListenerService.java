/*
 * Receives push token updates and incoming push messages and turns them into local broadcasts that
 * other screens listen for. Each incoming message's data map is read into defaults, then up to
 * three broadcasts may go out: a global alert, a message notice built from the params field, and a
 * silent-data notice.
 */
package talmelia.pro.library;

import android.content.Intent;

import app.core.AppUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FcmListenerService extends FirebaseMessagingService {
	// The device's push token goes to the home screen, which registers it as the device id.
	@Override
	public void onNewToken(String token) {
		Intent intent = new Intent("cProServiceResponse");
		intent.putExtra("localNotificationType", "device_id");
		intent.putExtra("notificationParamStr", token);
		LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intent);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {

		super.onMessageReceived(message);
		message.getNotification();

		Map data = message.getData();

		// Defaults stand in for any missing field, so later checks compare against "" rather than
		// null.
		String title = "New cPro Message";
		String content = "";
		String params = "";
		String startingPoint = "";
		String startingConfig = "";
		String pingType = "";
		boolean isSilentMessage = false;

		if (data.containsKey("title")) title = data.get("title").toString();
		if (data.containsKey("body")) content = data.get("body").toString();
		if (data.containsKey("params")) params = data.get("params").toString();
		// The "message_type:" prefix is removed once, so params starts with the message id.
		if (params.startsWith("message_type:")) params = params.replaceFirst("message_type:", "");

		if (data.containsKey("starting_point")) startingPoint = data.get("starting_point").toString();
		if (data.containsKey("starting_config")) startingConfig = data.get("starting_config").toString();
		if (data.containsKey("ping_type")) pingType = data.get("ping_type").toString();
		// Only the exact string "1" marks a message as silent.
		if (data.containsKey("silent_data_message") && "1".equals(data.get("silent_data_message"))) isSilentMessage = true;

		// display the message as a global alert if it is not a silent data message
		if (data.containsKey("title") && data.containsKey("body") && !AppUtils.appInForeground && (!data.containsKey("silent_data_message") || !"1".equals(data.get("silent_data_message")))) {
			// Shown only while the app is not in the foreground and both title and body are
			// present.
			Intent displayMessage = new Intent("ShowGlobalAlert");
			displayMessage.putExtra("title", title);
			displayMessage.putExtra("text", content);
			displayMessage.putExtra("centered", false);
			displayMessage.putExtra("long", true);
			LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(displayMessage);
		}

		// forward the message components as a MessageReceived broadcast
		if (data.containsKey("title") && !"".equals(params) && params.split("::").length >= 6) {
			// params needs at least six "::"-separated fields; only the first five are joined with
			// AppUtils.componentSeparator, and time_created is read but not sent.
			String[] parts = params.split("::");
			String message_id = parts[0];
			String message_type = parts[1];
			String read_status = parts[2];
			String show_popup = parts[3];
			String show_email = parts[4];
			String time_created = parts[5];
			Intent newMessage = new Intent("MessageReceived");
			newMessage.putExtra("msg_components", message_id + AppUtils.componentSeparator + message_type + AppUtils.componentSeparator + read_status + AppUtils.componentSeparator + show_popup + AppUtils.componentSeparator + show_email);
			LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(newMessage);
		}

		// forward the silent data message
		if (isSilentMessage) {
			Intent intent = new Intent("DataMessageReceived");
			// Extras are added only when non-empty, so receivers must handle their absence.
			if (!"".equals(pingType)) intent.putExtra("ping_type", pingType);
			if (!"".equals(params)) intent.putExtra("params", params);
			LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intent);
		}
	}
}
