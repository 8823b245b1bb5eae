package com.syvador.velograph_ii;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Picker that reports the chosen connection through setResult. It returns USB mode, a Bluetooth
 * address and name, or a Wi-Fi device IP derived from the SSID. If nothing is picked, the result
 * stays RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
    public static String EXTRA_CONNECT_MODE = "device_connect_mode";
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String EXTRA_DEVICE_NAME = "device_name";
    public static String EXTRA_DEVICE_STATIC_IP = "device_static_ip";
    public static final int EXTRA_CONNECT_MODE_BT = 0;
    public static final int EXTRA_CONNECT_MODE_USB = 1;
    public static final int EXTRA_CONNECT_MODE_WIFI = 2;
    public static final int EXTRA_CONNECT_MODE_WIFI_DIRECT = 3;
    public static String EXTRA_DEVICE_IP = "device_ip";
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 123;
    private static final int WIFI_PERMISSION_REQUEST_CODE = 124;
    private static final int LOCATION_AND_BLUETOOTH_PERMISSION_REQUEST_CODE = 789;
    private static final int BLUETOOTH_SC_PERMISSION_REQUEST_CODE = 457;
    private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 456;
    static final int PERMISSIONS_REQUEST_COARSE_LOCATION = 10;
    public static final int REQUEST_CONNECT_DEVICE = 1;
    private BluetoothAdapter mBtAdapter = null;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    private ArrayAdapter<String> mWifFiDeviceArrayAdapter;
    private Hashtable<String, String> AddressHT = null;
    private BroadcastReceiver mReceiver = null;
    private BroadcastReceiver mWiFiScanReceiver = null;
    private boolean title_new_devices_visible = false;
    private WifiManager wifiManager = null;
    private Hashtable<String, ScanResult> WiFiHT = null;
    DeviceListActivity myAct = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Simulator builds skip the picker and hand back RESULT_CANCELED before any layout,
        // receiver or adapter is set up.
        if (ConnectionSourceFactory.IsSimulatorBuild()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        // This must come before setContentView, because requestWindowFeature throws once content
        // has been added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Check for the BLUETOOTH_SCAN permission
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            // If permission is not granted, request it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The reply carries this code, which onRequestPermissionsResult does not act on,
                // so after granting the user has to press scan again.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.BLUETOOTH,
                                android.Manifest.permission.BLUETOOTH_SCAN
                        },
                        BLUETOOTH_SC_PERMISSION_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.BLUETOOTH,
                        },
                        BLUETOOTH_SC_PERMISSION_REQUEST_CODE);
            }
        }
        setContentView(R.layout.device_list);
        setTitle(R.string.select_device);
// Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);
// Initialize the button to USB connect
        Button usbButton = (Button) findViewById(R.id.button_usb_connect);
        // USB is offered only on devices that support USB host mode.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            usbButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
// Create the result Intent with the USB connect mode
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_CONNECT_MODE, EXTRA_CONNECT_MODE_USB);
// Set result and finish this Activity
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            usbButton.setVisibility(View.GONE);
        }
// Get WiFi manager used for WiFi discovery
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
// The WiFi connect button is hidden
        Button wifiButton = (Button) findViewById(R.id.button_wifi_connect);
        // The Wi-Fi button is always hidden. Wi-Fi devices are picked from the scan list instead.
        wifiButton.setVisibility(View.GONE);
// Получить адаптер Bluetooth
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
// Если адаптер равен null, устройство Bluetooth недоступно
        if (mBtAdapter != null) {
            Button scanButton = (Button) findViewById(R.id.button_scan_bt);
            scanButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The enable prompt does not wait for an answer. The code goes straight on to
                    // the permission check and discovery.
                    if (!mBtAdapter.isEnabled()) {
                        // предлагаем пользователю включить Bluetooth
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivity(enableBtIntent);
                    }
                    // Without coarse location only a toast is shown, and the scan button stays
                    // visible for another try.
                    if (!CheckAndSetBTPermission()) {
                        return;
                    }
                    doDiscovery();
                    // The button is hidden once doDiscovery returns, also when that call only
                    // requested permissions; their grant then starts the discovery.
                    v.setVisibility(View.GONE);
                    setProgressBarIndeterminateVisibility(true);
                }
            });
