/*
 * Stand-in for the native game libDYGameBox. It is not the game: it only lets the project's code run.
 * nativeInit calls back DYGameBox's static methods as a game would, then runs frames (flipBuffers, and
 * updateAudio with silence) until nativeQuit, none while paused. What it receives goes to the Android
 * log (android.util.Log, tag "libDYGameBox").
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define FUNC(name) Java_com_JalviRio_DYGameBox_DYGameBox_##name

/* 8-bit mono PCM at 11025 Hz, 30 frames a second */
#define FRAME_US 33333
#define AUDIO_BYTES (11025 / 30)

static volatile int quit = 0;
static volatile int paused = 0;

/* Writes a printf-style line to the Android log. */
static void logv(JNIEnv *env, const char *format, ...) {
	char msg[128];
	va_list args;
	va_start(args, format);
	vsnprintf(msg, sizeof msg, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL) {
		return;
	}
	jmethodID v = (*env)->GetStaticMethodID(env, log, "v", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "libDYGameBox");
	jstring text = (*env)->NewStringUTF(env, msg);
	(*env)->CallStaticIntMethod(env, log, v, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Calls a static method of DYGameBox; returns non-zero when Java threw. */
static int call(JNIEnv *env, jclass cls, const char *name, const char *sig, ...) {
	va_list args;
	jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
	if (m == NULL) {
		return 1;
	}
	va_start(args, sig);
	if (sig[strlen(sig) - 1] == 'Z') {
		(*env)->CallStaticBooleanMethodV(env, cls, m, args);
	} else {
		(*env)->CallStaticVoidMethodV(env, cls, m, args);
	}
	va_end(args);
	return (*env)->ExceptionCheck(env);
}

JNIEXPORT void JNICALL FUNC(nativeInit)(JNIEnv *env, jclass cls, jint width, jint height) {
	long frame = 0;
	logv(env, "init %dx%d", width, height);
	if (call(env, cls, "enableFeature", "(II)V", 1, 1) || call(env, cls, "createGLContext", "()V")
			|| call(env, cls, "initAudio", "()Z") || call(env, cls, "initAccel", "()Z")) {
		return;
	}
	jbyteArray silence = (*env)->NewByteArray(env, AUDIO_BYTES);
	jbyte *bytes = (*env)->GetByteArrayElements(env, silence, NULL);
	memset(bytes, 0x80, AUDIO_BYTES);
	(*env)->ReleaseByteArrayElements(env, silence, bytes, 0);
	while (!quit) {
		usleep(FRAME_US);
		if (paused) {
			continue;
		}
		if (call(env, cls, "flipBuffers", "()V") || call(env, cls, "updateAudio", "([B)V", silence)) {
			return;
		}
		if (frame++ % 30 == 0) {
			logv(env, "frame %ld", frame);
		}
	}
	call(env, cls, "closeAccel", "()Z");
}

JNIEXPORT void JNICALL FUNC(nativeQuit)(JNIEnv *env, jclass cls) {
	quit = 1;
	logv(env, "quit");
}

JNIEXPORT void JNICALL FUNC(nativePause)(JNIEnv *env, jclass cls) {
	paused = 1;
	logv(env, "pause");
}

JNIEXPORT void JNICALL FUNC(nativeResume)(JNIEnv *env, jclass cls) {
	paused = 0;
	logv(env, "resume");
}

JNIEXPORT void JNICALL FUNC(nativeSetScreenSize)(JNIEnv *env, jclass cls, jint width, jint height) {
	logv(env, "screen size %dx%d", width, height);
}

JNIEXPORT void JNICALL FUNC(onNativeResize)(JNIEnv *env, jclass cls, jint x, jint y, jint format) {
	logv(env, "resize %dx%d format %d", x, y, format);
}

JNIEXPORT void JNICALL FUNC(onNativeKeyDown)(JNIEnv *env, jclass cls, jint keycode) {
	logv(env, "key down %d", keycode);
}

JNIEXPORT void JNICALL FUNC(onNativeKeyUp)(JNIEnv *env, jclass cls, jint keycode) {
	logv(env, "key up %d", keycode);
}

JNIEXPORT void JNICALL FUNC(onNativeTouch)(JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y, jfloat p) {
	logv(env, "touch %d at %.1f,%.1f pressure %.2f", action, x, y, p);
}

JNIEXPORT void JNICALL FUNC(onNativeAccel)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
	logv(env, "accel %.2f,%.2f,%.2f", x, y, z);
}
