/*
 * Runs a flashlight screen that lights the camera LED in torch mode and, when the screen option is
 * set, turns the layout white as a second light source. The on/off state lives in isFlashOn and is
 * mirrored into the power button image and swSwitch, which the mode checkboxes read to decide
 * whether to re-apply the light. Strobe, Morse and sound-trigger modes are Runnables posted on the
 * main-thread handlers; they share camera, params and the position fields, and each mode stops
 * when its callbacks are removed. The camera is opened in onCreate and onStart and released in
 * onStop, and the light is switched off in onPause. Settings written by chkScreen and the strobe
 * bar are read back by initLayoutMain.
 */
package com.bravinex.flashlight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Formatter;

/**
 * The activity itself listens only to seekBar1, the sound-threshold bar; the strobe bar sbParty
 * gets its own anonymous listener in onCreate.
 */
public class MainActivity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {
	private Camera camera;
	Camera.Parameters params;
	ImageButton btnSwitch;
	CheckBox swSwitch, chkMorse, chkScreen, chkSound, chkParty;
	View llSound;
	TextView txtTextView, tvMorse;
	MediaPlayer mp;
	private SeekBar sbParty;
	String TAG = "Flashlight";
	/**
	 * True while the light is meant to be on; turnOnFlash and turnOffFlash each return without
	 * effect when it already holds their target value.
	 */
	private boolean isFlashOn;
	private boolean hasFlash, bFlashScreen, bMorseMode, bPartyMode;
	ImageView imgExpand;
	/**
	 * Index into totalMorse of the next symbol to flash; flashMorse resets it to 0 and
	 * flashMorseCharacter wraps it back to 0 at the end.
	 */
	Integer intMorsePos = 0;
	/**
	 * Strobe phase: true means the next toggleFlash tick lights the flash, false means it darkens
	 * it.
	 */
	private boolean isFlashPartyOn;
	ArrayList<String> arMorse, arMorseText;
	Handler handler;
	/**
	 * Morse codes of the current text, each followed by one space; built by flashMorse and read
	 * one character per tick.
	 */
	String strMorse, totalMorse = "";
	/**
	 * Set when the settings screen is opened, so the next window focus reloads the layout from
	 * preferences.
	 */
	boolean bPrefsClosed = false;
	private SeekBar bar;
	private TextView textProgress;
	private TextView textViewProgressLabel;
	private TextView textAction;
	private TextView textActionLabel;

	/**
	 * Milliseconds between amplitude reads of the sound meter.
	 */
	private static final int POLL_INTERVAL = 300;

	// noisemeter vars
	private Handler mHandler = new Handler();
	/**
	 * A reading must be strictly above this to switch the light on; starts at 3 and is replaced
	 * when seekBar1 is released.
	 */
	private Integer iSoundThresh = 3;
	double d = 0;

	private Runnable mSleepTask = new Runnable() {
		public void run() {
			startL();
		}
	};

	private SoundMeter mSensor;

	/**
	 * Reschedules itself before checking the threshold, so polling continues after the light goes
	 * on; repeated loud readings are harmless because turnOnFlash returns when isFlashOn is
	 * already true. With threshold 3, a reading of 3.0 does nothing and 3.1 lights the flash.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = mSensor.getAmplitude();
			updateDisplay("", amp);
			Log.d("Sesor:", "" + d + " : " + amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
			if (amp > iSoundThresh) {
				Log.d("Sesor > threshhold:", "" + amp);
				turnOnFlash();
			}
		}
	};

	/**
	 * If mSensor.start throws, the first poll is never posted, so no polling runs until startL is
	 * called again.
	 */
	private void startL() {
		try {
			mSensor.start();

			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		} catch (Exception e) {
			Log.d("FLASH", e.getMessage());
		}

	}

	/**
	 * The pending runnables are removed before the meter stops, so no queued poll runs afterwards.
	 */
	private void stopL() {
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		mSensor.stop();
	}

