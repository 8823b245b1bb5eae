package com.syvador.velograph_ii;

/**
 * Base of the DGS curve models. Subclasses compute dp and the two correction bases, then
 * ApplyParFor runs CalcAiValues; attenuationAt is only meaningful after that. In this base class
 * CheckForSE and ApplyParFor always return false.
 */
public class DGSParams {
    public double A0_refference;        // уровень задания
    public boolean probe_Diam_set = false;
    public double   probe_S = 100;      // площадь ПЭП
    public double probe_Diam = 12;      // диаметр ПЭП
    public double probe_Freq = 5;       // частота ПЭП
    public double A1, A2;               // min и max допустимые ЭП, мм2
    double      S_probe = 100;          // настоящая площадь ПЭП
    public double ExtraDB = 0;          // Добавка к коррекции DGS, дБ
    double      exponentT;              // степень t    A(x)=A(x1) - b*(x-x1)^(t)
    public double KMM;                  // коэффициент K


    /**
     * AK subtracts echoFactor times the path length, so KMM must hold its value
     * before this runs.
     */
    public void RecalcKE() {
        echoFactor = KMM * 2.0;
    }

    // size correction for the normalized reflector size x
    double correctionTerm(double x){
        // The pieces meet at x = 0.4: 15.5*0.3^1.35 ≈ 3.05 and 9.49*0.4 - 0.745 ≈ 3.05.
        if (x <= 0.1){
            return 0;
        }
        else if( x <= 0.4){
            return 15.5*Math.pow(x-0.1, 1.35);
        }
        else{
            return 9.49*x - 0.745;
        }
    }

    void CalcAiValues(double dp, double corr_term, double corr_term_0){
        //Да начальное дБ
        double da = 0.0;

        // r is the radius of a disc of area curr_SE, and D is its diameter over dp. For example,
        // curr_SE = π and dp = 10 give r = 1, D = 0.2 and DcmA = 2.
        double r = Math.sqrt(curr_SE/Math.PI);
        double D = 2.0*r/dp;
        double DcmA = 10*D;
        da = corr_term + 40.0*Math.log10(DcmA) - correctionTerm(D);

        attenuationAtZero = da;
        sizeFactor = sizeIndex(D);
        attenuationAtFar = da + 12.0 + 0.75*sizeFactor;

        double   UR = referenceRadiusAt(D);
        referenceRadius = UR;

        double   a0 = referenceRadiusAt(D);

        // UR is the span from referenceRadius to 2, where attenuationMid hands over to
        // attenuationFar. At D = 0.2, referenceRadius = 0.965 and UR = 1.035.
        UR = 2.0 - a0;

        double	dz  = nearFieldCorrection(D);

        attenuationAtMid = da + dz;

        // t makes attenuationMid(2) equal da exactly, and a1 below sets its slope at 2 to -(8.68 -
        // 0.58*sizeFactor). attenuationFar(2) ≈ da - 0.04 - 0.003*sizeFactor, so the curve stays
        // nearly continuous at 2.
        double   t = (-8.68 + 0.58*sizeFactor) * UR/(da - attenuationAtMid);

        exponentT = t;

        a0 = corr_term_0 + 40.0*Math.log10(D);
        baseAttenuation0 = a0 ;

        a1 = ((8.68 - 0.58*sizeFactor) /( t * Math.pow(UR, t-1)));
    }

    //r - distance from the insonifying probe
    double attenuationNearZero(double r) {
        // At r = referenceRadius/2, x^6*16 = 0.25, which matches attenuationNearRef there, where
        // 3x² = 0.75.
        double x = r/referenceRadius;
        return baseAttenuation0 + (attenuationAtMid - baseAttenuation0) * 16.0*x*x*x*x*x*x;
    }

    double attenuationNearRef(double r){
        double x = (r - referenceRadius)/referenceRadius;
        return attenuationAtMid - (attenuationAtMid - baseAttenuation0) * 3.0*x*x;
        // NB! attenuationAtMid = da + dz,  dz = nearFieldCorrection(D);
    }


    double  attenuationMid(double r){
        return attenuationAtMid - a1 * Math.pow(r-referenceRadius, exponentT);
    }


    double attenuationFar(double y){
        double fi = 2.0 + sizeFactor / (y*y*y);
        return attenuationAtFar - 20.0*fi * Math.log10(y);
    }

    /**
     * The pieces join at referenceRadius/2, at referenceRadius (where both give attenuationAtMid)
     * and at 2.
     */
    double attenuationAt(double r) {
        double y = r;
        if (y  < referenceRadius / 2.0)  	return attenuationNearZero(y);
        if (y < referenceRadius)			return attenuationNearRef(y);
        if ( y < 2.0)					return attenuationMid(y);
        return attenuationFar(y);
    }

    double   AK(double r){
        return 0;
    }

    double   baseAttenuation0;

    double   attenuationAtFar;
    double   attenuationAtZero;
    double   attenuationAtMid;

    double   referenceRadius;
    double   sizeFactor;

    public  int mode;
    public void ApplyDeviceParams(DeviceParams dev){}

    public boolean CheckForSE(double SE) { return false; }
    public boolean ApplyParFor(double SE) { return false;}

    double a1;			// коэффициент b в A(x)=A(x1) - b*(x-x1)^(t)


    /**
     * Both branches give about 1.4 at D = 0.5.
     */
    double nearFieldCorrection(double D){
        if(D<=0.5)	return (4.9 -7.0 *D);
        else			return (2.733 - 2.667*D);
    }

    double surfaceSlope(double D) {
        return (10.625 - 6.25*D);
    }


    double referenceRadiusAt(double D) {
        return (0.675 + 1.45*D);
    }

    /**
     * For example, D = 0.2 gives 4.67.
     */
    double sizeIndex(double D){
        return (2.4444 + 11.1111 * D);
    }

    double  curr_SE; //мм2
    double echoFactor;

}
