/*
 * Holds one amplitude both as a linear ratio and in decibels, and Set and SetPow keep the two
 * fields consistent.
 */
package com.syvador.velograph_ii;

public class AmplValue {
	public double pow_value;
	public double abs_value;
	
	public static double GetAbsFromValPow(int ampl, int pow_val) {
		double fl = (double) pow_val;
		// Scales ampl/255 by 10^(pow/20): ampl 255 and pow_val 20 give 10.0.
		double fl1 = Math.pow(10.0, fl*0.05);
		return ((double) ampl*fl1)/255.0;
	}
	
	public static double GetPowFromValPow(int ampl, int pow_val) {
		double fl = (double) ampl/255.0;
		return 20.0*Math.log10(fl) + (double) pow_val;
	}
	
	AmplValue() {
		Set(1.0);
	}
	
	AmplValue(double abs_val) {
		Set(abs_val);
	}
	
	public void Copy(AmplValue ampl_value) {
		abs_value = ampl_value.abs_value;
		pow_value = ampl_value.pow_value;
	}
	
	public void Set(double abs_val) {
		abs_value = abs_val;
		// For example, 2.0 stores about 6.02 dB.
		pow_value = 20.0*Math.log10(abs_value);
	}
	
	public void SetPow(double pow_val) {
		pow_value = pow_val;
		double v = pow_val*0.05;
		abs_value = Math.pow(10.0, v);
	}
}