	private TextView mStatusView;
	private TextView mSignalView;

	/**
	 * Shows the reading twice: as seekBar1's secondary progress, truncated by the int cast (12.34
	 * gives 12), and as text with one decimal (12.34 gives "12.3").
	 */
	private void updateDisplay(String status, double signalEMA) {
		bar.setSecondaryProgress((int) signalEMA);
		textAction.setText(new Formatter().format("%03.1f", signalEMA).toString());

	}

	private SoundLevelView mDisplay;

	SoundMeter soundMeter;

	/*********************************
	 * Settings menu
	 ***********************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		return true;
	}

	/**
	 * bPrefsClosed is set as the settings screen starts, so onWindowFocusChanged refreshes the
	 * layout when focus returns; true is returned for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent = new Intent(this, prefs.class);
			startActivity(intent);

			bPrefsClosed = true;
			break;
		}
		return true;
	}

	/**
	 * All setup runs inside one try, so any exception is logged and the rest of the setup is
	 * skipped. Views must be found before initLayoutMain fills them, arMorse must exist before
	 * loadMorseTable, and hasFlash must be known before getCamera.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			app myApp = ((app) this.getApplication());

			myApp.setAppAmazon(false);

			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

			requestNewInterstitial();
			mInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {

					requestNewInterstitial();
				}
			});

			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);

			soundMeter = new SoundMeter();

			mSensor = new SoundMeter();
			handler = new Handler();

			arMorse = new ArrayList<String>();
			btnSwitch = (ImageButton) findViewById(R.id.imgSwitch);
			swSwitch = (CheckBox) findViewById(R.id.swSwitch);
			bPartyMode = false;
			bMorseMode = false;
			chkParty = (CheckBox) findViewById(R.id.chkParty);
			chkMorse = (CheckBox) findViewById(R.id.chkMorse);
			chkSound = (CheckBox) findViewById(R.id.chkSound);
			chkScreen = (CheckBox) findViewById(R.id.chkScreen);
			sbParty = (SeekBar) findViewById(R.id.seekBarParty);
			imgExpand = (ImageView) findViewById(R.id.imgExpand);
			tvMorse = (TextView) findViewById(R.id.tvMorse);
			llSound = findViewById(R.id.LLSoundBox);

			txtTextView = (TextView) findViewById(R.id.textView);
			// Decides whether the LED is used at all; without a flash, only the screen background
			// acts as the light.
			hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH);

			bar = (SeekBar) findViewById(R.id.seekBar1);
			bar.setOnSeekBarChangeListener(this);
			textProgress = (TextView) findViewById(R.id.textViewProgress);
			textViewProgressLabel = (TextView) findViewById(R.id.textViewProgressLabel);
			textAction = (TextView) findViewById(R.id.textViewAction);
			textActionLabel = (TextView) findViewById(R.id.textViewActionLabel);

			// The sound panel starts hidden; the chkSound handler shows and hides it.
			llSound.setVisibility(View.GONE);

			initLayoutMain(); // initialize main layout according to settings
								// page
			loadMorseTable(); // load the morse table into memory

			if (!myApp.isAppPro()) {
				LinearLayout LLgopro = (LinearLayout) findViewById(R.id.LLGoPro);
				LLgopro.setVisibility(View.VISIBLE);

				// add the ad
				adView = new AdView(this);
				adView.setAdUnitId("YOUR_AD_UNIT_ID");
				adView.setAdSize(AdSize.SMART_BANNER);
				LinearLayout viewAd = (LinearLayout) findViewById(R.id.LLAd);
				viewAd.addView(adView);

				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice("YOUR_TEST_DEVICE_ID").build();

				adView.loadAd(adRequest);

				LLgopro.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=com.bravinex.flashlightPRO"));
						startActivity(intent);
					}
				});
			}

			// Devices without an LED get a one-time notice that the screen will serve as the
			// light.
			if (hasFlash == false) {
				AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
				alert.setTitle("Note");
				alert
						.setMessage("This device doesn't have an LED camera flash, so the screen will be used as the light source.");
				alert.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
			}

			// Opens the camera only when hasFlash is true; failure leaves camera null, and
			// turnOnFlash then does nothing on such devices.
			getCamera();

			// Syncs the button image and swSwitch with the initial isFlashOn value before any
			// click handler can read swSwitch.
			toggleButtonImage();
			btnSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The state changes first; then a 50 ms vibration confirms the press.
					switchClicked();
					Vibrator v1 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v1.vibrate(50);
				}
			});

			sbParty.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				// Saved only when the drag ends; initLayoutMain reads prefStrobe back, defaulting
				// to 5.
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Store the strobe progress into the preferences
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("prefStrobe", seekBar.getProgress());
					editor.commit();
				}
			});

			chkSound.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Perform action on clicks, depending on whether it's now
					// checked
					toggle_contents(llSound);

					// Sound triggering starts and stops together with the panel's checkbox;
					// onPause and onResume repeat this for lifecycle changes.
					if (chkSound.isChecked()) {
						startL();
					} else {
						stopL();
					}
				}
			});

			chkScreen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Perform action on clicks, depending on whether it's now
					// checked
					bFlashScreen = chkScreen.isChecked();
					// Store into the preferences
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

					SharedPreferences.Editor editor = prefs.edit();
					// Persisted at once so initLayoutMain restores the same choice; flashBackOn
					// checks bFlashScreen on each light-on.
					editor.putBoolean("prefScreen", bFlashScreen);
					editor.commit();

				}
			});

			// toggleOptionsImage runs before toggle_contents, so it sees the panel's old
			// visibility: a shown panel is about to collapse and gets the expand icon.
			imgExpand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Layout You want to Show/Hide (In RelativeLayout)
					RelativeLayout rlOptions = (RelativeLayout) findViewById(R.id.RLOptions);

					// switch the expand/collapse image
					toggleOptionsImage(rlOptions);

					// hide or show the option, mode, and frequency section
					toggle_contents(rlOptions);

				}
			});

			chkMorse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Perform action on clicks, depending on whether it's now
					// checked
					try {
						// An empty Morse text is replaced with "SOS" so there is always something
						// to send.
						if (tvMorse.length() == 0) {
							tvMorse.setText("SOS");
							Toast.makeText(MainActivity.this, "Text was missing",
									Toast.LENGTH_LONG).show();
						}
						// The code list is rebuilt on every click, so edits made to the text since
						// the last click take effect.
						arMorseText = convertTextToMorse(tvMorse.getText() + "");

						// Morse and strobe are mutually exclusive; checking Morse unchecks party
						// and cancels its pending tick.
						if (chkMorse.isChecked()) {
							chkParty.setChecked(false);
							handler.removeCallbacks(toggleFlash);
						}

						// Any running Morse sequence is cancelled; if the light is on, camFlash
						// restarts Morse from the first symbol or, when unchecked, leaves a steady
						// light.
						handler.removeCallbacks(flashMorseCharacter);
						if (swSwitch.isChecked()) {
							camFlash();
						}
					} catch (Exception e) {
						Log.d("FLASH", e.getMessage());
					}
				}
			});

			tvMorse.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				public void afterTextChanged(Editable s) {
				}
			});

			chkParty.setOnClickListener(new View.OnClickListener() {
				@Override

				public void onClick(View v) {
					// Perform action on clicks, depending on whether it's now
					// checked
					if (chkParty.isChecked()) {
						// party was turned on, so turn morse off
						chkMorse.setChecked(false);
						// Stops the Morse sequence so it cannot interleave with strobe ticks.
						handler.removeCallbacks(flashMorseCharacter);
					}

					if (swSwitch.isChecked()) {

						// The phase starts true, so the first strobe tick, one second later,
						// lights the flash.
						if (chkParty.isChecked()) {
							handler.removeCallbacks(toggleFlash);
							handler.postDelayed(toggleFlash, 1000);
							isFlashPartyOn = true;
						} else {
							handler.removeCallbacks(toggleFlash);
							isFlashPartyOn = false;
						}

						// Re-applies the light so that unchecking party leaves a steady light
						// instead of whatever phase the strobe stopped in.
						if (swSwitch.isChecked()) {
							camFlash();
						}
					}
				}
			});

			AppRater.app_launched(this, myApp);
		} catch (Exception e) {
			Log.d("FLASH", e.getMessage());
		}
	}

	/**
	 * Picks the icon from the state before toggling: shown means it will collapse, so the expand
	 * icon is set.
	 */
	private void toggleOptionsImage(RelativeLayout rlOptions) {
		if (rlOptions.isShown()) {
			imgExpand.setImageResource(R.drawable.ic_action_expand);
		} else {
			imgExpand.setImageResource(R.drawable.ic_action_collapse);
		}
	}

