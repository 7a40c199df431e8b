/*
 * When the scheduled alarm fires, reads the sender, udate and content extras, sends content as a
 * multipart SMS to the number in sender, records a copy in the SMS content provider as a sent
 * message, then posts a notification that opens Home when tapped.
 */
package com.caltavio.android.splustrial;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
	private String sender,udate,content;
	/**
	 * Parses udate as hour:minute followed by day-month-year, for example "14:05" then a
	 * day-month-year date.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd-MM-yyyy");

    @Override
	public void onReceive(Context ctx, Intent intent)
    {
    	Bundle bundle=intent.getExtras();
    	sender=bundle.getString("sender");
    	udate=bundle.getString("udate");
    	content=bundle.getString("content");
    	
    	SmsManager m = SmsManager.getDefault();
		// divideMessage splits long content into parts the radio can send; with null sent and
		// delivery intents nothing reports back, so the log line below only marks the hand-off.
		m.sendMultipartTextMessage(sender, null, m.divideMessage(content), null, null);
		Log.v("TAG","Message is sent");
		
		Uri uri = Uri.parse("content://sms");
		ContentValues cv = new ContentValues();
		cv.put("body", content);
		cv.put("address", sender);
		cv.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);

		try {
			Date calldate = sdf.parse(udate);
			Log.v("TAG", calldate.toString());
			// If udate does not match the pattern, the date column is left out and the row is
			// still inserted.
			cv.put("date",calldate.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		ctx.getContentResolver().insert(uri, cv);
		Log.v("TAG","Message added to phone");
		
		int icon = R.drawable.notify_sent;
		Intent in = new Intent(ctx, Home.class);
		PendingIntent ci = PendingIntent.getActivity(ctx, 0, in, 0);
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(icon, "Scheduled SMS is sent", System.currentTimeMillis());
		n.setLatestEventInfo(ctx, sender, content, ci);
		n.flags=Notification.FLAG_AUTO_CANCEL;
		// The id comes from the current time, so a later notification does not replace an earlier
		// one.
		nm.notify((int)System.currentTimeMillis(), n);
    }
}
