/*
 * Pairs a float value with a success flag; the no-argument constructor gives false and 0.
 */
package com.syvador.velograph_ii;

public class FloatResult {
	public boolean result;
	public float value;
	FloatResult() {
		super();
		result = false;
		value = 0.0f;
	}

	FloatResult(boolean pres, float pvalue) {
		super();
		result = pres;
		value = pvalue;
	}
}