	public void widget_Start() {
		Log.d(TAG, "I am here");
	}

	/**
	 * A shown view is hidden with FX.slide_up then set GONE; a hidden view is set VISIBLE first,
	 * then FX.slide_down runs.
	 */
	public void toggle_contents(View v) {
		if (v.isShown()) {
			FX.slide_up(this, v);
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
			FX.slide_down(this, v);
		}
	}

	/**
	 * turnOffFlash does not cancel Morse, so the pending symbol tick is removed here too.
	 */
	private void switchClicked() {
		if (isFlashOn) {
			turnOffFlash();
			handler.removeCallbacks(flashMorseCharacter);
		} else {
			turnOnFlash();
		}
	}

	private void stopListening() {
		soundMeter.stop();
	}

	private void startListening() {
		soundMeter.start();
	}

	/**
	 * Defaults when no preference is stored: Morse text "SOS", strobe 5, screen light on.
	 * Exceptions are logged and leave later steps undone.
	 */
	private void initLayoutMain() {
		try {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			String sMorse = sharedPrefs.getString("prefMorseString", "SOS");
			sharedPrefs.getString("prefBackground", "1");
			Integer iStrobe = sharedPrefs.getInt("prefStrobe", 5);
			bFlashScreen = sharedPrefs.getBoolean("prefScreen", true);
			// Initialize the screen value display
			chkScreen.setChecked(bFlashScreen);

			// load the settings
			View someView = findViewById(R.id.mainLayout);

			// set the progress frequency
			sbParty.setProgress(iStrobe);

			// set the morse text
			tvMorse.setText(sMorse);

			app myApp = ((app) this.getApplication());
			if (myApp.isAppPro()) {
				setTitle("Ultra Flashlight PRO");
			}

			// clear any focus that may hold up the edit messages
			someView.clearFocus();
		} catch (Exception e) {
			Log.d("FLASH", e.getMessage());
		}
	}

