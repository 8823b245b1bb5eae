/*
 * Builds the angle-beam DGS curve. ApplyDeviceParams reads the selected channel's speed, prism
 * path and angle. SetH0 places the calibration depth. RecalculateTmpParams derives the beam
 * geometry, the allowed reflector-area range A1..A2 and two dB bases. ApplyParFor then passes
 * those bases to the inherited CalcAiValues for one reflector area, after which AK gives the curve
 * at depth r. Subclass constructors set dKalibr and subclass SetH0 sets baseHeight; in this class
 * both stay zero.
 */
package com.syvador.velograph_ii;

public class DGSParamsAngle extends DGSParams {
    static final double sound_sp_p = 2.67;           // скорость звука в призме
    double sound_sp_t = 3.23;           // скорость звука в изделии
    public double alpha_rad_value = 1.0472;   //	значение угла призмы
    double beamHeight ;             // Высота пучка, мм
    double heightOffset;     		// Приведенная высота призмы
    double t_prism = 0.5;            // ход центрального ультразвукового луча в призме
    double heightPrism;
    double baseHeight;              // высота до 0 глубины без высоты призмы, мм
    double adjustedHeight;          // высота до 0 глубины (аналог H0_refference DGSParamsNormal) с учетом высоты призмы, мм
    double  correctionBase;
    double  attenuationBase ;
    double   dp;
    double cos_alpha;
    double koef_f14 = 8.7;
    double dKalibr;
    double  ddp = 0.2; 		//r/dp
    double ddKalibr = 0;    // r/dp Kalibra
    double lambda;

    void SetH0() {
        // With baseHeight 44, dKalibr 6 and alpha 1.0472 rad (cos ≈ 0.5), adjustedHeight = 44 −
        // 6·0.5/2 = 42.5 mm.
        adjustedHeight = baseHeight - dKalibr * Math.cos(alpha_rad_value) /2.0;
    }

    @Override
    public void ApplyDeviceParams(DeviceParams dev){
        DeviceParams.par_dop_t par_dop = dev.par_dop;

        // Only the channel picked by curr_tact and curr_us is read; the other channels' settings
        // are ignored.
        DeviceParams.par_us_t par_us = dev.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];

        // cc is scaled by 0.001, so cc = 3230 gives 3.23 and, with probe_Freq 5, lambda = 0.646.
        sound_sp_t = par_us.cc * 0.001;
        lambda = sound_sp_t/probe_Freq;  // длина волны в изделии, мм

        t_prism = (double) par_us.t_pr * 0.01;  // ход центрального ультразвукового луча в призме

        // alpha is stored in tenths of a degree: 600 becomes 60.0°, which is 1.0472 rad.
        alpha_rad_value =  (double)par_us.alpha *0.1 * Math.PI/180;

        // SetH0 must run before RecalculateTmpParams, which reads adjustedHeight, and both need
        // the lambda and angle assigned above.
        SetH0();

