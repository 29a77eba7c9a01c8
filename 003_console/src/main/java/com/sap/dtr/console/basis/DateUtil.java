package com.sap.dtr.console.basis;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Creates a date formatter that is able to format (and parse) the "HTTP Date" as defined
     * in "Hypertext Transfer Protocol -- HTTP/1.1".
     *
     * The HTTP Date String is case sensitive! E.g "Sun" is correct but "SUN" isn't.
     *
     * Don't use this formatter concurrently, as it has state!
     */
    public static DateFormat createHttpDateFormatter() {
        // Locale.ENGLISH keeps day and month names English whatever the default locale is, as HTTP
        // dates require.
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        // The time must be in GMT because the pattern ends in a literal 'GMT' and does not format
        // the real zone.
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df;
    }

}
