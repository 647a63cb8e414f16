/*
 * Downloads a URL with an HTTP GET into a local file and reports progress through the shared
 * SyncTaskInfo. execute creates the target directory, opens the connection with fixed timeouts,
 * and rejects any status other than 200. It then copies the body in 8 KB chunks, updating
 * info.progress and calling onProgress whenever the whole percentage changes. Streams and the
 * connection are always released in nested finally blocks, including on an early return after an
 * interrupt.
 */
package com.valteza.comm.sync.imp.synctask.paramBean;

import android.content.Context;

import com.valteza.comm.sync.ParamBean;
import com.valteza.comm.sync.SyncTaskInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A sync task that downloads url into the file destPath.
 */
public class DownloadParamBean extends ParamBean {
	/**
	 * Both timeouts are in milliseconds: 15 s to connect and 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private String url;
	private String destPath;

	public DownloadParamBean() {
	}

	public DownloadParamBean(String url, String destPath) {
		this.url = url;
		this.destPath = destPath;
	}

	public String getDestPath() {
		return destPath;
	}

	/**
	 * HTTP GET of url into destPath (its directory is created). info.progress follows the bytes
	 * received when the server gives the length. Stops early, returning false, when the thread is
	 * interrupted; throws IOException on a status other than 200 or an I/O error.
	 */
	@Override
	public boolean execute(Context context, SyncTaskInfo info, Runnable onProgress) throws Exception {
		File dest = new File(destPath);
		File dir = dest.getParentFile();
		// A path with no parent directory skips creation; otherwise an existing directory is
		// accepted and a failed mkdirs aborts before any network work.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			// getResponseCode performs the request, so the timeouts must be set before it.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			// getContentLength gives -1 when the server sends no length, which makes the total > 0
			// check below skip all progress updates.
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				long received = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					// The interrupt check runs once per chunk, so a stop takes effect within one
					// read; the finally blocks still close both streams and disconnect.
					if (Thread.currentThread().isInterrupted()) {
						return false;
					}
					out.write(buffer, 0, n);
					received += n;
					if (total > 0) {
						// Progress is capped at 99, so this loop never reports 100; for example
						// 4096 of 10000 bytes gives 40. onProgress fires only when that integer
						// changes, not once per chunk.
						int progress = (int) Math.min(99, received * 100 / total);
						if (progress != info.progress) {
							info.progress = progress;
							onProgress.run();
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		// An interrupt that arrives after the last chunk still makes the result false.
		return !Thread.currentThread().isInterrupted();
	}
}