        RecalculateTmpParams();
    }

    // коррекция A(dB) по r/dp
    double distanceCorrectionA(double ddp) {
        if (ddp < 1.0)		{
            return  0;
        }
        else if (ddp < 2.0)		{
            return  (10 * Math.log10(ddp) - 8.7 - 0.87*(7.0-ddp)*(7.0-ddp) + koef_f14 * (7.0-ddp)) - 21.2;
        }
        else if (ddp < 7.0) 	{
            // At ddp = 7 this branch and the last one agree, both giving 10·log10(7) − 8.7 ≈ −0.25
            // dB.
            return  (10 * Math.log10(ddp) - 8.7) - Math.pow(7.0-ddp, 1.5) * 0.0985;
        }
        else {
            return  10 * Math.log10(ddp) - 8.7;
        }
    }

    // коррекция B(dB) по приведенной глубине, hh_f(r) = r/beamHeight + heightOffset
    double distanceCorrectionB(double r){
        // Branches join at 1, 2 and 3, with values −0.6, −5.0 and −9.0 dB there.
        if(r<0.5) return 0;
        else if(r< 1.0) return (-0.8 * r*r - r * 1.6 + 1.8) ;
        else if(r< 2.0) return (1.6 * r*r*r - 7.6 * r*r + r * 7.2 - 1.8);
        else     if(r<= 3.0) return (r * -4.0 + 3.0) ;
        else
            return (-0.25 * r*r*r + 3.3 * r*r - r * 17.05 + 19.2);
    }


    void RecalculateTmpParams() {
        // With the diameter set, 12 mm gives S_probe ≈ 113.1 mm²; otherwise probe_S is used as is.
        if(probe_Diam_set) S_probe = probe_Diam*Math.PI*probe_Diam/4;			//мм2
        else S_probe = probe_S;			//мм2

        double sp = sound_sp_p/sound_sp_t;
        double b = sp * Math.sin(alpha_rad_value);
        // b must not exceed 1, or c and everything derived from it become NaN; at 60° b ≈ 0.716
        // and c ≈ 0.698.
        double c = Math.sqrt(1 - b*b);
        cos_alpha = Math.cos(alpha_rad_value);
        // dep uses the same formula as dp below: with S_probe 100, cos 0.5 and c 0.698 it is about
        // 9.55, giving A1 ≈ 0.58 mm² and A2 ≈ 25.8 mm².
        double dep = Math.sqrt(4*S_probe*cos_alpha/(Math.sqrt(1 - b*b) * Math.PI));
        // площадь мельчайшего дефекта
        double rr = dep/2 * 0.09;
        A1 = rr*rr*Math.PI;
        // площадь максимального дефекта
        rr = dep/2 *0.6;
        A2 = rr*rr*Math.PI;

        beamHeight = S_probe * cos_alpha * cos_alpha/(Math.PI * lambda * c);     // Высота пучка, мм
        heightPrism = (t_prism * sound_sp_p) * sp * cos_alpha * cos_alpha/c;  // Высота призмы, мм
        heightOffset = heightPrism/beamHeight;    // Приведенная высота призмы


        ddKalibr = dKalibr/lambda;

        // Runs after ddKalibr and heightOffset are set and before they are read below; it is empty
        // in this class.
        CalculateCustomTmpParams();

        double alignmentTest_L = adjustedHeight/beamHeight;
        double alignmentTest_D = ddKalibr;
        // The two fixed-point terms are added and the two terms at the calibration reflector's
        // size ratio and reduced depth are subtracted; fCB is always −5.0 dB.
        double fCA = distanceCorrectionA(4.0/lambda);
        double fCB = distanceCorrectionB(2.0);
        double fDA = distanceCorrectionA(alignmentTest_D);
        double fDB = distanceCorrectionB(alignmentTest_L + heightOffset);

        correctionBase = A0_refference - ExtraDB;

        correctionBase = correctionBase  - fDA - fDB + fCA + fCB;

        dp = Math.sqrt(4*S_probe*cos_alpha/(Math.PI * c));
        b = Math.sqrt(lambda/Math.PI * Math.sqrt(beamHeight/cos_alpha));
        double Dd = 2*b/dp;

        correctionBase = correctionBase - 40*Math.log10(10 * Dd) + correctionTerm(Dd) ;  // Dd - r/dp
        // With ddp = 0.2 the added terms are 12.04 − 0.69 + 3.5 + 19, so attenuationBase ≈
        // correctionBase + 33.85 dB.
        attenuationBase = correctionBase +  40*Math.log10(10 * ddp) - correctionTerm(ddp) ;  // ddp == 0.2-  r/dp
        attenuationBase += nearFieldCorrection(ddp) + 19;

        // echoFactor is taken from the KMM value at this moment, so KMM must be set before this
        // recalculation.
        RecalcKE();


    }

    public boolean CheckTmpParams (){
        // These two bounds accept only a reduced depth hh_f(adjustedHeight) from 1 to 5.
        if(adjustedHeight < beamHeight - heightPrism) return false;
        if(adjustedHeight > 5 * beamHeight - heightPrism) return false;
        if(ddKalibr < 1.0) return false;
        if(ddKalibr > 10.0) return false;
        return true;
    }

    @Override
    public boolean CheckForSE(double SE){
        // Unlike ApplyParFor, this also requires the calibration geometry to pass CheckTmpParams.
        if(SE < A1) return false;
        if(SE > A2) return false;

        return CheckTmpParams();
    }

    @Override
    public boolean ApplyParFor(double SE){
        if(SE < A1) return false;
        if(SE > A2) return false;
        // curr_SE must be stored before CalcAiValues, which reads it; a rejected area leaves the
        // previous curve coefficients in place.
        curr_SE = SE;

        CalcAiValues(dp, correctionBase, attenuationBase);

        return true;
    }



    double  hh_f(double r){
        // Depth r is divided by beamHeight and shifted by the prism's reduced height.
        return r/beamHeight + heightOffset;
    }


    @Override
    double   AK(double r){
        // The loss term uses r/cos_alpha, so at 60° a depth of 10 counts as 20.
        return attenuationAt(hh_f(r)) - echoFactor * r/cos_alpha;
    }


    void CalculateCustomTmpParams(){


    }


}
