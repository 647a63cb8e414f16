/*
 * Holds the app's two working directories as a process-wide singleton. init picks a base
 * directory, creates the cache and courseware folders under it and stores their absolute paths in
 * a new instance. getInstance hands that instance out and throws before init has run. Both paths
 * are fixed once the instance is built.
 */
package com.valteza;

import android.content.Context;

import java.io.File;

/**
 * The app's directories. init(Context) is called once by the Application class; getInstance()
 * works from then on.
 */
public class ValtezaConfig {
	private static ValtezaConfig instance;

	private final String cachePath;
	private final String coursewareDownloadPath;

	private ValtezaConfig(String cachePath, String coursewareDownloadPath) {
		this.cachePath = cachePath;
		this.coursewareDownloadPath = coursewareDownloadPath;
	}

	/**
	 * Sets up the directories under the app's external files directory, or under its internal
	 * files directory when there is no usable external storage, and creates them.
	 */
	public static synchronized void init(Context context) {
		File base = context.getExternalFilesDir(null);
		// The external directory is used only if it already is a directory or mkdirs succeeds. A
		// null result, which is what getExternalFilesDir gives when storage is unavailable, or a
		// directory that cannot be created falls back to internal storage.
		if (base == null || !(base.isDirectory() || base.mkdirs())) {
			base = context.getFilesDir();
		}
		File cache = new File(base, "cache");
		File download = new File(base, "courseware");
		// The mkdirs results are ignored. mkdirs returns false both when the directory already
		// exists and when creation fails, so a failure only shows later, when files are written.
		cache.mkdirs();
		download.mkdirs();
		// Only the download path gets a trailing separator, so callers can append a file name
		// directly, as in .../courseware/ plus the name.
		instance = new ValtezaConfig(cache.getAbsolutePath(), download.getAbsolutePath() + File.separator);
	}

	public static synchronized ValtezaConfig getInstance() {
		if (instance == null) {
			throw new IllegalStateException("ValtezaConfig.init(Context) has not been called");
		}
		return instance;
	}

	/**
	 * The directory of temporary files (it exists; no separator at the end).
	 */
	public String getCachePath() {
		return cachePath;
	}

	/**
	 * The directory of downloaded coursewares, ending with a separator.
	 */
	public String getCoursewareDownloadPath() {
		return coursewareDownloadPath;
	}
}
