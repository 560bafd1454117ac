/*
 * Runnable that, when run, adds or clears the activity window's keep-screen-on flag.
 */
package com.ralsatia.kvsampler;

import android.view.WindowManager;

final class ScreenOnSetter implements Runnable {

	ScreenOnSetter(KVSamplerActivity activity, int keepScreenOn) {
		this.activity = activity;
		// Any nonzero value, including negatives, keeps the screen on; only zero clears the flag.
		this.keepScreenOn = keepScreenOn != 0;
	}

	@Override
	public final void run() {
		if (keepScreenOn) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	final KVSamplerActivity activity;
	private final boolean keepScreenOn;
}
