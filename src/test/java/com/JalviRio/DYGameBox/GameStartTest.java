/*
 * Starts the game thread for real by giving the surface a size, and holds the helpers that both
 * test classes use to reach the surface and read the game's log.
 */
package com.JalviRio.DYGameBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Apart from DYGameBoxTest because a started game runs until its JVM ends, and any nativeQuit there
 * would make it return and end the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

	/**
	 * Relies on the layout: the content frame's first child is a ViewGroup whose first child is
	 * the SDLSurface; any other layout gives a ClassCastException.
	 */
	static SDLSurface surfaceOf(DYGameBox activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return (SDLSurface) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	static List<String> gameLog() {
		List<String> lines = new ArrayList<>();
		// Messages come in the order they were logged, which the position checks depend on.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libDYGameBox")) {
			lines.add(item.msg);
		}
		return lines;
	}

	@Test
	public void surfaceSizeStartsTheGameOnce() throws Exception {
		DYGameBox activity = Robolectric.buildActivity(DYGameBox.class).setup().get();
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		SDLSurface surface = surfaceOf(activity);
		assertTrue(surface.isFocused());
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		holder.emitSurfaceChanged(PixelFormat.RGB_565, 480, 320);
		// Polls for up to 5 seconds (100 times 50 ms) until the game thread has logged "frame 31".
		for (int i = 0; i < 100 && !gameLog().contains("frame 31"); i++) {
			Thread.sleep(50);
		}
		// A second size change must reach the game as a new screen size without starting another
		// thread, which SDLSurface prevents by checking mSDLThread.
		holder.emitSurfaceChanged(PixelFormat.RGB_565, 320, 480);
		List<String> log = gameLog();
		// "resume" comes before any size because setup resumes the activity first; format 4 is
		// PixelFormat.RGB_565.
		assertEquals(Arrays.asList("resume", "screen size 480x320", "resize 480x320 format 4",
				"init 480x320"), log.subList(0, 4));
		assertTrue(log.toString(), log.contains("frame 31"));
		assertTrue(log.contains("screen size 320x480"));
		assertEquals(1, log.stream().filter(line -> line.startsWith("init")).count());
	}
}
