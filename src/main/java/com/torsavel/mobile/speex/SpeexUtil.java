/*
 * Loads the native speex library when the class initializes. It exposes a lazily created singleton
 * whose constructor opens the native encoder with compression 4. The frame-size and encode methods
 * are then called on that object.
 */
package com.torsavel.mobile.speex;

public class SpeexUtil {

	/**
	 * Load the library. If it's already loaded, this does nothing.
	 */
	static {
		try {
			System.loadLibrary("speex");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	//单例模式
	private static SpeexUtil instance = null;

	SpeexUtil() {
		open(4);
	}

	public static SpeexUtil getInstance() {
		if (instance == null) {
			synchronized (SpeexUtil.class) {
				if (instance == null) {
					instance = new SpeexUtil();
				}
			}
		}
		return instance;
	}

	public native int open(int compression);

	public native int getFrameSize();

	public native int encode(short[] lin, int offset, byte[] encoded, int size);

}