// Initialize array adapters. One for already paired devices,
// one for newly discovered devices
            mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
            mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
            AddressHT = new Hashtable<String, String>(100);
// Find and set up the ListView for paired devices
            ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
            pairedListView.setAdapter(mPairedDevicesArrayAdapter);
            pairedListView.setOnItemClickListener(mBTDeviceClickListener);
// Find and set up the ListView for newly discovered devices
            ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
            newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
            newDevicesListView.setOnItemClickListener(mBTDeviceClickListener);
// Create a BroadcastReceiver for ACTION_FOUND and ACTION_DISCOVERY_FINISHED
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
// When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
// Get the BluetoothDevice object from the Intent
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Bonded devices are skipped because they already appear in the paired
                        // list.
                        if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                            // The flag makes the header become visible only on the first found
                            // device.
                            if (!title_new_devices_visible) {
                                title_new_devices_visible = true;
                                findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
                            }
// Get the device name and address
                            String deviceName = device.getName();
                            String deviceAddr = device.getAddress();
                            if (deviceName != null) {
                                // Entries are deduplicated by the text shown, because AddressHT
                                // maps one name to one address. A second device with the same name
                                // is dropped.
                                if (mNewDevicesArrayAdapter.getPosition(deviceName) < 0) {
                                    mNewDevicesArrayAdapter.add(deviceName);
                                    AddressHT.put(deviceName, deviceAddr);
                                }
                            } else {
                                // A device without a name is listed by its address, which then
                                // serves as both key and value in AddressHT.
                                if (deviceAddr != null) {
                                    if (mNewDevicesArrayAdapter.getPosition(deviceAddr) < 0) {
                                        mNewDevicesArrayAdapter.add(deviceAddr);
                                        AddressHT.put(deviceAddr, deviceAddr);
                                    }
                                }
                            }
                        }
                        // When discovery is finished, change the Activity title
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        setTitle(R.string.select_device);
                        // Stops the spinner started when the scan button was pressed.
                        DeviceListActivity.this.setProgressBarIndeterminateVisibility(false);
                    }
                }
            };
// Register for broadcasts when a device is discovered
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            this.registerReceiver(mReceiver, filter);
// Register for broadcasts when discovery has finished
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // One receiver is registered for both actions, and the single unregisterReceiver in
            // onDestroy removes both.
            this.registerReceiver(mReceiver, filter);
// Get a set of currently paired devices
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
// If there are paired devices, add each one to the ArrayAdapter
            if (pairedDevices.size() > 0) {
                findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
                for (BluetoothDevice device : pairedDevices) {
                    // Paired devices without a name are left out of both the list and AddressHT,
                    // so they cannot be picked.
                    if (device.getName() != null && !device.getName().isEmpty()) {
                        mPairedDevicesArrayAdapter.add(device.getName());
                        AddressHT.put(device.getName(), device.getAddress());
                    }
                }
            }
        } else {
            Button scanButton = (Button) findViewById(R.id.button_scan_bt);
            scanButton.setVisibility(View.GONE);
            ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
            pairedListView.setVisibility(View.GONE);
            ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
            newDevicesListView.setVisibility(View.GONE);
        }
        if (wifiManager != null) {
// Initialize the button to perform device discovery
            Button scanWiFiButton = (Button) findViewById(R.id.button_scan_wifi);
            scanWiFiButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check if location permission is granted
                    if (ContextCompat.checkSelfPermission(DeviceListActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Request location permission
                        ActivityCompat.requestPermissions(DeviceListActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                LOCATION_PERMISSION_REQUEST_CODE);
                    } else {
                        // With Wi-Fi off, the settings screen opens and the handler returns before
                        // hiding the button, so the user can scan again after switching Wi-Fi on.
                        if (!wifiManager.isWifiEnabled()) {
                            Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(wifiSettingsIntent);
                            Toast.makeText(myAct, getResources().getString(R.string.enable_wifi_in_dev), Toast.LENGTH_LONG).show();
                            return;
                        }
                        ProcessWiFiSearch();
                    }
                    // This is reached both after a scan and after a permission request. In the
                    // second case onRequestPermissionsResult runs the scan once permission is
                    // granted.
                    v.setVisibility(View.GONE);
                }
            });
            mWifFiDeviceArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
            WiFiHT = new Hashtable<String, ScanResult>(100);
