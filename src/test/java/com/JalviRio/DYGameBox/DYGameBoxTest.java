/*
 * Drives the DYGameBox activity under Robolectric and checks each game entry point through what it
 * leaves behind: messages under the libDYGameBox tag, read by gameLog, plus the shadow audio
 * track, the "SDL" log tag and started intents. None of these tests gives the surface a size, so
 * SDLSurface never creates its game thread, and the logs hold only what the calls themselves
 * produce.
 */
package com.JalviRio.DYGameBox;

import static com.JalviRio.DYGameBox.GameStartTest.gameLog;
import static com.JalviRio.DYGameBox.GameStartTest.surfaceOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** No test here starts the game: see GameStartTest. */
@RunWith(RobolectricTestRunner.class)
public class DYGameBoxTest {

	@Test
	public void keysTouchesAndAccelerometerReachTheGame() {
		// setup takes the activity through create, start and resume before any event is
		// dispatched.
		DYGameBox activity = Robolectric.buildActivity(DYGameBox.class).setup().get();
		// KEYCODE_DPAD_LEFT is 21, which the log expects as "key down 21" and then "key up 21".
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		// This obtain overload takes no pressure and sets it to 1, hence "pressure 1.00"; action 0
		// is ACTION_DOWN.
		surfaceOf(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));

		SensorManager manager = (SensorManager) activity.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(manager);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before initAccel runs, so a lookup of the default accelerometer can
		// find it.
		sensors.addSensor(accelerometer);
		DYGameBox.initAccel();
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 1f, 2f, 3f }).build());
		// After closeAccel the second reading must not reach the game: the expected tail ends with
		// the first reading, so a logged 4,5,6 would fail the check.
		DYGameBox.closeAccel();
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 4f, 5f, 6f }).build());

		List<String> log = gameLog();
		// Only the last four entries are compared, so messages logged during setup do not matter.
		assertEquals(Arrays.asList("key down 21", "key up 21", "touch 0 at 10.0,20.0 pressure 1.00",
				"accel 1.00,2.00,3.00"), log.subList(log.size() - 4, log.size()));
	}

	@Test
	public void callbacksDrawOnTheSurfacePlaySoundAndLogFeatures() throws Exception {
		Robolectric.buildActivity(DYGameBox.class).setup();
		// createGLContext is private and static, so it is fetched by reflection and invoked with a
		// null receiver.
		Method createGLContext = DYGameBox.class.getDeclaredMethod("createGLContext");
		createGLContext.setAccessible(true);
		createGLContext.invoke(null);
		DYGameBox.flipBuffers();

		List<AudioTrack> tracks = new ArrayList<>();
		List<byte[]> written = new ArrayList<>();
		// The listener records every track and buffer written, so the test can inspect what
		// updateAudio sent.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			tracks.add(track);
			written.add(data);
		});
		assertTrue(DYGameBox.initAudio());
		byte[] sound = { 1, 2, 3 };
		DYGameBox.updateAudio(sound);
		assertArrayEquals(sound, written.get(0));
		AudioTrack track = tracks.get(0);
		// Expected track: 11025 Hz, 8-bit PCM, one channel, and playing after the first write.
		assertEquals(11025, track.getSampleRate());
		assertEquals(AudioFormat.ENCODING_PCM_8BIT, track.getAudioFormat());
		assertEquals(1, track.getChannelCount());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

		DYGameBox.enableFeature(2, 1);
		List<ShadowLog.LogItem> sdl = ShadowLog.getLogsForTag("SDL");
		// Only the newest "SDL" entry is checked, so earlier messages under that tag are ignored.
		assertEquals("Feature 2 = 1", sdl.get(sdl.size() - 1).msg);
	}

	@Test
	public void pauseResumeAndDestroyReachTheGame() {
		ActivityController<DYGameBox> controller = Robolectric.buildActivity(DYGameBox.class).setup();
		controller.pause().resume().pause().stop().destroy();
		List<String> log = gameLog();
		// The whole log must equal this list: each resume and pause is logged once, stop adds
		// nothing and destroy adds "quit".
		assertEquals(Arrays.asList("resume", "pause", "resume", "pause", "quit"), log);
	}

	@Test
	public void dailOpensTheDialer() {
		DYGameBox activity = Robolectric.buildActivity(DYGameBox.class).setup().get();
		// The argument does not show up in the expected intent, whose data is a fixed tel: URI.
		activity.dail("any");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:10086"), dial.getData());
	}
}
