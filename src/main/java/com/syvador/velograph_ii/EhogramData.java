/*
 * Holds one decoded frame: four StrobData amplitude/time pairs, a 256-sample echogram and a
 * trailing byte kept in batarey. FromArray parses a raw packet of at least 273 bytes, Copy
 * duplicates another frame's values, and clear drops both arrays, so neither method can run on
 * this object afterwards.
 */
package com.syvador.velograph_ii;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EhogramData {
	StrobData[] strobData = new StrobData[4];
	char[] ehogram = new char[256];
	byte batarey = 0;
	ByteBuffer buf;

	EhogramData() {
		super();

		for(int i = 0; i < 4; i++) {
			strobData[i] = new StrobData();
		}

		buf = ByteBuffer.allocate(16);
		buf.order(ByteOrder.LITTLE_ENDIAN);
	}

	public void FromArray(byte[] arr) {
		((Buffer) buf).position(0);
		buf.put(arr, 0, 16);
		((Buffer) buf).position(0);

		for(int i = 0; i < 4; i++) {
			// Bytes 0 to 15 are read as little-endian 16-bit values, ampl then time for each
			// strob; for example, bytes 0x10, 0x00 give ampl 16.
			strobData[i].ampl = buf.getChar();
			strobData[i].time = buf.getChar();
		}

		for(int i = 16; i < 16+256; i++) {
			ehogram[i-16] = ConnectionService.FromUnsigned(arr[i]);
		}

		batarey = arr[16 + 256];
	}

	public void Copy(EhogramData data) {
		for(int i = 0; i < 4; i++) {
			strobData[i].Copy(data.strobData[i]);
		}

		System.arraycopy(data.ehogram, 0, ehogram, 0, 256);

		batarey = data.batarey;
	}

	public void clear() {
		strobData = null;
		ehogram = null;
		((Buffer) buf).clear();
	}
}