// Find and set up the ListView for WiFi devices
            ListView wifiDeviceListView = (ListView) findViewById(R.id.wifi_devices);
            wifiDeviceListView.setAdapter(mWifFiDeviceArrayAdapter);
            wifiDeviceListView.setOnItemClickListener(mWiFiDeviceClickListener);
        } else {
            Button scanButton = (Button) findViewById(R.id.button_scan_wifi);
            scanButton.setVisibility(View.GONE);
            ListView pairedListView = (ListView) findViewById(R.id.wifi_devices);
            pairedListView.setVisibility(View.GONE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The Wi-Fi location request and doDiscovery's request are acted on. Replies to the
        // Bluetooth request made at start end here with no action.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Same Wi-Fi-off path as in the scan button handler.
                if (!wifiManager.isWifiEnabled()) {
                    Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(wifiSettingsIntent);
                    Toast.makeText(myAct, getResources().getString(R.string.enable_wifi_in_dev), Toast.LENGTH_LONG).show();
                    return;
                }
                ProcessWiFiSearch();
            }
        } else if (requestCode == LOCATION_AND_BLUETOOTH_PERMISSION_REQUEST_CODE
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The scan button hid itself when doDiscovery asked for these, so the grant starts the
            // discovery it was pressed for.
            doDiscovery();
        }
    }
    @Override
    protected void onDestroy() {
        // mReceiver is set only when a Bluetooth adapter exists, so the unregister below pairs
        // with the registration in onCreate.
        super.onDestroy();
// Unregister broadcast listeners
// Make sure we're not doing discovery anymore
        if (mReceiver != null) this.unregisterReceiver(mReceiver);
        if (mWiFiScanReceiver != null) this.unregisterReceiver(mWiFiScanReceiver);
        if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
        if (AddressHT != null) {
            AddressHT.clear();
        }
        if (WiFiHT != null) {
            WiFiHT.clear();
        }
    }
    private boolean CheckAndSetBTPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_location_permission_scan_device), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
    private void doDiscovery() {
        // Indicate scanning in the title
        setTitle(R.string.scanning);
        // Проверка разрешения местоположения
        if (ContextCompat.checkSelfPermission(myAct, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                | ContextCompat.checkSelfPermission(myAct,
                android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            // Если разрешение не предоставлено, запросить его
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // BLUETOOTH_CONNECT exists only from Android 12 (S) onward, hence the version
                // split.
                ActivityCompat.requestPermissions(myAct,
                        new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_CONNECT
                        },
                        LOCATION_AND_BLUETOOTH_PERMISSION_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(myAct,
                        new String[]{
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.BLUETOOTH
                        },
                        LOCATION_AND_BLUETOOTH_PERMISSION_REQUEST_CODE);
            }
        } else {
            // Разрешение предоставлено, запустить сканирование
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }
            mBtAdapter.startDiscovery();
        }
    }
    private void ProcessWiFiSearch() {
        if (ContextCompat.checkSelfPermission(DeviceListActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Если разрешение не предоставлено, запросить его
            ActivityCompat.requestPermissions(DeviceListActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            // Разрешение предоставлено, можно сканировать Wi-Fi
            // The scan is asynchronous. The list shows the results the system holds now, and the
            // receiver registered with the scan calls here again when the scan has ended.
            if (mWiFiScanReceiver == null) {
                mWiFiScanReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        ProcessWiFiSearch();
                    }
                };
                registerReceiver(mWiFiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                wifiManager.startScan();
            }
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult result = scanResults.get(i);
                // Only networks whose SSID starts with "velograph" are offered, each once. WiFiHT
                // maps each shown SSID to its latest ScanResult for the click handler.
                if (result.SSID.startsWith("velograph")) {
                    if (mWifFiDeviceArrayAdapter.getPosition(result.SSID) < 0) mWifFiDeviceArrayAdapter.add(result.SSID);
                    WiFiHT.put(result.SSID, result);
                }
            }
        }
    }
    private void ping(String ipAddress) {
        // With -c 4, four echo requests are sent, and the call blocks until they are answered or
        // time out.
        ProcessBuilder processBuilder = new ProcessBuilder("ping", "-c", "4", ipAddress);
        try {
            Process process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            // Output is drained before waitFor so a full pipe cannot stall the child process.
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            int exitCode = process.waitFor();
            // Exit code 0 means replies were received.
            if (exitCode == 0) {
                Log.d("Wifi__", "Ping Result:\n" + output.toString());
            } else {
                Log.d("Wifi__", "Ping failed with exit code: " + exitCode);
            }
        } catch (IOException | InterruptedException e) {
            Log.d("Wifi__", "Error: " + e.getMessage());
        }
    }
    /**
     * This only files an asynchronous network request. A true result means the request was made,
     * not that the link is up, and the callbacks below run later. Any exception, including one
     * from a null ScanResult, gives false.
     */
    private boolean ConnectToWiFiNetwork(ScanResult res, boolean[] bStaticIP) {
        try {
            String networkSSID = res.SSID;
            String networkPassword = "WIFI_PASSPHRASE_PLACEHOLDER";
            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsidPattern(new android.os.PatternMatcher(networkSSID, PatternMatcher.PATTERN_PREFIX))
                    .setBssidPattern(MacAddress.fromString(res.BSSID), MacAddress.fromString("ff:ff:ff:00:00:00"))
                    .setWpa2Passphrase(networkPassword)
                    .build();
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier)
                    .build();
            final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    // Bind the current process to this network
                    connectivityManager.bindProcessToNetwork(network);
                    // From here all sockets of the process, including this check and the pings, go
                    // through the bound network. The check can block the callback for up to five
                    // seconds.
                    if (isInternetAvailable("192.168.33.177")) {
                        ping("192.168.33.177");
                        Log.d("Wifi__", "Connected to Wi-Fi network using WifiNetworkSpecifier");
                        // Get initial link properties
                        LinkProperties linkProperties = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getLinkProperties(network);
                        if (linkProperties != null) {
                            Log.d("Wifi__", "Initial LinkProperties: " + linkProperties);
                            // Extract and print the IP address, gateway, and DNS servers
                            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                                InetAddress address = linkAddress.getAddress();
                                Log.d("Wifi__", "IP Address: " + address.getHostAddress());
                            }
                            for (InetAddress dnsServer : linkProperties.getDnsServers()) {
                                Log.d("Wifi__", "DNS Server: " + dnsServer.getHostAddress());
                            }
                            // Only the first default route is reported
                            for (RouteInfo routeInfo : linkProperties.getRoutes()) {
                                if (routeInfo.isDefaultRoute()) {
                                    InetAddress gateway = routeInfo.getGateway();
                                    if (gateway != null) {
                                        Log.d("Wifi__", "Gateway: " + gateway.getHostAddress());
                                    }
                                    break;
                                }
                            }
                        }
                    } else Log.d("Wifi__", "---------------- FAIL :( ----------------");
                }
                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                    Log.d("Wifi__", "Capabilities changed: " + networkCapabilities);
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    Log.d("Wifi__", "Updated LinkProperties: " + linkProperties);
                    // A ping runs only while the network reports itself unmetered. Capability
                    // changes can arrive several times, and each one can start another ping.
                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                        ping("192.168.33.177");
                    }
                }
            });
        } catch (Exception exc) {
            return false;
        }
        return true;
    }
    /**
     * This tests only whether the given host answers within the timeout. It says nothing about
     * wider internet access.
     */
    private static boolean isInternetAvailable(String server) {
        try {
            InetAddress address = InetAddress.getByName(server);
            Log.d("Wifi__", "Checking internet connectivity");
            return address.isReachable(5000); // 5000 ms = 5 seconds timeout
        } catch (IOException e) {
            Log.e("Wifi__", "Error checking internet connectivity", e);
            return false;
        }
    }
    private AdapterView.OnItemClickListener mBTDeviceClickListener = new
            AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
                    TextView tv = (TextView) v;
                    if (tv == null) {
                        return;
                    }
