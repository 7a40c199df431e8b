package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's SMS store, which Robolectric lacks: content://sms (the messages) and
 * content://mms-sms/conversations (one row per thread) on an in-memory SQLite database.
 */
public class SmsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, address TEXT UNIQUE)");
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
				+ " date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
				+ " protocol INTEGER, subject TEXT, body TEXT, locked INTEGER DEFAULT 0)");
		db.execSQL("CREATE VIEW conversations AS"
				+ " SELECT thread_id, COUNT(*) AS message_count FROM sms GROUP BY thread_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = "mms-sms".equals(uri.getAuthority()) ? "conversations" : "sms";
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** A message with no thread_id joins its address's thread, or a new one. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		if (!values.containsKey("thread_id")) {
			ContentValues thread = new ContentValues();
			thread.put("address", values.getAsString("address"));
			db.insertWithOnConflict("threads", null, thread, SQLiteDatabase.CONFLICT_IGNORE);
			values.put("thread_id", DatabaseUtils.longForQuery(db,
					"SELECT _id FROM threads WHERE address = ?", new String[] { thread.getAsString("address") }));
		}
		// A row whose _id is taken throws SQLiteConstraintException, as on a phone.
		return ContentUris.withAppendedId(uri, db.insertOrThrow("sms", null, values));
	}

	/** content://sms/<id> deletes that message; content://sms deletes what the selection picks. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!uri.getPathSegments().isEmpty()) {
			selection = "_id = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return db.delete("sms", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update throws in this stub, whereas the phone's SMS store accepts updates.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every uri, unlike the phone's store, which names a MIME type.
		return null;
	}

	@Override
	public void shutdown() {
		db.close();
	}
}
