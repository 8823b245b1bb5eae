/*
 * SO2 block variant: dKalibr 6, with baseHeight 44 or 15 depending on the beam angle.
 */
package com.syvador.velograph_ii;

public class  DGSParamsAngleSO2 extends  DGSParamsAngle{
    DGSParamsAngleSO2(){
        dKalibr = 6.0;
    }

    @Override
    void SetH0 () {
        if(alpha_rad_value <= 1.1693705988362006) baseHeight =  44.0;
        else  baseHeight =  15.0;
        super.SetH0();
    }
}
