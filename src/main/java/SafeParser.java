// Static-only wrappers that swallow parse errors; no exception escapes.
public class SafeParser {

    public static final int parseIntOrZero(String s) {
        try {
            // Null, blank or out-of-range text yields 0, the same as a parsed "0".
            return Integer.parseInt(s);
        }
        catch (Exception e) {
            return 0;
        }
    }

    // Returns 0 for a null string or any out-of-range index, the same way
    // RecordStoreUtil.readRecord returns "" for invalid record IDs.
    public static final int charCodeAt(String s, int idx) {
        try {
            return s.charAt(idx);
        }
        catch (Exception e) {
            return 0;
        }
    }

}
