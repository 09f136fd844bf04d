/*
 * Reads the whole SAMI stream as text in the given charset, strips HTML comments, then walks the
 * SYNC tags in order; each SYNC closes the previous cue at its start time and opens a new one
 * holding the text up to the next SYNC.
 */
package fr.ixledor.subtitle.sami;

import fr.ixledor.subtitle.base.BaseSubtitleCue;
import fr.ixledor.subtitle.base.BaseSubtitleObject;
import fr.ixledor.subtitle.model.SubtitleLine;
import fr.ixledor.subtitle.model.SubtitleParsingException;
import fr.ixledor.subtitle.util.SubtitleTimeCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SAMI: each SYNC Start (ms) begins a cue that lasts until the next SYNC, the last one to the end.
 * In the text, <br> breaks lines, other tags are dropped and a cue of only &nbsp; has no lines.
 */
public class SamiParser {
    private static final Pattern SYNC = Pattern.compile("(?i)<sync\\b[^>]*>");
    /**
     * Quoted or unquoted values in any case match, so Start="1500" and start=1500 both give 1500.
     */
    private static final Pattern START = Pattern.compile("(?i)\\bstart\\s*=\\s*[\"']?(\\d+)");

    private final String charset;

    public SamiParser(String charset) {
        this.charset = charset;
    }

    public BaseSubtitleObject parse(InputStream is) throws IOException, SubtitleParsingException {
        StringBuilder sb = new StringBuilder();
        try (Reader r = new InputStreamReader(is, charset)) {
            char[] buf = new char[4096];
            for (int n; (n = r.read(buf)) > 0; )
                sb.append(buf, 0, n);
        }
        // Comments are removed first so that SYNC tags or text inside them neither start cues nor
        // show up as cue text.
        String s = sb.toString().replaceAll("(?s)<!--.*?-->", "");
        BaseSubtitleObject obj = new BaseSubtitleObject();
        BaseSubtitleCue cue = null;
        int from = 0;
        Matcher m = SYNC.matcher(s);
        while (true) {
            boolean found = m.find();
            // Text up to this SYNC, or up to the end of input, belongs to the previous cue; text
            // before the first SYNC has no cue and is dropped.
            if (cue != null)
                addLines(cue, s.substring(from, found ? m.start() : s.length()));
            if (!found)
                break;
            Matcher st = START.matcher(m.group());
            if (!st.find())
                throw new SubtitleParsingException("SYNC without Start: " + m.group());
            SubtitleTimeCode start = new SubtitleTimeCode(Long.parseLong(st.group(1)));
            if (cue != null)
                cue.setEndTime(start);
            // The end stays Long.MAX_VALUE unless a later SYNC sets it, so the last cue runs to
            // the end.
            cue = new BaseSubtitleCue(start, new SubtitleTimeCode(Long.MAX_VALUE)) {
            };
            obj.addCue(cue);
            from = m.end();
        }
        if (cue == null)
            throw new SubtitleParsingException("No SYNC in SAMI file");
        return obj;
    }

    private static void addLines(BaseSubtitleCue cue, String html) {
        // Source line breaks are plain spaces, as in HTML.
        for (String line : html.replaceAll("\\s+", " ").split("(?i)<br\\s*/?>")) {
            // Tags are removed after the split, so "<P>Hi<br>&nbsp;</P>" gives the single line
            // "Hi" and its blank second part is skipped.
            line = line.replaceAll("<[^>]*>", "").replaceAll("(?i)&nbsp;", " ").trim();
            if (!line.isEmpty())
                cue.addLine(new SubtitleLine(line));
        }
    }
}
