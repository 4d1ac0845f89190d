package com.lorvivio.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CoreIntentChooserDialogTest {

	private static void installShareTarget(ShadowPackageManager spm, String packageName, String activityName, String label) throws Exception {
		ActivityInfo ai = spm.addActivityIfNotPresent(new ComponentName(packageName, activityName));
		ai.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		spm.addIntentFilterForActivity(new ComponentName(packageName, activityName), filter);
	}

	@Test
	public void listsTheShareAppsAndSendsToThePickedOne() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowPackageManager spm = shadowOf(activity.getPackageManager());
		installShareTarget(spm, "org.example.mail", "org.example.mail.Compose", "Mail");
		installShareTarget(spm, "org.example.notes", "org.example.notes.NewNote", "Notes");
		// answers another intent only
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		spm.addActivityIfNotPresent(viewer);
		spm.addIntentFilterForActivity(viewer, new IntentFilter(Intent.ACTION_VIEW));

		final String[] ready = new String[1];
		IntentChooserDialog dialog = new IntentChooserDialog(activity, "Title", "Text", new IntentChooserDialog.ReadyListener() {
			@Override
			public void ready(Context context, String componentName, boolean setDefault) {
				ready[0] = componentName + " " + setDefault;
			}
		});
		dialog.show();
		assertEquals(dialog, ShadowDialog.getLatestDialog());

		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(list.getAdapter());
		assertEquals(2, list.getAdapter().getCount());
		TextView second = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.name);
		assertEquals("Notes", second.getText().toString());

		((CheckBox) dialog.findViewById(R.id.default_check)).performClick();
		list.performItemClick(null, 1, 1);

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(new ComponentName("org.example.notes", "org.example.notes.NewNote"), sent.getComponent());
		assertEquals("Title", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("org.example.notes.NewNote true", ready[0]);
		assertFalse(dialog.isShowing());
	}
}
