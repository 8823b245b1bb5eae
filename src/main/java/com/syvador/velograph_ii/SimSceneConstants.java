/*
 * Collects the fixed numbers of a simulated ultrasonic test scene, together with static helpers
 * that derive further values from them. These cover the sample blocks, steel sound speeds and
 * attenuation, the probe table, reflector tables, and weld and notch geometry. Samples, views and
 * reflector kinds are plain int codes; probes are rows of PROBES found by angle, and ProbeFrame
 * turns a sample code plus side flags into a direction sign. The weld helpers build on one
 * another: cap reinforcement feeds cap half width, which feeds the probe keep-out and the minimum
 * reachable defect depths. The V2 helpers define a second frame tied to the block's inclined small
 * face and map points and directions into and out of it.
 */
package com.syvador.velograph_ii;

public final class SimSceneConstants {

    private SimSceneConstants() {}

    public static final int NUM_STRBS = 4;

    /**
     * View codes are distinct values, not bit flags: VIEW_BOTH is 2, whereas VIEW_SIDE | VIEW_TOP
     * would be 1.
     */
    public static final int VIEW_SIDE = 0;
    public static final int VIEW_TOP  = 1;
    public static final int VIEW_BOTH = 2;

    /**
     * SO2 block size in mm; the 30 mm width also sets the along-z extent of every SO2 hole.
     */
    public static final double SO2_LENGTH_MM = 210.0;
    public static final double SO2_WIDTH_MM  = 30.0;
    public static final double SO2_HEIGHT_MM = 59.0;

    public static final double SDH_REF_DIAM_MM = 6.0;

    /**
     * The 6 mm hole and the two 2 mm holes feed SO2_REFLECTORS; the lower 2 mm hole is placed by
     * its distance from the bottom, so its depth works out to 59 - 3 = 56 mm.
     */
    public static final double SO2_HOLE6_X_MM = 50.0;
    public static final double SO2_HOLE6_DIAM_MM = 6.0;
    public static final double SO2_HOLE6_DEPTH_MM = 44.0;

    public static final double SO2_HOLE2_X_MM = 185.0;
    public static final double SO2_HOLE2_DIAM_MM = 2.0;
    public static final double SO2_HOLE2_TOP_DEPTH_MM = 8.0;
    public static final double SO2_HOLE2_BOT_FROM_BOTTOM_MM = 3.0;

    /**
     * Dual-element focus settings read by RsDepthFocusFactor: the factor peaks at 15 mm depth and
     * falls to half at 10 mm either side.
     */
    public static final double RS_MAIN_BANG_T_US = 0.7;
    public static final double RS_FOCUS_DEPTH_MM = 15.0;
    public static final double RS_FOCUS_HALF_MM = 10.0;
    public static final double RS_MULTI_BOTTOM_EXTRA_LOSS = 0.5;

    public static final double AMPL_REF_SDH = 1.666;

    public static final double GRASS_CELL_US = 0.2;
    public static final double GRASS_FLOOR_FRAC = 0.25;
    public static final int GRASS_FLICKER_FRAMES = 4;
    public static final double GRASS_PEAK_REL = 0.0052;

    public static final double MAIN_BANG_T_US  = 2.72;
    public static final double MAIN_BANG_REL_AMPL = 180.0;

    public static final double REF_KUS_DB = 20.0;

    /**
     * Steel sound speeds in mm per microsecond; Probe.SpeedMmUs and NearFieldMm both pick one by
     * the transverse flag.
     */
    public static final double STEEL_C_LONG_MM_US  = 5.9;
    public static final double STEEL_C_TRANS_MM_US = 3.23;

    /**
     * Attenuation in nepers per mm; the 5 MHz values further down replace these only when the
     * frequency equals FREQ_5_MHZ exactly.
     */
    public static final double ATTEN_LONG_NP_PER_MM  = 0.00046;
    public static final double ATTEN_TRANS_NP_PER_MM = 0.00115;

    public static final double BOUNCE_LOSS_FACTOR = 0.7;
    public static final double NOTCH_BOUNCE_LOSS_FACTOR = 0.96;

    public static final double SCREEN_AT_UNIT_AMPL = 110.0;

    public static final int QUIET_LINE_LEVEL = 8;

    /**
     * Reference frequency for BurstSigmaUs: BURST_SIGMA_US applies at this frequency and scales
     * inversely with others.
     */
    public static final double PROBE_FREQ_MHZ = 2.5;

    public static final double BURST_SIGMA_US    = 0.25;

    /**
     * Every 5 MHz selector below tests freqMhz == FREQ_5_MHZ with exact double equality, so any
     * other value, for example 4.9, gets the other constant.
     */
    public static final double FREQ_5_MHZ            = 5.0;
    public static final double PROBE_CRYSTAL_DIAM_5MHZ_MM   = 6.0;
    public static final double PROBE_CRYSTAL_DIAM_2_5MHZ_MM = 10.0;
    public static final double ATTEN_LONG_5MHZ_NP_PER_MM  = 0.00115;
    public static final double ATTEN_TRANS_5MHZ_NP_PER_MM = 0.00288;
    public static final double FREQ_TRACT_5MHZ_DB    = -10.75;
    public static final double NOTCH_VS_CORNER_DB    = -8.6;
    public static final double NOTCH_VS_CORNER_5MHZ_DB = -5.0;



    /**
     * Immutable probe description; angleDeg is the lookup key for ProbeIndexForAngle and
     * ProbeIndexFor, and also sets the slant path in WeldWorstEchoUs.
     */
    public static final class Probe {
        public final double angleDeg;

        public final boolean transverse;

        /**
         * One-way prism delay; WeldWorstEchoUs doubles it for the round trip, and
         * NearFieldInMetalMm turns it into a prism path length using PRISM_C_LONG_MM_US.
         */
        public final double prismDelayOneWayUs;

        public final double beamHalfAngle6DbDeg;
        /**
         * Copied into ProbeFrame, and subtracted from the sole half width in
         * WeldProbeKeepOutHalfMm and FindProbeSoleMarginMm.
         */
        public final double exitOffsetMm;
        public final boolean dualElement;

