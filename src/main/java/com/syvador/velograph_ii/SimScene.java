/*
 * Holds the state of a probe-on-sample scene across six samples (0 to 5), each with its own probe
 * position, reflectors and direction flags. Setters clamp their input and return early when
 * nothing changes; otherwise they call recompute, which rebuilds the probe frame and ray trace and
 * increments revision. The weld session seed and case are static, so every instance shares them
 * under the SimScene.class lock, and the weld defects are regenerated from seed, case and
 * thickness. CaptureState and RestoreState copy the resumable fields to and from a SimState, and
 * the constructor starts through RestoreState with defaults.
 */
package com.syvador.velograph_ii;

public class SimScene {

    /**
     * Zero means no seed has been picked yet; every assignment ORs in 1, so once set it stays
     * nonzero and the constructor seeds only once per loaded class.
     */
    private static long weldSessionSeed = 0L;
    /**
     * Kept in 0..3; NewWeldTask steps it cyclically and SetWeldTaskForTest normalises it into that
     * range.
     */
    private static int  weldSessionCase = 0;

    /**
     * Selects the branch in GetProbeX, SetProbeX and GetReflectors; any value other than 1 to 5
     * takes the default (sample 0) branch.
     */
    private int    sample;
    /**
     * Indexes SimSceneConstants.PROBES; SetProbeIndex bounds-checks it, and RestoreState only
     * takes a non-negative ProbeIndexFor result.
     */
    private int    probeIndex;
    /**
     * Starts at the SimState default; SetFreqMhz and RestoreState accept only 2.5 or 5.0.
     */
    private double freqMhz    = new SimState().freqMhz;
    private double probeXSo2;
    private double probeXSo3;
    private double probeXWeld;
    private double probeXZarubka;
    private double probeXBco;
    private double alongZMm;
    /**
     * Kept in 0..50; RestoreState also uses 25 as its fallback for a non-finite zNotch.
     */
    private double zarubkaZMm = 25.0;
    private double weldThicknessMm;
    // Set once the user picks a direction; AutoAimWeldDir() leaves it alone then.
    private boolean dirManualOverride = false;
    private boolean probeDirRight;
    private boolean so2Flipped;
    private boolean so2DirRight;
    // БСО lesson
    private double bcoThicknessMm;
    private boolean bcoDirRight;
    private boolean v2DirRight = new SimState().v2Dir;
    private double probeXV2;
    // The flipped V2 sample keeps its own probe position.
    private boolean v2Flipped;
    private double probeXV2Small;
    private boolean zarubkaFlipped;

    /**
     * The two visibility flags only bump revision in their setters, because recompute does not
     * read them.
     */
    private boolean rayVisible;
    private boolean nearFieldVisible;

    /**
     * Incremented by every recompute and every visibility toggle, so a changed value means
     * something in the scene may differ.
     */
    private int   revision = 0;

    /**
     * Volatile so that another thread reading GetTrace or GetProbeFrame sees the latest reference
     * that recompute replaced as a whole.
     */
    private volatile SimRayTracer.Trace                  trace;
    /**
     * Written only inside a SimScene.class block, because its inputs include the shared static
     * seed and case.
     */
    private SimSceneConstants.Reflector[]                weldDefects;
    private volatile SimSceneConstants.ProbeFrame        probeFrame;

    public SimScene() {
        // The lock guards the static seed and case, which every instance shares.
        synchronized (SimScene.class) {
            if (weldSessionSeed == 0L) {
                weldSessionSeed = System.nanoTime() | 1L;
                // The unsigned shift drops the forced low bit before taking modulo 4; for example,
                // seed 13 gives 6, and 6 % 4 gives case 2.
                weldSessionCase = (int) ((weldSessionSeed >>> 1) % 4L);
            }
        }
        // Cold start goes through the same clamp / weld regeneration /
        // recompute path as a restore, starting from a default SimState.
        RestoreState(new SimState());
    }

    public int         GetSample()     { return sample; }
    public int         GetProbeIndex() { return probeIndex; }
    public double      GetFreqMhz()    { return freqMhz; }
    public SimSceneConstants.Probe GetProbe() {
        return SimSceneConstants.PROBES[probeIndex];
    }
    /**
     * Sample 5 has two stored positions, and v2Flipped chooses which one is shown and moved.
     */
    public double      GetProbeX() {
        switch (sample) {
            case 1:  return probeXSo3;
            case 2:  return probeXWeld;
            case 3:  return probeXZarubka;
            case 4:  return probeXBco;
            case 5:  return v2Flipped ? probeXV2Small : probeXV2;
            default: return probeXSo2;
        }
    }
    public boolean     IsRayVisible()       { return rayVisible; }
    public boolean     IsNearFieldVisible() { return nearFieldVisible; }
    public int         GetRevision() { return revision; }

