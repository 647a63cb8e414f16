/*
 * Calls the static FileUtils helpers on a scratch folder under the app's files directory and
 * checks sizes, names, moves and deletes. The database test writes a version-1 SyncTaskInfo table
 * straight to the file the app uses, so the first call through SyncTaskManager has to open and
 * upgrade it. It then reopens the file read-only to check the version and the columns.
 */
package com.valteza.course;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valteza.AppTestCase;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.SyncTaskManager;
import com.valteza.tools.FileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** FileUtils' helpers, and the upgrade of a version-1 database (SyncTaskInfo gets createTime and updateTime). */
public class FilesAndDatabaseTest extends AppTestCase {

	@Test
	public void fileHelpers() throws Exception {
		File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fu");
		String path = base + "/a/b/c.d.mp4";
		assertTrue(FileUtils.createFile(path, true));
		// Calling createFile again on a path that already exists returns false.
		assertFalse(FileUtils.createFile(path, false));
		byte[] data = new byte[1500];
		// One non-zero byte lets the toBytes comparison tell real content apart from an empty
		// buffer of the same length.
		data[7] = 7;
		Files.write(new File(path).toPath(), data);
		assertEquals(1500, FileUtils.getFileSize(path));
		// The folder's size is the sum of the files under it, here only the 1500-byte file.
		assertEquals(1500, FileUtils.getDirSize(new File(base, "a/b")));
		assertArrayEquals(data, FileUtils.toBytes(new ByteArrayInputStream(data)));

		String moved = FileUtils.moveFile(path, base + "/m");
		assertEquals(new File(base, "m/c.d.mp4").getAbsolutePath(), moved);
		assertTrue(FileUtils.checkFileExists(moved) && !FileUtils.checkFileExists(path) && !FileUtils.checkFileExists(""));
		// moveFile returns an empty string when the source is gone or is already the destination.
		assertEquals("", FileUtils.moveFile(path, base + "/m"));
		assertEquals("", FileUtils.moveFile(moved, moved));
		assertEquals("c.d.mp4", FileUtils.getFileName(moved));
		assertEquals("c.d", FileUtils.getFileNameWithoutSuffix(moved));
		assertEquals("mp4", FileUtils.getFileSuffix(moved));
		// A name that only starts with a dot has no suffix.
		assertEquals("", FileUtils.getFileSuffix("/x/.nomedia"));
		assertEquals("c.epub", FileUtils.replaceEndWith("c.mp4", ".epub"));
		// Only the part after the last dot is replaced, and dots in folder names are kept.
		assertEquals("a.b/c.d.epub", FileUtils.replaceEndWith("a.b/c.d.mp4", ".epub"));

		assertTrue(FileUtils.deleteFile(base.getPath()));
		assertFalse(base.exists());
		// Deleting a path that no longer exists still returns true.
		assertTrue(FileUtils.deleteFile(base.getPath()));
	}

	@Test
	public void sizeFormats() {
		// getFileSize drops needless decimals (1536 / 1024 = 1.5K, and exactly 3M), while
		// formatFileSize always gives two. 5 * 1048576 + 262144 bytes is 5.25 MB, because 262144
		// is a quarter of 1048576.
		assertEquals("0", FileUtils.getFileSize(0L));
		assertEquals("1.5K", FileUtils.getFileSize(1536L));
		assertEquals("3M", FileUtils.getFileSize(3 * 1048576L));
		assertEquals("512.00B", FileUtils.formatFileSize(512));
		assertEquals("1.50KB", FileUtils.formatFileSize(1536));
		assertEquals("5.25MB", FileUtils.formatFileSize(5 * 1048576L + 262144));
		assertEquals("2.00G", FileUtils.formatFileSize(2 * 1073741824L));
	}

	@Test
	public void version1DatabaseIsUpgraded() {
		File file = RuntimeEnvironment.getApplication().getDatabasePath("valteza.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE SyncTaskInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, id VARCHAR, name VARCHAR,"
				+ " state INTEGER, progress INTEGER, className VARCHAR, param VARCHAR)");
		// The row sets only four columns and leaves the rest null; the upgrade must keep it
		// anyway.
		db.execSQL("INSERT INTO SyncTaskInfo (id, name, state, progress) VALUES ('{}', 'Old task', 3, 100)");
		db.setVersion(1);
		db.close();

		// The manager's first access opens the database, which runs the upgrade from version 1.
		List<SyncTaskInfo> tasks = SyncTaskManager.getInstance(RuntimeEnvironment.getApplication()).getAllSyncTaskInfo();
		assertEquals(1, tasks.size());
		assertEquals("Old task", tasks.get(0).name);
		assertEquals(100, tasks.get(0).progress);

		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(2, db.getVersion());
		List<String> columns = new ArrayList<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(SyncTaskInfo)", null);
		while (c.moveToNext()) {
			columns.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		db.close();
		assertTrue(columns.toString(), columns.contains("createTime") && columns.contains("updateTime"));
	}
}
