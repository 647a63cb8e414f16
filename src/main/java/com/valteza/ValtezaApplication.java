/*
 * Runs once per process before any activity starts: it prepares the app directories, initialises
 * the shared image loader with default settings, and takes the API host from a string resource.
 */
package com.valteza;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valteza.api.impl.AbstractApi;
import com.valteza.mlearning.R;

/**
 * The application: sets up the configuration, the image loader and the server address once,
 * before any screen starts.
 */
public class ValtezaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// This comes first because ValtezaConfig.getInstance() throws IllegalStateException until
		// init has run.
		ValtezaConfig.init(this);
		// Adapters such as CategoryExamsAdapter call ImageLoader.getInstance().displayImage, which
		// needs this init beforehand.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// The server address is a setting (res/values/config.xml); tests and the start command
		// may point AbstractApi at another server afterwards.
		AbstractApi.setHost(getString(R.string.api_host));
	}
}
