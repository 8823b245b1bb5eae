/*
 * Guards a temporary interface session with a persisted flag. Open snapshots the settings and then
 * raises the flag. CloseAndRestore and ApplyPending roll the snapshot back, and Close lowers the
 * flag and erases the snapshot.
 */
package com.syvador.velograph_ii;

public final class SimInterfaceJournal {

    public interface Storage {
        int Flag();
        void SetFlag(int flag);
        void SaveSnapshot();
        boolean RestoreSnapshot();
        void EraseSnapshot();
    }

    public static final int CLOSED = 0;
    public static final int VERSION = 1;

    private SimInterfaceJournal() { }

    public static void Open(Storage storage) {
        if (storage == null) return;
        // Taking the snapshot before setting the flag means the flag is raised only after the
        // snapshot step has run.
        storage.SaveSnapshot();
        storage.SetFlag(VERSION);
    }

    public static boolean IsOpen(Storage storage) {
        return storage != null && storage.Flag() != CLOSED;
    }

    public static boolean CloseAndRestore(Storage storage) {
        if (storage == null) return false;
        boolean restored = false;
        // Restores only when the flag equals VERSION, and any other non-zero flag is just closed.
        // Close runs whether or not the restore succeeded.
        if (storage.Flag() == VERSION && storage.RestoreSnapshot()) {
            restored = true;
        }
        Close(storage);
        return restored;
    }

    public static void Close(Storage storage) {
        if (storage == null) return;
        storage.SetFlag(CLOSED);
        storage.EraseSnapshot();
    }

    public static boolean ApplyPending(Storage storage) {
        if (storage == null || storage.Flag() == CLOSED) return false;
        return CloseAndRestore(storage);
    }
}
