/*
 * Stand-in for the HF antenna analyzer, a device that is not rebuilt here. It pairs itself in
 * Robolectric's Bluetooth adapter, reads the app's lines from the RFCOMM socket and answers each
 * "scan <start Hz> <end Hz> <step Hz>" with "Start", one "vswr,r,x,z" line for each step after the
 * start up to the end, and "End", each ended by CR LF and sent one at a time, as it measures. The
 * values are those of a model antenna, a series R-L-C resonating at RESONANCE, against 50 ohms.
 */
package com.evrofen.sark100;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Analyzer extends Thread {

	public static final String NAME = "HF Analyzer";
	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final double RESONANCE = 14.15e6;
	private static final double R = 50, L = 10e-6, C = 1 / (Math.pow(2 * Math.PI * RESONANCE, 2) * L);
	private static final long MEASURE_MS = 10;

	private final BluetoothSocket socket;
	/** Every line that the app sent, in order. */
	public final List<String> received = new CopyOnWriteArrayList<String>();

	/** Pairs the analyzer; its thread answers once started. */
	public Analyzer() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		setDaemon(true);
	}

	@Override
	public void run() {
		BufferedReader in = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink(), StandardCharsets.US_ASCII));
		OutputStream out = shadowOf(socket).getInputStreamFeeder();
		try {
			for (String line; (line = in.readLine()) != null; ) {
				received.add(line);
				String[] f = line.trim().split(" +");
				if (f.length != 4 || !f[0].equals("scan")) {
					continue;
				}
				long start = Long.parseLong(f[1]), end = Long.parseLong(f[2]), step = Long.parseLong(f[3]);
				send(out, "Start");
				for (long hz = start + step; hz <= end; hz += step) {
					send(out, measure(hz));
				}
				send(out, "End");
			}
		} catch (IOException | InterruptedException e) {
			// The link is gone.
		}
	}

	/** One point: VSWR to two decimals, then r, x and |z| in whole ohms, within 20 characters. */
	static String measure(double hz) {
		double w = 2 * Math.PI * hz;
		double x = Math.max(-9999, Math.min(9999, w * L - 1 / (w * C)));
		double z = Math.hypot(R, x);
		double re = R - 50, im = x;
		double gamma = Math.hypot(re, im) / Math.hypot(R + 50, im);
		double vswr = Math.min(99.99, (1 + gamma) / (1 - gamma));
		return String.format(Locale.ROOT, "%.2f,%d,%d,%d", vswr, Math.round(R), Math.round(x), Math.round(z));
	}

	private static void send(OutputStream out, String line) throws IOException, InterruptedException {
		Thread.sleep(MEASURE_MS);
		out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}
}
