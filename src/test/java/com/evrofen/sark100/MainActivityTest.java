/*
 * Checks MainActivity's screen without any device attached. It covers the defaults and switching
 * Bluetooth on, validation of the centre frequency and step, touch handling on the chart, and Quit
 * saving settings for the next launch. The static helpers start, launch and chart are shared with
 * LinkTest. done() types into an EditText and fires IME_ACTION_DONE, the action these tests use to
 * commit a value.
 */
package com.evrofen.sark100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainActivityTest {

	static ActivityController<MainActivity> start() {
		// Launched with the launcher intent, the same one a tap on the home screen sends.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	static MainActivity launch() {
		return start().get();
	}

	static DrawChart chart(MainActivity a) {
		LinearLayout root = a.findViewById(R.id.root);
		// Takes the chart to be the last child of the root layout.
		return (DrawChart) root.getChildAt(root.getChildCount() - 1);
	}

	private static void done(MainActivity a, int field, String text) {
		EditText et = a.findViewById(field);
		et.setText(text);
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsDefaultsAndSwitchesBluetoothOn() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		MainActivity a = launch();
		assertEquals("14.27", text(a, R.id.etCentFreq));
		assertEquals("100", text(a, R.id.etDivFreq));
		assertEquals(1f, chart(a).floatScale, 0f);
		// Bluetooth is switched on from another thread, so this polls for up to about 1 second.
		for (int i = 0; i < 100 && !adapter.isEnabled(); i++) {
			Thread.sleep(10);
		}
		assertTrue(adapter.isEnabled());
		// No toast is shown when the device has Bluetooth.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void startWithoutBluetoothToasts() {
		// With no adapter at all, the activity toasts the Bluetooth message.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity a = launch();
		assertEquals(a.getString(R.string.Bluetooth), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void centreFrequencyIsSetOnlyWithinRange() {
		MainActivity a = launch();
		done(a, R.id.etCentFreq, "7.1");
		assertEquals(7.1f, chart(a).floatCentFreq, 0f);

		// 59.5 MHz + 10 divisions of 100 kHz leaves 60 MHz.
		done(a, R.id.etCentFreq, "59.5");
		assertEquals(7.1f, chart(a).floatCentFreq, 0f);
		// A rejected value is replaced in the field by the last accepted one, and an alert
		// explains it.
		assertEquals("7.1", text(a, R.id.etCentFreq));
		assertEquals(a.getString(R.string.stringFreqRangAlert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Text that is not a number also leaves the centre unchanged.
		done(a, R.id.etCentFreq, "abc");
		assertEquals(7.1f, chart(a).floatCentFreq, 0f);
	}

	@Test
	public void stepIsSetOnlyWithinRange() {
		MainActivity a = launch();
		done(a, R.id.etDivFreq, "500");
		assertEquals(500, chart(a).intDivFreq);

		// 14.27 MHz less 10.2 divisions of 1.4 MHz is below 1 MHz.
		done(a, R.id.etDivFreq, "1400");
		assertEquals(500, chart(a).intDivFreq);
		assertEquals("500", text(a, R.id.etDivFreq));
		assertEquals(a.getString(R.string.stringFreqRangAlert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static void touch(MainActivity a, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		a.findViewById(R.id.root).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void touchMovesMarkerAndSwipesSwitchScales() {
		MainActivity a = launch();
		DrawChart chart = chart(a);
		touch(a, MotionEvent.ACTION_DOWN, 400, 200);
		touch(a, MotionEvent.ACTION_MOVE, 400, 200);
		// (400 − 25) / 7.4 = 50.67, truncated to point 50; a move also sets intDelay to 150.
		assertEquals((int) ((400 - 25) / 7.4f), chart.intMoveH);
		assertEquals(150, chart.intDelay);
		touch(a, MotionEvent.ACTION_UP, 400, 200);

		// Up on the left half zooms VSWR; up, then down, on the right half zooms R and Z and back.
		touch(a, MotionEvent.ACTION_DOWN, 200, 400);
		touch(a, MotionEvent.ACTION_UP, 210, 100);
		assertTrue(chart.boolVSWRSize);
		// A swipe sets intDelay back to 0.
		assertEquals(0, chart.intDelay);
		assertFalse(chart.boolRSize);
		touch(a, MotionEvent.ACTION_DOWN, 600, 400);
		touch(a, MotionEvent.ACTION_UP, 600, 100);
		assertTrue(chart.boolRSize);
		touch(a, MotionEvent.ACTION_DOWN, 600, 100);
		touch(a, MotionEvent.ACTION_UP, 600, 400);
		assertFalse(chart.boolRSize);
		// The R zoom toggles on its own and leaves the VSWR zoom as it was.
		assertTrue(chart.boolVSWRSize);
	}

	@Test
	public void quitSavesCentreAndStepForTheNextStart() {
		MainActivity a = launch();
		done(a, R.id.etCentFreq, "7.1");
		done(a, R.id.etDivFreq, "50");
		// Button06 is Quit, and it finishes the activity.
		a.findViewById(R.id.Button06).performClick();
		assertTrue(a.isFinishing());

		// A fresh launch reads back the values the first activity saved.
		MainActivity next = launch();
		assertEquals("7.1", text(next, R.id.etCentFreq));
		assertEquals("50", text(next, R.id.etDivFreq));
	}
}
