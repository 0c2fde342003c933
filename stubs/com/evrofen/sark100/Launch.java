/*
 * The host's part: Android is stood in for by Robolectric. This starts MainActivity as the launcher
 * intent does, on an 800x480 landscape screen, with the analyzer stand-in paired, lets the main
 * looper run and saves the screen to target/screen.png. Then it hands on a user's taps: Connect,
 * the analyzer picked in the device list (target/devices.png), Start, and after the sweep's End
 * target/sweep.png.
 */
package com.evrofen.sark100;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Analyzer analyzer = new Analyzer();
		analyzer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		save(main, "target/screen.png");

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		main.findViewById(R.id.Button03).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		Activity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
		save(list, "target/devices.png");
		ListView paired = list.findViewById(R.id.paired_devices);
		paired.performItemClick(paired.getChildAt(0), 0, 0);
		shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		main.findViewById(R.id.Button02).performClick();
		main.findViewById(R.id.Button02).performClick();
		// After Stop the button reads Start again once the sweep's End has come.
		String start = main.getString(R.string.btStringStart);
		for (int i = 0; i < 300 && !start.contentEquals(((Button) main.findViewById(R.id.Button02)).getText()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		save(main, "target/sweep.png");
		System.out.println("Saved target/screen.png, target/devices.png and target/sweep.png");
	}

	private static void save(Activity activity, String file) throws IOException {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