	/**
	 * Runs only on gaining focus after the settings screen was opened, then clears the flag so the
	 * reload happens once per visit.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (bPrefsClosed) {
				// refresh layout after returning from the settings page
				initLayoutMain();
				bPrefsClosed = false;
			}
		}
	}

	/**
	 * Each table line has the form "char|code". Every character is uppercased and compared with
	 * the first field, and each matching line appends its code, so "so" yields the codes for S and
	 * O. Characters with no entry are skipped, and an exception returns the codes collected so
	 * far.
	 */
	private ArrayList<String> convertTextToMorse(String s) {
		ArrayList<String> arOut = new ArrayList<String>();

		try {

			char[] chars = s.toCharArray();
			for (char thisChar : chars) {
				for (String sM : arMorse) {
					String[] thisSM = sM.split("\\|");
					thisChar = Character.toUpperCase(thisChar);
					if (thisSM[0].equals(thisChar + "")) {
						arOut.add(thisSM[1]);
					}

				}
			}
		} catch (Exception e) {

		}

		return arOut;
	}

	/**
	 * Each raw line of the morse resource becomes one table entry; a read error leaves the table
	 * with whatever lines were already added.
	 */
	private void loadMorseTable() {
		try {

			InputStream in_s = getResources().openRawResource(R.raw.morse);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in_s));

