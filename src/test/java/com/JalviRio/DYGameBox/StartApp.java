package com.JalviRio.DYGameBox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a device would, with Robolectric as the host: the launcher activity, then the
 * activity the splash starts, whose surface gets a size so that the game runs for a while. It asserts
 * nothing; run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = start(launch, launch.getComponent().getClassName());
		while (!splash.isFinishing()) {
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();

		Intent game = shadowOf(splash).getNextStartedActivity();
		Activity box = start(game, context.getPackageManager().resolveActivity(game, 0).activityInfo.name);
		shadowOf(GameStartTest.surfaceOf((DYGameBox) box)).getFakeSurfaceHolder()
				.emitSurfaceChanged(PixelFormat.RGB_565, 800, 480);
		Thread.sleep(2000);

		System.out.println("Installed under external storage:");
		try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
			files.forEach(System.out::println);
		}
	}

	private static Activity start(Intent intent, String className) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent)
				.setup().get();
	}
}