// Cancel discovery because it's costly and we're about to connect
                    mBtAdapter.cancelDiscovery();
// Get the device name shown in the View
                    String deviceName = tv.getText().toString();
// Look up the device MAC address by its name
                    String address = AddressHT.get(deviceName);
// Create the result Intent and include the MAC address
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_CONNECT_MODE, EXTRA_CONNECT_MODE_BT);
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                    intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
// Set result and finish this Activity
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            };
    /**
     * Keeps the number after the last underscore modulo 100 and puts it into the 1%02d host part,
     * so hosts run from 100 to 199. For example, "velograph_1234" gives 1234 % 100 = 34 and host
     * 134, and "velograph_7" gives host 107. A missing or non-numeric suffix gives null.
     */
    public static String GetDeviceIPfromSSID(String ssid) {
        String devIDstring = ssid.substring(ssid.lastIndexOf("_") + 1);
        int devID;
        try {
            devID = Integer.valueOf(devIDstring);
        } catch (NumberFormatException e) {
            return null;
        }
        devID = devID % 100;
        return String.format(Locale.US, ("192.168.33.1%02d"), devID);
    }
    private AdapterView.OnItemClickListener mWiFiDeviceClickListener = new
            AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
                    TextView tv = (TextView) v;
                    if (tv == null) {
                        return;
                    }
