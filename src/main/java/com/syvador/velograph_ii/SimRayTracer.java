package com.syvador.velograph_ii;

import java.util.ArrayList;

/**
 * Ray tracer of the simulator scene. The beam axis leaves the probe's exit point at the refracted
 * angle and reflects specularly at the sample's faces (flat faces and the concave arcs of СО-3 and
 * V2). Along the way it collects the echoes the probe would receive:
 * <ul>
 *   <li>reflectors (holes, weld defects) by their distance from the axis, unfolded over the legs;</li>
 *   <li>faces hit at near-normal incidence (back wall, arcs), which send the beam back along its
 *       own path, so every such hit is one echo of the multiple series;</li>
 *   <li>90° corners of the sample and the notch, which return any ray that runs into them.</li>
 * </ul>
 * Amplitudes are relative: the reference reflectors of {@link SimSceneConstants} at
 * {@link SimSceneConstants#SPREAD_REF_MM}, scaled by the spreading law of the reflector, the
 * near field, attenuation, the probe's frequency tract and the beam profile. Times are raw:
 * 2·prism delay + 2·path/c.
 *
 * <p>Hit kinds: 1 hole, 2 face at normal incidence (back wall, arc), 4 weld defect, 5 corner of
 * the sample, 6 notch; 0 means no echo.
 */
public final class SimRayTracer {

    public static final int HIT_NONE   = 0;
    public static final int HIT_HOLE   = 1;
    public static final int HIT_WALL   = 2;
    public static final int HIT_WELD   = 4;
    public static final int HIT_CORNER = 5;
    public static final int HIT_NOTCH  = 6;

    /** Legs drawn at most: solid, dashed and one sparse. */
    private static final int MAX_DRAWN_LEGS = 3;
    /** Face hits traced at most, and the longest path followed (well past the longest sweep). */
    private static final int MAX_HITS = 40;
    private static final double MAX_PATH_MM = 900.0;
    /** A ray starting on a face must not hit that face again at its own start. */
    private static final double EPS_MM = 1e-6;

    private SimRayTracer() {}

    // ------------------------------------------------------------------ results

    /** One straight piece of the drawn beam; leg 1 is the direct beam, 2 after the first bounce. */
    public static final class Segment {
        public final double x0, y0, x1, y1;
        public final int leg;

        public Segment(double x0, double y0, double x1, double y1, int leg) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.leg = leg;
        }