    public double  GetProbeXSo2()      { return probeXSo2; }
    public double  GetProbeXV2()       { return probeXV2; }
    public boolean IsV2DirRight()      { return v2DirRight; }
    public double  GetProbeXV2Small()  { return probeXV2Small; }
    public boolean IsV2Flipped()       { return v2Flipped; }
    public double  GetProbeXSo3()      { return probeXSo3; }
    public double  GetProbeXWeld()     { return probeXWeld; }
    public double  GetProbeXZarubka()  { return probeXZarubka; }
    public double  GetProbeXBco()      { return probeXBco; }
    public double  GetAlongZ()         { return alongZMm; }
    public double  GetZarubkaZ()       { return zarubkaZMm; }
    public double  GetWeldThickness()  { return weldThicknessMm; }
    public double  GetBcoThickness()   { return bcoThicknessMm; }
    public boolean IsProbeDirRight()    { return probeDirRight; }
    public boolean IsDirManualOverride() { return dirManualOverride; }
    public boolean IsSo2Flipped()      { return so2Flipped; }
    public boolean IsSo2DirRight()     { return so2DirRight; }
    public boolean IsBcoDirRight()     { return bcoDirRight; }
    public boolean IsZarubkaFlipped()  { return zarubkaFlipped; }
    public long    GetWeldSeed()       { return weldSessionSeed; }

    /**
     * Only sample 2 returns generated defects; samples 4, 5 and 0 build their sets from the
     * current thickness or flip flags on each call.
     */
    public SimSceneConstants.Reflector[] GetReflectors() {
        switch (sample) {
            case 1:  return SimSceneConstants.SO3_REFLECTORS;
            case 2:  return weldDefects;
            case 3:  return SimSceneConstants.ZARUBKA_REFLECTORS;
            case 4:  return SimSceneConstants.BcoReflectors(bcoThicknessMm);
            case 5:  return SimSceneConstants.V2Reflectors(v2Flipped);
            default: return SimSceneConstants.So2Reflectors(so2Flipped);
        }
    }
    public SimRayTracer.Trace              GetTrace() { return trace; }
    public SimSceneConstants.ProbeFrame    GetProbeFrame() { return probeFrame; }

    /**
     * Keeps an unflipped V2 position on the sample surface; clampV2SmallX does the same for the
     * flipped V2 sample's limits.
     */
    private static double clampV2X(double x) {
        return Math.max(SimSceneConstants.V2SurfaceMinXMm(),
                Math.min(SimSceneConstants.V2SurfaceMaxXMm(), x));
    }

    private static double clampV2SmallX(double x) {
        return Math.max(SimSceneConstants.V2FlippedSurfaceMinXMm(),
                Math.min(SimSceneConstants.V2FlippedSurfaceMaxXMm(), x));
    }

    public void SetSample(int s) {
        // Out-of-range samples are ignored silently, with no recompute.
        if (s != 0 && s != 1 && s != 2 && s != 3 && s != 4 && s != 5) return;
        if (sample == s) return;
        sample = s;
        // Entering a mode drops any manual direction choice.
        dirManualOverride = false;
        // This acts only when the new sample is 2.
        autoAimWeldDir();
        recompute();
    }

    public void SetProbeIndex(int idx) {
        if (idx < 0 || idx >= SimSceneConstants.PROBES.length) return;
        if (idx == probeIndex) return;
        probeIndex = idx;
        // The keep-out zone depends on the probe's exit offset, so a new probe can leave the
        // stored weld position inside it; the position is clamped again before the trace.
        probeXWeld = clampWeldX(probeXWeld, weldThicknessMm);
        recompute();
    }

    public void SetFreqMhz(double f) {
        // The exact comparison means any other frequency is ignored.
        if (f != 2.5 && f != 5.0) return;
        if (f == freqMhz) return;
        freqMhz = f;
        recompute();
    }

