/*
 * Tests the user service and the profile screens under Robolectric against the stub server.
 * FakeMedia answers the camera's media scan and is registered before each test. pick answers the
 * face dialog's camera or album request with a noise JPEG made by jpeg, then waits for the upload
 * toast, and get fetches bytes back from the server to compare with files on disk. received reads
 * the behaviour rows the server was sent, and shown measures the face image to tell the server's
 * small picture from an uploaded one. The tests cover profile edits and their failures, the
 * batched behaviour upload, downloads, sign-up, password reset, name checks and the user list.
 */
package com.valteza.user;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.valteza.AppTestCase;
import com.valteza.ValtezaConfig;
import com.valteza.activity.ContainerActivity;
import com.valteza.activity.MainActivity;
import com.valteza.activity.StartActivity;
import com.valteza.api.bean.app.AppVersionResult;
import com.valteza.api.bean.user.UserDataResult;
import com.valteza.api.bean.user.UserListResult;
import com.valteza.api.impl.AbstractApi;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.fragment.EditUserInfoFragment;
import com.valteza.fragment.LoginFragment;
import com.valteza.fragment.RenameFragment;
import com.valteza.mlearning.R;
import com.valteza.service.UserService;
import com.valteza.service.impl.AbstractUserService;
import com.valteza.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static com.valteza.user.UserTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The profile, the behaviour log, the app download and the other user calls. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command runs: decoding pictures then needs java.io opened
public class UserServiceTest extends AppTestCase {

