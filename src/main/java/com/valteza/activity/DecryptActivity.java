/*
 * A short-lived step between a courseware list and a viewer. onCreate hands the copy to
 * AsyncHelper. onPreExecute shows a progress dialog that cannot be cancelled, and run either
 * forwards to the target activity or shows a failure toast. Both paths finish this activity, so it
 * never stays on the back stack.
 */
package com.valteza.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.mlearning.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Prepares a downloaded courseware for viewing: copies the file "path" to the temporary file
 * "destPath" off the UI thread, then starts the activity named by "className" with the temporary
 * file's Uri as data and its path as the extra "path", and finishes.
 * <p>The format of protected coursewares is not known here, so the file is copied as it is.</p>
 */
public class DecryptActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String className = getIntent().getStringExtra("className");
		final String path = getIntent().getStringExtra("path");
		final String destPath = getIntent().getStringExtra("destPath");

		AsyncHelper.getInstance().async(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				copy(new File(path), new File(destPath));
				return Boolean.TRUE;
			}
		}, new AsyncHelper.UIRunnable<Boolean>() {
			private ProgressDialog progressDialog;

			@Override
			public void onPreExecute() {
				// The dialog is indeterminate and not cancelable, so back cannot dismiss it while
				// the copy runs; run is what always closes it.
				progressDialog = ProgressDialog.show(DecryptActivity.this, null,
						getString(R.string.shell_decrypting), true, false);
			}

			@Override
			public void run(Boolean done) {
				progressDialog.dismiss();
				// AsyncHelper delivers null when the copy threw.
				if (done != null && done) {
					Intent intent = new Intent();
					// setClassName with this context uses this app's package, so className has to
					// name an activity of this app.
					intent.setClassName(DecryptActivity.this, className);
					intent.setData(Uri.fromFile(new File(destPath)));
					// The path extra uses VideoPlayActivity's key, whatever the target class is.
					intent.putExtra(VideoPlayActivity.PATH, destPath);
					startActivity(intent);
				} else {
					Toast.makeText(DecryptActivity.this, R.string.shell_decrypt_failed,
							Toast.LENGTH_LONG).show();
				}
				finish();
			}
		});
	}

	private static void copy(File src, File dest) throws IOException {
		File dir = dest.getParentFile();
		// Missing parent directories are created first. If mkdirs fails, the IOException ends the
		// copy and run does not receive TRUE.
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				int len;
				// read returns -1 at end of file, and the > 0 test stops there. Each pass writes
				// exactly the len bytes just read, so a short last block, such as 100 of 8192, is
				// not padded.
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				// The nested finally blocks close the output before the input, and they close the
				// input even when opening the output throws.
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
