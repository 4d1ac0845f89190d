package com.lorvivio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Service;

import com.lorvivio.android.newsplus.BootstrapActivity;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.stubs.news.NewsRss;
import com.lorvivio.stubs.reader.StubExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Stands for: the launcher and the device. Starts the program as the launcher does (BootstrapActivity, which
 * forwards to the phone or, with -Dstart.tablet=true, the tablet home screen) under Robolectric with the
 * stand-in reader extension installed and the news stand-in serving a few stories, taps Sync as a user does and runs the sync service as the device
 * would, then prints the texts the home screen shows and writes a screenshot to target/start-phone.png or
 * target/start-tablet.png. Run by the README's start command, never by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		boolean tablet = Boolean.getBoolean("start.tablet");
		RuntimeEnvironment.setQualifiers(tablet ? "w1280dp-h800dp-xlarge-land" : "w360dp-h640dp-normal-port");
		StubExtension.install(RuntimeEnvironment.getApplication());
		NewsRss.start();
		NewsRss.put("us", "h", "start1", "Council approves the new bridge", "City Times", "http://news.example/bridge", "The vote was 7 to 2.");
		NewsRss.put("us", "h", "start2", "Heat wave expected this weekend", "Weather Desk", "http://news.example/heat", "Temperatures near 100F.");
		NewsRss.put("us", "w", "start3", "Summit ends with a trade deal", "World Report", "http://news.example/summit", "Tariffs fall next year.");

		Activity boot = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
		Intent home = shadowOf(boot).getNextStartedActivity();
		System.out.println("BootstrapActivity started " + home.getComponent().getClassName());

		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(home.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, home).setup().visible().get();
		ShadowLooper.idleMainLooper();

		activity.findViewById(R.id.sync_button).performClick();
		Intent sync = StartedServices.next();
		@SuppressWarnings("unchecked")
		Class<? extends Service> syncClass = (Class<? extends Service>) Class.forName(sync.getComponent().getClassName());
		Service service = Robolectric.buildService(syncClass, sync).create().startCommand(0, 1).get();
		for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();

		View root = activity.getWindow().getDecorView();
		System.out.println("The home screen shows:");
		print(root);

		File png = new File("target/start-" + (tablet ? "tablet" : "phone") + ".png");
		try {
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} catch (Throwable e) {
			System.out.println("No screenshot (" + e + ")");
		}
	}

	private static void print(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text != null && text.toString().trim().length() > 0) System.out.println("  " + text);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
		}
	}
}
