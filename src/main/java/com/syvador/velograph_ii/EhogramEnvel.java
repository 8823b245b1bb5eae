/*
 * Keeps a running per-sample maximum over 256-point echograms: AddData raises each element to the
 * incoming value when it is larger, and Clear_arr resets every element to zero.
 */
package com.syvador.velograph_ii;

public class EhogramEnvel {
	public boolean enabled = false;
	public boolean clean_on_recive = false;
	public boolean not_save = false;
	public char[] ehogram = new char[256];

	EhogramEnvel() {
		Clear_arr();
	}

	public void Clear_arr() {
		for(int i = 0; i < 256; i++) {
			ehogram[i] = 0; 
		}
	}

	public void AddData(char[] new_ehogram) {
		for(int i = 0; i < 256; i++) {
			if(new_ehogram[i] > ehogram[i]) {
				ehogram[i] = new_ehogram[i]; 
			}
		}
	}

	public void clear() {
		ehogram = null;
	}

}
