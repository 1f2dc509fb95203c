/*
 * Holds small string and time helpers used across the tracking code. isMeaningful, built on
 * removeWhitespace, decides whether a value counts as present, which drives CustomDimensionMerger
 * and MediaCidStore. The rest compare strings, URL-encode them, and format timestamps. Each helper
 * catches its own errors and falls back to false, "" or a partly built string.
 */
package app.tracking;

import com.tordevel.sitesdk.util.Logger;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Whitespace is stripped before testing, so " n u l l " becomes "null" and is rejected. The
     * check is case-sensitive, so "NULL" counts as meaningful.
     */
    public static boolean isMeaningful(String src) {
        boolean result = false;
        if(src != null) {
            try {
                src = removeWhitespace(src);
                result = !src.equals("") && !src.equals("null");
            } catch (Throwable t) {
                Logger.printThrowable(t);
            }
        }

        return result;
    }

    public static boolean isEqualNonEmpty(String first, String second) {
        boolean result = false;

        try {
            if(!isMeaningful(first)) {
                return false;
            }

            if(!isMeaningful(second)) {
                return false;
            }

            // Compared without stripping, so " a" and "a" are both meaningful yet unequal.
            result = first.equals(second);
        } catch (Throwable t) {
            Logger.printThrowable(t);
        }

        return result;
    }

    public static boolean isEqualNullSafe(String first, String second) {
        boolean result = false;
        // Either side being null gives false, so two nulls are not equal.
        if(first != null && second != null) {
            try {
                result = first.equals(second);
            } catch (Throwable t) {
                Logger.printThrowable(t);
            }
        }

        return result;
    }

    public static String removeWhitespace(String src) {
        String dest = "";

        try {
            if(src != null) {
                // \s* also matches empty spans, so replaceAll removes every whitespace character
                // anywhere: "a b\tc" becomes "abc". trim then removes only the remaining control
                // characters at the ends that \s does not match.
                Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
                Matcher m = pattern.matcher(src);
                dest = m.replaceAll("");
                dest = dest.trim();
            }
        } catch (Throwable t) {
            Logger.printThrowable(t);
        }

        return dest;
    }

    public static String buildTimeRange(long startime) {
        StringBuffer sb = new StringBuffer();

        try {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Sets today's 23:59:59 in the default time zone. The millisecond field is not
            // cleared, so daymax keeps the current milliseconds. A start of 1000 gives "1000#<that
            // end-of-day millis>#0".
            calendar.set(year, month, day, 23, 59, 59);
            long daymax = calendar.getTimeInMillis();
            sb.append(String.valueOf(startime));
            sb.append("#");
            sb.append(String.valueOf(daymax));
            sb.append("#");
            sb.append("0");
        } catch (Throwable t) {
            Logger.printThrowable(t);
        }

        return sb.toString();
    }

    public static String urlEncode(String src) {
        if(src == null) {
            return "";
        } else {
            try {
                // Form encoding turns a space into "+", so "a b&c" becomes "a+b%26c". null and
                // failures give "".
                return URLEncoder.encode(src, "utf-8");
            } catch (Throwable t) {
                Logger.printThrowable(t);
                return "";
            }
        }
    }

    public static String getCurrentTimestamp() {
        try {
            long currentTime = System.currentTimeMillis();
            // Formats in the default time zone. A new formatter per call means no SimpleDateFormat
            // instance is shared between threads.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date date = new Date(currentTime);
            return formatter.format(date);
        } catch (Exception ex) {
            return "";
        }
    }
}