        /**
         * Shorter form for single-element probes: dualElement defaults to false.
         */
        public Probe(double angleDeg, boolean transverse, double prismDelayOneWayUs,
              double beamHalfAngle6DbDeg, double exitOffsetMm) {
            this(angleDeg, transverse, prismDelayOneWayUs, beamHalfAngle6DbDeg, exitOffsetMm, false);
        }

        public Probe(double angleDeg, boolean transverse, double prismDelayOneWayUs,
              double beamHalfAngle6DbDeg, double exitOffsetMm, boolean dualElement) {
            this.angleDeg = angleDeg;
            this.transverse = transverse;
            this.prismDelayOneWayUs = prismDelayOneWayUs;
            this.beamHalfAngle6DbDeg = beamHalfAngle6DbDeg;
            this.exitOffsetMm = exitOffsetMm;
            this.dualElement = dualElement;
        }

        /**
         * Returns 3.23 when transverse, otherwise 5.9 mm/us.
         */
        public double SpeedMmUs() { return transverse ? STEEL_C_TRANS_MM_US : STEEL_C_LONG_MM_US; }
    }

    /**
     * Direction sign, +1.0 or -1.0, plus exit offset for a probe on a given sample; the private
     * constructor leaves For as the only way to build one.
     */
    public static final class ProbeFrame {
        public final double dir;
        public final double exitOffsetMm;

        private ProbeFrame(double dir, double exitOffsetMm) {
            this.dir = dir;
            this.exitOffsetMm = exitOffsetMm;
        }

        /**
         * Overload chain: missing flags default to so2Right false, bcoRight false and v2Right
         * true, so through a shorter overload a V2 probe faces right while SO2 and BCO probes face
         * left.
         */
        public static ProbeFrame For(int sample, Probe p, boolean weldRight) {
            return For(sample, p, weldRight, false);
        }

        public static ProbeFrame For(int sample, Probe p, boolean weldRight, boolean so2Right) {
            return For(sample, p, weldRight, so2Right, false);
        }

        public static ProbeFrame For(int sample, Probe p, boolean weldRight, boolean so2Right,
                              boolean bcoRight) {
            return For(sample, p, weldRight, so2Right, bcoRight, true);
        }

        /**
         * SO2, BCO and V2 each follow their own flag; ZARUBKA always faces left; WELD follows
         * weldRight; any other code, such as SAMPLE_SO3, faces right whatever the flags. Example:
         * For(SAMPLE_SO3, p, false, false, false, false) still gives dir 1.0.
         */
        public static ProbeFrame For(int sample, Probe p, boolean weldRight, boolean so2Right,
                              boolean bcoRight, boolean v2Right) {
            double dir;
            if (sample == SAMPLE_SO2) {
                dir = so2Right ? 1.0 : -1.0;
                return new ProbeFrame(dir, p.exitOffsetMm);
            }
            if (sample == SAMPLE_BCO) {
                dir = bcoRight ? 1.0 : -1.0;
                return new ProbeFrame(dir, p.exitOffsetMm);
            }
            if (sample == SAMPLE_ZARUBKA) {
                return new ProbeFrame(-1.0, p.exitOffsetMm);
            }
            if (sample == SAMPLE_V2) {
                dir = v2Right ? 1.0 : -1.0;
                return new ProbeFrame(dir, p.exitOffsetMm);
            }
            dir = (sample == SAMPLE_WELD && !weldRight)
                    ? -1.0 : 1.0;
            return new ProbeFrame(dir, p.exitOffsetMm);
        }

        /**
         * For only yields +1.0 or -1.0, so this separates the two signs.
         */
        public boolean IsRight() { return dir > 0.0; }
    }

    public static final int VRCH_TIME_OFFSET_US = 4;

    public static final int NUM_PVRCH = 8;

    /**
     * Sample codes compared by ProbeFrame.For; they are plain indices, not flags.
     */
    public static final int SAMPLE_SO2     = 0;
    public static final int SAMPLE_SO3     = 1;
    public static final int SAMPLE_WELD    = 2;
    public static final int SAMPLE_ZARUBKA = 3;
    public static final int SAMPLE_BCO     = 4;
    public static final int SAMPLE_V2      = 5;

    /**
     * V2 geometry in mm: the hole sits at x 0 and depth 20, the unflipped surface runs from x -25
     * to x 50, and the small face is inclined by 30 degrees.
     */
    public static final double V2_WIDTH_MM = 12.5;

    public static final double V2_R_BIG_MM = 50.0;
    public static final double V2_R_SMALL_MM = 25.0;
    public static final double V2_SMALL_FACE_ANGLE_DEG = 30.0;
    public static final double V2_CENTER_TOLERANCE_MM = 1.5;

    public static double V2SurfaceMinXMm() { return -V2_R_SMALL_MM; }
    public static double V2SurfaceMaxXMm() { return V2_R_BIG_MM; }
    public static double V2FlippedSurfaceMinXMm() { return 0.0; }

    /**
     * Surface x from which a beam at angleDeg reaches the hole: hole x plus hole depth times
     * tan(angle). At 45 degrees this is 20 mm; at 70 degrees tan is about 2.75, giving about 55
     * mm.
     */
    public static double V2ScaleXMm(double angleDeg) {
        return Math.tan(Math.toRadians(angleDeg)) * V2_HOLE_DEPTH_MM + V2_HOLE_X_MM;
    }

    /**
     * True while that entry point stays on the big face: 65 degrees gives about 42.9 mm and
     * passes, 70 degrees gives about 55 mm and lies past the 50 mm edge.
     */
    public static boolean V2AngleOnBigFace(double angleDeg) {
        return V2ScaleXMm(angleDeg) <= V2SurfaceMaxXMm();
    }