			String line = reader.readLine();
			while (line != null) {

				arMorse.add(line);
				line = reader.readLine();
			}
			reader.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the camera only once and only on devices with a flash; params is read right after
	 * opening so turnOnFlash's readiness check can pass.
	 */
	private void getCamera() {
		if (camera == null && hasFlash) {
			try {
				camera = Camera.open();
				params = camera.getParameters();
			} catch (RuntimeException e) {
				Log.e("Camera Error. Faid to Open. Error: ", e.getMessage());
			}
		}
	}

	/**
	 * Flips the light for callers outside the activity, reopening the camera first if onStop
	 * released it.
	 */
	public void toggleFlashFromWidget() {
		if (camera == null) {
			getCamera();
		}

		if (!isFlashOn) {
			turnOnFlash();
		} else {
			turnOffFlash();
		}

	}

	/**
	 * Proceeds when there is no LED (screen-only light) or when camera and params are both ready.
	 * In party mode the strobe is also started, first lighting the flash one second later.
	 */
	public void turnOnFlash() {
		if (!isFlashOn) {
			// can the device handle a flash?
			if (!hasFlash || (camera != null && params != null)) {

				camFlash();

				isFlashOn = true;

				bPartyMode = chkParty.isChecked();

				if (bPartyMode) {
					handler.removeCallbacks(toggleFlash);
					handler.postDelayed(toggleFlash, 1000);
					isFlashPartyOn = true;
				}
				toggleButtonImage();
			}
		}
	}

