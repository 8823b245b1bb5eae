/*
 * Static helpers that build connection services from a Handler and map connect modes; the class
 * cannot be instantiated.
 */
package com.syvador.velograph_ii;

import android.os.Handler;

public final class ConnectionSourceFactory {

	private ConnectionSourceFactory() {
		
	}

	/**
	 * Builds a UDP service only when rem is 1; any other value yields null.
	 */
	static public UDPConnectionService CreateUDP(final Handler handler, int rem) {
        if (rem == 1) {
            return new UDPConnectionService(handler);
        } else {
            return null;
        }
	}

	static public SimulatorConnectionService CreateSimulator(final Handler handler) {
		return new SimulatorConnectionService(handler);
	}

	static public USBConnectionService CreateUSB(VelographII_act context, final Handler handler) {
		return null;
	}

	static public BluetoothConnectionService CreateBluetooth(final Handler handler) {
		return null;
	}

	static public boolean IsSimulatorBuild() {
		return true;
	}

	/**
	 * The result depends only on from_connect_mode: 1 gives 2, and anything else gives 3.
	 */
	static public int SanitizeConnectMode(int to_connect_mode, int from_connect_mode) {
		if (from_connect_mode == 1)
			to_connect_mode = 2;
		else
			to_connect_mode = 3;
		return to_connect_mode;
	}
}