    /**
     * Small face unit normal for 30 degrees is (-0.5, 0.866). The face starts 25 mm along that
     * normal at (-12.5, 21.65), runs along the tangent (0.866, 0.5) for sqrt(50² - 25²) ≈ 43.30
     * mm, and ends at (25, 43.30), exactly 50 mm from the origin.
     */
    public static double V2SmallFaceNormalX() { return -Math.sin(Math.toRadians(V2_SMALL_FACE_ANGLE_DEG)); }
    public static double V2SmallFaceNormalY() { return Math.cos(Math.toRadians(V2_SMALL_FACE_ANGLE_DEG)); }
    public static double V2SmallFaceStartXMm() { return V2_R_SMALL_MM * V2SmallFaceNormalX(); }
    public static double V2SmallFaceStartYMm() { return V2_R_SMALL_MM * V2SmallFaceNormalY(); }
    public static double V2SmallFaceLengthMm() { return Math.sqrt(V2_R_BIG_MM * V2_R_BIG_MM - V2_R_SMALL_MM * V2_R_SMALL_MM); }
    public static double V2SmallFaceEndXMm() { return V2SmallFaceStartXMm() + V2SmallFaceLengthMm() * V2SmallFaceNormalY(); }
    public static double V2SmallFaceEndYMm() { return V2SmallFaceStartYMm() - V2SmallFaceLengthMm() * V2SmallFaceNormalX(); }

    /**
     * Distance from the small face to the hole: 25 minus the hole's projection on the normal, 25 -
     * 0.866 × 20 ≈ 7.68 mm.
     */
    public static double V2HoleDepthFromSmallFaceMm() {
        return V2_R_SMALL_MM - (V2SmallFaceNormalX() * V2_HOLE_X_MM + V2SmallFaceNormalY() * V2_HOLE_DEPTH_MM);
    }

    /**
     * Hole position along the small face measured from its start point, whose own tangent
     * projection is zero: 0.5 × 20 = 10 mm.
     */
    public static double V2HoleAlongSmallFaceMm() {
        return V2SmallFaceNormalY() * V2_HOLE_X_MM - V2SmallFaceNormalX() * V2_HOLE_DEPTH_MM;
    }

    /**
     * The matrix [[ny, -nx], [-nx, -ny]] behind the two FlipDir methods is symmetric with
     * determinant -1 and squares to the identity, so the same pair maps into the flipped frame and
     * back out; the Unflip methods depend on that.
     */
    public static double V2FlipDirX(double dx, double dy) {
        return V2SmallFaceNormalY() * dx - V2SmallFaceNormalX() * dy;
    }

    public static double V2FlipDirY(double dx, double dy) {
        return -V2SmallFaceNormalX() * dx - V2SmallFaceNormalY() * dy;
    }

    /**
     * Point mapping subtracts the small face start first, so the start maps to (0, 0) and the hole
     * to about (10, 7.68), matching V2HoleAlongSmallFaceMm and V2HoleDepthFromSmallFaceMm.
     */
    public static double V2FlipXMm(double x, double y) {
        return V2FlipDirX(x - V2SmallFaceStartXMm(), y - V2SmallFaceStartYMm());
    }

    public static double V2FlipYMm(double x, double y) {
        return V2FlipDirY(x - V2SmallFaceStartXMm(), y - V2SmallFaceStartYMm());
    }

    /**
     * Inverse of V2FlipXMm and V2FlipYMm: applies the same direction map, then adds the start
     * point back.
     */
    public static double V2UnflipXMm(double u, double v) {
        return V2SmallFaceStartXMm() + V2FlipDirX(u, v);
    }

    public static double V2UnflipYMm(double u, double v) {
        return V2SmallFaceStartYMm() + V2FlipDirY(u, v);
    }

    /**
     * Flipped-frame extents: the surface spans 0 to about 43.30 mm; the body spans from the image
     * of x -25 (about -21.65) to the image of the origin (0) plus 50, that is 50.
     */
    public static double V2FlippedSurfaceMaxXMm() { return V2SmallFaceLengthMm(); }
    public static double V2FlippedBodyMinXMm() { return V2FlipXMm(V2SurfaceMinXMm(), 0.0); }
    public static double V2FlippedBodyMaxXMm() { return V2FlipXMm(0.0, 0.0) + V2_R_BIG_MM; }

    /**
     * Entry point on the small face for a beam at angleDeg in the flipped frame: 10 + 7.68 ×
     * tan(angle), about 17.68 mm at 45 degrees.
     */
    public static double V2SmallFaceScaleXMm(double angleDeg) {
        return V2HoleAlongSmallFaceMm() + V2HoleDepthFromSmallFaceMm() * Math.tan(Math.toRadians(angleDeg));
    }

    /**
     * These are compile-time constants, so the V2 methods above and the static initializers below
     * see their values regardless of declaration order.
     */
    public static final double V2_HOLE_X_MM = 0.0;
    public static final double V2_HOLE_DIAM_MM = 5.0;
    public static final double V2_HOLE_DEPTH_MM = 20.0;

    /**
     * Reflector kind codes stored in Reflector.type.
     */
    public static final int REFL_TYPE_SDH  = 0;
    public static final int REFL_TYPE_PLANE = 1;
    public static final int REFL_TYPE_PORE  = 2;
    public static final int REFL_TYPE_CORNER = 3;
    public static final int REFL_TYPE_LOF   = 4;
    public static final int REFL_TYPE_SLAG  = 5;

    /**
     * Immutable reflector with position, diameter, along-z extent, tilt, amplitude factor and
     * flutter key; the six-argument constructor sets tilt 0, amplitude factor 1.0 and flutter key
     * 0.
     */
    public static final class Reflector {
        public final int type;

        public final double xMm;
        public final double depthMm;
        public final double diamMm;
        public final double alongZMm;
        public final double alongLenMm;
        public final double tiltDeg;

        public final double amplFactor;

        public final int flutterKey;

        public Reflector(int type, double xMm, double depthMm, double diamMm,
                  double alongZMm, double alongLenMm) {
            this(type, xMm, depthMm, diamMm, alongZMm, alongLenMm, 0.0, 1.0, 0);
        }

