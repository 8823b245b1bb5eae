/*
 * V2 block variant: dKalibr 5, koef_f14 8.37, with baseHeight 20 or 7.68 depending on the angle.
 */
package com.syvador.velograph_ii;

public class  DGSParamsAngleV2 extends  DGSParamsAngle{
    DGSParamsAngleV2(){
        dKalibr = 5.0;
        koef_f14 = 8.37;
    }

    @Override
    void SetH0 () {
        if(alpha_rad_value <= 1.0821041362364843) baseHeight =  20.0;
        else  baseHeight =  7.68;
        super.SetH0();
    }
}
