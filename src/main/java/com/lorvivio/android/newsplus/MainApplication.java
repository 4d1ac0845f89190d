/*
 * Gives the image loader singleton its default configuration in Application.onCreate, which runs
 * before any activity, service or receiver, so later getInstance() callers find it initialised.
 */
package com.lorvivio.android.newsplus;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the image loader once per process, before any screen, widget or service shows an icon.
 */
public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
