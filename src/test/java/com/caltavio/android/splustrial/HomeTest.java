/*
 * Checks Home as the manifest's launcher: Start.launch resolves the package's launch intent and
 * builds that activity, and the first test confirms it is Home with its Backup button and rows
 * sorted newest first. The second test drives a row's long-press context menu, restoring and then
 * deleting the same backup, and reuses BackupScreenTest's file, rows and settle helpers plus its
 * SMS uri.
 */
package com.caltavio.android.splustrial;

import static com.caltavio.android.splustrial.BackupScreenTest.SMS;
import static com.caltavio.android.splustrial.BackupScreenTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import phone.Start;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File folder;

	@Before
	public void phone() {
		folder = tmp.getRoot();
		Start.phone(folder);
	}

	@Test
	public void launcherShowsHomeWithBackupsNewestFirst() throws Exception {
		// Times of 1000 and 2000 ms give sms_new.xml the later modification, so it must be listed
		// first.
		file(folder, "sms_old.xml", "<list/>").setLastModified(1000);
		file(folder, "sms_new.xml", "<list/>").setLastModified(2000);
		Activity home = Start.launch();
		assertTrue(home instanceof Home);
		assertEquals("Backup", ((Button) home.findViewById(R.id.backup)).getText().toString());
		assertEquals(Arrays.asList("sms_new.xml", "sms_old.xml"), BackupScreenTest.rows(home));
	}

	/** Long-presses the row and picks the context menu's item at that position. */
	private static void contextMenu(Activity home, int row, int item) {
		((ListView) home.findViewById(R.id.bulv)).getChildAt(row).performLongClick();
		// The context menu shows as an alert dialog, so its items are picked by position.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void contextMenuRestoresAndDeletesTheLongPressedRow() throws Exception {
		File f = file(folder, "sms_a.xml",
				"<list><message _id=\"3\"><address>5551</address><body>Back</body></message></list>");
		Activity home = Start.launch();
		// Item 1 restores on the app's thread, so settle() waits before the single restored
		// message is counted.
		contextMenu(home, 0, 1);
		BackupScreenTest.settle();
		assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().query(SMS, null, null, null, null).getCount());

		// Item 0 deletes, removing the file during the menu click itself.
		contextMenu(home, 0, 0);
		assertFalse(f.exists());
	}
}
