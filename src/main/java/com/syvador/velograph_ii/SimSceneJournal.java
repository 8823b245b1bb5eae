package com.syvador.velograph_ii;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a pending-lesson flag and a scene snapshot in an injected
 * {@link Storage}, so an interrupted lesson can be resumed and its scene
 * applied on exit. The journal records only that a lesson is in progress
 * and its snapshot; it never names which lesson.
 */
public final class SimSceneJournal {

    private SimSceneJournal() {}

    /** Journal-flag value for "no lesson in progress". */
    public static final int CLOSED = 0;

    /** Journal-flag value for "a lesson snapshot is pending". */
    public static final int VERSION = 1;

    /** The injected storage port. SetFlag takes {@link #CLOSED} or {@link #VERSION}. */
    public interface Storage {
        int Flag();
        void SetFlag(int value);
        String ReadSnapshot();
        void WriteSnapshot(String json);
        void EraseSnapshot();
        /** Writes the given scene state to the scene's persistent slot. */
        void WriteSceneState(String json);
    }

    /**
     * Open a lesson: if a snapshot is already pending, return it unchanged.
     * Otherwise persist {@code state}, set the flag and return {@code state}.
     */
    public static SimState Open(Storage store, SimState state) {
        // With no store the lesson runs unjournaled and the fresh state is used.
        if (store == null) return state;
        SimState existing = Pending(store);
        // A pending snapshot wins over the fresh state, which is what lets an interrupted lesson
        // resume.
        if (existing != null) return existing;
        store.WriteSnapshot(state.ToJson());
        // flag LAST: a crash between the two writes must leave no flag,
        // so no dangling snapshot can ever be resumed
        store.SetFlag(VERSION);
        return state;
    }

    /**
     * Captures the scene with the given view mode and opens the lesson. If a
     * pending snapshot is resumed instead, the scene is restored from it.
     */
    public static SimState BeginLesson(Storage store, SimScene scene, int viewMode) {
        SimState state = new SimState();
        scene.CaptureState(state);
        state.viewMode = viewMode;
        SimState opened = Open(store, state);
        // Reference comparison: a different object means a pending snapshot was resumed and the
        // scene must match it.
        if (opened != state) {
            scene.RestoreState(opened);
        }
        return opened;
    }

    /** True when the store holds any flag other than {@link #CLOSED}. */
    public static boolean IsOpen(Storage store) {
        // Any non-CLOSED value counts as open, though Pending only reads a snapshot under VERSION.
        return store != null && store.Flag() != CLOSED;
    }

    /** Clears the flag and erases the snapshot. */
    public static void Close(Storage store) {
        if (store == null) return;
        // flag first, THEN snapshot: the mirror of Open — once the flag is
        // gone the lesson is invisible, so an interruption cannot resume a
        // lesson whose close had begun; a dangling snapshot with no flag is
        // unreachable through the Pending read-gate
        store.SetFlag(CLOSED);
        store.EraseSnapshot();
    }

    /** Read the pending snapshot, then close the journal in one step. */
    public static SimState CloseAndTake(Storage store) {
        // Read before Close, which erases the snapshot.
        SimState live = Pending(store);
        Close(store);
        return live;
    }

    /**
     * If a flag is set, write the pending snapshot (if any) as the scene state
     * and close the journal. Returns true only when a snapshot was applied.
     */
    public static boolean ApplyPending(Storage store) {
        if (store == null) return false;
        if (store.Flag() == CLOSED) return false;
        SimState live = Pending(store);
        // Written before Close. If interrupted here, the flag survives and the next call applies
        // the snapshot again.
        if (live != null) store.WriteSceneState(live.ToJson());
        Close(store);
        return live != null;
    }

    /** Load the pending lesson snapshot; a missing flag or snapshot yields null. */
    public static SimState Pending(Storage store) {
        if (store == null) return null;
        // Any other flag value yields null, and ApplyPending then just closes.
        if (store.Flag() != VERSION) return null;
        String snap = store.ReadSnapshot();
        if (snap == null || snap.isEmpty()) return null;
        return ParseSnapshot(snap);
    }

    /**
     * Parses a snapshot only if it carries {@code schemaVersion}. Missing,
     * empty, unparseable or version-less input yields null.
     */
    static SimState ParseSnapshot(String snap) {
        if (snap == null || snap.isEmpty()) return null;
        try {
            // Only the key's presence is checked, not its value.
            if (!new JSONObject(snap).has(SNAPSHOT_SCHEMA_KEY)) return null;
        } catch (JSONException unparseable) {
            return null;
        }
        return SimState.FromJson(snap);
    }

    /** Key every written snapshot must carry to be accepted on resume. */
    private static final String SNAPSHOT_SCHEMA_KEY = "schemaVersion";
}