        public Reflector(int type, double xMm, double depthMm, double diamMm,
                  double alongZMm, double alongLenMm, double tiltDeg,
                  double amplFactor, int flutterKey) {
            this.type = type;
            this.xMm = xMm;
            this.depthMm = depthMm;
            this.diamMm = diamMm;
            this.alongZMm = alongZMm;
            this.alongLenMm = alongLenMm;
            this.tiltDeg = tiltDeg;
            this.amplFactor = amplFactor;
            this.flutterKey = flutterKey;
        }
    }

    /**
     * Three holes, each spanning the full 30 mm block width from z 0, at depths 44, 8 and 56 mm.
     */
    public static final Reflector[] SO2_REFLECTORS = {
            new Reflector(REFL_TYPE_SDH, SO2_HOLE6_X_MM, SO2_HOLE6_DEPTH_MM,
                    SO2_HOLE6_DIAM_MM, 0.0, SO2_WIDTH_MM),
            new Reflector(REFL_TYPE_SDH, SO2_HOLE2_X_MM, SO2_HOLE2_TOP_DEPTH_MM,
                    SO2_HOLE2_DIAM_MM, 0.0, SO2_WIDTH_MM),
            new Reflector(REFL_TYPE_SDH, SO2_HOLE2_X_MM,
                    SO2_HEIGHT_MM - SO2_HOLE2_BOT_FROM_BOTTOM_MM,
                    SO2_HOLE2_DIAM_MM, 0.0, SO2_WIDTH_MM),
    };

    public static final double SO3_RADIUS_MM = 55.0;
    /**
     * SO3 has an empty reflector table.
     */
    public static final Reflector[] SO3_REFLECTORS = {};

    public static final double SO3_REVERB_LOSS = 0.35;
    public static final int SO3_REVERB_MAX_COUNT = 3;

    public static final Reflector[] V2_REFLECTORS = {
            new Reflector(REFL_TYPE_SDH, V2_HOLE_X_MM, V2_HOLE_DEPTH_MM,
                    V2_HOLE_DIAM_MM, 0.0, V2_WIDTH_MM),
    };

    /**
     * Maps each V2 hole centre into the small-face frame; the single hole lands at about (10,
     * 7.68). Type, diameter and along-z extent are copied, while tilt, amplitude factor and
     * flutter key take the constructor defaults, which match the source entries.
     */
    private static Reflector[] FlipV2Reflectors() {
        Reflector[] flipped = new Reflector[V2_REFLECTORS.length];
        for (int i = 0; i < flipped.length; i++) {
            Reflector r = V2_REFLECTORS[i];
            flipped[i] = new Reflector(r.type,
                    V2FlipXMm(r.xMm, r.depthMm), V2FlipYMm(r.xMm, r.depthMm),
                    r.diamMm, r.alongZMm, r.alongLenMm);
        }
        return flipped;
    }
    /**
     * Must stay after V2_REFLECTORS: static fields initialize in text order, and that array is not
     * a compile-time constant, so an earlier position would read null and fail.
     */
    private static final Reflector[] V2_REFLECTORS_FLIPPED = FlipV2Reflectors();

    /**
     * Returns one of two shared static arrays; callers get the same instance each time.
     */
    public static Reflector[] V2Reflectors(boolean flipped) {
        return flipped ? V2_REFLECTORS_FLIPPED : V2_REFLECTORS;
    }

    public static final int V2_REVERB_MAX_COUNT = 3;
    public static final double V2_REVERB_LOSS = 0.35;
    /**
     * Step is 50 + 25 = 75 mm.
     */
    public static final double V2_REVERB_STEP_MM = V2_R_BIG_MM + V2_R_SMALL_MM;

    /**
     * Row 0 is the single-element straight probe, rows 1 to 5 the transverse probes at 45 to 70
     * degrees, and row 6 the dual-element straight probe. FindProbeSoleMarginMm needs a row at
     * exactly 60 degrees.
     */
    public static final Probe[] PROBES = {
            new Probe(  0.0,  false, 1.0, 5.8, 0.0),

            new Probe( 45.0, true, 3.0, 3.5, 2.0),
            new Probe( 50.0, true, 2.9, 3.4, 2.0),
            new Probe( 60.0, true, 2.7, 3.3, 2.0),
            new Probe( 65.0, true, 2.4, 3.2, 2.0),
            new Probe( 70.0, true, 2.2, 3.1, 2.0),
            new Probe( 0.0,  false, 2.5, 6.0, 0.0, true),
    };

    /**
     * First row with an exactly equal angle, or -1. For 0 degrees this is always row 0, so the
     * dual-element row is only reachable through ProbeIndexFor.
     */
    public static int ProbeIndexForAngle(double angleDeg) {
        for (int i = 0; i < PROBES.length; i++) {
            if (PROBES[i].angleDeg == angleDeg) return i;
        }
        return -1;
    }

