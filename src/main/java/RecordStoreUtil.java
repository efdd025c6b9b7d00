import javax.microedition.rms.RecordStore;

// Static-only wrappers around RecordStore.  Every method takes everything it
// needs as arguments and either returns a result or null/empty/-1 on failure;
// no exception escapes.  A null store also ends up in the catch blocks.
public class RecordStoreUtil {

    public static final RecordStore openStore(String name) {
        try {
            // Passing true creates the store if it does not exist yet.
            return RecordStore.openRecordStore(name, true);
        }
        catch (Exception e) {
            return null;
        }
    }

    public static final void closeStore(RecordStore rs) {
        try {
            // Callers cannot tell whether the close succeeded.
            rs.closeRecordStore();
        }
        catch (Exception e) {
        }
    }

    public static final void deleteStore(String name) {
        try {
            // MIDP refuses to delete a store that is still open, and that failure is silent here.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) {
        }
    }

    // Append text as a new record.  Returns the new record ID, or -1 on failure.
    public static final int appendRecord(RecordStore rs, String value) {
        try {
            // This and new String in readRecord both use the platform default encoding, so text
            // round-trips only as far as that encoding allows.
            byte[] bytes = value.getBytes();
            return rs.addRecord(bytes, 0, bytes.length);
        }
        catch (Exception e) {
            return -1;
        }
    }

    // Read a record as a String.  Returns "" on any failure (invalid id,
    // null record, RMS error).  Treats "nothing here" and "error" the same way.
    public static final String readRecord(RecordStore rs, int id) {
        try {
            byte[] bytes = rs.getRecord(id);
            if (bytes == null) return "";
            return new String(bytes);
        }
        catch (Exception e) {
            return "";
        }
    }

    // Record count, or 0 if the store can't be queried.
    public static final int getRecordCount(RecordStore rs) {
        try {
            // A 0 here cannot be told apart from an empty store.
            return rs.getNumRecords();
        }
        catch (Exception e) {
            return 0;
        }
    }
}