    public void SetProbeX(double x) {
        switch (sample) {
            // Each sample has its own bounds: ±54 for sample 1, 1..149 for sample 3, 1..209 for
            // the default.
            case 1:  probeXSo3     = Math.max(-54.0, Math.min(54.0, x)); break;
            case 2:  probeXWeld    = clampWeldX(x, weldThicknessMm);
                     // Moving the probe in the weld clears the manual direction, so the probe
                     // re-aims from its new side of the weld center.
                     dirManualOverride = false; autoAimWeldDir(); break;
            case 3:  probeXZarubka = Math.max(1.0, Math.min(149.0, x)); break;
            case 4:  probeXBco     = Math.max(1.0,
                     Math.min(SimSceneConstants.BcoLengthMm(bcoThicknessMm) - 1.0, x)); break;
            // Only the position of the V2 orientation now shown is moved; the other one keeps its
            // value.
            case 5:  if (v2Flipped) probeXV2Small = clampV2SmallX(x);
                     else probeXV2 = clampV2X(x); break;
            default: probeXSo2     = Math.max(1.0, Math.min(209.0, x));
        }
        recompute();
    }

    public void SetAlongZ(double z) {
        alongZMm = Math.max(0.0, Math.min(200.0, z));
        recompute();
    }

    public void SetZarubkaZ(double z) {
        // Non-finite input is rejected because NaN would pass through the Math.max and Math.min
        // clamp unchanged.
        if (!Double.isFinite(z)) return;
        zarubkaZMm = Math.max(0.0, Math.min(50.0, z));
        recompute();
    }

    public void SetWeldThickness(double t) {
        if (!Double.isFinite(t)) return;
        t = Math.max(4.0, Math.min(20.0, t));
        // The comparison runs after clamping, so asking for 30 when the thickness is already 20
        // changes nothing.
        if (t == weldThicknessMm) return;
        // Shift the probe with the weld center so its offset from the weld is kept.
        double off = SimSceneConstants.WeldCenterXMm(t) - SimSceneConstants.WeldCenterXMm(weldThicknessMm);
        // The thickness must be stored before regeneration and clamping, since both read the new
        // value.
        weldThicknessMm = t;
        synchronized (SimScene.class) {
            weldDefects = SimWeldDefects.Generate(weldSessionSeed, weldSessionCase, weldThicknessMm);
        }
        probeXWeld = clampWeldX(probeXWeld + off, weldThicknessMm);
        recompute();
    }

    public void SetBcoThickness(double t) {
        if (!Double.isFinite(t)) return;
        t = Math.max(12.0, Math.min(20.0, t));
        if (t == bcoThicknessMm) return;
        bcoThicknessMm = t;
        // A thinner sample can shorten the length, so the stored position is pulled back inside
        // it.
        probeXBco = Math.max(1.0,
                Math.min(SimSceneConstants.BcoLengthMm(t) - 1.0, probeXBco));
        recompute();
    }

    public void SetProbeDirRight(boolean right) {
        dirManualOverride = true;
        // dirManualOverride must flip even when the requested value equals
        // current — otherwise a user tap on "leftward" after autoAim picked
        // "leftward" would not stick and autoAim would keep overriding it.
        if (probeDirRight == right) return;
        probeDirRight = right;
        recompute();
    }
    public void SetRayVisible(boolean on) {
        if (rayVisible == on) return;
        rayVisible = on;
        // No recompute is needed here; the revision bump alone signals the change.
        revision++;
    }

    public void SetNearFieldVisible(boolean on) {
        if (nearFieldVisible == on) return;
        nearFieldVisible = on;
        revision++;
    }

    public void SetSo2Flipped(boolean on) {
        if (so2Flipped == on) return;
        so2Flipped = on;
        recompute();
    }

    public void SetZarubkaFlipped(boolean on) {
        if (zarubkaFlipped == on) return;
        zarubkaFlipped = on;
        recompute();
    }

    public void SetSo2DirRight(boolean right) {
        if (so2DirRight == right) return;
        so2DirRight = right;
        recompute();
    }

    public void SetBcoDirRight(boolean right) {
        if (bcoDirRight == right) return;
        bcoDirRight = right;
        recompute();
    }

    public void SetV2DirRight(boolean right) {
        if (v2DirRight == right) return;
        v2DirRight = right;
        recompute();
    }

    public void SetV2Flipped(boolean on) {
        if (v2Flipped == on) return;
        v2Flipped = on;
        recompute();
    }

