/*
 * Checks DeviceListActivity under Robolectric. One test covers the bonded devices it lists and the
 * address returned on a tap. Another covers how found devices and the title follow the broadcasts.
 * A third confirms that Cancel finishes with RESULT_CANCELED while discovery runs on until
 * destroy. Devices come from the default adapter's shadow and are set before the activity is
 * created, because onCreate reads the bonded set only once.
 */
package com.evrofen.sark100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Shadow setName makes getName return the given name, which becomes the first half of the list
	 * line.
	 */
	private BluetoothDevice device(String name, String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private static ListView list(Activity a, int id) {
		return a.findViewById(id);
	}

	@Test
	public void listsPairedDevicesAndReturnsTheTappedAddress() {
		// A HashSet has no defined order, so the test later finds "Two" by its prefix instead of
		// assuming a position.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
				device("One", "00:00:00:00:00:01"), device("Two", "00:00:00:00:00:02"))));
		Activity a = Robolectric.setupActivity(DeviceListActivity.class);
		assertEquals(a.getString(R.string.scanning), a.getTitle().toString());
		assertTrue(adapter.isDiscovering());
		ListView paired = list(a, R.id.paired_devices);
		assertEquals(2, paired.getCount());

		int two = paired.getItemAtPosition(0).toString().startsWith("Two") ? 0 : 1;
		assertEquals("Two\n00:00:00:00:00:02", paired.getItemAtPosition(two));
		// A null row view is enough, as the listener reads the item from the adapter view by
		// position.
		paired.performItemClick(null, two, two);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("00:00:00:00:00:02", shadowOf(a).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertTrue(a.isFinishing());
		// The tap itself cancels discovery, before any destroy.
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void foundDevicesAreListedUntilTheSearchEnds() {
		Activity a = Robolectric.setupActivity(DeviceListActivity.class);
		// No bonded devices were set, so the placeholder is the only paired line.
		assertEquals(a.getString(R.string.none_paired), list(a, R.id.paired_devices).getItemAtPosition(0));

		a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("Far", "00:00:00:00:00:03")));
		a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Broadcasts reach the receiver through the main looper, so it is idled before the lists
		// are read.
		shadowOf(a.getMainLooper()).idle();
		ListView found = list(a, R.id.new_devices);
		assertEquals(1, found.getCount());
		assertEquals("Far\n00:00:00:00:00:03", found.getItemAtPosition(0));
		assertEquals(a.getString(R.string.select_device), a.getTitle().toString());

		// A "none" line carries no address and picks nothing.
		list(a, R.id.paired_devices).performItemClick(null, 0, 0);
		// Still running shows that the listener returned early, with no newline to cut at.
		assertFalse(a.isFinishing());
	}

	@Test
	public void cancelReturnsNothingAndStopsTheSearch() {
		ActivityController<DeviceListActivity> c = Robolectric.buildActivity(DeviceListActivity.class).setup();
		Activity a = c.get();
		a.findViewById(R.id.button_cancel).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// Cancel only calls finish, so the search keeps running here.
		assertTrue(adapter.isDiscovering());
		// Drives the lifecycle to onDestroy, where discovery is cancelled.
		c.pause().stop().destroy();
		assertFalse(adapter.isDiscovering());
	}
}
