package com.JalviRio.DYGameBox;

// Runs the native game loop, then quits the process.
class SDLRunner implements Runnable {
    int width;
    int height;
    
	public SDLRunner(int w, int h) {
		width = w;
		height = h;
	}
	// Entry point
	@Override
	public void run() {
		// nativeQuit runs once nativeInit returns. System.exit then ends the whole process, not
		// just this thread.
		DYGameBox.nativeInit(width, height);
		DYGameBox.nativeQuit();
		System.exit(0); // Game exit .
	}
}
