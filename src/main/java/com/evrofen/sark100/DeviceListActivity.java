/*
 * Shows a picker of Bluetooth devices. Bonded devices are listed at once. A discovery started in
 * onCreate fills a second list through a broadcast receiver as ACTION_FOUND arrives. Both lists
 * share one click listener, which cuts the address off the tapped line, cancels discovery and
 * finishes with that address. The result is set to RESULT_CANCELED before anything else. The
 * receiver is registered in onCreate and unregistered in onDestroy, which also stops any search
 * still running.
 */
package com.evrofen.sark100;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and those that a search finds. A tap returns the device's address in
 * EXTRA_DEVICE_ADDRESS with RESULT_OK; Cancel or Back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

	/**
	 * Key under which the chosen address travels in the result Intent, so the caller reads it with
	 * the same constant.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Kept as a field because the receiver adds to it long after onCreate returns; the paired
	 * adapter is filled once and stays local.
	 */
	private ArrayAdapter<String> newDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set before any listener exists, so every exit that does not go through deviceClick keeps
		// this code; deviceClick overwrites it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		newDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedList = findViewById(R.id.paired_devices);
		pairedList.setAdapter(pairedDevices);
		pairedList.setOnItemClickListener(deviceClick);
		ListView newList = findViewById(R.id.new_devices);
		newList.setAdapter(newDevices);
		newList.setOnItemClickListener(deviceClick);

		for (BluetoothDevice device : _bluetooth.getBondedDevices()) {
			// Each line is "name\naddress", for example "One\n00:00:00:00:00:01"; deviceClick
			// depends on the address following the last newline.
			pairedDevices.add(device.getName() + "\n" + device.getAddress());
		}
		if (pairedDevices.isEmpty()) {
			// Added only when no device is bonded, so the list never shows empty.
			pairedDevices.add(getString(R.string.none_paired));
		}

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before discovery starts so that no ACTION_FOUND is missed; onDestroy
		// unregisters it.
		registerReceiver(receiver, filter);

		// There is no scan button, so the search starts as the list opens.
		setTitle(R.string.scanning);
		// Any search already running is stopped first, so a new one starts.
		_bluetooth.cancelDiscovery();
		_bluetooth.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery belongs to the adapter and outlives the activity, so it is stopped here;
		// Cancel alone only finishes and leaves it running until this point.
		_bluetooth.cancelDiscovery();
		unregisterReceiver(receiver);
	}

	private AdapterView.OnItemClickListener deviceClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Each device line ends with its address; the "none" lines hold no address.
			String info = (String) parent.getItemAtPosition(position);
			// lastIndexOf takes the text after the final newline, so a name that itself contains a
			// newline still yields the address.
			int n = info.lastIndexOf('\n');
			if (n < 0) {
				return;
			}
			// Stopped at the tap so the search ends now rather than at onDestroy.
			_bluetooth.cancelDiscovery();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(n + 1));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					// A device whose name is unknown gives null here, shown as "null"; the address
					// still follows the newline, so a tap on it still works.
					newDevices.add(device.getName() + "\n" + device.getAddress());
				}
			} else {
				// The filter admits only two actions, so this is ACTION_DISCOVERY_FINISHED: the
				// title changes back and an empty list gets its placeholder.
				setTitle(R.string.select_device);
				if (newDevices.isEmpty()) {
					newDevices.add(getString(R.string.none_found));
				}
			}
		}
	};
}
