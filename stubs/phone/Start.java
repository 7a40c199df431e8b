package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the phone's launcher: mounts the SD card, installs the SMS store and SMS service,
 * points the "path" preference at the backup folder (system property "folder", default target/SMSBackup),
 * starts the manifest's launcher activity and prints the text that its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static SmsProvider phone(File folder) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SmsProvider store = Robolectric.setupContentProvider(SmsProvider.class, "sms");
		ShadowContentResolver.registerProviderInternal("mms-sms", store);
		// The phone's SMS service, which SmsManager.divideMessage asks for the subscription to use.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
		folder.mkdirs();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("path", folder.getAbsolutePath()).commit();
		return store;
	}

	public static Activity launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void start() throws ClassNotFoundException {
		SmsProvider store = phone(new File(System.getProperty("folder", "target/SMSBackup")));
		print(launch().getWindow().getDecorView());
		store.shutdown();
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
