/*
 * Builds the main screen through the launcher intent with the flash feature switched on, opens the
 * options panel and advances the main looper. It then reads the title, light switch, Go PRO bar,
 * option boxes and Morse text, and draws the decor view into a PNG.
 */
package com.bravinex.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way the launcher does, on a device with a camera flash, prints what the main
 * screen shows and writes a picture of it to target/launch.png. Not part of the test run:
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Set before the activity is built, because its setup already decides between flash and
		// screen light.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		a.findViewById(R.id.imgExpand).performClick();
		// Lets work posted by the launch and the click, including delayed steps, run before
		// anything is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		System.out.println("Title:      " + a.getSupportActionBar().getTitle());
		System.out.println("Light:      " + (((CheckBox) a.findViewById(R.id.swSwitch)).isChecked() ? "on" : "off"));
		System.out.println("Go PRO bar: " + (a.findViewById(R.id.LLGoPro).getVisibility() == View.VISIBLE));
		for (int id : new int[] { R.id.chkScreen, R.id.chkMorse, R.id.chkParty, R.id.chkSound }) {
			CheckBox box = (CheckBox) a.findViewById(id);
			System.out.println("Option:     " + box.getText() + " = " + box.isChecked());
		}
		System.out.println("Morse text: " + a.tvMorse.getText());

		View root = a.getWindow().getDecorView();
		// Sized to the laid-out decor view; under the native graphics mode the draw yields real
		// pixels.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, and the target folder must already exist,
		// or the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture:    target/launch.png");
	}
}
