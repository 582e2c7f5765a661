/*
 * Drives MainActivity under Robolectric: each test launches it through start, then clicks views,
 * advances the main looper with idle and checks the camera, backgrounds, preferences, dialogs and
 * toasts. The camera is read from the activity's private field by reflection. Timed features
 * (Morse, strobe, sound polling) are checked by advancing the clock in set steps and sampling the
 * preview state between them.
 */
package com.bravinex.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Expected opaque background colours of the main layout with the light on and off.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACKISH = 0xFF202020;

	/**
	 * The flash feature is set before the activity is built, since the launch already chooses
	 * between camera and screen light; setup() takes it through to resumed, and the returned
	 * controller lets tests pause, stop and resume it.
	 */
	private ActivityController<MainActivity> start(boolean flash) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	/**
	 * Written before start so that the launch reads it.
	 */
	private void setAutoOn(boolean on) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefAutoOn", on).commit();
	}

	/**
	 * Null once the activity is stopped, as widgetToggleReopensTheCamera checks.
	 */
	private static Camera camera(MainActivity a) {
		return ReflectionHelpers.getField(a, "camera");
	}

	/**
	 * The light counts as on only when torch mode and a running preview agree.
	 */
	private static boolean torchOn(MainActivity a) {
		Camera c = camera(a);
		return Camera.Parameters.FLASH_MODE_TORCH.equals(c.getParameters().getFlashMode())
				&& shadowOf(c).isPreviewing();
	}

	private static int background(MainActivity a, int id) {
		return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
	}

	/**
	 * Advances the main looper's clock by ms, running the tasks that fall due in that span.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@After
	public void tearDown() {
		// The audio source is static, so it would otherwise leak into the next test.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void startShowsMainScreenAndTurnsTheLightOn() {
		MainActivity a = start(true).get();
		assertEquals("Ultra Flashlight", a.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgSwitch).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.LLGoPro).getVisibility());
		// With default preferences the launch alone turns the torch on.
		assertTrue(torchOn(a));
		assertTrue(((CheckBox) a.findViewById(R.id.swSwitch)).isChecked());
		assertEquals(R.drawable.button_on,
				shadowOf(((ImageView) a.findViewById(R.id.imgSwitch)).getDrawable()).getCreatedFromResId());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void startWithoutFlashWarnsAndUsesTheScreen() {
		MainActivity a = start(false).get();
		// Without a flash the activity warns with a dialog titled Note and lights the screen
		// instead.
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Note", shadowOf(note).getTitle());
		assertTrue(((CheckBox) a.findViewById(R.id.swSwitch)).isChecked());
		assertEquals(WHITE, background(a, R.id.mainLayout));
	}

	@Test
	public void powerButtonTogglesTheLight() {
		MainActivity a = start(true).get();
		a.findViewById(R.id.imgSwitch).performClick();
		Camera c = camera(a);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, c.getParameters().getFlashMode());
		assertFalse(shadowOf(c).isPreviewing());
		assertFalse(((CheckBox) a.findViewById(R.id.swSwitch)).isChecked());
		assertEquals(BLACKISH, background(a, R.id.mainLayout));
		// The power click also vibrates for 50 ms.
		assertEquals(50, shadowOf((android.os.Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE))
				.getMilliseconds());

		a.findViewById(R.id.imgSwitch).performClick();
		assertTrue(torchOn(a));
		assertTrue(((CheckBox) a.findViewById(R.id.swSwitch)).isChecked());
		assertEquals(WHITE, background(a, R.id.mainLayout));
		assertEquals(WHITE, background(a, R.id.LLPowerButton));
	}

	@Test
	public void screenModeIsKeptAndRestored() {
		MainActivity a = start(true).get();
		a.findViewById(R.id.imgExpand).performClick();
		// Screen is ticked, then two power clicks turn the light off and back on, after which the
		// layout stays dark.
		a.findViewById(R.id.chkScreen).performClick();
		a.findViewById(R.id.imgSwitch).performClick();
		a.findViewById(R.id.imgSwitch).performClick();
		assertEquals(BLACKISH, background(a, R.id.mainLayout));

		// A second launch shows the box unticked yet keeps the dark background.
		MainActivity b = start(true).get();
		assertFalse(((CheckBox) b.findViewById(R.id.chkScreen)).isChecked());
		assertEquals(BLACKISH, background(b, R.id.mainLayout));
	}

	@Test
	public void morseBlinksTheMessageAndFallsBackToSos() {
		MainActivity a = start(true).get();
		a.findViewById(R.id.imgExpand).performClick();
		((TextView) a.findViewById(R.id.tvMorse)).setText("");
		a.findViewById(R.id.chkMorse).performClick();
		assertEquals("SOS", ((TextView) a.findViewById(R.id.tvMorse)).getText().toString());
		assertEquals("Text was missing", ShadowToast.getTextOfLatestToast());
		// totalMorse encodes a dot as '*' and a dash as '-', and it ends each letter with a space.
		assertEquals("*** --- *** ", a.totalMorse);

		Camera c = camera(a);
		// The first dot lights within 1000 ms and goes dark 150 ms later.
		idle(1000);
		assertTrue(torchOn(a));
		idle(150);
		assertFalse(shadowOf(c).isPreviewing());
		// the dashes come after three dots and the space, one symbol every 2 s
		idle(2000 * 4 - 150);
		assertTrue(shadowOf(c).isPreviewing());
		idle(150);
		assertTrue(shadowOf(c).isPreviewing());
		idle(300);
		// The dash outlasts the 150 ms check but is dark by the next 300 ms.
		assertFalse(shadowOf(c).isPreviewing());

		// a text with no Morse letters blinks nothing and does not crash
		((TextView) a.findViewById(R.id.tvMorse)).setText("!!");
		// Ticked then unticked; after 3 s the switch must still read on.
		a.findViewById(R.id.chkMorse).performClick();
		a.findViewById(R.id.chkMorse).performClick();
		idle(3000);
		assertTrue(((CheckBox) a.findViewById(R.id.swSwitch)).isChecked());
	}

	@Test
	public void partyStrobesAtTheChosenSpeedAndExcludesMorse() {
		MainActivity a = start(true).get();
		a.findViewById(R.id.imgExpand).performClick();
		a.findViewById(R.id.chkMorse).performClick();
		SeekBar speed = (SeekBar) a.findViewById(R.id.seekBarParty);
		assertEquals(5, speed.getProgress());
		// onStopTrackingTouch is called by hand, as setProgress does not raise it; prefStrobe then
		// holds 501.
		speed.setProgress(501);
		shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
		assertEquals(501, PreferenceManager.getDefaultSharedPreferences(a).getInt("prefStrobe", 0));

		// ticking Party stops Morse: the light follows the strobe alone, 500 ms on, 500 ms off
		a.findViewById(R.id.chkParty).performClick();
		assertFalse(((CheckBox) a.findViewById(R.id.chkMorse)).isChecked());
		Camera c = camera(a);
		// If the light came on at 1000 ms, the samples at 1000, 1500, 2000, 3000 and 3200 ms fall
		// in the on, off, on, on and on halves of a 1000 ms cycle.
		idle(1000);
		assertTrue(torchOn(a));
		idle(500);
		assertFalse(shadowOf(c).isPreviewing());
		idle(500);
		assertTrue(shadowOf(c).isPreviewing());
		idle(1000);
		assertTrue(shadowOf(c).isPreviewing());
		idle(200);
		assertTrue(shadowOf(c).isPreviewing());

		// ticking Morse stops the strobe: a dot, then dark until the next symbol
		a.findViewById(R.id.chkMorse).performClick();
		assertFalse(((CheckBox) a.findViewById(R.id.chkParty)).isChecked());
		// The Morse dot lights by 1000 ms, is dark at 1150 ms and is still dark at 2950 ms, before
		// the next symbol 2 s after the first.
		idle(1000);
		assertTrue(shadowOf(c).isPreviewing());
		idle(150);
		assertFalse(shadowOf(c).isPreviewing());
		idle(1800);
		assertFalse(shadowOf(c).isPreviewing());
	}

	/**
	 * Fills every requested short with alternating +level and -level and reports the full count,
	 * so the RMS equals level; 16384 reads as 50.0.
	 */
	private static ShadowAudioRecord.AudioRecordSource samples(final short level) {
		return new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
					boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++) {
					audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? level : -level);
				}
				return sizeInShorts;
			}
		};
	}

	@Test
	public void soundAboveTheThresholdTurnsTheLightOn() {
		// Auto-on is off and the source is silent, so the light stays off at a 0.0 reading.
		setAutoOn(false);
		ShadowAudioRecord.setSource(samples((short) 0));
		ActivityController<MainActivity> controller = start(true);
		MainActivity a = controller.get();
		a.findViewById(R.id.imgExpand).performClick();
		a.findViewById(R.id.chkSound).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.LLSoundBox).getVisibility());
		// 300 ms is enough for at least one level reading to reach the label.
		idle(300);
		TextView level = (TextView) a.findViewById(R.id.textViewAction);
		assertEquals("0.0", level.getText().toString());
		assertFalse(shadowOf(camera(a)).isPreviewing());

		ShadowAudioRecord.setSource(samples((short) 16384));
		idle(300);
		assertEquals("50.0", level.getText().toString());
		// The level also shows as the secondary progress of seekBar1, and a reading of 50 turns
		// the torch on.
		assertEquals(50, ((SeekBar) a.findViewById(R.id.seekBar1)).getSecondaryProgress());
		assertTrue(torchOn(a));

		// leaving stops listening, and coming back starts it again
		controller.pause();
		// Clearing the label and idling 900 ms proves that no reading arrives while paused.
		level.setText("");
		idle(900);
		assertEquals("", level.getText().toString());
		assertFalse(shadowOf(camera(a)).isPreviewing());
		// Resume restarts the readings, and the light follows the same 50.0.
		controller.resume();
		idle(300);
		assertEquals("50.0", level.getText().toString());
		assertTrue(torchOn(a));

		a.findViewById(R.id.chkSound).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.LLSoundBox).getVisibility());
		// Unticking Sound hides the box and stops the readings, checked the same way.
		level.setText("");
		idle(900);
		assertEquals("", level.getText().toString());
	}

	@Test
	public void expandTogglesTheOptions() {
		MainActivity a = start(true).get();
		ImageView expand = (ImageView) a.findViewById(R.id.imgExpand);
		View options = a.findViewById(R.id.RLOptions);
		expand.performClick();
		assertEquals(View.VISIBLE, options.getVisibility());
		assertEquals(R.drawable.ic_action_collapse, shadowOf(expand.getDrawable()).getCreatedFromResId());
		expand.performClick();
		assertEquals(View.GONE, options.getVisibility());
		assertEquals(R.drawable.ic_action_expand, shadowOf(expand.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void settingsOpenAndTheirValuesAreLoadedBack() {
		MainActivity a = start(true).get();
		// The settings menu item starts the prefs activity, which is then built from that same
		// intent.
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_settings));
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(prefs.class.getName(), opened.getComponent().getClassName());

		prefs p = Robolectric.buildActivity(prefs.class, opened).setup().get();
		EditTextPreference morse = (EditTextPreference) p.findPreference("prefMorseString");
		// SOS is the default Morse text, and setting HELP stores it in the default preferences.
		assertEquals("SOS", morse.getText());
		morse.setText("HELP");
		p.finish();

		// Called directly: on regaining focus the activity loads the settings back.
		a.onWindowFocusChanged(true);
		assertEquals("HELP", ((TextView) a.findViewById(R.id.tvMorse)).getText().toString());
	}

	@Test
	public void goProOpensTheStorePage() {
		MainActivity a = start(true).get();
		a.findViewById(R.id.LLGoPro).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The link uses the market scheme and the PRO package name.
		assertEquals("market://details?id=com.bravinex.flashlightPRO", store.getDataString());
	}

	@Test
	public void adsArePlacedAndTheInterstitialIsReloadedAfterShowing() {
		ActivityController<MainActivity> controller = start(true);
		MainActivity a = controller.get();
		LinearLayout ad = (LinearLayout) a.findViewById(R.id.LLAd);
		assertEquals(1, ad.getChildCount());
		assertTrue(ad.getChildAt(0) instanceof AdView);
		assertTrue(a.mInterstitialAd.isLoaded());
		controller.pause().stop().destroy();
		// Still loaded after teardown; the InterstitialAd here clears loaded in show() and reports
		// the close, so a shown ad must have been loaded again.
		assertTrue(a.mInterstitialAd.isLoaded());
	}

	@Test
	public void rateIsAskedAfterEnoughLaunchesAndDaysUntilNever() {
		for (int i = 0; i < 4; i++) {
			start(true);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		start(true);
		// The fifth launch reaches five, but its first launch is only moments ago.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// the first launch was three days ago
		SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
		rater.edit().putLong("prefRateFirstLaunch", System.currentTimeMillis() - Duration.ofDays(3).toMillis())
				.commit();
		// The sixth launch has 6 ≥ 5 launches and 3 days, so the dialog appears.
		start(true);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(rate);
		// Never sets prefRateNever; idle(0) runs the posted click, and reset clears the last
		// dialog, so the next null check means none was shown.
		rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		ShadowAlertDialog.reset();
		start(true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void leavingTurnsTheLightOffAndComingBackReopensTheCamera() {
		ActivityController<MainActivity> controller = start(true);
		MainActivity a = controller.get();
		Camera first = camera(a);
		a.findViewById(R.id.imgExpand).performClick();
		a.findViewById(R.id.chkMorse).performClick();
		// Pausing turns the light off and stops Morse, so nothing blinks 3 s later.
		controller.pause();
		idle(3000);
		assertFalse(shadowOf(first).isPreviewing());
		assertFalse(((CheckBox) a.findViewById(R.id.swSwitch)).isChecked());
		controller.stop();
		// Stop releases the camera; restart and resume open a new one, and the torch returns
		// within 1000 ms.
		assertTrue(shadowOf(first).isReleased());
		controller.restart().resume();
		assertNotNull(camera(a));
		idle(1000);
		assertTrue(torchOn(a));
	}

	@Test
	public void widgetToggleReopensTheCamera() {
		setAutoOn(false);
		ActivityController<MainActivity> controller = start(true);
		MainActivity a = controller.get();
		controller.pause().stop();
		// Once stopped, the activity holds no camera; the widget toggle opens one to turn the
		// torch on, and a second toggle stops the preview.
		assertNull(camera(a));
		a.toggleFlashFromWidget();
		assertTrue(torchOn(a));
		a.toggleFlashFromWidget();
		assertFalse(shadowOf(camera(a)).isPreviewing());
	}
}
