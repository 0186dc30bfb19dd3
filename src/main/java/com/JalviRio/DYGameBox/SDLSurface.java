package com.JalviRio.DYGameBox;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * The game's screen. It starts the game on its own thread once it has a size, hands it keys, touches
 * and accelerometer readings, and holds the EGL context that the game draws with.
 */
class SDLSurface extends SurfaceView implements SurfaceHolder.Callback, View.OnKeyListener,
		View.OnTouchListener, SensorEventListener {

	// Started on the first surfaceChanged, never again.
	private Thread mSDLThread;

	private EGLDisplay mEGLDisplay;
	private EGLSurface mEGLSurface;

	public SDLSurface(Context context) {
		super(context);
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnKeyListener(this);
		setOnTouchListener(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		DYGameBox.nativeSetScreenSize(width, height);
		DYGameBox.onNativeResize(width, height, format);
		if (mSDLThread == null) {
			mSDLThread = new Thread(new SDLRunner(width, height), "SDLThread");
			mSDLThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// Tells the game to quit and waits for its thread to end.
	public void onDestroy() {
		DYGameBox.nativeQuit();
		if (mSDLThread != null) {
			try {
				mSDLThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// Runs on the game's thread, which the context is then current on.
	public void initEGL() {
		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1);
		int[] configSpec = { EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfig = new int[1];
		EGL14.eglChooseConfig(mEGLDisplay, configSpec, 0, configs, 0, 1, numConfig, 0);
		EGLContext context = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
				new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL14.EGL_NONE }, 0);
		mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], getHolder(),
				new int[] { EGL14.EGL_NONE }, 0);
		EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, context);
	}

	public void flipEGL() {
		EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			DYGameBox.onNativeKeyDown(keyCode);
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			DYGameBox.onNativeKeyUp(keyCode);
		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		DYGameBox.onNativeTouch(event.getAction(), event.getX(), event.getY(), event.getPressure());
		return true;
	}

	// Registers or unregisters this surface as the listener of the sensor type.
	public void enableSensor(int sensorType, boolean enabled) {
		SensorManager manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		if (enabled) {
			manager.registerListener(this, manager.getDefaultSensor(sensorType),
					SensorManager.SENSOR_DELAY_GAME);
		} else {
			manager.unregisterListener(this, manager.getDefaultSensor(sensorType));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			DYGameBox.onNativeAccel(event.values[0], event.values[1], event.values[2]);
		}
	}
}
