/*
 * Fixed-size ring buffer of EhogramData slots that AddNext overwrites in turn, oldest first. Slots
 * are preallocated by Resize and filled through Copy. Without a size, circ_array stays null and
 * AddNext and Reset do nothing.
 */
package com.syvador.velograph_ii;

public class EhogramCircleCollector {
	EhogramData	circ_array[];
	int next_el;
	char zero_ehogram[] = new char[256];
	
	EhogramCircleCollector(){
		next_el = 0;
	}

	/**
	 * A same-size call keeps both contents and write position; any other size clears the old slots
	 * first.
	 */
	public void Resize(int new_size) {
		if (circ_array != null) {
			if (circ_array.length == new_size)
				return;
			clear();
		}
		circ_array = new EhogramData[new_size];
		for (int i = 0; i < new_size; i++)
			circ_array[i] = new EhogramData();
		next_el = 0;
	}

	EhogramCircleCollector(int buf_size) {
		Resize(buf_size);
	}

	public void AddNext(EhogramData new_el) {
		if (circ_array != null) {
			circ_array[next_el].Copy(new_el);
			next_el++;
			if (next_el >= circ_array.length)
				next_el = 0;
		}
	}

	/**
	 * Zeroes the first 256 chars of each slot's ehogram, which must hold at least that many, and
	 * leaves next_el where it is.
	 */
	public void Reset() {
		if (circ_array != null) {
			for (int i = 0; i < circ_array.length; i++)
				System.arraycopy(zero_ehogram, 0, circ_array[i].ehogram, 0, zero_ehogram.length);
		}
	}

	public void clear() {
		if (circ_array == null)
			return;
		for (int i = 0; i < circ_array.length; i++) {
			circ_array[i].clear();
			circ_array[i] = null;
		}
		circ_array = null;
	}
}
