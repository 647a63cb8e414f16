/*
 * Launches one screen of the app under Robolectric and dumps it. With no start property it runs
 * StartActivity, waits for the activity that one starts and opens MainActivity with that intent.
 * Otherwise it starts the named activity, or hosts the named class in ContainerActivity with
 * arguments from -Dargs. After letting background work run for three seconds, it prints the
 * visible texts and draws the window into a PNG.
 */
package com.valteza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.valteza.activity.ContainerActivity;
import com.valteza.activity.MainActivity;
import com.valteza.activity.StartActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command of the README (not part of the test run): starts the app under Robolectric against the
 * replacement server, prints the texts on the screen and saves target/screen.png.
 * -Dstart=CLASS starts that activity, or that fragment in ContainerActivity; -Dargs=key=value,... fill its
 * bundleExtra1 (numbers as int).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart extends AppTestCase {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("start", "");
		Activity shown;
		if (name.isEmpty()) {
			start(StartActivity.class, new Intent());
			Intent[] next = new Intent[1];
			// The lambda stores each intent in the one-element array as it checks it, because a
			// lambda cannot assign a local variable. waitFor fails after 15 seconds if
			// StartActivity never starts another activity.
			waitFor(() -> (next[0] = nextStarted()) != null);
			shown = start(MainActivity.class, next[0]);
		} else {
			Class<?> cls = Class.forName(name);
			Intent intent = new Intent();
			if (Activity.class.isAssignableFrom(cls)) {
				intent.setClassName(RuntimeEnvironment.getApplication(), name);
				shown = start(cls.asSubclass(Activity.class), intent);
			} else {
				intent.putExtra("className", name);
				intent.putExtra("bundleExtra1", arguments(System.getProperty("args", "")));
				shown = start(ContainerActivity.class, intent);
			}
		}
		settle(3000);
		View root = shown.getWindow().getDecorView();
		System.out.println("== " + shown.getClass().getName());
		for (String text : texts(root)) {
			System.out.println(text);
		}
		// The bitmap takes the decor view's laid-out size, which the screen qualifiers on the
		// class determine.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	private static Bundle arguments(String args) {
		Bundle bundle = new Bundle();
		// For example, "id=12,title=News,x" gives int id 12 and string title "News". "x" has no
		// "=" and is dropped, a value keeps everything after the first "=", and an empty property
		// gives an empty bundle.
		for (String pair : args.split(",")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				// Only an optional minus sign followed by digits counts as a number. "1.5" and
				// "+3" stay strings, and digits beyond the int range make parseInt throw.
				if (kv[1].matches("-?\\d+")) {
					bundle.putInt(kv[0], Integer.parseInt(kv[1]));
				} else {
					bundle.putString(kv[0], kv[1]);
				}
			}
		}
		return bundle;
	}
}
