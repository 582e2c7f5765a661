/*
 * A bare View: only the context constructor, with no drawing or state of its own.
 */
package com.bravinex.flashlight;

import android.content.Context;
import android.view.View;

public class SoundLevelView extends View {
	public SoundLevelView(Context context) {
		super(context);
	}
}
