package fr.ixledor.subtitle.srt;

import fr.ixledor.subtitle.base.BaseSubtitleCue;
import fr.ixledor.subtitle.base.BaseSubtitleObject;
import fr.ixledor.subtitle.model.SubtitleLine;
import fr.ixledor.subtitle.model.SubtitleParsingException;
import fr.ixledor.subtitle.util.SubtitleTimeCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * SubRip: blocks split by blank lines, each an index line, "start --> end" and the text lines.
 * VttParser reuses it.
 */
public class SrtParser {
    // Tags other than b, i, u and font (the ones the players' Html.fromHtml draws), and {\...} overrides.
    private static final String MARKUP = "(?i)<(?!/?(?:b|i|u|font)\\b)[^>]*>|\\{\\\\[^}]*\\}";

    private final String charset;
    private final boolean vtt;

    public SrtParser(String charset) {
        this(charset, false);
    }

    protected SrtParser(String charset, boolean vtt) {
        this.charset = charset;
        this.vtt = vtt;
    }

    public BaseSubtitleObject parse(InputStream is) throws IOException, SubtitleParsingException {
        BaseSubtitleObject obj = new BaseSubtitleObject();
        List<String> block = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, charset))) {
            String line = r.readLine();
            if (line != null)
                line = line.replace("\uFEFF", "");
            if (vtt && (line == null || !line.startsWith("WEBVTT")))
                throw new SubtitleParsingException("No WEBVTT header");
            while (line != null) {
                if (!line.trim().isEmpty())
                    block.add(line);
                line = r.readLine();
                if ((line == null || line.trim().isEmpty()) && !block.isEmpty()) {
                    addCue(obj, block);
                    block.clear();
                }
            }
        }
        return obj;
    }

    private void addCue(BaseSubtitleObject obj, List<String> block) throws SubtitleParsingException {
        // The timing line comes first, or second after a cue id.
        int t = block.get(0).contains("-->") ? 0 : block.size() > 1 && block.get(1).contains("-->") ? 1 : -1;
        if (t < 0) {
            // WebVTT header, NOTE, STYLE and REGION blocks have no timing.
            if (vtt)
                return;
            throw new SubtitleParsingException("No timing line: " + block.get(0));
        }
        String[] times = block.get(t).split("-->", -1);
        // WebVTT cue settings may follow the end time.
        BaseSubtitleCue cue = new BaseSubtitleCue(SubtitleTimeCode.parse(times[0].trim()),
                SubtitleTimeCode.parse(times[1].trim().split("\\s+")[0])) {
        };
        if (t == 1)
            cue.setId(block.get(0));
        for (String text : block.subList(t + 1, block.size()))
            cue.addLine(new SubtitleLine(text.replaceAll(MARKUP, "")));
        obj.addCue(cue);
    }
}
