/*
 * Stand-in for org.geometerplus.android.fbreader.FBReader, the e-book reader activity of FBReader
 * that ReadBookActivity starts by class name (for a result) with the book's Uri as data. It shows
 * which file it was given (name, path, size) and returns to the caller on back.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.valteza.mlearning.R;

import java.io.File;

public class FBReader extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comm_fbreader);
		TextView name = (TextView) findViewById(R.id.comm_fbreader_name);
		TextView path = (TextView) findViewById(R.id.comm_fbreader_path);
		TextView size = (TextView) findViewById(R.id.comm_fbreader_size);
		Uri uri = getIntent().getData();
		File file = uri == null || uri.getPath() == null ? null : new File(uri.getPath());
		path.setText(getString(R.string.comm_fbreader_path, uri == null ? "" : uri.toString()));
		if (file != null && file.isFile()) {
			name.setText(getString(R.string.comm_fbreader_name, file.getName()));
			size.setText(getString(R.string.comm_fbreader_size, file.length()));
		} else {
			name.setText(R.string.comm_fbreader_no_file);
		}
	}
}
