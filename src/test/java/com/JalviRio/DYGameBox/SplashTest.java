/*
 * Runs the Splash activity against files in a "DYGameBox" folder under external storage and checks
 * what it installs, what it shows and that it goes on to start the game, also after failures. Each
 * test prepares the folder, then runSplash waits for the splash's own thread to finish the
 * activity before the assertions read files, views and the started intent.
 */
package com.JalviRio.DYGameBox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/**
	 * Creates the folder if needed, since tests write into it before the splash runs.
	 */
	private static File folder() {
		File folder = new File(Environment.getExternalStorageDirectory(), "DYGameBox");
		folder.mkdirs();
		return folder;
	}

	private static void write(File file, byte[] bytes) throws Exception {
		Files.write(file.toPath(), bytes);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	// Starts the splash and waits until its thread has finished it.
	private static Splash runSplash() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Waits up to 20 seconds (400 times 50 ms); the assert below then fails instead of the
		// test hanging.
		for (int i = 0; i < 400 && !splash.isFinishing(); i++) {
			Thread.sleep(50);
		}
		assertTrue(splash.isFinishing());
		// Runs whatever the splash posted to the main looper, so that its views and the started
		// intent are in place before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		return splash;
	}

	@Test
	public void splashIsFullScreenAndConsumesEveryKey() throws Exception {
		Splash splash = runSplash();
		assertTrue((splash.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(splash.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(splash.findViewById(R.id.img1) instanceof ImageView);
		assertNotNull(((ImageView) splash.findViewById(R.id.img1)).getDrawable());
		assertTrue(splash.findViewById(R.id.procbar) instanceof ProgressBar);
		// Returning true marks the key as consumed, both for an ordinary key and for MENU.
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_A)));
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_MENU)));
	}

	@Test
	public void firstRunInstallsTheAssetsAndShowsProgress() throws Exception {
		Splash splash = runSplash();
		// With no ver.dat beforehand, the first run writes the bundled version 1.0.
		assertEquals("1.0", read(new File(folder(), "ver.dat")).trim());
		assertEquals("第一次启动时间较长请稍等",
				((TextView) splash.findViewById(R.id.textView)).getText().toString());
		TextView progress = (TextView) splash.findViewById(R.id.textView1);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Only the prefix is checked, so the trailing part of the progress text may vary.
		assertTrue(progress.getText().toString().startsWith("初始化资源文件。。Resource00"));
		assertEquals(View.VISIBLE, splash.findViewById(R.id.procbar).getVisibility());
	}

	@Test
	public void installJoinsSplitFilesAndUnpacksAJoinedZip() throws Exception {
		File folder = folder();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("level.txt"));
			out.write("level one".getBytes(StandardCharsets.UTF_8));
		}
		byte[] zipBytes = zip.toByteArray();
		// Splitting the archive bytes in the middle means data.zip is only a valid zip once both
		// parts are joined in listed order.
		int half = zipBytes.length / 2;
		// The first line is the target count; each target follows as its name, its number of parts
		// and then the part names.
		write(new File(folder, "recoders.dat"), ("2\ndata.zip\n2\ndata.1\ndata.2\n"
				+ "font.ttf\n2\nfont.1\nfont.2\n").getBytes(StandardCharsets.UTF_8));
		write(new File(folder, "font.1"), "ab".getBytes(StandardCharsets.UTF_8));
		write(new File(folder, "font.2"), "cd".getBytes(StandardCharsets.UTF_8));
		write(new File(folder, "data.1"), Arrays.copyOfRange(zipBytes, 0, half));
		write(new File(folder, "data.2"), Arrays.copyOfRange(zipBytes, half, zipBytes.length));

		Splash splash = runSplash();
		// The progress view ends on the text for font.ttf, the last target listed.
		assertEquals("初始化字体文件。。FontResource001",
				((TextView) splash.findViewById(R.id.textView1)).getText().toString());
		// "ab" then "cd" in listed order gives "abcd".
		assertEquals("abcd", read(new File(folder, "font.ttf")));
		assertEquals("level one", read(new File(folder, "level.txt")));
		// After installing, the parts and the joined zip are deleted and only the results remain.
		for (String gone : new String[] { "font.1", "font.2", "data.1", "data.2", "data.zip" }) {
			assertFalse(gone, new File(folder, gone).exists());
		}
	}

	@Test
	public void versionCheckSkipsAnUpToDateInstallAndRepeatsAnOldOne() throws Exception {
		File folder = folder();
		File ver = new File(folder, "ver.dat");
		// The same version as the bundled 1.0, written otherwise, so that a copy would show.
		write(ver, "1.00\n".getBytes(StandardCharsets.UTF_8));
		Splash splash = runSplash();
		// Nothing besides ver.dat appears, so no install ran, and the file keeps its own spelling
		// "1.00\n" because it was not rewritten.
		assertArrayEquals(new String[] { "ver.dat" }, folder.list());
		assertEquals("1.00\n", read(ver));
		assertEquals("android.intent.action.DYGameBox",
				shadowOf(splash).getNextStartedActivity().getAction());

		// An older version makes the splash install again and write the bundled 1.0 over it.
		write(ver, "0.5\n".getBytes(StandardCharsets.UTF_8));
		runSplash();
		assertEquals("1.0", read(ver).trim());
	}

	@Test
	public void gameStartsByItsActionAlsoWhenPreparingFailed() throws Exception {
		// A folder in place of recoders.dat makes combining throw an IOException.
		new File(folder(), "recoders.dat").mkdir();
		Splash splash = runSplash();
		Intent started = shadowOf(splash).getNextStartedActivity();
		assertEquals("android.intent.action.DYGameBox", started.getAction());
		// The action resolves to DYGameBox through the manifest, so starting by action reaches the
		// game.
		assertEquals(DYGameBox.class.getName(),
				splash.getPackageManager().resolveActivity(started, 0).activityInfo.name);

		// An empty stored ver.dat makes the version check throw.
		write(new File(folder(), "ver.dat"), new byte[0]);
		// The splash still finishes and starts the game after this failure too.
		splash = runSplash();
		assertEquals("android.intent.action.DYGameBox",
				shadowOf(splash).getNextStartedActivity().getAction());
	}
}
