/*
 * Stand-in for org.geometerplus.android.fbreader.FBReader, the e-book reader activity of FBReader
 * that ReadBookActivity starts by class name (for a result) with the book's Uri as data. It shows
 * which file it was given (name, path, size) and returns to the caller on back.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class FBReader extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView name = new TextView(this);
		TextView path = new TextView(this);
		TextView size = new TextView(this);
		layout.addView(name);
		layout.addView(path);
		layout.addView(size);
		setContentView(layout);
		// Nothing is parsed or rendered here, unlike the real FBReader, which opens the book at
		// this Uri.
		Uri uri = getIntent().getData();
		File file = uri == null || uri.getPath() == null ? null : new File(uri.getPath());
		path.setText("位置：" + (uri == null ? "" : uri));
		if (file != null && file.isFile()) {
			name.setText("书名：" + file.getName());
			size.setText("大小：" + file.length() + " 字节");
		} else {
			name.setText("没有找到书籍文件");
		}
	}
}
