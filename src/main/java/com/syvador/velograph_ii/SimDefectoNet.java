/*
 * Keeps the device on Wi-Fi during a session. onSessionStart takes a non-reference-counted Wi-Fi
 * lock and requests a Wi-Fi network without the internet capability, binding the whole process to
 * that network once it becomes available. onSessionStop undoes both, unbinding and unregistering
 * first. Separately, pickDeviceIp chooses the address to connect to: the Wi-Fi gateway (from
 * routes on API 31+, from DHCP info below that), else the address last saved to shared
 * preferences, else the caller's fallback. The request state is guarded by the instance monitor
 * because the network callback can run on another thread.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.util.List;
import java.util.Locale;

public final class SimDefectoNet {

    private static final String TAG = "VELOGRAPH_SIM_NET";

    /**
     * Shared-preferences key under which writeLastIp stores the address and readLastIp reads it.
     */
    private static final String KEY_LAST_IP = "last_defecto_ip";

    private static final String WIFI_LOCK_TAG = "Velograph:SimDefectoWifi";

    private final Context appCtx;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    /**
     * Non-null while a request is registered; it also serves as the identity check that lets stale
     * callbacks be ignored.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set only by a successful bind, so release knows whether to unbind.
     */
    private boolean processBound = false;

    /**
     * Created once and reused across sessions.
     */
    private WifiManager.WifiLock wifiLock;

    public SimDefectoNet(Context appContext) {
        // Keeps the application context so the instance does not hold on to an activity.
        this.appCtx = appContext.getApplicationContext();
        this.wifiManager = (WifiManager) appCtx.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager =
                (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Takes the lock before requesting the network, so the radio is held while the request
     * resolves.
     */
    public void onSessionStart() {
        acquireWifiLock();
        requestAndBindWifiNetwork();
    }

    /**
     * Unbinds and unregisters the network before releasing the lock, the reverse of start.
     */
    public void onSessionStop() {
        releaseWifiNetwork();
        releaseWifiLock();
    }

    @SuppressWarnings("deprecation")
    private void acquireWifiLock() {
        if (wifiManager == null) return;
        // Calling this again while the lock is held does nothing.
        if (wifiLock != null && wifiLock.isHeld()) return;
        // Uses low-latency mode on API 29 and above, and high-performance mode below that.
        final boolean useLowLatency = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        final int mode =
                useLowLatency ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        try {
            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(mode, WIFI_LOCK_TAG);
                // Because the lock is not reference counted, one release drops it however many
                // times it was acquired.
                wifiLock.setReferenceCounted(false);
            }
            wifiLock.acquire();
            Log.i(TAG, "WifiLock acquired mode="
                    + (useLowLatency ? "FULL_LOW_LATENCY" : "FULL_HIGH_PERF"));
        } catch (Exception e) {
            Log.w(TAG, "WifiLock acquire failed: " + e);
        }
    }

    private void releaseWifiLock() {
        if (wifiLock == null || !wifiLock.isHeld()) return;
        try {
            wifiLock.release();
            Log.i(TAG, "WifiLock released");
        } catch (Exception e) {
            Log.w(TAG, "WifiLock release failed: " + e);
        }
    }

    private synchronized void requestAndBindWifiNetwork() {
        // A second call while a request is registered does nothing.
        if (connectivityManager == null || networkCallback != null) return;

        // Removing the INTERNET capability lets a Wi-Fi network that has no internet access
        // satisfy the request.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        synchronized (SimDefectoNet.this) {
                            // A callback that is no longer registered must not bind again.
                            if (networkCallback != this) return;
                            try {
                                // Binding routes the process's new connections through this
                                // network.
                                processBound = connectivityManager.bindProcessToNetwork(network);
                                Log.i(TAG, "process bound to WiFi network ok=" + processBound);
                            } catch (Exception e) {
                                Log.w(TAG, "bindProcessToNetwork failed: " + e);
                            }
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        // Loss is only logged; any binding stays until releaseWifiNetwork runs.
                        Log.i(TAG, "WiFi network lost");
                    }
                };
        try {
            connectivityManager.requestNetwork(request, networkCallback);
            Log.i(TAG, "requestNetwork(TRANSPORT_WIFI) registered");
        } catch (Exception e) {
            Log.w(TAG, "requestNetwork failed: " + e);
            // Clearing the field lets a later start retry the request.
            networkCallback = null;
        }
    }

    private synchronized void releaseWifiNetwork() {
        if (connectivityManager == null) return;
        if (processBound) {
            try {
                connectivityManager.bindProcessToNetwork(null);
                Log.i(TAG, "process unbound from network");
            } catch (Exception e) {
                Log.w(TAG, "bindProcessToNetwork(null) failed: " + e);
            }
            // Cleared even when unbinding threw, so it is not retried.
            processBound = false;
        }
        if (networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                Log.i(TAG, "network callback unregistered");
            } catch (Exception e) {
                Log.w(TAG, "unregisterNetworkCallback failed: " + e);
            }
            networkCallback = null;
        }
    }

    /**
     * Returns the gateway if one is found, else the saved address, else fallbackIp. It does not
     * save the gateway itself; callers use writeLastIp for that.
     */
    public String pickDeviceIp(String fallbackIp) {
        String gw = resolveGatewayIp();
        if (gw != null) {
            Log.i(TAG, "device_ip from gateway: " + gw);
            return gw;
        }
        String last = readLastIp();
        if (last != null && !last.isEmpty()) {
            Log.i(TAG, "gateway unavailable, device_ip from last: " + last);
            return last;
        }
        Log.i(TAG, "gateway+last unavailable, keep device_ip: " + fallbackIp);
        return fallbackIp;
    }

    private String resolveGatewayIp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return resolveGatewayViaRoutes();
        }
        return resolveGatewayViaDhcp();
    }

    private String resolveGatewayViaRoutes() {
        if (connectivityManager == null) return null;
        try {
            Network active = connectivityManager.getActiveNetwork();
            if (active == null) return null;
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(active);
            // Accepts only an active network that uses Wi-Fi transport.
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return null;
            }
            LinkProperties lp = connectivityManager.getLinkProperties(active);
            if (lp == null) return null;
            List<RouteInfo> routes = lp.getRoutes();
            if (routes == null) return null;
            // The first pass prefers the IPv4 gateway of a default route; the second pass takes
            // any IPv4 gateway that is not the wildcard address.
            for (RouteInfo r : routes) {
                java.net.InetAddress gw = r.getGateway();
                if (gw instanceof Inet4Address && !gw.isAnyLocalAddress()) {
                    if (r.isDefaultRoute()) return gw.getHostAddress();
                }
            }
            for (RouteInfo r : routes) {
                java.net.InetAddress gw = r.getGateway();
                if (gw instanceof Inet4Address && !gw.isAnyLocalAddress()) {
                    return gw.getHostAddress();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "resolveGatewayViaRoutes failed: " + e);
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private String resolveGatewayViaDhcp() {
        if (wifiManager == null) return null;
        try {
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            if (dhcp == null || dhcp.gateway == 0) return null;
            int g = dhcp.gateway;
            // DhcpInfo stores the address with its first octet in the lowest byte, so the octets
            // are extracted lowest byte first.
            return String.format(Locale.ROOT, "%d.%d.%d.%d",
                    g & 0xFF, (g >> 8) & 0xFF, (g >> 16) & 0xFF, (g >> 24) & 0xFF);
        } catch (Exception e) {
            Log.w(TAG, "resolveGatewayViaDhcp failed: " + e);
            return null;
        }
    }

    /**
     * Returns null when no address has been saved.
     */
    public String readLastIp() {
        return appCtx
                .getSharedPreferences("Velograph II", Context.MODE_PRIVATE)
                .getString(KEY_LAST_IP, null);
    }

    public void writeLastIp(String ip) {
        // Null or empty input is ignored, so an existing saved address is never cleared; apply
        // writes asynchronously.
        if (ip == null || ip.isEmpty()) return;
        appCtx.getSharedPreferences("Velograph II", Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_IP, ip)
                .apply();
    }
}
