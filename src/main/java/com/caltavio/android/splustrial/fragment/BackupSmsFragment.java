/*
 * Backs up every row of the SMS content provider to a timestamped XML file in a directory read
 * from preferences. It lists that directory's files newest first and lets the user delete or
 * restore a file through a long-press context menu. Backup and restore each run on a worker thread
 * that sends a running count to a handler on the UI thread; the handler moves a progress dialog
 * and dismisses it once the count reaches the total computed before the thread started. The
 * directory `fd` is set in `onResume`, and listing, backup, delete and restore all read it.
 * Restore parses the file twice: once to count messages for the dialog, then again to insert them.
 */
package com.caltavio.android.splustrial.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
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
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavio.android.splustrial.R;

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

public class BackupSmsFragment extends Fragment {
	/**
	 * Set from the hosting activity in `onCreateView` and used for toasts, dialogs and list
	 * adapters.
	 */
	private Context mContext;
	private HashMap<String, Object> msg;
	private View backupSmsView;
	private Button btnbu;
	private ImageButton btnrst,btndel;
	private ListView lv;
	private Cursor c;
	private File fd;
	private ArrayAdapter<String> aa;
	private SimpleAdapter sa;
	private String[] from = new String[] {"src","body","date"};
	/**
	 * Each list row's "date" value is shown in the `R.id.bdt` text view; `getFileList` stores file
	 * names under that key, so the row text is a file name.
	 */
	private String[] from2 = new String[] {"date"};
	private int[] to = new int[] {R.id.bdt};
	private ArrayList<HashMap<String, String>> flist; 
	private ProgressDialog restoreDiag;
	private RestoreThread restoreThread;
	/**
	 * `smsCount` and `msgCount` are the expected totals the two handlers compare against, while
	 * `bu_finished` and `finished` are incremented by the worker threads and sent in each progress
	 * message.
	 */
	private int msgCount = 0, smsCount = 0, finished = 0, bu_finished = 0;
	private HashMap<String, String> files;
	private SharedPreferences spref;
	private String path;
	private static final String TAG = "BackupSmsFragment";
	private ProgressDialog backupDiag;
	private BackupThread backupThread;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mContext = this.getActivity();
		
