/*
 * Runnable that opens the installed TTS package's launch component with a custom action and a
 * samples output folder, or its store page when that package lacks a launch intent or launching
 * throws.
 */
package com.ralsatia.kvsampler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

final class TtsLauncher implements Runnable {

	TtsLauncher(KVSamplerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		boolean gotoMarket = false;
		try {
			Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.polynomialc.vocality.tts");
			if (launchIntent != null) {
				// Without a root path nothing opens, not even the store page.
				if (activity.rootPath == null)
					return;
	
				Intent i = new Intent();
				i.setComponent(launchIntent.getComponent());
				i.setAction("com.ralsatia.THIRDPARTYTOOL");
				i.addCategory(Intent.CATEGORY_DEFAULT);
	        	i.putExtra("output_folder", activity.rootPath + "KVSampler/samples/");
				// The result comes back to the activity's onActivityResult with request code 0.
				activity.startActivityForResult(i, 0);
			} else {
				gotoMarket = true;
			}
		} catch (Exception e) {
			gotoMarket = true;
		}
		if (gotoMarket) {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.polynomialc.vocality.tts"));
			try {
				activity.startActivity(marketIntent);
			} catch (ActivityNotFoundException e) {
				// no store app either: there is nothing to open
			}
		}
	}

	final KVSamplerActivity activity;
}
