/*
 * Formats play positions as minutes and two-digit seconds, dropping partial seconds; Locale.US
 * keeps the digits ASCII on every device.
 */
package com.telrefen.burung.tekukurderkuku;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds: 65000 gives "1:05", 3723000 gives "62:03". A negative
     * time gives "0:00".
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
