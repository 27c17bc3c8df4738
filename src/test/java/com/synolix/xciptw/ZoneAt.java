package com.synolix.xciptw;

import java.util.TimeZone;

/** Sets the default time zone to one where the wall clock at {@code now} reads the given time of day. */
public final class ZoneAt {
    private ZoneAt() {
    }

    /** Returns the zone that was the default, for the caller to restore. */
    public static TimeZone set(long now, int hour, int minute) {
        TimeZone zone = TimeZone.getDefault();
        int minutes = (int) ((hour * 60 + minute - now / 60000 % 1440 + 1440) % 1440);
        minutes = minutes > 720 ? minutes - 1440 : minutes;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
        return zone;
    }
}