// Get the device SSID shown in the View
                    String deviceName = tv.getText().toString();
                    boolean[] bStaticIP = {false};
// Create the result Intent and include the device IP
                    Intent intent = new Intent();
                    // An SSID with no WiFiHT entry passes null, which makes ConnectToWiFiNetwork
                    // return false, and an SSID without a device number gives no IP; both end in
                    // RESULT_CANCELED. On success the activity finishes at once, while the network
                    // callback is still pending.
                    String ip = GetDeviceIPfromSSID(deviceName);
                    if(ip != null && ConnectToWiFiNetwork(WiFiHT.get(deviceName), bStaticIP) ) {
                        Log.d("Wifi__", "Click listener, Device IP from SSID " + ip);
                        // Wi-Fi picks report the WIFI_DIRECT mode, not EXTRA_CONNECT_MODE_WIFI.
                        intent.putExtra(EXTRA_CONNECT_MODE, EXTRA_CONNECT_MODE_WIFI_DIRECT);
                        intent.putExtra(EXTRA_DEVICE_IP, ip);
                        // This is always false here, because ConnectToWiFiNetwork never writes to
                        // the array.
                        intent.putExtra(EXTRA_DEVICE_STATIC_IP, bStaticIP[0]);
                        Log.d("Wifi__", "Static IP? " + String.valueOf(bStaticIP[0]));
                        setResult(Activity.RESULT_OK, intent);
                    }
                    else {
                        // Set result and finish this Activity
                        setResult(Activity.RESULT_CANCELED, intent);
                    }
                    finish();
                }
            };
}
