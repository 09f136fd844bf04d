/*
 * Times are built directly from milliseconds or by parse from SRT or WebVTT time text; subtract
 * gives the difference between two times.
 */
package fr.ixledor.subtitle.util;

import fr.ixledor.subtitle.model.SubtitleParsingException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point in time, in milliseconds.
 */
public class SubtitleTimeCode {
    // [hh:]mm:ss,mmm (SRT) or [hh:]mm:ss.mmm (WebVTT)
    private static final Pattern TIME = Pattern.compile("(?:(\\d+):)?([0-5]\\d):([0-5]\\d)[,.](\\d{3})");

    private final long time;

    public SubtitleTimeCode(long time) {
        this.time = time;
    }

    public static SubtitleTimeCode parse(String s) throws SubtitleParsingException {
        Matcher m = TIME.matcher(s);
        // matches() needs the whole string, so surrounding spaces or extra text fail.
        if (!m.matches())
            throw new SubtitleParsingException("Bad time code: " + s);
        long h = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        // "01:02:03,450" gives ((1*60+2)*60+3)*1000+450 = 3723450 ms; "02:03.450" has no hours and
        // gives 123450.
        return new SubtitleTimeCode(((h * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000
                + Long.parseLong(m.group(4)));
    }

    public long getTime() {
        return time;
    }

    public SubtitleTimeCode subtract(SubtitleTimeCode tc) {
        return new SubtitleTimeCode(time - tc.time);
    }
}
