package com.lorvivio.stubs.reader;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stands for: installing the reader extension app on the device. Registers StubReaderExtension and
 * StubLoginActivity in Robolectric's package manager as package com.lorvivio.stubs.reader, with the
 * extension intent filter and meta-data (protocolVersion, loginActivity, settingsActivity, description,
 * extraFeatures) that ExtensionManager reads, binds the service to its component, starts the feed server
 * and gives the extension an empty account.
 */
public final class StubExtension {

	public static final String PACKAGE = "com.lorvivio.stubs.reader";
	public static final String ACTION = "com.lorvivio.android.reader.api.Extension";
	public static final ComponentName SERVICE = new ComponentName(PACKAGE, StubReaderExtension.class.getName());
	public static final ComponentName LOGIN = new ComponentName(PACKAGE, StubLoginActivity.class.getName());
	public static final String TITLE = "Stub Reader";

	private StubExtension() {
	}

	public static ComponentName install(Application app) {
		StubReaderStore.reset();
		StubFeedServer.clear();
		StubFeedServer.start();

		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = PACKAGE;
		ai.name = TITLE;
		ai.nonLocalizedLabel = TITLE;

		Bundle meta = new Bundle();
		meta.putInt("protocolVersion", 1);
		meta.putString("description", "Reads RSS and Atom feeds");
		meta.putString("loginActivity", ".StubLoginActivity");
		meta.putString("settingsActivity", ".StubLoginActivity");
		meta.putString("extraFeatures", "deletableItem");

		ServiceInfo si = new ServiceInfo();
		si.packageName = PACKAGE;
		si.name = SERVICE.getClassName();
		si.applicationInfo = ai;
		si.exported = true;
		si.metaData = meta;
		si.nonLocalizedLabel = TITLE;

		ActivityInfo login = new ActivityInfo();
		login.packageName = PACKAGE;
		login.name = LOGIN.getClassName();
		login.applicationInfo = ai;
		login.exported = true;

		PackageInfo pi = new PackageInfo();
		pi.packageName = PACKAGE;
		pi.applicationInfo = ai;

		ShadowPackageManager spm = Shadows.shadowOf(app.getPackageManager());
		spm.installPackage(pi);
		spm.addOrUpdateService(si);
		spm.addOrUpdateActivity(login);
		spm.addIntentFilterForService(SERVICE, new IntentFilter(ACTION));

		// The binder is the service's own local Stub, so the app's calls run as plain Java calls
		// in the test's own process and thread, not as binder transactions into another process as
		// they would on a device.
		IBinder binder = Robolectric.setupService(StubReaderExtension.class).onBind(new Intent(ACTION).setComponent(SERVICE));
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, binder);
		return SERVICE;
	}
}
