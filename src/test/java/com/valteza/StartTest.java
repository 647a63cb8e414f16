package com.valteza;

import android.content.Intent;

import com.valteza.activity.MainActivity;
import com.valteza.activity.StartActivity;
import com.valteza.mlearning.R;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: the splash opens MainActivity, whose two sections show the server's coursewares and exam categories. */
public class StartTest extends AppTestCase {

	@Test
	public void splashOpensMainWithCoursesAndExams() {
		StartActivity splash = start(StartActivity.class, new Intent());
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = start(MainActivity.class, next[0]);
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Fire Extinguisher Basics"));

		main.findViewById(R.id.shell_tab_exam).performClick();
		waitFor(() -> texts(main.getWindow().getDecorView()).contains("Safety Training"));
		List<String> shown = texts(main.getWindow().getDecorView());
		assertTrue(shown.toString(), !shown.contains("Fire Extinguisher Basics"));
	}
}