		// Without a parent container no view is inflated, and `lv` and the backup button stay
		// unset.
		if (container == null) {
			return null;
		}
		backupSmsView = inflater.inflate(R.layout.back_sms, container,	
										false);
		btnbu = backupSmsView.findViewById(R.id.backup);
		btnbu.setOnClickListener(new View.OnClickListener() {	@Override
			public void onClick(View v) {
				backupMessage();
			}
		});
		lv = backupSmsView.findViewById(R.id.bulv);
		// Long-pressing a row opens the `mn_back_action` menu, which `onContextItemSelected`
		// routes to the delete or restore handler.
		registerForContextMenu(lv);
		return backupSmsView;
	}
	
	/**
	 * Finds the row that owns `v` by clearing the tag on every visible row's delete view, tagging
	 * `v` with "Focus" and then scanning for that tag. The row's `bdt` text is taken as a file
	 * name, and any file in `fd` with that name, ignoring case, is deleted before the list is
	 * rebuilt.
	 */
	public void deleteHandler(View v) {
		Log.v(TAG, "Delete ! " + v.getId());
		if (lv != null) {
			//Reset all other tags to null, except the one that belongs to this list item
			for (int i=0 ; i<lv.getChildCount(); i++) {
				View vw = lv.getChildAt(i);
				View real = vw.findViewById(R.id.del);
				real.setTag(null);
			}
			v.setTag("Focus");
			int key = -1;
			// The index counts visible children only; if `v` is the delete view in the third
			// visible row, `key` becomes 2 regardless of scrolling.
			for (int i=0 ; i<lv.getChildCount(); i++) {
				View vw = lv.getChildAt(i);
				View real = vw.findViewById(R.id.del);
				if (real.getTag() != null && real.getTag().toString().equalsIgnoreCase("Focus")) {
					key = i;
				}
			}
			Log.e(TAG,""+ key);
			TextView to_del = lv.getChildAt(key).findViewById(R.id.bdt);
			String to_del_name = to_del.getText().toString();
			for (File td : fd.listFiles()) {
					if (td.getName().equalsIgnoreCase(to_del_name))
						td.delete();
			}
			// A fresh list and adapter are built so the removed file no longer appears.
			flist = getFileList();
			
			sa = new SimpleAdapter(mContext, flist,
					R.layout.back_file_list, from2, to);
			String delete = getResources().getString(R.string.tst_back_delete);
			Toast.makeText(mContext, delete, Toast.LENGTH_SHORT).show();
			sa.notifyDataSetChanged();
			
			lv.setAdapter(sa);
		}
	}
	/**
	 * Uses the same tag-marking search as `deleteHandler`, but over the restore views, and hands
	 * each file whose name matches the row text to `restoreFile`.
	 */
	public void restoreHandler(View v) {
		//Reset all other tags to null, except the one that belongs to this list item
		for (int i=0 ; i<lv.getChildCount(); i++) {
			View vw = lv.getChildAt(i);
			View real = vw.findViewById(R.id.rst);
			real.setTag(null);
		}
		v.setTag("Focus");
		int key = -1;
		for (int i=0 ; i<lv.getChildCount(); i++) {
			View vw = lv.getChildAt(i);
			View real = vw.findViewById(R.id.rst);
			if (real.getTag() != null && real.getTag().toString().equalsIgnoreCase("Focus")) {
				Log.v(TAG,real.getTag().toString());
				key = i;
			}
		}
		Log.e(TAG,""+ key);
		TextView to_rst = lv.getChildAt(key).findViewById(R.id.bdt);
		String to_rst_name = to_rst.getText().toString();
		for (File td : fd.listFiles()) {
			if (td.getName().equalsIgnoreCase(to_rst_name)){
					restoreFile(td);
			}
		}
	}
	
	/**
	 * Counts the provider rows once to size the dialog, and skips the backup with a toast when
	 * there are none; the cursor is closed because the thread runs its own query.
	 */
	protected void backupMessage() {
		ContentResolver cr = getActivity().getContentResolver();
		Uri uri = Uri.parse("content://sms");
		c = cr.query(uri, null, null, null, null);
		smsCount = c.getCount();
		c.close();
		
		if (smsCount == 0) {
			String empty = getResources().getString(R.string.tst_back_empty);
			Toast.makeText(mContext, empty, Toast.LENGTH_SHORT).show();
		} else {
			backupDiag = new ProgressDialog(mContext);
			backupDiag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// `bu_handler` dismisses the dialog once a reported count reaches `smsCount`, so the
			// max and the completion test use the same total.
			backupDiag.setMax(smsCount);
			backupDiag.setMessage(getResources().getString(R.string.tst_back_diag));
			backupDiag.setCancelable(false);
			backupDiag.show();
			backupThread = new BackupThread(bu_handler);
			backupThread.start();
		}
	}
	
	/**
	 * Writes one XML file containing a list element with one message element per SMS row, posting
	 * the running count after each message.
	 */
	private class BackupThread extends Thread {
		
		int mState, total;
		Handler mHandler;
		
		static final int STATE_DONE = 0;
		static final int STATE_RUNNING = 1;
		
		BackupThread(Handler h) {
			mHandler = h;
		}
		
		@Override
		public void run() {
			mState = STATE_RUNNING;
			total = 0;
			// Reset here so each backup's progress starts from zero.
			bu_finished = 0;
			ContentResolver cr = getActivity().getContentResolver();
			Uri uri = Uri.parse("content://sms");
			
			// Builds the file-name suffix; month, hour and minute are padded to two digits but the
			// day is not. For month 3, day 5, hour 9 and minute 7, the tail ends in "_03_5_0907".
			Calendar cl = Calendar.getInstance();
			String yy = "" + cl.get(Calendar.YEAR);
			String mm;
			if (cl.get(Calendar.MONTH)+1 < 10)
				mm = "0" + (cl.get(Calendar.MONTH)+1);
			else
				mm = "" + (cl.get(Calendar.MONTH)+1);
			String dd = "" + cl.get(Calendar.DAY_OF_MONTH);
			
			String hh;
			if (cl.get(Calendar.HOUR_OF_DAY) < 10)
				hh = "0" + cl.get(Calendar.HOUR_OF_DAY);
			else
				hh = "" + cl.get(Calendar.HOUR_OF_DAY);
			String mi;
			if (cl.get(Calendar.MINUTE) < 10)
				mi = "0" + cl.get(Calendar.MINUTE);
			else
				mi = "" + cl.get(Calendar.MINUTE);
			String tail = yy+"_"+mm+"_"+dd+"_"+hh+mi;
			
			// Two backups in the same minute share a name, and the output stream below truncates
			// and overwrites the earlier file.
			File f = new File(fd,"sms_"+tail+".xml");
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			try {
				FileOutputStream fos = new FileOutputStream(f);
				XmlSerializer xs = Xml.newSerializer();
				xs.setOutput(fos, "UTF-8");
				xs.startDocument(null, true);
				xs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				xs.startTag(null, "list");
				
				// `smsCount` is refreshed from this query so that the handler's completion test
				// matches the number of rows actually written.
				c = cr.query(uri, null, null, null, null);
				smsCount = c.getCount();
				Log.v(TAG,"SMS count: " + smsCount);

				if (c.getCount() == 0) {
					String empty = getResources().getString(R.string.tst_back_empty);
					Toast.makeText(mContext, empty, Toast.LENGTH_SHORT).show();
				}
				while(c.moveToNext()) {
						
						xs.startTag(null, "message");
						// The `_id` column becomes an attribute of message, and every other
						// non-null column becomes a child element named after the column. Null
						// columns are left out entirely, so a restore simply finds no element for
						// them.
						for (int i = 0; i < c.getColumnCount(); i++) {
							if (c.getColumnName(i).equalsIgnoreCase("_id")) {
								xs.attribute(null, "_id", c.getString(i));
							} else if (!c.isNull(i)) {
									xs.startTag(null,c.getColumnName(i));
									// If writing the value throws `IllegalArgumentException`, the
									// element is still written, with empty text.
									try {
										xs.text(""+c.getString(i));
									} catch (IllegalArgumentException e) {
										xs.text("");
									}
									xs.endTag(null,c.getColumnName(i));
							} 
						}
						xs.endTag(null, "message");
						// A message is sent after every row, so on the last row the reported total
						// equals `smsCount` and the handler finishes.
						bu_finished++;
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
				// On an I/O failure the dialog dismissal and failure toast are posted to the
				// handler so they run on the UI thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						backupDiag.dismiss();
						String fail = getResources().getString(R.string.tst_back_fail);
						Toast.makeText(mContext, fail, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		public void setState(int state) {
			mState = state;
		}
	}
	/**
	 * Created during fragment construction, so it runs on that thread's looper and may touch views
	 * and dialogs.
	 */
	final Handler bu_handler = new Handler()	{
		@Override
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("total");
			backupDiag.setProgress(total);
			// When the last count arrives, the dialog closes and the file list is rebuilt so the
			// new backup file shows at the top.
			if(total >= smsCount) {
				backupDiag.dismiss();
				Log.v(TAG,"Backup message finished..");
				
				String create = getResources().getString(R.string.tst_back_create);
				Toast.makeText(mContext, create, Toast.LENGTH_SHORT).show();
				
				flist = getFileList();
				sa = new SimpleAdapter(mContext, flist,
						R.layout.back_file_list, from2, to);
				sa.notifyDataSetChanged();
				lv.setAdapter(sa);
				
				backupThread.setState(BackupThread.STATE_DONE);
			}
		}
	};
	
	/**
	 * The first pass only counts closing message tags, so `msgCount` equals the number of message
	 * elements. If the file has none, or parsing fails before any, a toast is shown and no thread
	 * starts.
	 */
	protected void restoreFile(File f) {
		msgCount = 0;
		try {
			FileInputStream is = new FileInputStream(f);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(is,"utf-8");
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String node = xpp.getName();

				if (eventType == XmlPullParser.START_TAG) {
					// The list wrapper and unnamed start tags are stepped over without further
					// checks.
					if (node.equalsIgnoreCase("") || node.equalsIgnoreCase("list")) {
						xpp.next();
						eventType = xpp.getEventType();
						continue;
					}
					if (node.equalsIgnoreCase("message"))
						;
				} else if (eventType == XmlPullParser.END_TAG) {
					if (node.equalsIgnoreCase("message")) {
						msgCount++;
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
		Log.v(TAG,"Message count: " + msgCount);
		
		if (msgCount == 0) {
			String nomsg = getResources().getString(R.string.tst_rest_empty);
			Toast.makeText(mContext, nomsg, Toast.LENGTH_SHORT).show();
		} else {
			restoreDiag = new ProgressDialog(mContext);
			restoreDiag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			restoreDiag.setMax(msgCount);
			restoreDiag.setMessage(getResources().getString(R.string.tst_rest_diag));
			restoreDiag.setCancelable(false);
			restoreDiag.show();
			// The thread parses the same file again, this time building and inserting rows.
			restoreThread = new RestoreThread(rst_handler, f);
			restoreThread.start();
		}
	}
	
	/**
	 * Turns each message element back into `ContentValues`, inserts it into the SMS provider and
	 * reports progress. It then walks the conversation list to refresh each thread.
	 */
	private class RestoreThread extends Thread {

		int mState,total;
		/**
		 * Conversation listing queried after all inserts to find every thread id.
		 */
		Uri uri_thread = Uri.withAppendedPath(Uri.parse("content://mms-sms/"), "conversations");
		Handler mHandler;
		File f;
		String thread_to_update;

		static final int STATE_DONE = 0;
		static final int STATE_RUNNING = 1;

		RestoreThread(Handler h, File file) {
			mHandler = h;
			f= file;
		}

		@Override
		public void run() {
			mState = STATE_RUNNING;
			total = 0;
			// Reset so progress counts from zero for each restore.
			finished = 0;
						
			Uri uri = Uri.parse("content://sms");
			ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
			ContentValues cv = null;
			
			try {
				FileInputStream is = new FileInputStream(f);
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(is,"utf-8");
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String node = xpp.getName();

					if (eventType == XmlPullParser.START_TAG) {
						if (node.equalsIgnoreCase("") || node.equalsIgnoreCase("list")) {
							xpp.next();
							eventType = xpp.getEventType();
							continue;
						}
						// A new value set begins at each message, with `_id` read from attribute
						// index 0; this depends on `_id` being the first attribute, as
						// `BackupThread` writes it.
						if (node.equalsIgnoreCase("message")) {
							cv = new ContentValues();
							cv.put("_id", xpp.getAttributeValue(0));
						}
						// Only the listed columns are copied; any other element in the file is
						// ignored. `nextText` leaves the parser on the element's end tag, which
						// the next `next()` call steps past.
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
	
					} else if (eventType == XmlPullParser.END_TAG) {
						// A row rejected with a constraint error is logged and skipped, but it
						// still counts toward `finished`, so progress can still reach `msgCount`.
						if (node.equalsIgnoreCase("message")) {
							cvs.add(cv);
							try {
								getActivity().getContentResolver().insert(uri,cv);
							} catch(SQLiteConstraintException e) {
								Log.e(TAG,"Fail! Constraint!");
							}
							finished++;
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
				is.close();
				c = getActivity().
						getContentResolver().query(uri_thread, new String[] { "*" }, null, null, null);
				int count = c.getCount();
				int ccount = c.getColumnCount();
				if (count>0) {
					c.moveToFirst();
					// For each conversation row, `thread_to_update` takes the value of the
					// `thread_id` column, and that id is attached to the placeholder message.
					for (int k = 0; k < count; k++) {
						for (int j = 0; j < ccount; j++) {
							if (c.getColumnName(j).equalsIgnoreCase("thread_id")) {
								thread_to_update = c.getString(j);
							}
						}
						// Insert and immediately delete a placeholder message to refresh the conversation
						ContentValues tcv = new ContentValues();
						tcv.put("address", "");
						tcv.put("date", 1002265663222L);
						tcv.put("read", 1);
						tcv.put("thread_id", thread_to_update);
						tcv.put("body", "some msg");
						Uri msguri = getActivity().getContentResolver().insert(uri,tcv);
						getActivity().getContentResolver().delete(msguri,null,null);
						Log.i("haha","refreshed list"+ k +" count  "+ count+" "+c.getPosition());
						c.moveToNext();
					}
				}
				c.close();

			} catch (IOException ie) {
				ie.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		}//end of run
		public void setState(int state) {
			mState = state;
		}
	}

	/**
	 * Closes the restore dialog once a reported count reaches `msgCount` from the counting pass in
	 * `restoreFile`.
	 */
	final Handler rst_handler = new Handler()	{
		@Override
		public void handleMessage(Message msg) {
			int total = msg.getData().getInt("total");
			restoreDiag.setProgress(total);
			Log.v(TAG,"Handler message get.." + total);
			if(total >= msgCount) {
				restoreDiag.dismiss();
				Log.v(TAG,"Handler message finished..");
				restoreThread.setState(RestoreThread.STATE_DONE);
			}
		}
	};

	/**
	 * Sorts the directory's files with a bubble sort on modified time, then copies their names
	 * into the array returned by `list()`, which is used only as a buffer of matching length. Each
	 * name becomes a one-entry map under "date". For modified times 10, 30 and 20, the resulting
	 * order is 30, 20, 10.
	 */
	private ArrayList<HashMap<String, String>> getFileList() {
		String[] file_list;
		File[] f_list;
		file_list = fd.list();
		f_list = fd.listFiles();
		// Sort newest first by last modified time
		for (int m =1; m<f_list.length; m++) {
			for (int n=0; n < f_list.length-m; n++) {
				if (f_list[n].lastModified() < f_list[n+1].lastModified()) {
					File temp = f_list[n];
					f_list[n] = f_list[n+1];
					f_list[n+1] = temp;
				}
			}
		}
		for (int l=0; l < f_list.length; l++) {
			file_list[l] = f_list[l].getName();
		}
		ArrayList<HashMap<String,String>> fls = new ArrayList<HashMap<String,String>>();
		for (int i = 0; i < file_list.length; i++) {
			files = new HashMap<String, String>();
			files.put("date", file_list[i]);
			fls.add(files);
		}
		return fls;
	}
	/**
	 * Shows an alert with a title, an HTML-formatted white sans-serif body whose links can be
	 * clicked, and an Ok button that closes it.
	 */
	private void showDialog(String title, String text) {	
		TextView diag = new TextView(mContext);
		diag.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		diag.setPadding(20, 0, 20, 0);
		diag.setTextSize(16);
		diag.setTextColor(Color.WHITE);
		diag.setTypeface(Typeface.SANS_SERIF);
		diag.setText(Html.fromHtml(text));
		diag.setMovementMethod(LinkMovementMethod.getInstance());

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setView(diag);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
		});
		builder.create().show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  MenuInflater inflater = getActivity().getMenuInflater();
	  inflater.inflate(R.menu.mn_back_action, menu);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  // `targetView` is the long-pressed row; passing its delete or restore child lets the
	  // handlers locate the row through the tag search.
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  switch (item.getItemId()) {
	    // The menu item ids share their values with the row's view ids, so one constant serves
	    // both.
	    case R.id.del:
	    	deleteHandler(info.targetView.findViewById(R.id.del));
	    	return true;
	    case R.id.restore:
	    	restoreHandler(info.targetView.findViewById(R.id.rst));
	    	return true;
	    default:
	      return super.onContextItemSelected(item);
	  }
	}
	
	public void setupView() {
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			
		}
	}
	
	/**
	 * Reads the backup directory path from default preferences, with a fixed default. When
	 * external storage is not mounted, an error dialog is shown and `fd` and the list are left as
	 * they were.
	 */
	@Override
	public void onResume () {
		super.onResume();
		spref = PreferenceManager.getDefaultSharedPreferences(mContext);
		path = spref.getString("path", "/sdcard/SMSBackup");
		Log.v("",path);
		if (path == null) {
			path = "/sdcard/SMSBackup";
		}
		Log.d("", path);
		if (!Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			String err = getResources().getString(R.string.title_error);
			String nosd = getResources().getString(R.string.title_nosd);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(err);
			builder.setMessage(nosd);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else {
			// `fd` must be set here before any listing, backup, delete or restore can use it.
			fd = new File(path);
			if (!fd.exists()) {
				fd.mkdirs();
				Log.v(TAG, "Directory Created");
			}
			
			flist = getFileList();
			aa = new ArrayAdapter<String>(mContext,
					R.layout.back_file_list, R.id.bdt, fd.list());
			aa.setNotifyOnChange(true);
			
			sa = new SimpleAdapter(mContext, flist,
					R.layout.back_file_list, from2, to);
			// The list is driven by the `SimpleAdapter` over the sorted names.
			lv.setAdapter(sa);
		}

	}
	
}
