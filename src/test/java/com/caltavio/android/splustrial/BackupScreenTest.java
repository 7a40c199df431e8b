/*
 * Runs the same backup-screen checks against Home and BackupActivity through the parameterized
 * runner; each case names the activity plus the regex and date pattern its backup file names
 * follow. Every test starts from a fresh temporary folder that Start.phone makes the backup path,
 * with an empty SMS store, then seeds messages or backup files, opens the screen and clicks its
 * controls. Backup and restore run on the app's own threads, so tests that start one call settle()
 * before checking the dialog, toast, list, file or store. HomeTest reuses the static helpers file,
 * settle and rows and the SMS uri.
 */
package com.caltavio.android.splustrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import phone.Start;

/** The backup screen's jobs, on Home (through BackupSmsFragment) and on BackupActivity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BackupScreenTest {
	static final Uri SMS = Uri.parse("content://sms");

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each pair is a regex for the listed file name and the SimpleDateFormat that builds it;
		// the day field d is unpadded, so BackupActivity's digits run 4+2+1+4 = 11, or 12 with a
		// two-digit day, and Home's day group takes one or two digits.
		return Arrays.asList(new Object[][] {
				{ Home.class, "sms_\\d{4}_\\d{2}_\\d{1,2}_\\d{4}\\.xml", "'sms_'yyyy_MM_d_HHmm'.xml'" },
				{ BackupActivity.class, "sms\\d{11,12}\\.xml", "'sms'yyyyMMdHHmm'.xml'" } });
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Class<? extends Activity> screen;
	/**
	 * backupName is matched against the new row's text; backupFormat rebuilds the exact name the
	 * app would choose for a given minute.
	 */
	private final String backupName;
	private final String backupFormat;
	private File folder;
	private ContentResolver store;
	private Activity activity;

	public BackupScreenTest(Class<? extends Activity> screen, String backupName, String backupFormat) {
		this.screen = screen;
		this.backupName = backupName;
		this.backupFormat = backupFormat;
	}

	@Before
	public void phone() {
		folder = tmp.getRoot();
		Start.phone(folder);
		store = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * The explicit _id lets restore tests collide with ids already present; the store gives the
	 * message its address's thread.
	 */
	private void message(long id, String address, String body) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("address", address);
		cv.put("body", body);
		store.insert(SMS, cv);
	}

	/**
	 * Returns the file so callers can set its modification time, which orders the backup list.
	 */
	static File file(File folder, String name, String xml) throws Exception {
		return Files.write(new File(folder, name).toPath(), xml.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	/** Lets the app's backup and restore threads finish, then delivers what they posted. */
	static void settle() throws InterruptedException {
		// Waits up to ten seconds for each live thread whose class lies in the app's package; a
		// thread of any other class, plain Thread included, is not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith("com.caltavio")) {
				t.join(10000);
			}
		}
		// Idling afterwards runs whatever those threads posted to the main looper, such as closing
		// the progress dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.bulv);
		// Counts the laid-out child views, so it reports the rows on screen; each row's R.id.bdt
		// text is the backup's file name.
		String[] names = new String[list.getChildCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.bdt)).getText().toString();
		}
		return Arrays.asList(names);
	}

	private void open() {
		// setup() takes the activity through create, start and resume; idling then runs anything
		// posted during start-up.
		activity = Robolectric.buildActivity(screen).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks a button, such as R.id.del or R.id.rst, inside the row-th laid-out row.
	 */
	private void click(int row, int button) {
		((ListView) activity.findViewById(R.id.bulv)).getChildAt(row).findViewById(button).performClick();
	}

	@Test
	public void backupWritesEveryMessageToANewFileListedFirst() throws Exception {
		message(1, "5551", "Hello");
		message(2, "5552", "World");
		// A modification time of 0 puts old.xml behind the new backup, so the new file must be row
		// 0.
		file(folder, "old.xml", "<list/>").setLastModified(0);
		open();
		activity.findViewById(R.id.backup).performClick();
		// The progress dialog must already be showing right after the click, before the backup
		// thread finishes.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		settle();

		assertFalse(progress.isShowing());
		assertEquals(activity.getString(R.string.tst_back_create), ShadowToast.getTextOfLatestToast());
		List<String> rows = rows(activity);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches(backupName));
		assertEquals("old.xml", rows.get(1));
		String xml = new String(Files.readAllBytes(new File(folder, rows.get(0)).toPath()), StandardCharsets.UTF_8);
		// Each message becomes a message element keyed by an _id attribute, with its column values
		// as child elements.
		assertTrue(xml, xml.contains("<message _id=\"1\">") && xml.contains("<message _id=\"2\">")
				&& xml.contains("<address>5551</address>") && xml.contains("<body>World</body>"));
		// The seeded rows leave most columns empty, and the literal text null must not appear for
		// them.
		assertFalse(xml, xml.contains("null"));
	}

	@Test
	public void backupThatCannotBeWrittenClosesItsDialogWithAnError() throws Exception {
		message(1, "5551", "Hello");
		// A folder under the backup's name, for this minute and the next, cannot be opened for writing.
		SimpleDateFormat name = new SimpleDateFormat(backupFormat);
		// now is read before open(), so the app's clock at the click falls in this minute or, at a
		// boundary, the next.
		long now = System.currentTimeMillis();
		new File(folder, name.format(new Date(now))).mkdir();
		new File(folder, name.format(new Date(now + 60000))).mkdir();
		open();
		activity.findViewById(R.id.backup).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		settle();

		assertFalse(progress.isShowing());
		assertEquals(activity.getString(R.string.tst_back_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupOfEmptyStoreWritesNoFile() {
		open();
		activity.findViewById(R.id.backup).performClick();
		assertEquals(activity.getString(R.string.tst_back_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(0, folder.list().length);
	}

	@Test
	public void deleteRemovesTheRowsFile() throws Exception {
		File f = file(folder, "sms_a.xml", "<list/>");
		open();
		click(0, R.id.del);
		assertFalse(f.exists());
		assertEquals(activity.getString(R.string.tst_back_delete), ShadowToast.getTextOfLatestToast());
		// Idling lets any posted list refresh run before the rows are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows(activity).size());
	}

	@Test
	public void restorePutsMissingMessagesBackAndRejectsPresentIds() throws Exception {
		message(1, "5551", "Kept");
		// Message 1 is already in the store, so its old copy collides on _id and is left out;
		// message 7 is new and comes back with its date and type.
		file(folder, "sms_a.xml", "<list><message _id=\"1\"><address>5551</address><body>Old copy</body></message>"
				+ "<message _id=\"7\"><address>5552</address><body>Back</body><date>1000</date><type>1</type></message></list>");
		open();
		click(0, R.id.rst);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		settle();

		assertFalse(progress.isShowing());
		// Sorting by _id puts the kept message first, showing its body was not replaced by the
		// backup's.
		Cursor c = store.query(SMS, null, null, null, "_id");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Kept", c.getString(c.getColumnIndex("body")));
		c.moveToNext();
		assertEquals(7, c.getLong(c.getColumnIndex("_id")));
		assertEquals("Back", c.getString(c.getColumnIndex("body")));
		assertEquals(1000, c.getLong(c.getColumnIndex("date")));
	}

	@Test
	public void restoreOfEmptyFileShowsNoDialog() throws Exception {
		file(folder, "sms_a.xml", "<list></list>");
		open();
		click(0, R.id.rst);
		assertEquals(activity.getString(R.string.tst_rest_empty), ShadowToast.getTextOfLatestToast());
		// The fresh run has shown no dialog at all, so a null latest dialog proves the click
		// opened none.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void noSdCardShowsErrorAndOkClosesBackupActivity() {
		// Set after Start.phone, this overrides the mounted state it set, so the screen opens with
		// no SD card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		open();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(activity.getString(R.string.title_error), shadowOf(error).getTitle());
		assertEquals(activity.getString(R.string.title_nosd), shadowOf(error).getMessage());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(error.isShowing());
		// OK finishes BackupActivity, while Home keeps running with only the dialog closed.
		assertEquals(screen == BackupActivity.class, activity.isFinishing());
	}
}
