/*
 * Holds a strobe's time and amplitude; Copy overwrites both from another.
 */
package com.syvador.velograph_ii;

public class StrobData
{
    char time;
    char ampl;
    public void Copy(StrobData src) { time = src.time; ampl = src.ampl; }
}