	/**
	 * Does nothing unless the screen option is set; the options and title areas turn blackish to
	 * contrast with the white main area.
	 */
	private void flashBackOn() {
		if (bFlashScreen) {
			// turn on background if appropriate
			RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.mainLayout);
			rlMain.setBackgroundColor(getResources().getColor(R.color.white));

			LinearLayout LLPowerButton = (LinearLayout) findViewById(R.id.LLPowerButton);
			LLPowerButton.setBackgroundColor(getResources().getColor(R.color.white));

			RelativeLayout rlOptions = (RelativeLayout) findViewById(R.id.RLOptions);
			rlOptions.setBackgroundColor(getResources().getColor(R.color.blackish));

			LinearLayout LLTitle = (LinearLayout) findViewById(R.id.LLTitle);
			LLTitle.setBackgroundColor(getResources().getColor(R.color.blackish));
		}
	}

	/**
	 * Always darkens the main and power-button areas, whatever bFlashScreen holds, so strobe and
	 * Morse off phases never leave the screen white.
	 */
	private void flashBackOff() {
		RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.mainLayout);
		rlMain.setBackgroundColor(getResources().getColor(R.color.blackish));
		LinearLayout LLPowerButton = (LinearLayout) findViewById(R.id.LLPowerButton);
		LLPowerButton.setBackgroundColor(getResources().getColor(R.color.blackish));
	}

	/**
	 * In Morse mode the torch parameters are set but no preview starts here; flashMorse then
	 * drives the on/off timing. Otherwise the preview starts and the torch stays lit.
	 */
	private void camFlash() {
		try {
			if (hasFlash) {
				// display flashlight on
				params = camera.getParameters();
				params.setFlashMode(Parameters.FLASH_MODE_TORCH);
				camera.setParameters(params);
			}

			if (bFlashScreen) {
				flashBackOn();
			}

			bMorseMode = chkMorse.isChecked();

			if (bMorseMode) {
				flashMorse(camera);
			} else {
				if (hasFlash) {
					camera.startPreview();
				}
			}

		} catch (Exception e) {
			Log.d("FLASH", e.getMessage());

		}
	}

	/**
	 * Codes are joined with a space after each letter: codes "ab" and "c" give "ab c ". The first
	 * symbol is posted after one second, and only when the text produced any code.
	 */
	private void flashMorse(Camera c) {
		try {
			Integer iDelayMain = 1000;

			handler.removeCallbacks(flashMorseCharacter);
			intMorsePos = 0;
			totalMorse = "";

			// load up a string with all the symbols
			for (String sM : arMorseText) {
				char[] chars = sM.toCharArray();
				for (char thisChar : chars) {
					totalMorse = totalMorse + thisChar;
				}

				totalMorse = totalMorse + " ";

			}

			if (totalMorse.length() > 0) {
				handler.postDelayed(flashMorseCharacter, iDelayMain);
			}
		} catch (Exception e) {
			Log.d("FLASH", e.getMessage());
		}
	}

	/**
	 * One symbol every 2 seconds: "*" lights for 150 ms, any other character, including the
	 * separator space, for 450 ms; toggleFlashMorse then switches it off. When the index reaches
	 * the end it wraps to 0, so the message repeats until the callback is removed.
	 */
	private Runnable flashMorseCharacter = new Runnable() {
		public void run() {
			Integer iDelayDot = 150;
			Integer iDelayDash = 450;
			Integer iDelayMain = 2000;

			Integer iDelayOff = 0;

			// turn the flash on, then schedule it off after a dot or dash length
			if (totalMorse.substring(intMorsePos, intMorsePos + 1).equals("*")) {
				handler.removeCallbacks(toggleFlashMorse);
				camFlashOn();
				flashBackOn();
				handler.postDelayed(toggleFlashMorse, iDelayDot);
			} else {
				handler.removeCallbacks(toggleFlashMorse);
				camFlashOn();
				flashBackOn();
				handler.postDelayed(toggleFlashMorse, iDelayDash);
			}

			handler.postDelayed(flashMorseCharacter, iDelayMain);

			intMorsePos++;
			if (intMorsePos == totalMorse.length()) {
				intMorsePos = 0;
			}
		}
	};

	/**
	 * Ends one Morse symbol by switching off both the LED and the screen light.
	 */
	private Runnable toggleFlashMorse = new Runnable() {
		public void run() {
			camFlashOff();
			flashBackOff();
		}
	};

	/**
	 * Each tick flips the phase and reschedules itself, so the strobe runs until toggleFlash is
	 * removed. The on phase goes through camFlash, which also whitens the screen when that option
	 * is set.
	 */
	private Runnable toggleFlash = new Runnable() {
		public void run() {
			if (isFlashPartyOn) {
				camFlash();
				flashBackOn();
				isFlashPartyOn = false;
			} else {
				isFlashPartyOn = true;
				camFlashOff();
				flashBackOff();

			}
			handler.removeCallbacks(toggleFlash);

			// get the delay from the seekbar
			Integer iDelay = 1000;
			// Higher strobe settings shorten the period: progress 5 gives 1000 - 5 + 1 = 996 ms,
			// progress 0 gives 1001 ms.
			iDelay = iDelay - sbParty.getProgress() + 1;
			Log.d("PARTY", iDelay + "");
			handler.postDelayed(this, iDelay);

		}
	};

	/**
	 * Used per Morse symbol: starting the preview with torch mode lights the LED immediately.
	 */
	private void camFlashOn() {
		if (hasFlash) {
			try {
				// display flashlight on
				params = camera.getParameters();
				params.setFlashMode(Parameters.FLASH_MODE_TORCH);
				camera.setParameters(params);
				camera.startPreview();
			} catch (Exception e) {
				Log.d("", e.getMessage());

			}
		}
	}

	/**
	 * Stopping the preview after setting FLASH_MODE_OFF darkens the LED between symbols and strobe
	 * phases.
	 */
	private void camFlashOff() {

		if (hasFlash) {
			try {
				// display flashlight off
				params = camera.getParameters();
				params.setFlashMode(Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
				camera.stopPreview();

			} catch (Exception e) {
				Log.d("FLASH", e.getMessage());

			}
		}
	}

	/**
	 * When the LED exists but camera or params is null it returns before any state changes.
	 * Otherwise it darkens LED and screen, cancels the strobe and updates the button.
	 */
	private void turnOffFlash() {
		try {
			if (isFlashOn) {
				// can device handle a camera flash properly?
				if (hasFlash) {
					if (camera == null || params == null) {
						return;
					}

					// display flashlight off
					params = camera.getParameters();
					params.setFlashMode(Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
					camera.stopPreview();

				}

				flashBackOff();

				isFlashOn = false;

				handler.removeCallbacks(toggleFlash);

				// changing button/switch image
				toggleButtonImage();
			}
		} catch (Exception e) {
			Log.d("FLASH", e.getMessage());

		}
	}

	private void playSound() {
		if (this.isFlashOn) {
		}

		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mp.start();
	}

	/**
	 * Keeps the button image and swSwitch equal to isFlashOn; the checkbox handlers read swSwitch
	 * as the "light is on" flag.
	 */
	private void toggleButtonImage() {
		try {
			if (isFlashOn) {
				btnSwitch.setImageResource(R.drawable.button_on);
				swSwitch.setChecked(true);
				if (bFlashScreen) {
					RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.mainLayout);
					rlMain.setBackgroundColor(getResources().getColor(R.color.white));
					LinearLayout LLPowerButton = (LinearLayout) findViewById(
							R.id.LLPowerButton);
					LLPowerButton
							.setBackgroundColor(getResources().getColor(R.color.white));
				}
			} else {
				btnSwitch.setImageResource(R.drawable.button_off);
				swSwitch.setChecked(false);
				if (bFlashScreen) {
					RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.mainLayout);
					rlMain.setBackgroundColor(
							getResources().getColor(R.color.blackish));
					LinearLayout LLPowerButton = (LinearLayout) findViewById(
							R.id.LLPowerButton);
					LLPowerButton.setBackgroundColor(
							getResources().getColor(R.color.blackish));
				}
			}
		} catch (Exception e) {
			Log.d("", e.getMessage());

		}

	}

	private AdView adView;
	InterstitialAd mInterstitialAd;

	/**
	 * Called at startup and again after each ad is closed, so a loaded ad is ready for the next
	 * show.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID")
				.build();
		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * The interstitial is shown only if one has finished loading; otherwise the activity just
	 * closes.
	 */
	@Override
	protected void onDestroy() {
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		super.onDestroy();
	}

	/**
	 * The light, Morse and the sound trigger stop whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		turnOffFlash();
		// Needed because turnOffFlash leaves the Morse sequence running.
		handler.removeCallbacks(flashMorseCharacter);
		if (chkSound.isChecked()) {
			stopL();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with onPause so sound triggering resumes whenever the checkbox is still checked.
		if (chkSound.isChecked()) {
			startL();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reopens the camera that onStop released; with prefAutoOn (default true) the light turns
		// on each time the activity starts.
		if (hasFlash){
			getCamera();
		}
		boolean bAutoOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefAutoOn", true);
		if (bAutoOn) {
			turnOnFlash();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Nulling the field lets getCamera open a fresh camera in onStart.
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		textProgress.setText("" + progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Clears the number while dragging; onProgressChanged refills it with each new value.
		textProgress.setText("");
	}

	/**
	 * The new threshold takes effect only on release; secondary progress is set to it until the
	 * next poll overwrites it with the live reading.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		seekBar.setSecondaryProgress(seekBar.getProgress());
		textProgress.setText("" + seekBar.getProgress());
		iSoundThresh = seekBar.getProgress();

	}

}
