package com.caltavio.android.splustrial;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.caltavio.android.splustrial.fragment.BackupSmsFragment;

/**
 * The launcher screen: shows BackupSmsFragment and hands the backup rows' button clicks on to it.
 */
public class Home extends FragmentActivity {
	/**
	 * Every click is forwarded to the fragment made in onCreate, because the layout's
	 * android:onClick looks for these methods on the activity.
	 */
	private BackupSmsFragment backupSms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backupSms = new BackupSmsFragment();
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, backupSms).commit();
	}

	// android:onClick of the rows' delete and restore buttons
	public void deleteHandler(View v) {
		backupSms.deleteHandler(v);
	}

	public void restoreHandler(View v) {
		backupSms.restoreHandler(v);
	}
}