    public void NewWeldTask() {
        synchronized (SimScene.class) {
            // ORing in 1 keeps the seed nonzero, so the constructor never reseeds.
            weldSessionSeed = System.nanoTime() | 1L;
            // Steps through the four cases in order, for example 3 becomes 0.
            weldSessionCase = (weldSessionCase + 1) % 4;
            weldDefects = SimWeldDefects.Generate(weldSessionSeed, weldSessionCase, weldThicknessMm);
        }
        // A new task clears any manual direction so auto-aim runs against the new defects.
        dirManualOverride = false;
        autoAimWeldDir();
        recompute();
    }

    /**
     * Copies every resumable scene field into {@code out}. Weld defects are not
     * stored; they are regenerated from the session seed, case and thickness.
     */
    public void CaptureState(SimState out) {
        out.sample      = GetSample();
        // The probe is stored by angle and dual flag rather than by index; RestoreState maps it
        // back with ProbeIndexFor.
        out.probeAngleDeg    = GetProbe().angleDeg;
        out.probeDual   = GetProbe().dualElement;
        out.freqMhz     = GetFreqMhz();
        out.xSo2        = GetProbeXSo2();
        out.xSo3        = GetProbeXSo3();
        out.xWeld       = GetProbeXWeld();
        out.xZarubka    = GetProbeXZarubka();
        out.xBco        = GetProbeXBco();
        out.xV2         = GetProbeXV2();
        out.alongZ      = GetAlongZ();
        out.zNotch      = GetZarubkaZ();
        out.weldThicknessMm = GetWeldThickness();
        out.bcoThicknessMm  = GetBcoThickness();
        out.dirRight    = IsProbeDirRight();
        out.so2Flip     = IsSo2Flipped();
        out.zarubkaFlip = IsZarubkaFlipped();
        out.so2DirRight = IsSo2DirRight();
        out.bcoDir      = IsBcoDirRight();
        out.v2Dir       = IsV2DirRight();
        out.v2Flip      = IsV2Flipped();
        out.xV2Small    = GetProbeXV2Small();
        out.rayOn       = IsRayVisible();
        out.showNearField = IsNearFieldVisible();
    }

    /**
     * Replace the current state with a persisted snapshot. Clamps every numeric
     * field to the same bounds used by the scene setters, regenerates the weld
     * defects from (seed, case, thickness) and recomputes once at the end.
     */
    public void RestoreState(SimState snap) {
        // Defaults from a fresh SimState stand in for any non-finite snapshot value.
        SimState d = new SimState();
        double xSo2    = Finite(snap.xSo2,    d.xSo2);
        double xSo3    = Finite(snap.xSo3,    d.xSo3);
        double xWeld   = Finite(snap.xWeld,   d.xWeld);
        double xZark   = Finite(snap.xZarubka,d.xZarubka);
        double xBco    = Finite(snap.xBco,    d.xBco);
        double alongZ  = Finite(snap.alongZ,  d.alongZ);
        double weldT   = Finite(snap.weldThicknessMm, d.weldThicknessMm);
        double bcoT    = Finite(snap.bcoThicknessMm,  d.bcoThicknessMm);

        // An invalid sample leaves the current one; at construction that is the field default 0.
        if (snap.sample == 0 || snap.sample == 1 || snap.sample == 2 || snap.sample == 3
                || snap.sample == 4 || snap.sample == 5) sample = snap.sample;
        double angle = Finite(snap.probeAngleDeg, d.probeAngleDeg);
        int idx = SimSceneConstants.ProbeIndexFor(angle, snap.probeDual);
        // A negative index means no probe matches, and the current probe is kept.
        if (idx >= 0) probeIndex = idx;

        if (snap.freqMhz == 2.5 || snap.freqMhz == 5.0) freqMhz = snap.freqMhz;

        probeXSo2      = Math.max(1.0,   Math.min(209.0, xSo2));
        probeXSo3      = Math.max(-54.0, Math.min(54.0, xSo3));
        probeXZarubka  = Math.max(1.0,   Math.min(149.0, xZark));
        weldThicknessMm = Math.max(4.0, Math.min(20.0, weldT));
        bcoThicknessMm  = Math.max(12.0, Math.min(20.0, bcoT));
        // This runs after bcoThicknessMm is set, because the allowed range depends on the restored
        // thickness.
        probeXBco       = Math.max(1.0,
                Math.min(SimSceneConstants.BcoLengthMm(bcoThicknessMm) - 1.0, xBco));

        // (seed, case, thickness) identifies the weld task; regenerate it
        // under the same lock as SetWeldThickness / NewWeldTask.
        synchronized (SimScene.class) {
            // This uses the current session seed and case, which the snapshot does not carry,
            // together with the thickness clamped just above.
            weldDefects = SimWeldDefects.Generate(weldSessionSeed, weldSessionCase, weldThicknessMm);
        }
        // After thickness + regen, clamp xWeld so it stays outside the probe
        // keep-out zone around the weld center for the restored (index, thickness).
        probeXWeld     = clampWeldX(xWeld, weldThicknessMm);
        alongZMm       = Math.max(0.0, Math.min(200.0, alongZ));

        // dirManualOverride is not part of the snapshot and keeps its current value.
        probeDirRight = snap.dirRight;
        so2Flipped    = snap.so2Flip;
        so2DirRight   = snap.so2DirRight;
        zarubkaFlipped = snap.zarubkaFlip;
        bcoDirRight   = snap.bcoDir;
        v2DirRight    = snap.v2Dir;
        probeXV2      = clampV2X(Finite(snap.xV2, d.xV2));
        v2Flipped     = snap.v2Flip;
        probeXV2Small = clampV2SmallX(Finite(snap.xV2Small, d.xV2Small));
        rayVisible    = snap.rayOn;
        nearFieldVisible = snap.showNearField;
        zarubkaZMm = Math.max(0.0, Math.min(50.0, Finite(snap.zNotch, 25.0)));

        // A single recompute covers all the restored fields.
        recompute();
    }

