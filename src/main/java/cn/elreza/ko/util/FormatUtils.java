package cn.elreza.ko.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class FormatUtils {

    private static final Pattern IPV4 = Pattern.compile(
        "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /** A dotted IPv4 address, e.g. "192.168.1.1". */
    public static boolean isIPAddress(String pText) {
        return pText != null && IPV4.matcher(pText).matches();
    }

    /** yyyy-MM-dd in the local time zone. */
    public static String parseDate(long pMillis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(pMillis));
    }

    /** yyyy-MM-dd HH:mm:ss in the local time zone. */
    public static String parseDateTime(long pMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(pMillis));
    }

    /** The value with pDigits decimal places, e.g. (12.5f, 2) gives "12.50". */
    public static String parseFloat(float pValue, int pDigits) {
        return String.format(Locale.US, "%." + pDigits + "f", pValue);
    }
}
