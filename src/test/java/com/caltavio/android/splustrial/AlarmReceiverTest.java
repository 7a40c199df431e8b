/*
 * Drives AlarmReceiver through a broadcast and checks its three effects: the text handed to
 * SmsManager, the notification it posts and the row it writes to the SMS store. Before each test,
 * the phone setup registers a new in-memory SMS store, so the only row is the one this alarm
 * writes. The shared helper alarm() makes every common check and hands back the stored row,
 * leaving each test to assert on the date column or the number of parts.
 */
package com.caltavio.android.splustrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import phone.Start;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Context app;

	@Before
	public void phone() {
		Start.phone(tmp.getRoot());
		app = RuntimeEnvironment.getApplication();
	}

	/** Fires the alarm; checks the sent text, the notification and the stored row, which it returns. */
	private Cursor alarm(String udate, String content) {
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("sender", "5551234")
				.putExtra("udate", udate).putExtra("content", content));
		// Idling the main looper delivers the broadcast; until then onReceive has not run and
		// every check below would find nothing.
		shadowOf(Looper.getMainLooper()).idle();

		ShadowSmsManager.TextMultipartParams sent =
				shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("5551234", sent.getDestinationAddress());
		// Joining the parts lets one check cover both a single-part and a split message.
		assertEquals(content, String.join("", sent.getParts()));

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Exactly one notification is expected, since each test runs in a fresh application.
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Scheduled SMS is sent", n.tickerText.toString());
		assertEquals("5551234", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(content, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// FLAG_AUTO_CANCEL makes a tap dismiss the notification, and the tap must open Home.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Home.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(content, c.getString(c.getColumnIndex("body")));
		assertEquals("5551234", c.getString(c.getColumnIndex("address")));
		// Type 2 is the SMS store's value for a sent message.
		assertEquals(2, c.getInt(c.getColumnIndex("type")));
		// The cursor is left on the stored row so callers can read further columns.
		return c;
	}

	@Test
	public void sendsStoresAsSentAndNotifies() throws Exception {
		Cursor c = alarm("14:30 25-12-2026", "On my way");
		// The date column must hold the epoch milliseconds of udate parsed as HH:mm dd-MM-yyyy in
		// the default time zone.
		assertEquals(new SimpleDateFormat("HH:mm dd-MM-yyyy").parse("14:30 25-12-2026").getTime(),
				c.getLong(c.getColumnIndex("date")));
	}

	@Test
	public void badDateIsStoredWithoutDate() {
		// A udate that does not parse still sends and stores the message, with the date column
		// left null.
		Cursor c = alarm("tomorrow", "On my way");
		assertTrue(c.isNull(c.getColumnIndex("date")));
	}

	@Test
	public void messageLongerThanOneSmsIsSentInParts() {
		// Twenty copies of an 11-character phrase make 220 characters; at most 160 fit a single
		// GSM-7 SMS and 153 fit each part once split, so two parts are needed.
		alarm("14:30 25-12-2026", "On my way, ".repeat(20));
		assertEquals(2, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size());
	}
}