    private static double Finite(double v, double fallback) {
        return Double.isFinite(v) ? v : fallback;
    }

    void SetWeldTaskForTest(long seed, int weldCase) {
        synchronized (SimScene.class) {
            // ORing in 1 also turns a zero seed into 1, which keeps the constructor's zero check
            // off.
            weldSessionSeed = seed | 1L;      // keep the seed odd
            // The double modulo maps negative cases into 0..3; for example, -1 gives -1 % 4 = -1,
            // then (-1 + 4) % 4 = 3.
            weldSessionCase = ((weldCase % 4) + 4) % 4;
            weldDefects = SimWeldDefects.Generate(weldSessionSeed, weldSessionCase, weldThicknessMm);
        }
        dirManualOverride = false;
        autoAimWeldDir();
        recompute();
    }

    /**
     * In the weld sample, aims the probe toward the weld center unless the user
     * picked a direction. Inside the dead zone around the center the direction
     * is left untouched.
     */
    private void autoAimWeldDir() {
        // Runs only for the weld sample and only without a manual choice.
        if (sample != 2) return;
        if (dirManualOverride) return;
        double off = probeXWeld - SimSceneConstants.WeldCenterXMm(weldThicknessMm);
        if (Math.abs(off) < SimSceneConstants.WeldDirDeadZoneMm(weldThicknessMm)) return;
        // A negative offset means the probe is left of the center, so it aims right; for example,
        // an offset of -12 gives probeDirRight = true.
        probeDirRight = off < 0.0;
    }

    /**
     * The parameter shadows the field so callers can clamp against a thickness other than the
     * stored one.
     */
    private double clampWeldX(double x, double weldThicknessMm) {
        x = Math.max(1.0,
                Math.min(SimSceneConstants.WeldLengthMm(weldThicknessMm) - 1.0, x));
        double center = SimSceneConstants.WeldCenterXMm(weldThicknessMm);
        double keepOut = SimSceneConstants.WeldProbeKeepOutHalfMm(weldThicknessMm, GetProbe().exitOffsetMm);
        if (Math.abs(x - center) < keepOut) {
            // The position is pushed to the nearer edge of the zone. For example, with center 100
            // and keep-out 10, x = 95 becomes 90, while x = 100 is not below the center and
            // becomes 110.
            x = (x < center) ? (center - keepOut) : (center + keepOut);
        }
        return x;
    }

    private void recompute() {
        // Only the weld (along) and notch (zarubka) samples use a second coordinate; every other
        // sample traces at 0.
        double pos   = (sample == 2) ? alongZMm : (sample == 3) ? zarubkaZMm : 0.0;
        // The frame is built first because TraceScene takes it as input.
        probeFrame = SimSceneConstants.ProbeFrame.For(sample, GetProbe(), probeDirRight, so2DirRight, bcoDirRight, v2DirRight);
        trace = SimRayTracer.TraceScene(sample, GetProbe(), probeFrame, GetProbeX(), pos,
                weldThicknessMm, GetReflectors(), zarubkaFlipped, bcoThicknessMm,
                freqMhz, v2Flipped);
        revision++;
    }
}
