/*
 * Builds, in onCreate, a list of the paired devices as a plain ListView with no layout file. It
 * fills two lists side by side: the labels shown and the bare addresses. A tap looks up the
 * address by the row's position, returns it to the caller and closes the screen.
 */
package com.syrilin.mxl.leadpod;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices by name and address. A tap answers RESULT_OK with the
 * device's address in the "DeviceAddress" extra (request 1005 in the print screens).
 */
public class DeviceListActivity extends Activity {

	/**
	 * Kept in the same order as the rows, so row n maps to addresses.get(n).
	 */
	private ArrayList<String> addresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Select a device");

		ArrayList<String> items = new ArrayList<String>();
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			// Each label puts the name on the first line and the address on the second.
			items.add(device.getName() + "\n" + device.getAddress());
			addresses.add(device.getAddress());
		}

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, items));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// position indexes addresses directly, which holds only because both lists were
				// filled in the same loop.
				intent.putExtra("DeviceAddress", addresses.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		setContentView(listView);
	}
}
