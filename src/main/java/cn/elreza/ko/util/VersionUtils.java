package cn.elreza.ko.util;

public class VersionUtils {

    /**
     * Compares dotted versions part by part, numbers as numbers ("1.10" > "1.9"), other parts as
     * text; a missing part counts as 0, and null as "". Returns a negative, zero or positive number.
     */
    public static int compare(String pVersion1, String pVersion2) {
        String[] a = pVersion1 == null || pVersion1.length() == 0 ? new String[0] : pVersion1.trim().split("\\.");
        String[] b = pVersion2 == null || pVersion2.length() == 0 ? new String[0] : pVersion2.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int r;
            try {
                r = Long.valueOf(x).compareTo(Long.valueOf(y));
            } catch (NumberFormatException e) {
                r = x.compareTo(y);
            }
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }
}
