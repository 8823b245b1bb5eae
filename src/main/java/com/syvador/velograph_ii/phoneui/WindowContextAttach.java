package com.syvador.velograph_ii.phoneui;

/** Decides whether a window candidate rect can be trusted right after the window attaches, and waits
 *  (bounded) for a configuration change when it can't. The wait sleeps {@link #POLL_MS} between
 *  checks; the clock is injected so this is JVM-testable. */
public final class WindowContextAttach {
    public static final long POLL_MS = 5;

    /** Uptime and sleep, injectable for JVM tests. */
    public interface Clock {
        long uptimeMs();

        void sleepMs(long ms);
    }

    private WindowContextAttach() {
    }

    /** A window rect's left/top/right/bottom. Plain ints so it's JVM-testable. */
    public static final class Box {
        public final int left, top, right, bottom;

        public Box(int l, int t, int r, int b) {
            left = l;
            top = t;
            right = r;
            bottom = b;
        }

        public int width() {
            return right - left;
        }

        public int height() {
            return bottom - top;
        }

        /**
         * Edges are inclusive, so equal boxes contain each other.
         */
        boolean contains(Box other) {
            return other.left >= left && other.top >= top
                    && other.right <= right && other.bottom <= bottom;
        }

        boolean atOrigin() {
            return left == 0 && top == 0;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Box)) return false;
            Box b = (Box) o;
            return b.left == left && b.top == top && b.right == right && b.bottom == bottom;
        }

        @Override
        public int hashCode() {
            return ((left * 31 + top) * 31 + right) * 31 + bottom;
        }

        @Override
        public String toString() {
            return "[" + left + "," + top + "][" + right + "," + bottom + "]";
        }
    }

    /** True when {@code candidate} can be accepted. It must sit at the origin and agree in aspect with
     *  {@code physical}. A candidate whose size equals the physical size (in either orientation) is
     *  accepted when {@code outer} fits inside it in some orientation. Otherwise the candidate must
     *  contain {@code outer}, and is accepted if its size equals the physical size or {@code inner}
     *  is a strictly smaller rect inside {@code outer}. A null {@code inner} skips that test. */
    public static boolean unambiguous(Box candidate, DeviceProfilePolicy.Size physical, Box outer, Box inner) {
        if (candidate == null || physical == null || outer == null || !physical.isValid()) return false;
        if (!candidate.atOrigin()) return false;
        if (!DeviceProfilePolicy.aspectAgrees(candidate.width(), candidate.height(),
                physical.widthPx, physical.heightPx)) return false;
        boolean matchesPhysical = Math.min(candidate.width(), candidate.height())
                == Math.min(physical.widthPx, physical.heightPx)
                && Math.max(candidate.width(), candidate.height())
                == Math.max(physical.widthPx, physical.heightPx);
        // A physical-size match is accepted even when the candidate does not contain outer, as
        // long as outer fits rotated. For example, candidate [0,0][1080,2400] with outer
        // [0,0][2400,1080] passes here.
        if (matchesPhysical && fitsInAnyOrientation(outer, candidate)) return true;
        if (!candidate.contains(outer)) return false;
        // Inner must be strictly smaller in at least one dimension, so an inner equal to outer
        // does not count.
        boolean assigned = inner != null && outer.contains(inner)
                && (inner.width() < outer.width() || inner.height() < outer.height());
        // Without a physical match, containing outer is not enough; a smaller inner rect is also
        // required.
        return matchesPhysical || assigned;
    }

    /** True when {@code box} is non-empty and fits inside {@code bounds} in either orientation. */
    static boolean fitsInAnyOrientation(Box box, Box bounds) {
        int min = Math.min(box.width(), box.height());
        int max = Math.max(box.width(), box.height());
        int boundsMin = Math.min(bounds.width(), bounds.height());
        int boundsMax = Math.max(bounds.width(), bounds.height());
        // Zero or negative sizes are rejected, so an empty outer never fits.
        return box.width() > 0 && box.height() > 0 && min <= boundsMin && max <= boundsMax;
    }

    public enum Outcome {UNAMBIGUOUS, CHANGED, TIMED_OUT}

    /** Live handles the wait needs, injectable for tests. {@code configChanged()} ends the wait;
     *  {@code candidate()} is the rect checked before waiting. */
    public interface Probe {
        boolean configChanged();

        Box candidate();
    }

    /** Returns CHANGED on a config change, UNAMBIGUOUS if the current candidate is already
     *  unambiguous, else polls for a config change until {@code timeoutMs} elapses (TIMED_OUT). */
    public static Outcome await(Probe probe, DeviceProfilePolicy.Size physical, Box outer, Box inner,
                                Clock clock, long timeoutMs) {
        if (probe.configChanged()) return Outcome.CHANGED;
        if (unambiguous(probe.candidate(), physical, outer, inner)) return Outcome.UNAMBIGUOUS;
        long start = clock.uptimeMs();
        // The loop measures time elapsed since this start reading, so a timeoutMs of zero or less
        // returns TIMED_OUT without sleeping. Each pass sleeps before checking, and the candidate
        // is not rechecked while polling; only a config change ends the wait early.
        while (clock.uptimeMs() - start < timeoutMs) {
            clock.sleepMs(POLL_MS);
            if (probe.configChanged()) return Outcome.CHANGED;
        }
        return Outcome.TIMED_OUT;
    }

    /** True when the probe's current candidate would be latched on a first call to
     *  {@link #confirmValue}. */
    public static boolean confirmLater(Probe probe, DeviceProfilePolicy.Size physical, Box outer, Box inner) {
        // With a null lastSeen, this is true only when the candidate is non-null and unambiguous.
        return confirmValue(null, probe.candidate(), physical, outer, inner) != null;
    }

    /** Returns the candidate to latch, or null to defer. {@code lastSeen} is the previous candidate
     *  (null on first call). A candidate equal to {@code lastSeen} or unambiguous is returned; an
     *  ambiguous candidate off the origin falls back to {@code lastSeen}. */
    public static Box confirmValue(Box lastSeen, Box candidate,
                                   DeviceProfilePolicy.Size physical, Box outer, Box inner) {
        if (candidate == null) return null;
        // On a first call lastSeen is null and equals fails, so only an unambiguous candidate is
        // latched. A repeat of lastSeen means two reads agreed.
        if (candidate.equals(lastSeen) || unambiguous(candidate, physical, outer, inner)) return candidate;
        // An ambiguous candidate at the origin defers rather than falling back.
        if (lastSeen != null && !candidate.atOrigin()) return lastSeen;
        return null;
    }

    public static boolean confirmed(Outcome outcome) {
        // A config change counts as confirmed even though the candidate was never found
        // unambiguous.
        return outcome == Outcome.UNAMBIGUOUS || outcome == Outcome.CHANGED;
    }

    /** Records the profile of the first reading with a display. If that first reading was not
     *  display-confirmed, later PHONE readings are replaced by an unconfirmed reading noting the lock. */
    public static final class ClassLock {
        private DeviceProfilePolicy.Profile first;
        private boolean firstUnconfirmed;

        /** Returns the reading to act on: the input unchanged, or an unconfirmed copy noting the lock. */
        public synchronized DeviceProfilePolicy.Reading apply(DeviceProfilePolicy.Reading r) {
            // Readings without a display pass through unchanged and never set the first profile.
            if (r == null || r.display == null) return r;
            if (first == null) {
                first = r.profile();
                firstUnconfirmed = !r.displayConfirmed;
                return r;
            }
            // Only PHONE readings are rewritten, and only while the first reading was unconfirmed;
            // any existing note is kept after the lock note.
            if (!firstUnconfirmed || r.profile() != DeviceProfilePolicy.Profile.PHONE) return r;
            return new DeviceProfilePolicy.Reading(r.display, r.physical, r.uiDensityDpi, r.fontScale,
                    "class locked: first decision " + first + " unconfirmed"
                            + (r.note == null ? "" : "; " + r.note), false);
        }

        public synchronized DeviceProfilePolicy.Profile first() {
            return first;
        }
    }
}