	/** Android scans a file:// camera output through the "media" provider; the file stays the output. */
	public static class FakeMedia extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * The arg string is taken as a file path and handed back as a file Uri under EXTRA_STREAM;
		 * the method name and the extras are ignored.
		 */
		public Bundle call(String m, String a, Bundle b) {
			Bundle r = new Bundle();
			r.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(a)));
			return r;
		}
		/**
		 * The other operations do nothing: queries return null and changes report zero rows.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void media() {
		// Registered before every test, so the authority exists whenever a camera result is
		// scanned.
		Robolectric.setupContentProvider(FakeMedia.class, "media");
	}

	static void jpeg(File f, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// The fixed seed gives the same pixels on every run, and random noise compresses poorly as
		// JPEG, which keeps a 1200 × 900 picture above the 256 KB the first profile test expects.
		Random r = new Random(7);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, r.nextInt());
		ImageIO.write(img, "jpg", f);
	}

	static byte[] get(String url) throws Exception {
		// Reads the whole response body; try-with-resources closes the stream even if reading
		// fails.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Answers the camera or album request with the picture the test makes. */
	static File pick(ContainerActivity p, int source, int w, int h) throws Exception {
		p.findViewById(R.id.menu_face).performClick();
		// The dialog row chosen by source, camera or album, starts the request that is answered
		// below.
		ShadowDialog.getLatestDialog().findViewById(source).performClick();
		ShadowActivity.IntentForResult req = shadowOf(p).getNextStartedActivityForResult();
		File shot;
		Intent data = null;
		// The camera request carries its output path in EXTRA_OUTPUT, so the picture is written
		// there; the album answer instead carries the file's Uri as result data.
		if (source == R.id.tv_takePicture) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
			shot = new File(((Uri) req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		} else {
			shot = new File(p.getCacheDir(), "album.jpg");
			data = new Intent().setData(Uri.fromFile(shot));
		}
		jpeg(shot, w, h);
		// Clearing old toasts lets the wait below see only the one the upload raises.
		ShadowToast.reset();
		shadowOf(p).receiveResult(req.intent, Activity.RESULT_OK, data);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		return shot;
	}

	@Test
	public void profileShowsTheUserAndChangesFaceNameAndSex() throws Exception {
		MainActivity main = start(MainActivity.class, new Intent());
		AbstractUserService users = AbstractUserService.newInstance(main);
		users.login("demo", "demo123");
		// The profile opens after the login above, so it shows the logged-in user's name, sex and
		// area.
		ContainerActivity p = fromMenu(main, R.id.shell_menu_profile, EditUserInfoFragment.class);
		assertEquals(Arrays.asList("demo", "Demo User", "男", "Valteza Training"), Arrays.asList(text(p, R.id.tv_username),
				text(p, R.id.tv_name), text(p, R.id.tv_sex), text(p, R.id.tv_area)));

		ImageView face = (ImageView) p.findViewById(R.id.iv_face);
		waitFor(() -> shown(face) == 20); // the server's 16 px picture, padded
		// A 1200 × 900 shot is cropped to a square of its shorter side, 900 × 900, in the IMG_WS_
		// file; that file exceeds 256 KB, so the server gets the compressed IMG_WS_YS_ copy.
		File shot = pick(p, R.id.tv_takePicture, 1200, 900);
		File crop = new File(shot.getParent(), shot.getName().replace("IMG_", "IMG_WS_"));
		File small = new File(shot.getParent(), shot.getName().replace("IMG_", "IMG_WS_YS_"));
		assertTrue(crop.length() > 256 * 1024);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(crop.getPath(), o);
		assertEquals(900, o.outWidth);
		assertEquals(900, o.outHeight);
		String pic = users.getCurrentUser().picUrl;
		// The server stores faces under /files/face/ with a name that starts with the user's id,
		// which is 1 for this user.
		assertTrue(pic, pic.startsWith(server.getHost() + "/files/face/1-"));
		assertArrayEquals(Files.readAllBytes(small.toPath()), get(pic));
		// Once the upload lands, the image view shows the new, wider picture.
		waitFor(() -> shown(face) > 20);

		p.findViewById(R.id.menu_name).performClick();
		// Renaming goes through a RenameFragment screen that is started for a result.
		ShadowActivity.IntentForResult req = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(RenameFragment.class.getName(), req.intent.getStringExtra("className"));
		ContainerActivity rn = start(ContainerActivity.class, req.intent);
		assertEquals("Demo User", text(rn, R.id.user_rename_name));
		// The spaces around the new name are trimmed before it is saved and shown.
		type(rn, R.id.user_rename_name, " Ann ");
		rn.findViewById(R.id.user_rename_save).performClick();
		waitFor(rn::isFinishing);
		// Handing the rename screen's result code and intent back to the profile is what makes it
		// show the new name.
		shadowOf(p).receiveResult(req.intent, shadowOf(rn).getResultCode(), shadowOf(rn).getResultIntent());
		assertEquals("Ann", text(p, R.id.tv_name));

		p.findViewById(R.id.menu_sex).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.woman).performClick();
		// Choosing the woman option saves at once; the server then reports sex 2 and still has the
		// new name.
		waitFor(() -> "女".equals(text(p, R.id.tv_sex)));
		UserDataResult d = users.getUserData();
		assertEquals(2, d.sex);
		assertEquals("Ann", d.name);
	}

	@Test
	public void profileAlbumPictureUnder256KbIsUploadedUncompressedAndFailuresChangeNothing() throws Exception {
		ContainerActivity p = start(ContainerActivity.class, new Intent().putExtra("className", EditUserInfoFragment.class.getName()));
		// Before any login the face shows the bundled drawable.
		assertEquals(R.drawable.face, shadowOf(((ImageView) p.findViewById(R.id.iv_face)).getDrawable()).getCreatedFromResId());
		AbstractUserService users = AbstractUserService.newInstance(p);
		users.login("demo", "demo123");
		// A 300 × 200 album picture stays under 256 KB, so only the IMG_WS_ crop is made and
		// uploaded byte for byte.
		File shot = pick(p, R.id.tv_photoAlbum, 300, 200);
		String crop = null;
		// The cache folder is scanned for the crop; the assert below rules out the compressed
		// IMG_WS_YS_ name.
		for (File f : new File(ValtezaConfig.getInstance().getCachePath()).listFiles())
			if (f.getName().startsWith("IMG_WS_"))
				crop = f.getPath();
		assertFalse(crop, crop.contains("IMG_WS_YS_"));
		assertArrayEquals(Files.readAllBytes(new File(crop).toPath()), get(users.getCurrentUser().picUrl));

		// a cancelled camera uploads nothing; a failed upload and a failed rename say so
		String pic = users.getCurrentUser().picUrl;
		p.findViewById(R.id.menu_face).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_takePicture).performClick();
		ShadowActivity.IntentForResult req = shadowOf(p).getNextStartedActivityForResult();
		ShadowToast.reset();
		// A cancelled camera ends the flow with no upload and no toast.
		shadowOf(p).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
		settle(300);
		assertNull(ShadowToast.getTextOfLatestToast());
		// With the server stopped, the album upload fails, says so, and leaves the user's picUrl
		// as it was.
		server.stop();
		ShadowToast.reset();
		p.findViewById(R.id.menu_face).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_photoAlbum).performClick();
		req = shadowOf(p).getNextStartedActivityForResult();
		shadowOf(p).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
		waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(pic, users.getCurrentUser().picUrl);
		ContainerActivity rn = start(ContainerActivity.class, new Intent().putExtra("className", RenameFragment.class.getName()));
		// A name of only spaces is refused before any request, so the toast is checked without
		// waiting.
		type(rn, R.id.user_rename_name, " ");
		rn.findViewById(R.id.user_rename_save).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		// A valid name sent while the server is down fails the update, and the rename screen stays
		// open.
		type(rn, R.id.user_rename_name, "Bob");
		rn.findViewById(R.id.user_rename_save).performClick();
		waitFor(() -> "更新失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(rn.isFinishing());
	}

	@SuppressWarnings("unchecked")
	static List<JsonObject> received(StubServer s) throws Exception {
		// StubServer keeps the behaviour rows it was sent in a private field named behaviours,
		// which is read here by reflection.
		Field f = StubServer.class.getDeclaredField("behaviours");
		f.setAccessible(true);
		return (List<JsonObject>) f.get(s);
	}

	@Test
	public void theTenthBehaviourStartsTheUploadWhichSendsAndDeletesTheRows() throws Exception {
		StartActivity a = start(StartActivity.class, new Intent()); // logs the install
		UserService users = AbstractUserService.newInstance(a);
		users.login("demo", "demo123");
		// The install row and these 8 rows make 9 local rows, one short of an upload, so the
		// server has received nothing yet.
		for (int k = 2; k < 10; k++)
			users.saveUserOperate("EXAM", "e" + k);
		settle(300);
		assertEquals(9, rows(a).size());
		assertTrue(received(server).isEmpty());
		// The tenth row starts the upload; all ten rows reach the server in order and are then
		// deleted locally.
		users.saveUserOperate("COURSEWARE_WATCH", "201");
		waitFor(() -> rows(a).isEmpty());
		List<JsonObject> got = received(server);
		assertEquals(10, got.size());
		// The install row was logged before the login, with behaviour "0" and user id -1; rows
		// logged after it carry user id 1 and the app's version name.
		assertEquals("0", got.get(0).get("behavior").getAsString());
		assertEquals("-1", got.get(0).get("userId").getAsString());
		assertEquals("201", got.get(9).get("content").getAsString());
		assertEquals("1", got.get(9).get("userId").getAsString());
		assertEquals("V1.0", got.get(9).get("versionName").getAsString());
		// SyncTaskHelper is looked up as the synctask_service system service; its first task is
		// the upload, which ends in STOP.
		SyncTaskHelper tasks = (SyncTaskHelper) a.getSystemService("synctask_service");
		waitFor(() -> tasks.getAllSyncTaskInfo().get(0).state == SyncTask.State.STOP.getValue());

		// a failed upload keeps the rows; the next log starts the same task again, which sends them all
		server.stop();
		// With the server stopped, the tenth of these rows starts the upload again; it ends in
		// ERROR and all ten rows are kept.
		for (int k = 0; k < 10; k++)
			users.saveUserOperate("EXAM", "f" + k);
		waitFor(() -> tasks.getAllSyncTaskInfo().get(0).state == SyncTask.State.ERROR.getValue());
		assertEquals(10, rows(a).size());
		server = StubServer.start();
		AbstractApi.setHost(server.getHost());
		// One more row, 11 in all, restarts the same task, which sends every row; the task list
		// still holds a single task.
		users.saveUserOperate("EXAM", "f10");
		waitFor(() -> rows(a).isEmpty());
		assertEquals(11, received(server).size());
		assertEquals(1, tasks.getAllSyncTaskInfo().size());
	}

	@Test
	public void versionCheckAndDownloadAppFetchTheApkAndTheReceiverOpensTheInstaller() throws Exception {
		ContainerActivity a = start(ContainerActivity.class, new Intent().putExtra("className", LoginFragment.class.getName()));
		UserService users = AbstractUserService.newInstance(a);
		// The server offers version 1.1 to a client at 1.0.
		AppVersionResult v = users.checkAppVersion("1.0");
		assertEquals("1.1", v.versionName);
		File apk = new File(a.getCacheDir(), "mlearning.apk");
		// Downloading an .apk ends with an ACTION_VIEW intent for the package installer on the
		// saved file, whose bytes match the server's.
		users.downloadAPP(v.url, apk.getPath());
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted()) != null);
		assertEquals(Intent.ACTION_VIEW, next[0].getAction());
		assertEquals("application/vnd.android.package-archive", next[0].getType());
		assertEquals(Uri.fromFile(apk), next[0].getData());
		assertArrayEquals(get(v.url), Files.readAllBytes(apk.toPath()));

		// another file type is downloaded without the installer; a failed download opens nothing
		File mp4 = new File(a.getCacheDir(), "x.mp4");
		users.downloadAPP(server.getHost() + "/files/courseware/201.mp4", mp4.getPath());
		SyncTaskHelper tasks = (SyncTaskHelper) a.getSystemService("synctask_service");
		// Each downloadAPP call adds a sync task, so this second call is task 1; it ends in STOP
		// with the file written.
		waitFor(() -> tasks.getAllSyncTaskInfo().get(1).state == SyncTask.State.STOP.getValue());
		assertTrue(mp4.length() > 0);
		server.stop();
		users.downloadAPP(v.url, apk.getPath());
		// With the server stopped, the third download, task 2, ends in ERROR and opens no
		// installer.
		waitFor(() -> tasks.getAllSyncTaskInfo().get(2).state == SyncTask.State.ERROR.getValue());
		settle(200);
		assertNull(nextStarted());
	}

	@Test
	public void signUpWithSmsCodeResetPasswordCheckNameAndUserList() {
		Map<String, String> codes = new HashMap<String, String>();
		Logger log = Logger.getLogger("com.valteza.stubserver.StubServer");
		// The stub server logs each SMS code it sends; this handler stores each code under the
		// text before the colon, which is the phone number followed by "type" and the code type.
		Handler sms = new Handler() {
			public void publish(LogRecord r) {
				Matcher m = Pattern.compile("SMS code for (.*): (\\d+)").matcher(r.getMessage());
				if (m.matches())
					codes.put(m.group(1), m.group(2));
			}
			public void flush() {}
			public void close() {}
		};
		log.addHandler(sms);
		ContainerActivity a = start(ContainerActivity.class, new Intent().putExtra("className", LoginFragment.class.getName()));
		UserService users = AbstractUserService.newInstance(a);
		// checkName answers 1 for a name that is taken and 0 for a free one.
		assertEquals(1, users.checkName("demo").resultCode);
		assertEquals(0, users.checkName("ann").resultCode);
		assertEquals(0, users.sendSmsValidation("13900000002", 1).resultCode);
		String code = codes.get("13900000002 type 1");
		// This picks a six-digit code that differs from the real one, so the first sign-up must
		// fail and leave no one logged in.
		String wrong = code.equals("000000") ? "000001" : "000000";
		assertEquals("fail", users.signUp("ann", "pw1", "Ann", "13900000002", "ann@example.com", wrong).resultString);
		assertNull(users.getCurrentUser());
		// The right code signs the new user up and logs them in, and their name then counts as
		// taken.
		assertEquals("success", users.signUp("ann", "pw1", "Ann", "13900000002", "ann@example.com", code).resultString);
		assertEquals("ann", users.getCurrentUser().userName);
		assertEquals("Ann", users.getCurrentUser().name);
		assertEquals(1, users.checkName("ann").resultCode);

		assertEquals(0, users.sendSmsValidation("13800000001", 2).resultCode);
		// A type 2 code resets the existing user's password; after that only the new password logs
		// in.
		assertEquals(0, users.resetPassword("newpw", "demo", codes.get("13800000001 type 2")).resultCode);
		assertEquals("fail", users.login("demo", "demo123").resultString);
		assertEquals("success", users.login("demo", "newpw").resultString);
		assertEquals(1, users.getCurrentUser().userId);

		// Page 1 with 10 per page holds both users, the new one second.
		UserListResult list = users.getUserList(1, 10);
		assertEquals(2, list.dataCount);
		assertEquals("ann", list.data.get(1).userName);
		server.stop();
		// With the server stopped, the call returns null instead of a result.
		assertNull(users.sendSmsValidation("13900000002", 1));
		log.removeHandler(sms);
	}

	static int shown(ImageView v) {
		// Returns the width of the shown bitmap, or 0 when the drawable is not a BitmapDrawable,
		// including when there is none.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
	}
}
