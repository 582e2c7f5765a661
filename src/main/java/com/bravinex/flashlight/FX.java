/*
 * Starts an animation resource on a view, first clearing any animation still attached so the new
 * slide replaces it rather than stacking.
 */
package com.bravinex.flashlight;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class FX {
	public static void slide_down(Context ctx, View v) {
		slide(ctx, v, R.anim.slide_down);
	}

	public static void slide_up(Context ctx, View v) {
		slide(ctx, v, R.anim.slide_up);
	}

	private static void slide(Context ctx, View v, int animId) {
		Animation a = AnimationUtils.loadAnimation(ctx, animId);
		v.clearAnimation();
		v.startAnimation(a);
	}
}
