/*
 * Exercises MainActivity's Bluetooth side under Robolectric. The tests cover connecting through
 * DeviceListActivity, disconnecting, a failed socket, the end of the read thread on quit, a full
 * sweep against Analyzer, and the parsing that fills DrawChart. They reach into MainActivity's
 * package fields (_socket, ReadThread, sweepFlag, queue, front, rear) and DrawChart's arrays.
 * Background threads and the main looper both take part, so await polls a condition while idling
 * the looper. read() skips the socket, writing straight into the ring and running parseLines on
 * its own thread.
 */
package com.evrofen.sark100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth link to the analyzer stand-in: connect, disconnect and the sweep. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LinkTest {

	/**
	 * Made in setUp after the activity starts, so every test has the analyzer bonded; only the
	 * sweep test starts its thread to answer.
	 */
	private Analyzer analyzer;
	private MainActivity main;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		// The start's own thread switches Bluetooth on; once it has, no later switch races with it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		controller = MainActivityTest.start();
		main = controller.get();
		// Fails setUp if the activity has not enabled the adapter within about 5 seconds.
		await(() -> BluetoothAdapter.getDefaultAdapter().isEnabled());
		// Built after the activity, so the bonded set it writes is what DeviceListActivity reads
		// in onCreate during pickAnalyzer.
		analyzer = new Analyzer();
	}

	private String button(int id) {
		return ((Button) main.findViewById(id)).getText().toString();
	}

	/** Presses a button that opens the device list and picks the analyzer there. */
	private void pickAnalyzer(int button) {
		main.findViewById(button).performClick();
		// The press must have asked for DeviceListActivity with a result; the recorded request is
		// handed back later, so receiveResult matches it.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the list activity is set up here by
		// hand.
		Activity list = Robolectric.setupActivity(DeviceListActivity.class);
		ListView paired = list.findViewById(R.id.paired_devices);
		// Position 0 is the analyzer, the only bonded device after setUp.
		paired.performItemClick(null, 0, 0);
		// Delivers the list's result code and intent to MainActivity as the system would after the
		// list finishes.
		shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** Waits until the read thread has parsed a line, as a user is slower than its start. */
	private void reading() throws Exception {
		// Feeds the stream MainActivity reads from its socket; the test takes sweepFlag reaching 1
		// as proof that this Start line was parsed.
		shadowOf(main._socket).getInputStreamFeeder().write("Start\r\n".getBytes());
		await(() -> main.sweepFlag == 1);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 10 ms give about 5 seconds. Each round idles the main looper so posted UI
		// work runs, and the final assert fails the test if time ran out.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void connectPicksTheAnalyzerAndDisconnectClosesTheLink() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		main.findViewById(R.id.Button03).performClick();
		// With Bluetooth off, Connect starts no activity at all.
		assertNull(shadowOf(main).getNextStartedActivity());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		pickAnalyzer(R.id.Button03);
		assertEquals(main.getString(R.string.toast_connected_to) + " " + Analyzer.NAME + " " + main.getString(R.string.toast_ok),
				ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.btStringDisconnect), button(R.id.Button03));
		assertTrue(main._socket.isConnected());

		reading();
		main.findViewById(R.id.Button03).performClick();
		assertEquals(main.getString(R.string.btStringConnect), button(R.id.Button03));
		assertNull(main._socket);
		// The read thread then waits for the next connection without spinning.
		long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(main.ReadThread.getId());
		Thread.sleep(300);
		// getThreadCpuTime is in nanoseconds, so the bound is 0.1 s of CPU in 0.3 s of waiting.
		assertTrue(ManagementFactory.getThreadMXBean().getThreadCpuTime(main.ReadThread.getId()) - cpu < 100_000_000);
	}

	/** As on a device, no RFCOMM socket is made while Bluetooth is off. */
	@Implements(BluetoothDevice.class)
	public static class ShadowDeviceOff extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				throw new IOException("Bluetooth is off");
			}
			return super.createRfcommSocketToServiceRecord(uuid);
		}
	}

	@Test
	@Config(shadows = ShadowDeviceOff.class)
	public void socketNotMadeToastsAndKeepsTheLinkClosed() {
		main.findViewById(R.id.Button03).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		// Turned off after the list was asked for but before its result, so socket creation in the
		// result handling throws.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The result is forged with the analyzer's address instead of going through the list.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, Analyzer.ADDRESS));
		assertEquals(main.getString(R.string.toast_connected_fail), ShadowToast.getTextOfLatestToast());
		assertNull(main._socket);
	}

	@Test
	public void leavingTheAppEndsTheReadThreadAndTheRedraw() throws Exception {
		pickAnalyzer(R.id.Button03);
		reading();
		main.findViewById(R.id.Button06).performClick();
		controller.pause().stop().destroy();
		main.ReadThread.join(1000);
		assertFalse(main.ReadThread.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		// A next scheduled time of 0 means nothing is left queued on the main looper, so no redraw
		// is rescheduled.
		assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
	}

	@Test
	public void failedConnectClearsTheSocket() throws Exception {
		// Robolectric's socket refuses to connect once it is closed.
		BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Analyzer.ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
		pickAnalyzer(R.id.Button03);
		assertEquals(main.getString(R.string.toast_connected_fail), ShadowToast.getTextOfLatestToast());
		// After the failure the button still offers Connect.
		assertEquals(main.getString(R.string.btStringConnect), button(R.id.Button03));
		// The next press opens the list again.
		main.findViewById(R.id.Button03).performClick();
		assertEquals(DeviceListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sweepRepeatsUntilStoppedAndMarksTheResonance() throws Exception {
		analyzer.start();
		pickAnalyzer(R.id.Button02);
		DrawChart chart = MainActivityTest.chart(main);
		main.findViewById(R.id.Button02).performClick();
		assertEquals(main.getString(R.string.btStringStop), button(R.id.Button02));

		// The first sweep's End draws its marker and asks for the next sweep.
		await(() -> analyzer.received.size() == 2);
		// From the default centre 14.27 MHz and 100 kHz divisions: start 14.27 − 10.2 × 0.1 =
		// 13.25 MHz, end 14.27 + 10 × 0.1 = 15.27 MHz, step 20 kHz.
		assertEquals("scan 13250000 15270000 20000", analyzer.received.get(0));
		assertTrue(chart.minVswrFlag);
		// Point h lies at 13.27 MHz + h * 20 kHz.
		int resonance = (int) Math.round((Analyzer.RESONANCE / 1000 - 13270) / 20);
		assertEquals(resonance, chart.minIntH);
		assertEquals(1f, chart.floatSWRResult[resonance], 0f);
		assertEquals(50, chart.intRResult[resonance]);
		// Far from resonance, the first point's VSWR sits at the chart top.
		assertEquals(chart.OFFSET_TOP, chart.intSWR[0]);
		// R of 50 ohms at 1.48 px an ohm is 74 px above the bottom.
		assertEquals(chart.OFFSET_TOP + chart.CHARTH - 74, chart.intR[resonance]);

		main.findViewById(R.id.Button02).performClick();
		assertEquals(main.getString(R.string.btStringStopping), button(R.id.Button02));
		await(() -> main.getString(R.string.btStringStart).equals(button(R.id.Button02)));
		// Stop sends no further scan, so only the two scans from before remain.
		assertEquals(2, analyzer.received.size());
	}

	@Test
	public void aBurstLongerThanTheRingIsReadWhole() throws Exception {
		pickAnalyzer(R.id.Button03);
		DrawChart chart = MainActivityTest.chart(main);
		StringBuilder burst = new StringBuilder("Start\r\n");
		for (int h = 0; h < 10; h++) {
			// Each line is 14 bytes, so the burst is 7 + 140 + 5 = 152 bytes, more than twice the
			// 64 slots the ring wraps at.
			burst.append("1.50,").append(10 + h).append(",0,99\r\n");
		}
		shadowOf(main._socket).getInputStreamFeeder().write((burst + "End\r\n").getBytes());
		await(() -> chart.minVswrFlag);
		for (int h = 0; h < 10; h++) {
			assertEquals(10 + h, chart.intRResult[h]);
		}
	}

	/** Writes bytes into the read ring as ReadThread does and parses them on a thread of its own. */
	private void read(String text) throws InterruptedException {
		for (byte b : text.getBytes()) {
			main.queue[main.rear] = b;
			// rear wraps modulo 64, matching the ring that parseLines reads between front and
			// rear.
			main.rear = (main.rear + 1) % 64;
		}
		// A daemon thread joined with a timeout, so a parseLines that never returns fails the test
		// instead of hanging it.
		Thread parse = new Thread(main::parseLines);
		parse.setDaemon(true);
		parse.start();
		parse.join(5000);
		assertFalse("parseLines() never returns", parse.isAlive());
	}

	@Test
	public void linesAreFramedByCrLfAndLongLinesDropped() throws Exception {
		DrawChart chart = MainActivityTest.chart(main);
		read("Start\r\n1.50,40,3");
		// A line without its CR LF yet is not parsed, so no point is added.
		assertEquals(0, chart.intH);
		read("0,120\r\n");
		assertEquals(1, chart.intH);
		assertEquals(1.5f, chart.floatSWRResult[0], 0f);
		assertEquals(40, chart.intRResult[0]);
		// Fields are VSWR, R, a third value and Z; the third is not checked.
		assertEquals(120, chart.intZResult[0]);

		// The extra field makes a 25-byte line, which is dropped whole: no point is added and the
		// ring is left empty.
		read("1.50,40,30,120,12345678\r\n");
		assertEquals(1, chart.intH);
		assertEquals(main.front, main.rear);

		// A read that ends between CR and LF, over the slot of an old LF, waits for the LF.
		read("1.50,40,30,120\r\n1.50,40,30,120\r\n");
		read("1.50,40,30,120\r\n1.50,40,30,120\r\n");
		read("1.50,40,30,120\r");
		// Four full lines bring the count from 1 to 5; the fifth waits on its LF and counts only
		// after it arrives.
		assertEquals(5, chart.intH);
		read("\n");
		assertEquals(6, chart.intH);
		assertEquals(main.front, main.rear);
	}

	@Test
	public void valuesAreClampedAndScaled() throws Exception {
		DrawChart chart = MainActivityTest.chart(main);
		int bottom = chart.OFFSET_TOP + chart.CHARTH;
		read("Start\r\n9.00,100,0,300\r\n0.50,300,0,100\r\n");
		// VSWR 9 is clamped to 6 and 0.5 is raised to 1; the 5 units between them span 370 px, 74
		// px a unit.
		assertEquals(6f, chart.floatSWRResult[0], 0f);
		assertEquals(bottom - 370, chart.intSWR[0]);
		assertEquals(1f, chart.floatSWRResult[1], 0f);
		assertEquals(bottom, chart.intSWR[1]);
		// R and Z: 1.48 px an ohm up to 225, then 0.37.
		assertEquals(bottom - 148, chart.intR[0]);
		// 300 ohms: 225 × 1.48 = 333 px plus 75 × 0.37 = 27.75, truncated to 27.
		assertEquals(bottom - 333 - 27, chart.intZ[0]);
		assertEquals(bottom - 333 - 27, chart.intR[1]);
		assertEquals(bottom - 148, chart.intZ[1]);

		chart.boolVSWRSize = true;
		chart.boolRSize = true;
		read("1.50,50,0,300\r\n");
		// With both zooms on, VSWR 1.5 and R 50 each land 185 px up, and Z 300 lands 370 px up.
		assertEquals(bottom - 185, chart.intSWR[2]);
		assertEquals(bottom - 185, chart.intR[2]);
		assertEquals(bottom - 370, chart.intZ[2]);

		// The clamp, 325 ohms, reaches the top, which the R axis labels.
		chart.boolRSize = false;
		read("1.00,325,0,325\r\n");
		// 225 × 1.48 + 100 × 0.37 = 333 + 37 = 370 px, the whole chart height.
		assertEquals(chart.OFFSET_TOP, chart.intR[3]);
		List<String> labels = new ArrayList<String>();
		// Records drawText calls, so the axis labels can be checked without looking at pixels.
		chart.draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				labels.add(text);
			}
		});
		assertTrue(labels.contains("325"));
	}
}
