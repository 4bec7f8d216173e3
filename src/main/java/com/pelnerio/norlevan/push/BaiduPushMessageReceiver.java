package com.pelnerio.norlevan.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.notification.NotificationEngine;

public class BaiduPushMessageReceiver extends PushMessageReceiver {

	/**
	 * 绑定请求的结果通过onBind返回。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id
	 * @param userId
	 *            应用user id
	 * @param channelId
	 *            应用channel id
	 * @param requestId
	 *            向服务端发起的请求id
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		// The full callback arguments are logged, including failures, so bind errors can be traced
		// from the push log.
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		PushServiceManager.logPush("BAIDU @onBind, response = " + responseString);

		// 绑定成功，广播channel id作为token
		if (errorCode == 0 && channelId != null) {
			Intent intent = new Intent("com.pelnerio.facepro.ACTION_PUSH_SERVICE_CONNECTED");
			// Restricting the broadcast to this package keeps the channel id token from reaching
			// other apps.
			intent.setPackage(context.getPackageName());
			// 1 = Baidu push engine
			intent.putExtra("serviceId", 1);
			intent.putExtra("token", channelId);
			context.sendBroadcast(intent);		
		}

	}

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString, int contentType, int flags) {
		// When the payload is a JSON object with a non-null custom_content field, that field
		// replaces the customContentString argument; otherwise the argument is kept.
		if (!TextUtils.isEmpty(message)) {
			try {
				JSONObject customJson = new JSONObject(message);
				if (!customJson.isNull("custom_content")) {
					customContentString = customJson.getString("custom_content");
				}
			} catch (JSONException e) {
				// A payload that is not JSON is not an error here; the original
				// customContentString is used as is.
				e.printStackTrace();
			}
		}
		PushServiceManager.logPush("BAIDU @onMessage : message = " + message
				+ "\" customContentString=" + customContentString + ", Process:"
				+ NotificationEngine.getProcessName(context));

		// Nothing is broadcast when there is no custom content, even if the raw message was
		// non-empty.
		if (!TextUtils.isEmpty(customContentString)) {
			// notification
			// Unescape the quotes in the content
			customContentString = customContentString.replaceAll("&quot;", "\"");
			
			Intent intent = new Intent("com.pelnerio.facepro.ACTION_PUSH_NOTIFICATION_COME");
			intent.setPackage(context.getPackageName());
			intent.putExtra("serviceId", 1);
			intent.putExtra("message", customContentString);
			// Content from this engine is always marked untrusted, whether it came from a
			// pass-through message or a click.
			intent.putExtra("trusted", false);
			context.sendBroadcast(intent);

		}

	}

	@Override
	public void onNotificationArrived(Context context, String title, String description, String customContentString) {
		// Arrival is only logged; the same content is forwarded when the notification is clicked.
		String notifyString = "@onNotificationArrived " + customContentString; 
		PushServiceManager.logPush("BAIDU " + notifyString);
	}
	
	/**
	 * 接收通知点击的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		// As for a pass-through message, nothing is broadcast without custom content.
		if (TextUtils.isEmpty(customContentString)) {
			return;
		}
		// Unescape the quotes in the content
		customContentString = customContentString.replaceAll("&quot;", "\"");	
		
		// Clicks reuse the notification-come action with serviceId 1, so receivers cannot tell a
		// click from a pass-through message.
		Intent intent = new Intent("com.pelnerio.facepro.ACTION_PUSH_NOTIFICATION_COME");
		intent.setPackage(context.getPackageName());
		intent.putExtra("serviceId", 1);
		intent.putExtra("message", customContentString);
		intent.putExtra("trusted", false);
		context.sendBroadcast(intent);
		
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param tags
	 *            tag列表
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
	}

	/**
	 * 解绑定的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		// The logged regId is the request id passed to this callback.
		PushServiceManager.logPush("BAIDU @onUnbind code = " + errorCode
				+ ", regId = " + requestId);
	}

}
