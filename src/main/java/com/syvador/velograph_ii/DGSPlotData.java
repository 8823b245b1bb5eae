/*
 * Holds one DGS curve for plotting: 256 float samples, a start offset, a curve-type flag and a
 * value.
 */
package com.syvador.velograph_ii;

public class DGSPlotData {
    public int begin_offset = 0;
    public float[] DGS = new float[256];
    public boolean is_area_curve = true;
    public double value = 0;

    DGSPlotData(){
    }
}
