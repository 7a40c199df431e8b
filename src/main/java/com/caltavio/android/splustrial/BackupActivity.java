/*
 * Backs up every row of the SMS content provider to a timestamped XML file in a folder taken from
 * the "path" preference, and restores rows from a file the user picks in the list. Backup and
 * restore each run on a worker thread that sends a running count to a Handler. The handler moves a
 * progress dialog and dismisses it once the count reaches a total found beforehand: smsCount for
 * backup, msgCount for restore. The folder fd is set only in onResume when storage is mounted, and
 * getFileList, the row handlers and BackupThread all read it.
 */
package com.caltavio.android.splustrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class BackupActivity extends Activity {

	private Button btnbu;
	private ListView lv;
	private Cursor c;
	private SimpleAdapter sa;
	private ArrayList<HashMap<String, String>> flist;
	private String[] from = { "src", "body", "date" };
	/**
	 * Maps the "date" key of each getFileList row to the bdt text view, so each list row shows a
	 * backup file name.
	 */
	private String[] from2 = { "date" };
	private int[] to = { R.id.bdt };
	/**
	 * Backup folder; every listing, deletion, restore lookup and new backup file goes through it.
	 */
	private File fd;
	private HashMap<String, String> files;
	private ImageButton btndel, btnrst;
	/**
	 * The running workers are kept so the handlers can mark them done when the count completes.
	 */
	private BackupThread backupThread;
	private RestoreThread restoreThread;
	// Message count
	private int msgCount = 0;
	// Backup Progress dialog
	private ProgressDialog backupDiag;
	// Cursor count
	private int smsCount = 0;

	/**
	 * Restore progress arrives here on the UI thread; the dialog closes once the count reaches
	 * msgCount, the number of message elements counted before the restore started.
	 */
	final Handler rst_handler = new Handler() {

		// Created during activity construction on the main thread, so messages are handled on the
		// UI thread and may touch the dialog.
		@Override
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("total");
			restoreDiag.setProgress(total);
			Log.v("TAG", "Handler message get.." + total);
			if (total >= msgCount) {
				restoreDiag.dismiss();
				Log.v("TAG", "Handler message finished..");
				// setState only stores the value in the thread's mState field.
				restoreThread.setState(RestoreThread.STATE_DONE);
			}
		}

	};
	// Backup Handler
	final Handler bu_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each message carries the number of rows written so far, not an increment.
			int total = msg.getData().getInt("total");
			backupDiag.setProgress(total);
			// smsCount is re-read by BackupThread from its own query; with 120 rows the 120th
			// message dismisses the dialog and refreshes the list.
			if (total >= smsCount) {
				backupDiag.dismiss();
				Log.v("TAG", "Backup message finished..");
				String create=getResources().getString(R.string.tst_back_create);
				Toast.makeText(BackupActivity.this,create, Toast.LENGTH_SHORT).show();

				// List backup
				flist = getFileList();
				sa = new SimpleAdapter(BackupActivity.this, flist,
						R.layout.file_list, from2, to);
				sa.notifyDataSetChanged();
				lv.setAdapter(sa);
				backupThread.setState(BackupThread.STATE_DONE);
			}

		}

	};

	// Preference
	private SharedPreferences spref;
	/**
	 * Folder path from preferences, defaulting to "/sdcard/SMSBackup" in onResume.
	 */
	private String path;
	// Restore Progress Dialog
	private ProgressDialog restoreDiag;
	// Restore
	private int finished = 0;
	/**
	 * Row counters written by the worker threads and reset at the start of each run.
	 */
	private int bu_finished = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.back);

		btnbu = findViewById(R.id.backup);
		btnbu.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				backupMessage();

			}
		});

		lv = findViewById(R.id.bulv);

	}

	// Delete file
	public void deleteHandler(View v) {
		Log.v("TAG", "Delete ! " + v.getId());
		// Tags on every visible delete button are cleared and then only the clicked one is tagged,
		// so the next loop finds the index of the clicked row among the visible children.
		for (int i = 0; i < lv.getChildCount(); i++) {
			lv.getChildAt(i).findViewById(R.id.del).setTag(null);
		}
		v.setTag("Focus");

		// key stays -1 if the clicked view is not the delete button of any visible child.
		int key = -1;
		for (int i = 0; i < lv.getChildCount(); i++) {
			View real = lv.getChildAt(i).findViewById(R.id.del);
			if (real.getTag() != null) {
				if (real.getTag().toString().equalsIgnoreCase("Focus")) {
					key = i;
				}
			}
		}

		Log.e("TAG", "" + key);
		TextView to_del = lv.getChildAt(key).findViewById(R.id.bdt);

		String to_del_name = to_del.getText().toString();

		// Names are compared ignoring case, so every file whose name matches the row text that way
		// is deleted.
		for (File td : fd.listFiles()) {

			if (td.getName().equalsIgnoreCase(to_del_name)) {
				td.delete();
			}

		}

		// List backup
		flist = getFileList();
		// A new adapter over the rebuilt list replaces the old one so the deleted file disappears.
		sa = new SimpleAdapter(this, flist, R.layout.file_list, from2, to);
		String delete=getResources().getString(R.string.tst_back_delete);
		Toast.makeText(this,delete, Toast.LENGTH_SHORT).show();
		sa.notifyDataSetChanged();
		lv.setAdapter(sa);

	}

	// Restore file
	public void restoreHandler(View v) {
		// Same tagging scheme as deleteHandler, applied to the restore buttons.
		for (int i = 0; i < lv.getChildCount(); i++) {
			lv.getChildAt(i).findViewById(R.id.rst).setTag(null);
		}
		v.setTag("Focus");
		int key = -1;
		for (int i = 0; i < lv.getChildCount(); i++) {
			View vw = lv.getChildAt(i);
			View real = vw.findViewById(R.id.rst);
			if (real.getTag() != null) {
				if (real.getTag().toString().equalsIgnoreCase("Focus")) {
					Log.v("TAG", real.getTag().toString());
					key = i;
				}
			}
		}
		Log.e("TAG", "" + key);
		TextView to_rst = lv.getChildAt(key).findViewById(R.id.bdt);

		String to_rst_name = to_rst.getText().toString();

		// Each file whose name matches the row text, ignoring case, is restored.
		for (File td : fd.listFiles()) {

			if (td.getName().equalsIgnoreCase(to_rst_name)) {
				restoreFile(td);
			}

		}
	}

	// Backup
	protected void backupMessage() {
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.parse("content://sms");
		// This first query only counts rows to decide whether to back up and to size the dialog;
		// the cursor is closed at once and the thread queries again.
		c = cr.query(uri, null, null, null, null);// sms sent/received/temp
		smsCount = c.getCount();
		c.close();

		// With no rows there is only a toast; no thread starts and no file is written.
		if (smsCount == 0) {
			String empty=getResources().getString(R.string.tst_back_empty);
			Toast.makeText(this, empty, Toast.LENGTH_SHORT).show();
		} else {
			backupDiag = new ProgressDialog(this);
			backupDiag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			backupDiag.setMax(smsCount);
			backupDiag.setMessage(getResources().getString(R.string.tst_back_diag));
			// Not cancelable, so only the handler or the failure path can close it.
			backupDiag.setCancelable(false);
			backupDiag.show();
			backupThread = new BackupThread(bu_handler);
			backupThread.start();
		}
		

	}

	// Restore
	protected void restoreFile(File f) {
		// Reset so the count reflects this file alone and the restore handler compares against it.
		msgCount = 0;
		try {
			FileInputStream is = new FileInputStream(f);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(is, "utf-8");
			int eventType = xpp.getEventType();
			// This first pass only counts message elements without inserting; a file with three
			// messages gives msgCount 3 and a dialog maximum of 3.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String node = xpp.getName();

				if ((eventType == XmlPullParser.START_TAG)) {
					if ((!node.equalsIgnoreCase(""))
							&& (!node.equalsIgnoreCase("list"))) {

						if (node.equalsIgnoreCase("message")) {

						}
					}

				} else if ((eventType == XmlPullParser.END_TAG)) {
					if (node.equalsIgnoreCase("message")) {

						// Counted on END_TAG, which matches where RestoreThread inserts and
						// reports, so the final progress value equals msgCount.
						msgCount = msgCount + 1;

					}
				}
				xpp.next();
				eventType = xpp.getEventType();

			}
			is.close();
		} catch (IOException ie) {
			ie.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		Log.v("TAG", "Message count: " + msgCount);

		// If parsing fails partway, msgCount keeps the messages counted before the error; with
		// none counted, only a toast is shown.
		if (msgCount == 0) {
			String nomsg=getResources().getString(R.string.tst_rest_empty);
			Toast.makeText(this,nomsg, Toast.LENGTH_SHORT).show();
		} else {

			restoreDiag = new ProgressDialog(this);
			restoreDiag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			restoreDiag.setMax(msgCount);
			restoreDiag.setMessage(getResources().getString(R.string.tst_rest_diag));
			restoreDiag.setCancelable(false);
			restoreDiag.show();

			// The thread parses the file a second time and inserts as it goes.
			restoreThread = new RestoreThread(rst_handler, f);
			restoreThread.start();

		}

	}

	// Sort Out Latest Backups
	private ArrayList<HashMap<String, String>> getFileList() {
		String[] file_list = fd.list();
		File[] fl = fd.listFiles();
		File temp = null;
		// Bubble sort by modification time, newest first: each pass moves the oldest remaining
		// file to the end, so times 5, 9, 7 end as 9, 7, 5.
		for (int m = 1; m < fl.length; m++)
			for (int n = 0; n < fl.length - m; n++) {
				if (fl[n].lastModified() < fl[n + 1].lastModified()) {
					temp = fl[n];
					fl[n] = fl[n + 1];
					fl[n + 1] = temp;
				}
			}
		for (int l = 0; l < fl.length; l++) {
			// file_list from fd.list() only supplies an array of matching length; it is
			// overwritten with the sorted names.
			file_list[l] = fl[l].getName();

		}
		ArrayList<HashMap<String, String>> fls = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < file_list.length; i++) {
			// Each row map holds the file name under "date", the key from2 binds to the view.
			files = new HashMap<String, String>();
			files.put("date", file_list[i]);
			fls.add(files);
		}

		return fls;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mn_back, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		String help=getResources().getString(R.string.menu_help);
		String about=getResources().getString(R.string.menu_about);
		// Help and About both open the same dialog with different HTML text.
		if (id == R.id.help) {
			String text=getString(R.string.help_back);
			showDialog(help,text);
		}
		if (id == R.id.about) {
			String text=getString(R.string.about);
			showDialog(about,text);
		}
		return true;
	}

	private void showDialog(String title, String text) {
		TextView diag = new TextView(this);
		diag.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		diag.setPadding(20, 0, 20, 0);
		diag.setTextSize(16);
		diag.setTextColor(Color.WHITE);
		diag.setTypeface(Typeface.SANS_SERIF);

		// Html.fromHtml renders the markup and LinkMovementMethod makes its links tappable.
		diag.setText(Html.fromHtml(text));
		diag.setMovementMethod(LinkMovementMethod.getInstance());

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title);
		b.setView(diag);
		b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		b.create().show();
	}

	public void setupView() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	private ArrayAdapter<String> aa;

	@Override
	public void onResume() {
		super.onResume();
		
		spref = PreferenceManager.getDefaultSharedPreferences(this);
		// Read on every resume, so a path changed in preferences takes effect when the user
		// returns here.
		path = spref.getString("path", "/sdcard/SMSBackup");
		Log.v("", path);
		// Without mounted storage the activity closes when the user taps Ok, and fd stays unset.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			String err=getResources().getString(R.string.title_error);
			String nosd=getResources().getString(R.string.title_nosd);
			AlertDialog.Builder b1 = new AlertDialog.Builder(this);
			b1.setTitle(err);
			b1.setMessage(nosd);
			b1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					BackupActivity.this.finish();
				}
			});
			b1.create().show();
		} else {
			fd = new File(path);
			// The folder is created on first use, including any missing parent folders.
			if (!fd.exists()) {
				fd.mkdirs();
				Log.v("TAG", "Directory Created");
			}
			flist = getFileList();
			aa = new ArrayAdapter<String>(this, R.layout.file_list, R.id.bdt,
					fd.list());
			aa.setNotifyOnChange(true);
			// The list shows files newest first, as sorted by getFileList.
			sa = new SimpleAdapter(this, flist, R.layout.file_list, from2, to);
			lv.setAdapter(sa);

		}

	}

	// Backup Thread
	private class BackupThread extends Thread {
		/**
		 * Only setState and run change mState.
		 */
		static final int STATE_DONE = 0;
		static final int STATE_RUNNING = 1;
		int mState;
		int total;

		BackupThread(Handler h) {
			mHandler = h;
		}

		Handler mHandler;

		@Override
		public void run() {
			mState = STATE_RUNNING;
			total = 0;
			// Reset each run because the handler treats the value as the total written so far.
			bu_finished = 0;
			ContentResolver cr = getContentResolver();
			Uri uri = Uri.parse("content://sms");
			String mm, dd, hh, yy, mi, tail;

			// The name stamp is year, zero-padded month, unpadded day, zero-padded hour and
			// minute: month 3, day 7, 9:05 gives year followed by "03", "7", "0905".
			Calendar cl = Calendar.getInstance();
			yy = "" + cl.get(Calendar.YEAR);
			if (cl.get(Calendar.MONTH) + 1 < 10) {
				mm = "0" + (cl.get(Calendar.MONTH) + 1);
			} else {
				mm = "" + (cl.get(Calendar.MONTH) + 1);
			}
			dd = "" + cl.get(Calendar.DATE);
			if (cl.get(Calendar.HOUR_OF_DAY) < 10) {
				hh = "0" + cl.get(Calendar.HOUR_OF_DAY);
			} else {
				hh = "" + cl.get(Calendar.HOUR_OF_DAY);
			}
			if (cl.get(Calendar.MINUTE) < 10) {
				mi = "0" + cl.get(Calendar.MINUTE);
			} else {
				mi = "" + cl.get(Calendar.MINUTE);
			}

			tail = "" + yy + mm + dd + hh + mi;

			File f = new File(fd, "sms" + tail + ".xml");

			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			FileOutputStream fos;
			try {
				// Opening the stream truncates any file of the same name, so two backups within
				// one minute leave only the later one.
				fos = new FileOutputStream(f);
				XmlSerializer xs;

				xs = Xml.newSerializer();
				xs.setOutput(fos, "UTF-8");
				xs.startDocument(null, true);
				xs.setFeature(
						"http://xmlpull.org/v1/doc/features.html#indent-output",
						true);

				// The root "list" element wraps all messages; restore skips it by name.
				xs.startTag(null, "list");

				// smsCount is re-read here, so the handler's finish test uses the row count this
				// cursor actually holds.
				c = cr.query(uri, null, null, null, null);// sms sent/received/temp
				smsCount = c.getCount();
				Log.v("TAG", "SMS count: " + smsCount);

				if (c.getCount() == 0) {
					String empty=getResources().getString(R.string.tst_back_empty);
					Toast.makeText(BackupActivity.this, empty, Toast.LENGTH_SHORT).show();
				}

				while (c.moveToNext()) {
					xs.startTag(null, "message");
					for (int i = 0; i < c.getColumnCount(); i++) {
						// _id is written as the message's only attribute, which restore reads by
						// index 0; every other non-null column becomes a child element named after
						// the column.
						if (c.getColumnName(i).equalsIgnoreCase("_id")) {
							xs.attribute(null, "_id", c.getString(i));
						} else if (!c.isNull(i)) {
							// A null column is left out, so a restore leaves it unset.
							xs.startTag(null, c.getColumnName(i));
							xs.text("" + c.getString(i));
							xs.endTag(null, c.getColumnName(i));
						}
					}
					xs.endTag(null, "message");
					// Sends a progress message after every row; the handler finishes once this
					// count reaches smsCount.
					bu_finished = bu_finished + 1;
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("total", bu_finished);
					msg.setData(b);
					mHandler.sendMessage(msg);

				}
				c.close();

				xs.endTag(null, "list");
				xs.endDocument();
				xs.flush();
				fos.close();

			} catch (IOException e) {
				e.printStackTrace();
				// Posted to the UI-thread handler so the dialog can close when writing fails.
				mHandler.post(new Runnable() {
					public void run() {
						backupDiag.dismiss();
						String fail=getResources().getString(R.string.tst_back_fail);
						Toast.makeText(BackupActivity.this, fail, Toast.LENGTH_SHORT).show();
					}
				});
			}

		}

		public void setState(int state) {
			mState = state;
		}

	}

	// Restore Thread
	private class RestoreThread extends Thread {
		static final int STATE_DONE = 0;
		static final int STATE_RUNNING = 1;
		int mState;
		int total;

		RestoreThread(Handler h, File f) {
			mHandler = h;
			this.f = f;
		}

		File f;
		Handler mHandler;

		@Override
		public void run() {
			mState = STATE_RUNNING;
			total = 0;
			finished = 0;

			Uri uri = Uri.parse("content://sms");
			// cv is replaced at each message start tag and filled by the child elements that
			// follow it.
			ContentValues cv = null;
			ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
			try {
				FileInputStream is = new FileInputStream(f);
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(is, "utf-8");
				int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					String node = xpp.getName();

					if ((eventType == XmlPullParser.START_TAG)) {
						if ((!node.equalsIgnoreCase(""))
								&& (!node.equalsIgnoreCase("list"))) {

							if (node.equalsIgnoreCase("message")) {
								cv = new ContentValues();
								cv.put("_id", xpp.getAttributeValue(0));
							}
							// Only these nine columns plus _id are restored; other element names
							// are skipped. nextText leaves the parser on the child's end tag,
							// which the following next() steps past.
							if (node.equalsIgnoreCase("address")) {
								cv.put(node, xpp.nextText());
							}
							if (node.equalsIgnoreCase("body")) {
								cv.put(node, xpp.nextText());
							}
							if (node.equalsIgnoreCase("date")) {
								cv.put(node, xpp.nextText());
							}
							if (node.equalsIgnoreCase("protocol")) {
								cv.put(node, xpp.nextText());
							}

							if (node.equalsIgnoreCase("read")) {
								cv.put(node, xpp.nextText());
							}
							if (node.equalsIgnoreCase("type")) {
								cv.put(node, xpp.nextText());
							}
							if (node.equalsIgnoreCase("status")) {
								cv.put(node, xpp.nextText());
							}
							if (node.equalsIgnoreCase("locked")) {
								cv.put(node, xpp.nextText());
							}
							if (node.equalsIgnoreCase("subject")) {
								cv.put(node, xpp.nextText());
							}

						}

					} else if ((eventType == XmlPullParser.END_TAG)) {
						if (node.equalsIgnoreCase("message")) {
							// A row rejected by a constraint is logged and still counted, so
							// progress still reaches msgCount and the dialog closes.
							cvs.add(cv);
							try {
								getContentResolver().insert(uri, cv);
							} catch (SQLiteConstraintException e) {
								Log.e("TAG", "Fail! Constraint!");
							}
							finished = finished + 1;
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putInt("total", finished);
							msg.setData(b);
							mHandler.sendMessage(msg);
						}

					}
					xpp.next();
					eventType = xpp.getEventType();

				}
				// A parse error stops the loop, so messages after it are not inserted and the
				// dialog stays open until the count reaches msgCount.
				is.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}

		}

		public void setState(int state) {
			mState = state;
		}

	}

}
