/*
 * Holds a static Activity, null until setActivity is called; SpeechEngineJava reads it when it
 * builds its AudioPlayer.
 */
package org.cocos2dx.extensions.speech;

import android.app.Activity;

public class ActivityHolder {
	static Activity activity = null;

	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity act) {
		activity = act;
	}
}
