/*
 * Hosts the game in a full-screen activity whose only content is an SDLSurface view, and loads the
 * native DYGameBox library when the class is first loaded. Lifecycle events go to the native side
 * through the static native methods. The static Java methods act only on the static mSurface and
 * mAudioTrack fields, so those touching mSurface need onCreate to have run first.
 */
package com.JalviRio.DYGameBox;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;

public class DYGameBox extends Activity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// The activity and its surface are kept in static fields so the static methods below can
		// reach them without an instance; before this point mSurface is null.
		mSingleton = this;
		// Set up the surface
        FrameLayout _videoLayout = new FrameLayout(this);
        // The view is built with the application context, not this activity.
        mSurface = new SDLSurface(getApplication());
        mSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
        _videoLayout.addView(mSurface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        		ViewGroup.LayoutParams.FILL_PARENT));
        setContentView(_videoLayout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // Focus goes to the surface so key events reach it rather than the enclosing layout.
        mSurface.requestFocus();
	}
    public void dail(String Num)
    {
	   Uri uri = Uri.parse("tel:10086");   
	   myDail = new Intent(Intent.ACTION_DIAL, uri);   
	   startActivity(myDail);
    }
    private static boolean bdail = false;
    private Intent myDail;

        // Load the .so
        static {
            // Runs once when the class loads, before any native method can be called; if the
            // library cannot be found, loading the class fails.
            System.loadLibrary("DYGameBox");
            	}
        
        // Audio
        private static AudioTrack mAudioTrack;

        // Library init
        public static native void nativeInit(int width,int height);
        public static native void nativeQuit();
        public static native void nativePause();
        public static native void nativeResume();
        public static native void nativeSetScreenSize(int width,int height);
        public static native void onNativeKeyDown(int keycode);
        public static native void onNativeKeyUp(int keycode);
        public static native void onNativeTouch(int action,float x,float y, float p);
        public static native void onNativeAccel(float x,float y,float z);
        public static native void onNativeResize(int x,int y, int format);
        
        private static int FEATURE_AUDIO = 1;
        private static int FEATURE_ACCEL = 2;

        private static DYGameBox mSingleton;
        private static SDLSurface mSurface;
        
        protected void onPause() {
            Log.v("SDL", "onPause()");
            super.onPause();
            // Pause is forwarded to native code after the framework's own handling.
            nativePause(); 
        }
        protected void onResume() {
            Log.v("SDL", "onResume()");
            super.onResume();
            nativeResume();  
        }

        @Override
        public void onDestroy() {
        	File file = new File("/sdcard/onDestroy");
        	file.mkdir();
        	super.onDestroy();
     		// The surface is told to shut down only after the activity's own teardown.
     		mSurface.onDestroy();
        }
        
        private static void createGLContext() {
        	mSurface.initEGL();
        }
        
        public static void flipBuffers() {
        	mSurface.flipEGL();
        }
        
        // Create the audio output track
        public static boolean initAudio() {

        	// A 2048-byte buffer at 11025 samples per second, mono and 8-bit (one byte per
        	// sample), holds about 2048 / 11025 ≈ 0.19 seconds of sound.
        	int mBufferSize = 2048;
        	int mSPS = 11025;
        	mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSPS,
        			AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_8BIT, mBufferSize, 
        			AudioTrack.MODE_STREAM);
        	
        	// The flag is set and true returned without checking whether the track was created
        	// successfully.
        	bAudioIsEnabled = true;
        	
        	return true;
        }
        
        // Turn the accelerometer on
        public static boolean initAccel() {
        	
        	mSurface.enableSensor(Sensor.TYPE_ACCELEROMETER, true);
        	
        	bAccelIsEnabled = true;
        	
        	return true;
        }
        
        // Turn the accelerometer off
        public static boolean closeAccel() {
        	
        	mSurface.enableSensor(Sensor.TYPE_ACCELEROMETER, false);
        	
        	bAccelIsEnabled = false;
        	
        	return true;
        }
        
        // Actual audio funcs
        public static void updateAudio(byte [] space) {
        	// Before initAudio has run the track is null, so any audio passed in is dropped
        	// silently.
        	if ( mAudioTrack != null ) {
        		mAudioTrack.write( space, 0, space.length);
        		// play() follows every write, so the first block is already queued when playback
        		// starts; later calls find the track already playing.
        		mAudioTrack.play();
        	}
        }

        // Audio
        private static boolean bAudioIsEnabled = false;
        private static boolean bAccelIsEnabled = false;
        
        

    /**
     * The feature id and status are only logged; nothing is switched on or off here.
     */
    public static void enableFeature(int fid, int status) {
        Log.v("SDL", "Feature " + fid + " = " + status);

        
    }
    

}