    public static int ProbeIndexFor(double angleDeg, boolean dualElement) {
        for (int i = 0; i < PROBES.length; i++) {
            if (PROBES[i].angleDeg == angleDeg && PROBES[i].dualElement == dualElement) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gaussian in depth for dual-element probes only: z = (depth - 15) / 10 and factor = 2^(-z²).
     * Depth 15 gives 1.0, depths 5 and 25 give 0.5, and depth 35 gives 0.0625; any other probe
     * gets 1.0.
     */
    public static double RsDepthFocusFactor(Probe p, double depthMm) {
        if (!p.dualElement) return 1.0;
        double z = (depthMm - RS_FOCUS_DEPTH_MM) / RS_FOCUS_HALF_MM;
        return Math.exp(-Math.log(2.0) * z * z);
    }

    /**
     * Amplitude decibels to ratio: 20 dB gives 10, and -6 dB gives about 0.50.
     */
    public static double DbToRel(double db) {
        return Math.pow(10.0, db / 20.0);
    }

    /**
     * Only 5 MHz gets the extra -10.75 dB, a factor of about 0.29; every other frequency gets 1.0.
     */
    public static double FreqTractRel(double freqMhz) {
        return (freqMhz == FREQ_5_MHZ) ? DbToRel(FREQ_TRACT_5MHZ_DB) : 1.0;
    }

    public static double AttenLongNpPerMm(double freqMhz) {
        return (freqMhz == FREQ_5_MHZ) ? ATTEN_LONG_5MHZ_NP_PER_MM : ATTEN_LONG_NP_PER_MM;
    }

    public static double AttenTransNpPerMm(double freqMhz) {
        return (freqMhz == FREQ_5_MHZ) ? ATTEN_TRANS_5MHZ_NP_PER_MM : ATTEN_TRANS_NP_PER_MM;
    }

    /**
     * Pulse width scales inversely with frequency, so 5 MHz gives 0.125 us. Zero or negative
     * frequency keeps 0.25 us instead of dividing by zero or going negative.
     */
    public static double BurstSigmaUs(double freqMhz) {
        return (freqMhz > 0.0) ? (PROBE_FREQ_MHZ / freqMhz) * BURST_SIGMA_US : BURST_SIGMA_US;
    }

    public static double CrystalDiamMm(double freqMhz) {
        return (freqMhz == FREQ_5_MHZ) ? PROBE_CRYSTAL_DIAM_5MHZ_MM
                : PROBE_CRYSTAL_DIAM_2_5MHZ_MM;
    }

    public static double NotchVsCornerDb(double freqMhz) {
        return (freqMhz == FREQ_5_MHZ) ? NOTCH_VS_CORNER_5MHZ_DB : NOTCH_VS_CORNER_DB;
    }

    /**
     * Near field length D² f / (4 c). At 2.5 MHz with the 10 mm crystal this is 250 / 23.6 ≈ 10.6
     * mm longitudinal and 250 / 12.92 ≈ 19.3 mm transverse; at 5 MHz with the 6 mm crystal it is
     * 180 / 23.6 ≈ 7.6 mm longitudinal.
     */
    public static double NearFieldMm(double freqMhz, boolean transverse) {
        double cMmUs = transverse ? STEEL_C_TRANS_MM_US : STEEL_C_LONG_MM_US;
        double D = CrystalDiamMm(freqMhz);
        return (D * D * freqMhz) / (4.0 * cMmUs);
    }

    public static final double NEAR_FIELD_MM = 15.0;

    public static final double PRISM_C_LONG_MM_US = 2.73;

    /**
     * Same formula with the prism speed: 250 / 10.92 ≈ 22.9 mm at 2.5 MHz.
     */
    public static double NearFieldPrismMm(double freqMhz) {
        double D = CrystalDiamMm(freqMhz);
        return (D * D * freqMhz) / (4.0 * PRISM_C_LONG_MM_US);
    }

    /**
     * Scales the in-metal near field by the fraction not already covered in the prism. For the 60
     * degree probe at 2.5 MHz: the prism path is 2.7 × 2.73 ≈ 7.37 mm, about 0.32 of 22.9 mm,
     * leaving 19.3 × 0.68 ≈ 13.1 mm. A prism path longer than the prism near field clamps the
     * result to 0.
     */
    public static double NearFieldInMetalMm(double freqMhz, Probe p) {
        double remainingPrismFrac =
                (p.prismDelayOneWayUs * PRISM_C_LONG_MM_US) / NearFieldPrismMm(freqMhz);
        double effective = NearFieldMm(freqMhz, p.transverse) * (1.0 - remainingPrismFrac);
        return Math.max(0.0, effective);
    }

    /**
     * Paired tables: each angle has its dB value at the same index, so the angles must rise
     * strictly and both arrays must be the same length.
     */
    private static final double[] CORNER_PROFILE_DEG = {0, 38, 40, 45, 50, 55, 60, 65, 70, 75, 90};
    private static final double[] CORNER_PROFILE_DB  = {-100, -3.0, -0.5, 0, -0.5, -4, -17.8, -10.6,
            -5.8, -2.9, -100};

    /**
     * Interpolates linearly in dB between table points, then converts to a ratio. Angles at or
     * below 0, at or above 90, and NaN (caught by the negated comparison) get -100 dB, about 1e-5.
     * Example: 57.5 degrees lies halfway between 55 (-4) and 60 (-17.8), giving -10.9 dB, about
     * 0.285.
     */
    public static double CornerAngleProfileRel(double bounceDeg) {
        int last = CORNER_PROFILE_DEG.length - 1;
        if (!(bounceDeg > CORNER_PROFILE_DEG[0])) return DbToRel(CORNER_PROFILE_DB[0]);
        if (!(bounceDeg < CORNER_PROFILE_DEG[last])) return DbToRel(CORNER_PROFILE_DB[last]);
        int i = 1;
        while (i <= last && bounceDeg > CORNER_PROFILE_DEG[i]) i++;
        double f = (bounceDeg - CORNER_PROFILE_DEG[i - 1])
                / (CORNER_PROFILE_DEG[i] - CORNER_PROFILE_DEG[i - 1]);
        return DbToRel(CORNER_PROFILE_DB[i - 1] * (1.0 - f) + CORNER_PROFILE_DB[i] * f);
    }

    public static final double AMPL_REF_PLANE   = 6.66;

    public static final double AMPL_REF_PORE = 0.833;

    public static final double AMPL_REF_CORNER  = 5.0;

    public static final double AMPL_REF_LOF  = 10.0;

    public static final double AMPL_REF_SLAG = 1.166;

    public static final double SLAG_FLUTTER_DEPTH  = 0.35;
    public static final int    SLAG_FLUTTER_FRAMES = 4;

    public static final double SPREAD_REF_MM = 100.0;

    public static final double ARRIVAL_MIN_REL_AMPL = 0.001;

    public static final int DEFAULT_STEP_R        = 6;
    public static final int BOTTOM_ECHO_MAX_COUNT = 5;

    public static final int ECHO_PEAK_AMPL = 200;

    public static final int LEN_OSC = 256;

    public static final double WELD_THICKNESS_DEFAULT_MM = 16.0;
    public static final double WELD_THICKNESS_MIN_MM     = 4.0;
    public static final double WELD_THICKNESS_MAX_MM     = 20.0;

    public static final double WELD_LENGTH_K        = 10.0;
    public static final double WELD_LENGTH_MIN_MM   = 150.0;

    /**
     * Ten times thickness but at least 150 mm: 150 for thicknesses up to 15 mm, 200 at 20 mm.
     * WeldCenterXMm takes half of it.
     */
    public static double WeldLengthMm(double thickness) {
        return Math.max(WELD_LENGTH_MIN_MM, WELD_LENGTH_K * thickness);
    }

    public static double WeldCenterXMm(double thickness) {
        return WeldLengthMm(thickness) * 0.5;
    }

    public static final double WELD_CAP_HEIGHT_MM = 2.5;

    public static final double WELD_CAP_EXTRA_MM   = 2.0;
    public static final double WELD_CAP_EXTRA_FRAC = 0.25;

    /**
     * A quarter of thickness capped at 2 mm: 1 mm at 4 mm thickness, 2 mm from 8 mm up.
     */
    public static double WeldCapReinforcementMm(double thickness) {
        return Math.min(WELD_CAP_EXTRA_MM, thickness * WELD_CAP_EXTRA_FRAC);
    }

    /**
     * Drawn height is 1.25 times the reinforcement: 2.5 mm once the 2 mm cap is reached, 1.25 mm
     * at 4 mm thickness.
     */
    public static double WeldCapRenderHeightMm(double thickness) {
        return WeldCapReinforcementMm(thickness) / 2.0 * WELD_CAP_HEIGHT_MM;
    }

    public static final double WELD_BEVEL_HALF_ANGLE_DEG = 30.0;

    public static final double WELD_ROOT_GAP_HALF_MM = 1.5;

    public static final double WELD_ROOT_BEAD_HEIGHT_MM = 1.5;

    /**
     * Bevel spread over the thickness, plus root gap half, plus reinforcement: at 16 mm this is
     * 0.577 × 16 + 1.5 + 2 ≈ 12.74 mm.
     */
    public static double WeldCapHalfWidthMm(double thickness) {
        return Math.tan(Math.toRadians(WELD_BEVEL_HALF_ANGLE_DEG)) * thickness
                + WELD_ROOT_GAP_HALF_MM + WeldCapReinforcementMm(thickness);
    }

    public static final double WELD_PROBE_SOLE_HALF_MM = 9.0;

    /**
     * Adds the part of the 9 mm sole half beyond the exit point, never a negative amount. An angle
     * probe with a 2 mm offset adds 7 mm, giving about 19.74 mm at 16 mm thickness.
     */
    public static double WeldProbeKeepOutHalfMm(double thickness, double exitOffsetMm) {
        return WeldCapHalfWidthMm(thickness) + Math.max(0.0, WELD_PROBE_SOLE_HALF_MM - exitOffsetMm);
    }

    public static final double WELD_DIR_HYST_MARGIN_MM = 3.0;

    /**
     * Passes a zero exit offset, so the whole 9 mm sole half counts, then adds the 3 mm margin:
     * about 24.74 mm at 16 mm thickness.
     */
    public static double WeldDirDeadZoneMm(double thickness) {
        return WeldProbeKeepOutHalfMm(thickness, 0.0) + WELD_DIR_HYST_MARGIN_MM;
    }

    /**
     * Linear in zMm - vMm with slope tan 30° ≈ 0.577, equal to the 1.5 mm root gap half where the
     * two are equal.
     */
    public static double WeldGrooveHalfWidthMm(double vMm, double zMm) {
        return (zMm - vMm) * Math.tan(Math.toRadians(WELD_BEVEL_HALF_ANGLE_DEG))
                + WELD_ROOT_GAP_HALF_MM;
    }

    public static final double WELD_DEFECT_GAP_FRAC   = 0.25;
    public static final double WELD_DEFECT_GAP_MAX_MM = 2.0;

    /**
     * Probe angle for the reach calculations below; FindProbeSoleMarginMm needs a PROBES row at
     * exactly this angle, since a -1 index would throw.
     */
    private static final double FIND_BETA_DEG = 60.0;

    /**
     * A quarter of thickness capped at 2 mm, with the cap reached at 8 mm;
     * WeldRootLopMinThicknessMm solves around this same split.
     */
    public static double WeldDefectGapMm(double thickness) {
        return Math.min(WELD_DEFECT_GAP_MAX_MM, WELD_DEFECT_GAP_FRAC * thickness);
    }

    /**
     * Sole overhang beyond the exit point of the 60 degree probe: 9 - 2 = 7 mm, never negative.
     */
    private static double FindProbeSoleMarginMm() {
        int iProbe = ProbeIndexForAngle(FIND_BETA_DEG);
        return Math.max(0.0, WELD_PROBE_SOLE_HALF_MM - PROBES[iProbe].exitOffsetMm);
    }

    /**
     * Sums horizontal distances (reinforcement, full root gap, bevel spread, sole margin) and
     * divides by tan 60° + tan 30°. At 16 mm: (2 + 3 + 18.48 + 7) / (1.732 + 0.577) ≈ 30.48 /
     * 2.309 ≈ 13.2 mm.
     */
    public static double WeldLofMinDepthLeg1Mm(double thickness) {
        double tb = Math.tan(Math.toRadians(FIND_BETA_DEG));
        double ta = Math.tan(Math.toRadians(WELD_BEVEL_HALF_ANGLE_DEG));
        return (WeldCapReinforcementMm(thickness) + 2.0 * WELD_ROOT_GAP_HALF_MM
                + thickness * 2.0 * ta + FindProbeSoleMarginMm()) / (tb + ta);
    }

    /**
     * Uses the same denominator; the numerator adds the second-pass run 2t tan 60° to the centre
     * and bevel terms and subtracts the plate length less 1 mm.
     */
    public static double WeldLofMinDepthLeg2Mm(double thickness) {
        double tb = Math.tan(Math.toRadians(FIND_BETA_DEG));
        double ta = Math.tan(Math.toRadians(WELD_BEVEL_HALF_ANGLE_DEG));
        return (WeldCenterXMm(thickness) + WELD_ROOT_GAP_HALF_MM + thickness * ta
                + 2.0 * thickness * tb
                - (WeldLengthMm(thickness) - 1.0)) / (tb + ta);
    }

    /**
     * The smaller of the two leg limits is the result.
     */
    public static double WeldLofMinDepthMm(double thickness) {
        return Math.min(WeldLofMinDepthLeg1Mm(thickness), WeldLofMinDepthLeg2Mm(thickness));
    }

    /**
     * The defect gap is 0.25 t until it reaches 2 mm, so this first solves with the linear gap and
     * re-solves with the capped gap when the first answer exceeds the cap. Here needLeg1 = 7 + 1.5
     * = 8.5 and tan 60° - tan 30° ≈ 1.155. The linear solve gives 8.5 / 0.905 ≈ 9.40 mm, whose gap
     * of 2.35 mm exceeds the cap, so the result is 10.5 / 1.155 ≈ 9.09 mm.
     */
    public static double WeldRootLopMinThicknessMm() {
        double tb = Math.tan(Math.toRadians(FIND_BETA_DEG));
        double ta = Math.tan(Math.toRadians(WELD_BEVEL_HALF_ANGLE_DEG));
        double sole = FindProbeSoleMarginMm();
        double needLeg1 = sole + WELD_ROOT_GAP_HALF_MM;
        double cot = tb - ta;
        double tMin = needLeg1 / (cot - WELD_DEFECT_GAP_FRAC);
        if (WELD_DEFECT_GAP_FRAC * tMin <= WELD_DEFECT_GAP_MAX_MM) return tMin;
        return (needLeg1 + WELD_DEFECT_GAP_MAX_MM) / cot;
    }

    /**
     * First leg is cap half width plus sole margin over tan 60°, about (12.74 + 7) / 1.732 ≈ 11.4
     * mm at 16 mm thickness. The second leg is twice the thickness minus the centre-to-end run,
     * less 1 mm, over tan 60°. The smaller leg is returned.
     */
    public static double WeldVolumetricMinDepthMm(double thickness) {
        double tb = Math.tan(Math.toRadians(FIND_BETA_DEG));
        double vLeg1 = (WeldCapHalfWidthMm(thickness) + FindProbeSoleMarginMm()) / tb;
        double vLeg2 = 2.0 * thickness
                - (WeldLengthMm(thickness) - 1.0
                - WeldCenterXMm(thickness)) / tb;
        return Math.min(vLeg1, vLeg2);
    }

    public static final double WELD_ALONG_LEN_MM  = 200.0;

    public static final double ALONG_BEAM_HALF_MM = 4.0;

    public static final double ALONG_CUT_FACTOR   = 2.5;

    public static final double BEAM_CONE_LIMIT_FACTOR = 2.5;

    public static final double LOF_ANGLE_LIMIT_FACTOR = 2.5;

    public static final double LOF_ANGLE_HALF_DB6_DEG = 5.0;

    public static final double SPECULAR_ANGLE_FACTOR = 2.0;

    public static final double SHADOW_LOSS_MAX = 0.5;
    public static final double SHADOW_BELL_POWER = 4.0;
    public static final double SHADOW_APERTURE_HALF_MM = 6.0;
    public static final double SHADOW_DIFFR_DIAM_MM = 6.0;

    public static final double WELD_SWEEP_TAIL_US = 2.0;

    // Latest echo time over all angle probes: prism delay plus two legs through the weld, plus a tail.
    public static double WeldWorstEchoUs(double thickness) {
        double worstUs = 0.0;
        for (Probe p : PROBES) {
            // Only transverse probes count; the straight probes do not affect the result.
            if (p.transverse) {
                // Two legs through the thickness at the probe angle, doubled again below for the
                // round trip. At 16 mm and 70 degrees this is 32 / 0.342 ≈ 93.6 mm, giving 4.4 +
                // 187.1 / 3.23 ≈ 62.3 us, the largest of the angles, and 64.3 us with the 2 us
                // tail.
                double pathMm = thickness * 2.0 / Math.cos(Math.toRadians(p.angleDeg));
                worstUs = Math.max(worstUs, p.prismDelayOneWayUs * 2.0 + pathMm * 2.0 / p.SpeedMmUs());
            }
        }
        return worstUs + WELD_SWEEP_TAIL_US;
    }

    // Sweep step large enough to fit the latest echo, never below the default step.
    public static int WeldStepRForThickness(double thickness) {
        // Divides by 12.8, rounds up and subtracts one. At 16 mm, 64.3 / 12.8 rounds up to 6 and
        // becomes 5, so DEFAULT_STEP_R of 6 wins; at 20 mm about 78.8 us still yields 6.
        return Math.max((int) Math.ceil(WeldWorstEchoUs(thickness) / 12.8) - 1, DEFAULT_STEP_R);
    }

    public static final double ZARUBKA_LENGTH_MM = 150.0;
    public static final double ZARUBKA_WIDTH_MM  = 50.0;
    public static final double ZARUBKA_REF_SQUARE_MM2 = 5.0;

    public static final double ZARUBKA_NOTCH_X_MM = 30.0;

    public static final Reflector[] ZARUBKA_REFLECTORS = {};

    /**
     * Notch cross section; SquareMm is width times height.
     */
    public static final class ZarubkaSize {
        public final double widthMm;
        public final double heightMm;

        public ZarubkaSize(double widthMm, double heightMm) {
            this.widthMm = widthMm;
            this.heightMm = heightMm;
        }

        public double SquareMm() { return widthMm * heightMm; }
    }

    /**
     * Upper bounds are exclusive and number one fewer than ZARUBKA_SIZES, whose last row covers 20
     * mm and up. Below 6 mm gives 1.4 × 1.0; 16 mm falls in the 15 to 20 row, 2.5 × 2.0.
     */
    private static final double[] ZARUBKA_SIZE_T_UPPER_MM = { 6.0, 8.0, 12.0, 15.0, 20.0 };
    private static final ZarubkaSize[] ZARUBKA_SIZES = {
            new ZarubkaSize(1.4, 1.0),
            new ZarubkaSize(1.4, 1.2),
            new ZarubkaSize(2.0, 1.5),
            new ZarubkaSize(2.0, 2.0),
            new ZarubkaSize(2.5, 2.0),
            new ZarubkaSize(3.5, 2.0),
    };

    /**
     * The negated comparison sends NaN to the first row.
     */
    public static ZarubkaSize ZarubkaSizeForThickness(double thicknessMm) {
        for (int i = 0; i < ZARUBKA_SIZE_T_UPPER_MM.length; i++) {
            if (!(thicknessMm >= ZARUBKA_SIZE_T_UPPER_MM[i])) return ZARUBKA_SIZES[i];
        }
        return ZARUBKA_SIZES[ZARUBKA_SIZE_T_UPPER_MM.length];
    }

    /**
     * Paired with NOTCH_N_VALUE by index; the smallest value, 0.57, sits at the extra 61 degree
     * point.
     */
    private static final double[] NOTCH_N_ALPHA_DEG =
            { 38.0, 40.0, 45.0, 50.0, 55.0, 60.0, 61.0, 65.0, 70.0, 75.0 };

    private static final double[] NOTCH_N_VALUE =
            { 2.52, 2.26, 1.67, 1.16, 0.75, 0.59, 0.57, 0.62, 0.74, 1.01 };

    /**
     * Interpolates linearly inside 38 to 75 degrees inclusive and returns NaN outside. Example:
     * 62.5 degrees lies 0.375 of the way from 61 (0.57) to 65 (0.62), giving about 0.589. At
     * exactly 75 the loop stops on the last index, so it never runs past the table.
     */
    public static double NotchCorrectionN(double bounceDeg) {
        int last = NOTCH_N_ALPHA_DEG.length - 1;
        if (bounceDeg < NOTCH_N_ALPHA_DEG[0] || bounceDeg > NOTCH_N_ALPHA_DEG[last]) {
            return Double.NaN;
        }
        int i = 1;
        while (bounceDeg > NOTCH_N_ALPHA_DEG[i]) i++;
        double f = (bounceDeg - NOTCH_N_ALPHA_DEG[i - 1])
                / (NOTCH_N_ALPHA_DEG[i] - NOTCH_N_ALPHA_DEG[i - 1]);
        return NOTCH_N_VALUE[i - 1] * (1.0 - f) + NOTCH_N_VALUE[i] * f;
    }

    /**
     * N times notch area, so an out-of-range angle gives NaN. At 16 mm and 60 degrees: 0.59 × 5.0
     * = 2.95 mm².
     */
    public static double ZarubkaEquivSquareMm2(double thicknessMm, double bounceDeg) {
        return NotchCorrectionN(bounceDeg) * ZarubkaSizeForThickness(thicknessMm).SquareMm();
    }

    public static final double BCO_WIDTH_MM = 30.0;
    public static final double BCO_THICKNESS_DEFAULT_MM = 20.0;
    public static final double BCO_THICKNESS_MIN_MM = 12.0;
    public static final double BCO_LENGTH_K = 5.85;
    public static final double BCO_LENGTH_MIN_MM = 140.0;
    public static final double BCO_END_MARGIN_MM = 10.0;

    public static final double BCO_HOLE_EDGE_MM = 38.0;
    public static final double BCO_HOLE_DIAM_MM = 3.0;

    public static final double[] BCO_DEPTH_FRACTIONS = { 0.25, 0.5, 0.75 };

    /**
     * 5.85 t plus hole edge and end margin, at least 140 mm. At 20 mm thickness: 117 + 48 = 165
     * mm; at 12 mm, 118.2 is raised to 140.
     */
    public static double BcoLengthMm(double thickness) {
        return Math.max(BCO_LENGTH_MIN_MM,
                BCO_LENGTH_K * thickness + BCO_HOLE_EDGE_MM + BCO_END_MARGIN_MM);
    }

    /**
     * holeIndex must be 0 to 2; at 20 mm thickness the depths are 5, 10 and 15 mm.
     */
    public static double BcoDepthMm(int holeIndex, double thickness) {
        return thickness * BCO_DEPTH_FRACTIONS[holeIndex];
    }

    /**
     * Hole 1 sits 38 mm from the far end, at 127 mm for 20 mm thickness; holes 0 and 2 both sit 38
     * mm from the near end.
     */
    public static double BcoHoleXMm(int holeIndex, double thickness) {
        return holeIndex == 1 ? BcoLengthMm(thickness) - BCO_HOLE_EDGE_MM : BCO_HOLE_EDGE_MM;
    }

    /**
     * Builds a new array on each call, one hole per depth fraction, each spanning the 30 mm width.
     */
    public static Reflector[] BcoReflectors(double thickness) {
        Reflector[] out = new Reflector[BCO_DEPTH_FRACTIONS.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = new Reflector(REFL_TYPE_SDH, BcoHoleXMm(i, thickness),
                    BcoDepthMm(i, thickness),
                    BCO_HOLE_DIAM_MM, 0.0, BCO_WIDTH_MM);
        }
        return out;
    }

    public static Reflector[] So2Reflectors(boolean flipped) {
        // Unflipped returns the shared static array itself, while flipped builds a new array on
        // each call. Depths mirror about the 59 mm height: 44 becomes 15, 8 becomes 51, and 56
        // becomes 3.
        if (!flipped) return SO2_REFLECTORS;
        Reflector[] mirrored = new Reflector[SO2_REFLECTORS.length];
        for (int i = 0; i < mirrored.length; i++) {
            Reflector r = SO2_REFLECTORS[i];
            // Only depth changes; x and sizes carry over, and tilt, amplitude factor and flutter
            // key take the constructor defaults, matching the source entries.
            mirrored[i] = new Reflector(r.type, r.xMm, SO2_HEIGHT_MM - r.depthMm,
                    r.diamMm, r.alongZMm, r.alongLenMm);
        }
        return mirrored;
    }
}