        double Length() { return Math.hypot(x1 - x0, y1 - y0); }
    }

    /** One echo as the receiver sees it. flutterKey > 0 marks a slag inclusion that flickers. */
    public static final class Arrival {
        public final double timeRawUs;
        public final double amplRel;
        public final double phaseRad;
        public final int hitKind;
        public final int flutterKey;

        public Arrival(double timeRawUs, double amplRel, double phaseRad, int hitKind, int flutterKey) {
            this.timeRawUs = timeRawUs;
            this.amplRel = amplRel;
            this.phaseRad = phaseRad;
            this.hitKind = hitKind;
            this.flutterKey = flutterKey;
        }

        /** The same arrival with another amplitude. */
        public Arrival WithAmplitude(double ampl) {
            return new Arrival(timeRawUs, ampl, phaseRad, hitKind, flutterKey);
        }
    }

    /**
     * The traced beam: segments to draw, all echoes, and what the beam axis hit first (hitKind,
     * point and the echo time of that hit). prismAngleDeg is the beam angle inside the prism.
     */
    public static final class Trace {
        public final Segment[] segments;
        public final Arrival[] arrivals;
        public final int hitKind;
        public final double hitXMm, hitYMm;
        public final double timeRawUs;
        public final double prismAngleDeg;

        Trace(Segment[] segments, Arrival[] arrivals, int hitKind, double hitXMm, double hitYMm,
              double timeRawUs, double prismAngleDeg) {
            this.segments = segments;
            this.arrivals = arrivals;
            this.hitKind = hitKind;
            this.hitXMm = hitXMm;
            this.hitYMm = hitYMm;
            this.timeRawUs = timeRawUs;
            this.prismAngleDeg = prismAngleDeg;
        }

        public boolean HasEcho() { return hitKind != HIT_NONE; }
    }

    // ------------------------------------------------------------------ amplitude model

    /**
     * Share of the along-axis (Z) extent the beam sees of a reflector at probe position alongZ:
     * 1 while the beam is over the reflector, falling to 0.5 at ALONG_BEAM_HALF_MM past its end
     * and cut to 0 beyond ALONG_CUT_FACTOR times that.
     */
    public static double AlongFactor(double alongZ, SimSceneConstants.Reflector r) {
        return AlongOverlap(alongZ, r.alongZMm, r.alongLenMm);
    }

    private static double AlongOverlap(double z, double centerZ, double lenMm) {
        double d = Math.abs(z - centerZ) - lenMm * 0.5;
        if (!(d > 0.0)) return 1.0;
        double half = SimSceneConstants.ALONG_BEAM_HALF_MM;
        if (d >= SimSceneConstants.ALONG_CUT_FACTOR * half) return 0.0;
        double q = d / half;
        return Math.pow(0.5, q * q);
    }

    /**
     * Echo of a 90° corner (a face meeting the bottom or the top) at pathMm, for a probe whose
     * beam axis passes offAxisDeg away from the corner. The corner returns the beam with a
     * strength that depends on the bounce angle (CornerAngleProfileRel of the probe angle).
     */
    public static double CornerAmplitude(SimSceneConstants.Probe p, double pathMm, double offAxisDeg,
                                         double freqMhz) {
        return ArrivalAmplitude(SimSceneConstants.REFL_TYPE_CORNER, pathMm, 0.0, offAxisDeg, 0, p,
                freqMhz);
    }

    /**
     * Relative echo amplitude of a reflector of the given type (REFL_TYPE_*) and size at pathMm
     * (one way, to the reflecting surface), offAxisDeg away from the beam axis, after bounces
     * reflections from faces. Spreading: side-drilled hole, slag and lack of fusion 1/s^1.5,
     * pore (sphere) 1/s², plane and corner 1/s; inside the near field the distance is held at the
     * near-field length. For a corner diamMm is its height, 0 for a full face.
     */
    public static double ArrivalAmplitude(int reflType, double pathMm, double diamMm, double offAxisDeg,
                                          int bounces, SimSceneConstants.Probe p, double freqMhz) {
        double near = SimSceneConstants.NearFieldInMetalMm(freqMhz, p);
        double s = Math.max(Math.max(pathMm, near), 1e-3);
        double spread = SimSceneConstants.SPREAD_REF_MM / s;
        double size = diamMm / SimSceneConstants.SDH_REF_DIAM_MM;
        double base;
        switch (reflType) {
            case SimSceneConstants.REFL_TYPE_SDH:
                base = SimSceneConstants.AMPL_REF_SDH * Math.sqrt(Math.max(size, 0.0))
                        * Math.pow(spread, 1.5);
                break;
            case SimSceneConstants.REFL_TYPE_PLANE:
                base = SimSceneConstants.AMPL_REF_PLANE * spread;
                break;
            case SimSceneConstants.REFL_TYPE_PORE:
                base = SimSceneConstants.AMPL_REF_PORE * Math.max(size, 0.0) * spread * spread;
                break;
            case SimSceneConstants.REFL_TYPE_CORNER:
                base = SimSceneConstants.AMPL_REF_CORNER
                        * SimSceneConstants.CornerAngleProfileRel(p.angleDeg) * spread
                        * (diamMm > 0.0 ? Math.min(1.0, size) : 1.0);
                break;
            case SimSceneConstants.REFL_TYPE_LOF:
                base = SimSceneConstants.AMPL_REF_LOF * Math.max(size, 0.0) * Math.pow(spread, 1.5);
                break;
            case SimSceneConstants.REFL_TYPE_SLAG:
                base = SimSceneConstants.AMPL_REF_SLAG * Math.sqrt(Math.max(size, 0.0))
                        * Math.pow(spread, 1.5);
                break;
            default:
                return 0.0;
        }
        return base * AttenRel(p, freqMhz, pathMm) * SimSceneConstants.FreqTractRel(freqMhz)
                * BeamFactor(p, freqMhz, pathMm, offAxisDeg)
                * Math.pow(SimSceneConstants.BOUNCE_LOSS_FACTOR, Math.max(bounces, 0));
    }

    /** Two-way attenuation over pathMm for the probe's wave type. */
    private static double AttenRel(SimSceneConstants.Probe p, double freqMhz, double pathMm) {
        double np = p.transverse ? SimSceneConstants.AttenTransNpPerMm(freqMhz)
                : SimSceneConstants.AttenLongNpPerMm(freqMhz);
        return Math.exp(-2.0 * np * Math.max(pathMm, 0.0));
    }

    /** Half-angle of the −6 dB beam; the probe table gives it at 2.5 MHz, it goes as λ/D. */
    private static double BeamHalfAngleDeg(SimSceneConstants.Probe p, double freqMhz) {
        double f = freqMhz > 0.0 ? freqMhz : SimSceneConstants.PROBE_FREQ_MHZ;
        return p.beamHalfAngle6DbDeg * (SimSceneConstants.PROBE_FREQ_MHZ / f)
                * (SimSceneConstants.CrystalDiamMm(SimSceneConstants.PROBE_FREQ_MHZ)
                / SimSceneConstants.CrystalDiamMm(f));
    }

    /**
     * Beam profile at pathMm for a point offAxisDeg off the axis: −6 dB at the beam half-width,
     * which is a quarter of the crystal near the probe and grows with the beam angle further out;
     * nothing beyond BEAM_CONE_LIMIT_FACTOR half-widths.
     */
    private static double BeamFactor(SimSceneConstants.Probe p, double freqMhz, double pathMm,
                                     double offAxisDeg) {
        double s = Math.max(pathMm, 0.0);
        double lateral = s * Math.tan(Math.toRadians(Math.min(Math.abs(offAxisDeg), 89.0)));
        double w = Math.hypot(0.25 * SimSceneConstants.CrystalDiamMm(freqMhz),
                s * Math.tan(Math.toRadians(BeamHalfAngleDeg(p, freqMhz))));
        if (lateral > SimSceneConstants.BEAM_CONE_LIMIT_FACTOR * w) return 0.0;
        double q = lateral / w;
        return Math.pow(0.5, q * q);
    }

    /**
     * A face hit at incidence incDeg sends the echo back SPECULAR_ANGLE_FACTOR·incDeg off the
     * axis; the probe receives it with its beam directivity.
     */
    private static double SpecularFactor(SimSceneConstants.Probe p, double freqMhz, double incDeg) {
        double dev = SimSceneConstants.SPECULAR_ANGLE_FACTOR * Math.abs(incDeg);
        double half = BeamHalfAngleDeg(p, freqMhz);
        if (dev > SimSceneConstants.BEAM_CONE_LIMIT_FACTOR * half) return 0.0;
        double q = dev / half;
        return Math.pow(0.5, q * q);
    }

    /** Lack of fusion is a mirror: only a beam close to its normal comes back. */
    private static double LofFactor(double devDeg) {
        double dev = SimSceneConstants.SPECULAR_ANGLE_FACTOR * Math.abs(devDeg);
        double half = SimSceneConstants.LOF_ANGLE_HALF_DB6_DEG;
        if (dev > SimSceneConstants.LOF_ANGLE_LIMIT_FACTOR * half) return 0.0;
        double q = dev / half;
        return Math.pow(0.5, q * q);
    }

    // ------------------------------------------------------------------ geometry

    private static final int FACE_OTHER  = 0;
    private static final int FACE_TOP    = 1;
    private static final int FACE_BOTTOM = 2;
    private static final int FACE_LEFT   = 3;
    private static final int FACE_RIGHT  = 4;

    /** A face of the sample: a straight piece or a concave arc (angles in the y-down frame). */
    private static final class Face {
        final boolean arc;
        final double ax, ay, bx, by;
        final double cx, cy, r, a0, a1;
        final int side;

        private Face(boolean arc, double ax, double ay, double bx, double by,
                     double cx, double cy, double r, double a0, double a1, int side) {
            this.arc = arc;
            this.ax = ax;
            this.ay = ay;
            this.bx = bx;
            this.by = by;
            this.cx = cx;
            this.cy = cy;
            this.r = r;
            this.a0 = a0;
            this.a1 = a1;
            this.side = side;
        }

        static Face Line(double ax, double ay, double bx, double by, int side) {
            return new Face(false, ax, ay, bx, by, 0, 0, 0, 0, 0, side);
        }

        static Face Arc(double cx, double cy, double r, double a0Deg, double a1Deg) {
            return new Face(true, 0, 0, 0, 0, cx, cy, r, Math.toRadians(a0Deg), Math.toRadians(a1Deg),
                    FACE_OTHER);
        }

        /** Distance along the ray to this face, or NaN. */
        double Hit(double px, double py, double dx, double dy) {
            if (!arc) {
                double ex = bx - ax, ey = by - ay;
                double den = dx * ey - dy * ex;
                if (Math.abs(den) < 1e-12) return Double.NaN;
                double qx = ax - px, qy = ay - py;
                double t = (qx * ey - qy * ex) / den;
                double u = (qx * dy - qy * dx) / den;
                if (t > EPS_MM && u >= -1e-9 && u <= 1.0 + 1e-9) return t;
                return Double.NaN;
            }
            double fx = px - cx, fy = py - cy;
            double b = fx * dx + fy * dy;
            double c = fx * fx + fy * fy - r * r;
            double disc = b * b - c;
            if (disc < 0.0) return Double.NaN;
            double sq = Math.sqrt(disc);
            double[] roots = { -b - sq, -b + sq };
            for (double t : roots) {
                if (!(t > EPS_MM)) continue;
                double ang = Math.atan2(py + t * dy - cy, px + t * dx - cx);
                if (ang >= a0 - 1e-9 && ang <= a1 + 1e-9) return t;
            }
            return Double.NaN;
        }

        /** Unit normal at point (x, y) of the face (either orientation). */
        double[] Normal(double x, double y) {
            if (arc) return new double[] { (x - cx) / r, (y - cy) / r };
            double ex = bx - ax, ey = by - ay;
            double len = Math.hypot(ex, ey);
            return new double[] { -ey / len, ex / len };
        }
    }

    /** A 90° corner that returns rays running into it: apex and the two faces that form it. */
    private static final class Corner {
        final double x, y;
        final double sx, sy;
        final int faceA, faceB;

        Corner(double x, double y, double sx, double sy, int faceA, int faceB) {
            this.x = x;
            this.y = y;
            this.sx = sx;
            this.sy = sy;
            this.faceA = faceA;
            this.faceB = faceB;
        }

        /** A ray runs into the corner when it moves toward both of its faces. */
        boolean Faces(double ux, double uy) { return ux * sx > 1e-9 && uy * sy > 1e-9; }
    }

    /** One straight leg of the beam axis between two faces. */
    private static final class Leg {
        final double x0, y0, ux, uy, len, s0;
        final Face end;
        final double incDeg;

        Leg(double x0, double y0, double ux, double uy, double len, double s0, Face end, double incDeg) {
            this.x0 = x0;
            this.y0 = y0;
            this.ux = ux;
            this.uy = uy;
            this.len = len;
            this.s0 = s0;
            this.end = end;
            this.incDeg = incDeg;
        }

        double Proj(double x, double y) { return (x - x0) * ux + (y - y0) * uy; }
        double Perp(double x, double y) { return Math.abs((x - x0) * uy - (y - y0) * ux); }
    }

    /** Maps points between the tracing frame and the frame the scene is drawn in (flipped V2). */
    private static final class Frame {
        final boolean v2Flip;

        Frame(boolean v2Flip) { this.v2Flip = v2Flip; }

        double OutX(double x, double y) { return v2Flip ? SimSceneConstants.V2FlipXMm(x, y) : x; }
        double OutY(double x, double y) { return v2Flip ? SimSceneConstants.V2FlipYMm(x, y) : y; }
        double InX(double x, double y) { return v2Flip ? SimSceneConstants.V2UnflipXMm(x, y) : x; }
        double InY(double x, double y) { return v2Flip ? SimSceneConstants.V2UnflipYMm(x, y) : y; }
    }

    /** A reflector in the tracing frame with its hit kind. */
    private static final class Target {
        final SimSceneConstants.Reflector r;
        final double x, y;
        final double along;
        final int kind;

        Target(SimSceneConstants.Reflector r, double x, double y, double along, int kind) {
            this.r = r;
            this.x = x;
            this.y = y;
            this.along = along;
            this.kind = kind;
        }

        boolean Round() {
            return r.type == SimSceneConstants.REFL_TYPE_SDH || r.type == SimSceneConstants.REFL_TYPE_PORE
                    || r.type == SimSceneConstants.REFL_TYPE_SLAG;
        }

        double Radius() { return Round() ? r.diamMm * 0.5 : 0.0; }
    }

    /** A round reflector crossed by the beam, for the shadow it casts on later echoes. */
    private static final class Pass {
        final Target t;
        final int leg;
        final double s, perp;

        Pass(Target t, int leg, double s, double perp) {
            this.t = t;
            this.leg = leg;
            this.s = s;
            this.perp = perp;
        }

        double Shadow() {
            double diffr = Math.min(1.0, t.r.diamMm / SimSceneConstants.SHADOW_DIFFR_DIAM_MM);
            double bell = Math.exp(-Math.pow(perp / SimSceneConstants.SHADOW_APERTURE_HALF_MM,
                    SimSceneConstants.SHADOW_BELL_POWER));
            return 1.0 - SimSceneConstants.SHADOW_LOSS_MAX * diffr * bell * t.along;
        }
    }

    private static ArrayList<Face> Faces(int sample, double weldT, double bcoT) {
        ArrayList<Face> f = new ArrayList<>();
        switch (sample) {
            case SimSceneConstants.SAMPLE_SO3: {
                double r = SimSceneConstants.SO3_RADIUS_MM;
                f.add(Face.Line(-r, 0, r, 0, FACE_TOP));
                f.add(Face.Arc(0, 0, r, 0.0, 180.0));
                break;
            }
            case SimSceneConstants.SAMPLE_V2: {
                double cut = Math.toDegrees(Math.atan2(SimSceneConstants.V2SmallFaceEndYMm(),
                        SimSceneConstants.V2SmallFaceEndXMm()));
                f.add(Face.Line(SimSceneConstants.V2SurfaceMinXMm(), 0,
                        SimSceneConstants.V2SurfaceMaxXMm(), 0, FACE_TOP));
                f.add(Face.Arc(0, 0, SimSceneConstants.V2_R_SMALL_MM,
                        180.0 - 2.0 * SimSceneConstants.V2_SMALL_FACE_ANGLE_DEG, 180.0));
                f.add(Face.Line(SimSceneConstants.V2SmallFaceStartXMm(), SimSceneConstants.V2SmallFaceStartYMm(),
                        SimSceneConstants.V2SmallFaceEndXMm(), SimSceneConstants.V2SmallFaceEndYMm(),
                        FACE_OTHER));
                f.add(Face.Arc(0, 0, SimSceneConstants.V2_R_BIG_MM, 0.0, cut));
                break;
            }
            default: {
                double[] lt = BlockSize(sample, weldT, bcoT);
                double l = lt[0], t = lt[1];
                f.add(Face.Line(0, 0, l, 0, FACE_TOP));
                f.add(Face.Line(l, 0, l, t, FACE_RIGHT));
                f.add(Face.Line(l, t, 0, t, FACE_BOTTOM));
                f.add(Face.Line(0, t, 0, 0, FACE_LEFT));
                break;
            }
        }
        return f;
    }

    /** Length and thickness of the block samples. */
    private static double[] BlockSize(int sample, double weldT, double bcoT) {
        switch (sample) {
            case SimSceneConstants.SAMPLE_WELD:
                return new double[] { SimSceneConstants.WeldLengthMm(weldT), weldT };
            case SimSceneConstants.SAMPLE_ZARUBKA:
                return new double[] { SimSceneConstants.ZARUBKA_LENGTH_MM, weldT };
            case SimSceneConstants.SAMPLE_BCO:
                return new double[] { SimSceneConstants.BcoLengthMm(bcoT), bcoT };
            default:
                return new double[] { SimSceneConstants.SO2_LENGTH_MM, SimSceneConstants.SO2_HEIGHT_MM };
        }
    }

    // ------------------------------------------------------------------ tracing

    /**
     * Traces the scene. probeX is the exit point on the contact face (on the small face for the
     * flipped V2); pos is the probe position along the weld (weld) or across the notch sample
     * (notch); weldT is the thickness of the weld and notch samples, bcoT of the БСО.
     */
    public static Trace TraceScene(int sample, SimSceneConstants.Probe probe,
                                   SimSceneConstants.ProbeFrame frame, double probeX, double pos,
                                   double weldT, SimSceneConstants.Reflector[] reflectors,
                                   boolean zarubkaFlip, double bcoT, double freqMhz, boolean v2Flip) {
        Frame fr = new Frame(sample == SimSceneConstants.SAMPLE_V2 && v2Flip);
        double c = probe.SpeedMmUs();
        double alpha = Math.toRadians(probe.angleDeg);
        double dir = frame != null ? frame.dir : 1.0;
        double prismAngle = Math.toDegrees(Math.asin(Math.min(1.0,
                Math.sin(alpha) * SimSceneConstants.PRISM_C_LONG_MM_US / c)));

        // Start point and direction in the tracing frame.
        double dxOut = dir * Math.sin(alpha), dyOut = Math.cos(alpha);
        double x = fr.InX(probeX, 0.0), y = fr.InY(probeX, 0.0);
        double ux = fr.v2Flip ? SimSceneConstants.V2FlipDirX(dxOut, dyOut) : dxOut;
        double uy = fr.v2Flip ? SimSceneConstants.V2FlipDirY(dxOut, dyOut) : dyOut;

        // Beam axis through the sample.
        ArrayList<Face> faces = Faces(sample, weldT, bcoT);
        ArrayList<Leg> legs = new ArrayList<>();
        double s = 0.0;
        while (legs.size() < MAX_HITS && s < MAX_PATH_MM) {
            double best = Double.NaN;
            Face hit = null;
            for (Face f : faces) {
                double t = f.Hit(x, y, ux, uy);
                if (!Double.isNaN(t) && (Double.isNaN(best) || t < best)) {
                    best = t;
                    hit = f;
                }
            }
            if (hit == null) break;
            double ex = x + best * ux, ey = y + best * uy;
            double[] n = hit.Normal(ex, ey);
            double dot = ux * n[0] + uy * n[1];
            double inc = Math.toDegrees(Math.acos(Math.min(1.0, Math.abs(dot))));
            legs.add(new Leg(x, y, ux, uy, best, s, hit, inc));
            s += best;
            x = ex;
            y = ey;
            ux -= 2.0 * dot * n[0];
            uy -= 2.0 * dot * n[1];
            double norm = Math.hypot(ux, uy);
            ux /= norm;
            uy /= norm;
        }

        // Reflectors in the tracing frame.
        int kind = sample == SimSceneConstants.SAMPLE_WELD ? HIT_WELD : HIT_HOLE;
        ArrayList<Target> targets = new ArrayList<>();
        if (reflectors != null) {
            for (SimSceneConstants.Reflector r : reflectors) {
                if (r == null) continue;
                targets.add(new Target(r, fr.InX(r.xMm, r.depthMm), fr.InY(r.xMm, r.depthMm),
                        AlongFactor(pos, r), kind));
            }
        }

        // Round reflectors on the way cast a shadow on what lies behind them.
        ArrayList<Pass> passes = new ArrayList<>();
        for (int k = 0; k < legs.size(); k++) {
            Leg leg = legs.get(k);
            for (Target t : targets) {
                if (!t.Round()) continue;
                double tp = leg.Proj(t.x, t.y);
                if (tp < 0.0 || tp > leg.len) continue;
                passes.add(new Pass(t, k, leg.s0 + tp, leg.Perp(t.x, t.y)));
            }
        }

        ArrayList<Arrival> arrivals = new ArrayList<>();
        double prism2 = 2.0 * probe.prismDelayOneWayUs;
        boolean zarubka = sample == SimSceneConstants.SAMPLE_ZARUBKA;
        double bounceLoss = zarubka ? SimSceneConstants.NOTCH_BOUNCE_LOSS_FACTOR
                : SimSceneConstants.BOUNCE_LOSS_FACTOR;

        // Reflectors, seen from every leg that passes them.
        for (int k = 0; k < legs.size(); k++) {
            Leg leg = legs.get(k);
            for (Target t : targets) {
                double path = TargetPath(leg, t);
                if (Double.isNaN(path)) continue;
                double sc = leg.s0 + leg.Proj(t.x, t.y);
                double off = Math.toDegrees(Math.atan2(leg.Perp(t.x, t.y), Math.max(sc, 1e-6)));
                double a = ArrivalAmplitude(t.r.type, path, t.r.diamMm, off, 0, probe, freqMhz)
                        * Math.pow(bounceLoss, k) * t.r.amplFactor * t.along
                        * SimSceneConstants.RsDepthFocusFactor(probe, fr.OutY(t.x, t.y))
                        * Shadow(passes, path, t, k);
                if (t.r.type == SimSceneConstants.REFL_TYPE_LOF) a *= LofFactor(LofDeviationDeg(leg, t.r, fr));
                if (t.r.type == SimSceneConstants.REFL_TYPE_CORNER && !(leg.uy > 1e-9)) a = 0.0;
                AddArrival(arrivals, prism2 + 2.0 * path / c, a,
                        t.r.type == SimSceneConstants.REFL_TYPE_CORNER ? 0.0 : Math.PI, t.kind,
                        t.r.type == SimSceneConstants.REFL_TYPE_SLAG ? t.r.flutterKey : 0);
            }
        }

        // Faces hit near normal incidence: each returns the beam along its path.
        int maxEchoes = sample == SimSceneConstants.SAMPLE_SO3 ? SimSceneConstants.SO3_REVERB_MAX_COUNT
                : sample == SimSceneConstants.SAMPLE_V2 ? SimSceneConstants.V2_REVERB_MAX_COUNT
                : SimSceneConstants.BOTTOM_ECHO_MAX_COUNT;
        double echoLoss = sample == SimSceneConstants.SAMPLE_SO3 ? SimSceneConstants.SO3_REVERB_LOSS
                : sample == SimSceneConstants.SAMPLE_V2 ? SimSceneConstants.V2_REVERB_LOSS
                : SimSceneConstants.BOUNCE_LOSS_FACTOR;
        int echoes = 0;
        for (int k = 0; k < legs.size() && echoes < maxEchoes; k++) {
            Leg leg = legs.get(k);
            double spec = SpecularFactor(probe, freqMhz, leg.incDeg);
            if (!(spec > 0.0)) continue;
            double path = leg.s0 + leg.len;
            double ex = leg.x0 + leg.len * leg.ux, ey = leg.y0 + leg.len * leg.uy;
            double a = WallAmplitude(leg.end.arc, path, probe, freqMhz) * spec
                    * Math.pow(echoLoss, echoes)
                    * (probe.dualElement ? Math.pow(SimSceneConstants.RS_MULTI_BOTTOM_EXTRA_LOSS, echoes) : 1.0)
                    * SimSceneConstants.RsDepthFocusFactor(probe, fr.OutY(ex, ey))
                    * Shadow(passes, path, null, legs.size());
            AddArrival(arrivals, prism2 + 2.0 * path / c, a, Math.PI, HIT_WALL, 0);
            echoes++;
        }

        // 90° corners of the block samples and the notch.
        ArrayList<Corner> corners = new ArrayList<>();
        if (sample == SimSceneConstants.SAMPLE_SO2 || sample == SimSceneConstants.SAMPLE_WELD
                || sample == SimSceneConstants.SAMPLE_ZARUBKA || sample == SimSceneConstants.SAMPLE_BCO) {
            double[] lt = BlockSize(sample, weldT, bcoT);
            corners.add(new Corner(0, 0, -1, -1, FACE_LEFT, FACE_TOP));
            corners.add(new Corner(lt[0], 0, 1, -1, FACE_RIGHT, FACE_TOP));
            corners.add(new Corner(0, lt[1], -1, 1, FACE_LEFT, FACE_BOTTOM));
            corners.add(new Corner(lt[0], lt[1], 1, 1, FACE_RIGHT, FACE_BOTTOM));
        }
        for (int k = 0; k < legs.size(); k++) {
            Leg leg = legs.get(k);
            for (Corner cn : corners) {
                if (!cn.Faces(leg.ux, leg.uy)) continue;
                if (leg.end.side != cn.faceA && leg.end.side != cn.faceB) continue;
                double tp = leg.Proj(cn.x, cn.y);
                if (tp < 0.0) continue;
                double path = leg.s0 + tp;
                double off = Math.toDegrees(Math.atan2(leg.Perp(cn.x, cn.y), Math.max(path, 1e-6)));
                double a = CornerAmplitude(probe, path, off, freqMhz) * Math.pow(bounceLoss, k)
                        * Shadow(passes, path, null, legs.size());
                AddArrival(arrivals, prism2 + 2.0 * path / c, a, 0.0, HIT_CORNER, 0);
            }
        }

        // The notch: a small corner at x = 30 mm, at the bottom or (flipped) at the top face.
        Corner notch = null;
        double notchH = 0.0, notchZ = 0.0, notchScale = 0.0;
        if (zarubka) {
            SimSceneConstants.ZarubkaSize zs = SimSceneConstants.ZarubkaSizeForThickness(weldT);
            notch = zarubkaFlip
                    ? new Corner(SimSceneConstants.ZARUBKA_NOTCH_X_MM, 0, -1, -1, FACE_TOP, FACE_TOP)
                    : new Corner(SimSceneConstants.ZARUBKA_NOTCH_X_MM, weldT, -1, 1, FACE_BOTTOM, FACE_BOTTOM);
            notchH = zs.heightMm;
            notchZ = AlongOverlap(pos, SimSceneConstants.ZARUBKA_WIDTH_MM * 0.5, zs.widthMm);
            notchScale = zs.SquareMm() / SimSceneConstants.ZARUBKA_REF_SQUARE_MM2
                    * SimSceneConstants.DbToRel(SimSceneConstants.NotchVsCornerDb(freqMhz));
            for (int k = 0; k < legs.size(); k++) {
                Leg leg = legs.get(k);
                double path = NotchPath(leg, notch, notchH);
                if (Double.isNaN(path)) continue;
                double off = Math.toDegrees(Math.atan2(leg.Perp(notch.x, notch.y), Math.max(path, 1e-6)));
                double a = CornerAmplitude(probe, path, off, freqMhz) * notchScale * notchZ
                        * Math.pow(bounceLoss, k) * Shadow(passes, path, null, legs.size());
                AddArrival(arrivals, prism2 + 2.0 * path / c, a, 0.0, HIT_NOTCH, 0);
            }
        }

        // What the axis hits first, and the part of it that is drawn.
        ArrayList<Segment> segs = new ArrayList<>();
        int hitKind = HIT_NONE;
        double hitX = 0.0, hitY = 0.0, hitTime = 0.0;
        for (int k = 0; k < legs.size() && k < MAX_DRAWN_LEGS; k++) {
            Leg leg = legs.get(k);
            double endT = leg.len;
            double bestT = Double.NaN, bestPath = 0.0, bx = 0.0, by = 0.0;
            int bestKind = HIT_NONE;
            for (Target t : targets) {
                if (t.along < 0.5) continue;
                double[] h = AxisHit(leg, t);
                if (h == null || !(Double.isNaN(bestT) || h[0] < bestT)) continue;
                bestT = h[0];
                bx = h[1];
                by = h[2];
                bestPath = t.r.type == SimSceneConstants.REFL_TYPE_CORNER
                        ? leg.s0 + leg.Proj(t.x, t.y) : RoundPath(leg, t);
                // A lack of fusion met off its normal stops the beam but sends no echo back.
                bestKind = t.r.type == SimSceneConstants.REFL_TYPE_LOF
                        && LofFactor(LofDeviationDeg(leg, t.r, fr)) < 0.5 ? HIT_NONE : t.kind;
            }
            if (notch != null && notchZ >= 0.5) {
                double path = NotchPath(leg, notch, notchH);
                if (!Double.isNaN(path) && leg.Perp(notch.x, notch.y) <= notchH * Math.abs(leg.ux) + 1e-9) {
                    double tn = Math.min(leg.Proj(notch.x, notch.y), leg.len);
                    if (Double.isNaN(bestT) || tn < bestT) {
                        bestT = tn;
                        bx = notch.x;
                        by = notch.y;
                        bestPath = path;
                        bestKind = HIT_NOTCH;
                    }
                }
            }
            boolean blocked = !Double.isNaN(bestT);
            if (blocked) {
                endT = bestT;
                hitKind = bestKind;
                hitX = bx;
                hitY = by;
                hitTime = bestKind == HIT_NONE ? 0.0 : prism2 + 2.0 * bestPath / c;
            } else if (SpecularFactor(probe, freqMhz, leg.incDeg) >= 0.5) {
                hitKind = HIT_WALL;
                hitX = leg.x0 + leg.len * leg.ux;
                hitY = leg.y0 + leg.len * leg.uy;
                hitTime = prism2 + 2.0 * (leg.s0 + leg.len) / c;
            }
            double x1 = leg.x0 + endT * leg.ux, y1 = leg.y0 + endT * leg.uy;
            segs.add(new Segment(fr.OutX(leg.x0, leg.y0), fr.OutY(leg.x0, leg.y0),
                    fr.OutX(x1, y1), fr.OutY(x1, y1), k + 1));
            if (blocked || hitKind != HIT_NONE) break;
        }
        double outX = hitKind == HIT_NONE ? 0.0 : fr.OutX(hitX, hitY);
        double outY = hitKind == HIT_NONE ? 0.0 : fr.OutY(hitX, hitY);
        return new Trace(segs.toArray(new Segment[0]), arrivals.toArray(new Arrival[0]), hitKind,
                outX, outY, hitTime, prismAngle);
    }

    private static void AddArrival(ArrayList<Arrival> out, double timeUs, double ampl, double phase,
                                   int kind, int flutterKey) {
        if (!(ampl >= SimSceneConstants.ARRIVAL_MIN_REL_AMPL)) return;
        out.add(new Arrival(timeUs, ampl, phase, kind, flutterKey));
    }

    /**
     * Echo path of a reflector seen from a leg: distance from the unfolded exit point to the
     * reflector's centre, less its radius; for a corner-type reflector the path to its apex,
     * which every ray it returns shares. NaN when the reflector is not beside this leg.
     */
    private static double TargetPath(Leg leg, Target t) {
        double tp = leg.Proj(t.x, t.y);
        double sc = leg.s0 + tp;
        if (t.r.type == SimSceneConstants.REFL_TYPE_CORNER) {
            if (tp < 0.0 || tp > leg.len + t.r.diamMm) return Double.NaN;
            return sc;
        }
        if (tp < 0.0 || tp > leg.len) return Double.NaN;
        return RoundPath(leg, t);
    }

    /** Path from the unfolded exit point to the near surface of a reflector beside the leg. */
    private static double RoundPath(Leg leg, Target t) {
        double sc = leg.s0 + leg.Proj(t.x, t.y);
        return Math.max(Math.hypot(sc, leg.Perp(t.x, t.y)) - t.Radius(), 0.0);
    }

    /** Echo path of the notch from a leg running into it, or NaN. */
    private static double NotchPath(Leg leg, Corner notch, double h) {
        if (!notch.Faces(leg.ux, leg.uy) || leg.end.side != notch.faceA) return Double.NaN;
        double tp = leg.Proj(notch.x, notch.y);
        if (tp < 0.0 || tp > leg.len + h) return Double.NaN;
        return leg.s0 + tp;
    }

    /** Angle between the leg and the normal of a lack-of-fusion plane (tilt from vertical). */
    private static double LofDeviationDeg(Leg leg, SimSceneConstants.Reflector r, Frame fr) {
        double a = Math.toRadians(r.tiltDeg);
        // Plane direction (upper end to the right for a positive tilt) and its normal.
        double px = Math.sin(a), py = -Math.cos(a);
        double nx = -py, ny = px;
        if (fr.v2Flip) {
            double qx = SimSceneConstants.V2FlipDirX(nx, ny), qy = SimSceneConstants.V2FlipDirY(nx, ny);
            nx = qx;
            ny = qy;
        }
        double dot = Math.abs(leg.ux * nx + leg.uy * ny);
        return Math.toDegrees(Math.acos(Math.min(1.0, dot)));
    }

    /** Where the beam axis meets a reflector on this leg: {t, x, y}, or null. */
    private static double[] AxisHit(Leg leg, Target t) {
        SimSceneConstants.Reflector r = t.r;
        if (t.Round()) {
            double tp = leg.Proj(t.x, t.y);
            double p = leg.Perp(t.x, t.y);
            double rad = t.Radius();
            if (p > rad) return null;
            double th = tp - Math.sqrt(rad * rad - p * p);
            if (th < 0.0 || th > leg.len) return null;
            return new double[] { th, leg.x0 + th * leg.ux, leg.y0 + th * leg.uy };
        }
        if (r.type == SimSceneConstants.REFL_TYPE_CORNER) {
            // The root slit returns the beam that reaches its height above the bottom.
            if (!(leg.uy > 1e-9) || Double.isNaN(TargetPath(leg, t))) return null;
            if (leg.Perp(t.x, t.y) > r.diamMm * Math.abs(leg.ux) + 1e-9) return null;
            double tn = Math.min(leg.Proj(t.x, t.y), leg.len);
            return new double[] { tn, t.x, t.y };
        }
        // Lack of fusion: a straight piece of length diamMm through its centre.
        double a = Math.toRadians(r.tiltDeg);
        double hx = Math.sin(a) * r.diamMm * 0.5, hy = -Math.cos(a) * r.diamMm * 0.5;
        double ax = t.x - hx, ay = t.y - hy;
        double ex = 2.0 * hx, ey = 2.0 * hy;
        double den = leg.ux * ey - leg.uy * ex;
        if (Math.abs(den) < 1e-12) return null;
        double qx = ax - leg.x0, qy = ay - leg.y0;
        double th = (qx * ey - qy * ex) / den;
        double u = (qx * leg.uy - qy * leg.ux) / den;
        if (th < 0.0 || th > leg.len || u < 0.0 || u > 1.0) return null;
        return new double[] { th, leg.x0 + th * leg.ux, leg.y0 + th * leg.uy };
    }

    /**
     * Shadow of the round reflectors crossed before pathMm. The echo's own reflector shades only
     * its echoes from later legs.
     */
    private static double Shadow(ArrayList<Pass> passes, double pathMm, Target own, int ownLeg) {
        double f = 1.0;
        for (Pass p : passes) {
            if (p.t == own && p.leg >= ownLeg) continue;
            if (p.s + p.t.Radius() >= pathMm) continue;
            f *= p.Shadow();
        }
        return f;
    }

    /**
     * Level of a straight probe's face echoes (back wall, arc) against the plane reference, dB.
     * AutoThickScenario looks for the end of the initial pulse at kus 4 with a 50 % gate, then
     * measures the first thickness from 0.5 µs past it, where the pulse's tail is still about 0.9
     * (amplRel units): the back wall must stay under 50 % at kus 4 (БСО 20 mm: at most −13.6 dB)
     * and rise over that tail (СО-3 55 mm: at least −26.5 dB); this lies between. No lesson sets
     * a gain for these echoes; the angle probes' faces and all holes keep the reference the
     * lessons are set for.
     */
    private static final double STRAIGHT_FACE_ECHO_DB = -16.0;

    /**
     * Echo of a face at normal incidence: a flat face spreads as 1/s; a concave arc with the probe
     * near its centre focuses the beam back in its plane, which gains over a flat face by the
     * square root of the beam width there to the crystal (never below 1). A straight probe's face
     * echo is STRAIGHT_FACE_ECHO_DB lower.
     */
    private static double WallAmplitude(boolean concave, double pathMm, SimSceneConstants.Probe p,
                                        double freqMhz) {
        double a = ArrivalAmplitude(SimSceneConstants.REFL_TYPE_PLANE, pathMm, 0.0, 0.0, 0, p, freqMhz)
                * (p.transverse ? 1.0 : SimSceneConstants.DbToRel(STRAIGHT_FACE_ECHO_DB));
        if (!concave) return a;
        double f = freqMhz > 0.0 ? freqMhz : SimSceneConstants.PROBE_FREQ_MHZ;
        double lambda = p.SpeedMmUs() / f;
        double gain = Math.sqrt(2.0 * Math.max(pathMm, 0.0) * lambda) / SimSceneConstants.CrystalDiamMm(f);
        return a * Math.max(1.0, gain);
    }

    /**
     * The leading part of the drawn beam, nearMm long (the near field). The last piece is cut at
     * nearMm; an empty array when nearMm is not positive.
     */
    public static Segment[] NearFieldSegments(Segment[] segments, double nearMm) {
        ArrayList<Segment> out = new ArrayList<>();
        if (segments == null || !(nearMm > 0.0)) return new Segment[0];
        double left = nearMm;
        for (Segment sg : segments) {
            double len = sg.Length();
            if (len >= left) {
                double f = len > 0.0 ? left / len : 0.0;
                out.add(new Segment(sg.x0, sg.y0, sg.x0 + (sg.x1 - sg.x0) * f,
                        sg.y0 + (sg.y1 - sg.y0) * f, sg.leg));
                break;
            }
            out.add(sg);
            left -= len;
        }
        return out.toArray(new Segment[0]);
    }
}
