/*
 * Builds the straight-beam DGS curve. ApplyDeviceParams takes the channel's sound speed.
 * RecalculateTmpParams turns the probe size and H0_refference into dB bases and the area range
 * A1..A2. ApplyParFor feeds these to the inherited CalcAiValues for one reflector area before AK
 * is read.
 */
package com.syvador.velograph_ii;

// 1) Опорное расстояние
public class DGSParamsNormal extends DGSParams {
    public double      H0_refference = 100;
    double      heightRatio;
    double      attenuationBase;
    double      correctionBase;
    double      attenuationNearRef;
    double      lambda;
    double      attenuationDelta2;

    double      beamHeight ;
    double      dp;
    double sound_speed=5900;
    double attenuationDeltaTerm(double diam) {
        // Non-positive input gives 0; at 2 the last two branches nearly meet, with −3.20 and −3.23
        // dB.
        if( diam <= 0)              return 0;
        else if(diam <  0.8 )       return -2.0  + 3.125*(diam - 0.8)*(diam - 0.8);	        // ( 0: 0.8 )
        else if(diam <=  1.5 )      return -2.0;	                                                 //( 0.8: 1.5 )           =-2
        else if(diam <=  2.0 )      return -2.0 - 2.955*Math.pow(diam - 1.5, 1.3);		    // ( 1.5: 2.0 )
        else
            return -20 * (1 + 6.4/(3* diam*diam*diam) ) * Math.log10( diam) + 4.4;
    }

    @Override
    public void ApplyDeviceParams(DeviceParams dev){
        DeviceParams.par_dop_t par_dop = dev.par_dop;
        sound_speed = (double)dev.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].cc * 0.001;
        lambda = sound_speed/probe_Freq;  // длина волны в изделии, мм

        RecalculateTmpParams();
    }

    void RecalculateTmpParams (){
        if(probe_Diam_set) S_probe = probe_Diam*Math.PI*probe_Diam/4;			//мм2
        else S_probe = probe_S;			//мм2

        // The area range is 0.81% to 36% of the probe area, e.g. 0.81 to 36 mm² for 100 mm².
        A1 = S_probe * 0.0081;
        A2 = S_probe * 0.36;

        beamHeight = S_probe/(Math.PI * lambda) ;
        // With S_probe 113.1 and lambda 1.18, beamHeight ≈ 30.5 and heightRatio ≈ 3.28.
        heightRatio = H0_refference/beamHeight;

        // dp is the equivalent diameter: a 12 mm round probe gives dp = 12.
        dp = Math.sqrt(S_probe/Math.PI) * 2.0;

        double d = A0_refference - ExtraDB;

        d += attenuationDeltaTerm(2.0);

        // Adds the term at reduced depth 2 and subtracts the one at heightRatio.
        d -= attenuationDeltaTerm(heightRatio);
        attenuationDelta2 = d;

        attenuationNearRef = d  - 19.6;

        attenuationBase = d + 3.2;

        // correctionBase works out to d − 19.6 − 12.04 + 0.69 ≈ d − 30.95.
        correctionBase = attenuationNearRef  - 40*Math.log10(2.0) + correctionTerm(0.2);

        RecalcKE();

    }

    @Override
    public boolean CheckForSE(double SE) {
        // No geometry check here, unlike the angle-beam version.
        if(SE < A1) return false;
        if(SE > A2) return false;

        return true;
    }

    @Override
    public boolean ApplyParFor(double SE){
        if(SE < A1) return false;
        if(SE > A2) return false;
        curr_SE = SE;

        CalcAiValues(dp, correctionBase, attenuationBase);

        return true;
    }



    double  hh_f(double r){
        return r/beamHeight;
    }

    @Override
    double AK(double r) {
        // No angle factor here: the loss term grows with r itself.
        return attenuationAt(hh_f(r))  - echoFactor * r;
    }


}
