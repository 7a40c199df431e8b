/*
 * Opens BackupActivity on a prepared phone and picks each options-menu item in turn, checking that
 * help and about each open an alert whose title is the item's menu string and whose body is the
 * matching string rendered from HTML.
 */
package com.caltavio.android.splustrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Html;
import android.view.Window;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import phone.Start;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void helpAndAboutOpenTheirDialogsFromTheOptionsMenu() {
		Start.phone(tmp.getRoot());
		BackupActivity activity = Robolectric.setupActivity(BackupActivity.class);
		// Each row holds the menu item id, the expected title string and the expected body string.
		int[][] items = { { R.id.help, R.string.menu_help, R.string.help_back },
				{ R.id.about, R.string.menu_about, R.string.about } };
		for (int[] item : items) {
			// The action returns true when the activity handles the item.
			assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item[0], 0));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(item[1]), shadowOf(dialog).getTitle().toString());
			// The body is compared as plain text, so the resource's markup is rendered through
			// Html.fromHtml first.
			assertEquals(Html.fromHtml(activity.getString(item[2])).toString(),
					((TextView) shadowOf(dialog).getView()).getText().toString());
		}
	}
}
