package lksd.BART;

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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices and, after a scan, the devices found nearby. A tap on a device
 * finishes the Activity with RESULT_OK and the device's MAC address in EXTRA_DEVICE_ADDRESS.
 */
public class BTDeviceListActivity extends Activity {
    // Debugging
    private static final boolean D = true;

    // Key of the MAC address in the result Intent
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    private TextView mNewDevicesTitle;
    // MAC addresses in the order of the rows of each list
    private final ArrayList<String> mPairedAddresses = new ArrayList<String>();
    private final ArrayList<String> mNewAddresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) BlueTooth.debug("BTDeviceListActivity onCreate");

        setContentView(R.layout.bt_device_list);
        setTitle(R.string.bt_select_device);
        // Backing out leaves this result
        setResult(Activity.RESULT_CANCELED);

        Button scanButton = (Button) findViewById(R.id.bt_button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                v.setVisibility(View.GONE);
            }
        });

        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        ListView pairedListView = (ListView) findViewById(R.id.bt_paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                returnDevice(mPairedAddresses.get(position));
            }
        });

        ListView newDevicesListView = (ListView) findViewById(R.id.bt_new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                returnDevice(mNewAddresses.get(position));
            }
        });

        mNewDevicesTitle = (TextView) findViewById(R.id.bt_title_new_devices);

        // Devices found by a scan, and the end of the scan
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices != null && pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                mPairedAddresses.add(device.getAddress());
            }
        } else {
            TextView pairedTitle = (TextView) findViewById(R.id.bt_title_paired_devices);
            pairedTitle.setText(R.string.bt_none_paired);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    /**
     * Starts a scan for devices nearby.
     */
    private void doDiscovery() {
        if (D) BlueTooth.debug("BTDeviceListActivity doDiscovery");
        setTitle(R.string.bt_scanning);
        mNewDevicesTitle.setVisibility(View.VISIBLE);
        if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
        mBtAdapter.startDiscovery();
    }

    private void returnDevice(String address) {
        if (D) BlueTooth.debug("BTDeviceListActivity chose " + address);
        // A scan slows the connection down
        mBtAdapter.cancelDiscovery();
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    // Adds the unpaired devices a scan finds, and says so when it found none
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED && !mNewAddresses.contains(device.getAddress())) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                    mNewAddresses.add(device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setTitle(R.string.bt_select_device);
                if (mNewAddresses.size() == 0) mNewDevicesTitle.setText(R.string.bt_none_found);
            }
        }
    };
}
