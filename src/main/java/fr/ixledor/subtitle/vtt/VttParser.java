package fr.ixledor.subtitle.vtt;

import fr.ixledor.subtitle.srt.SrtParser;

/**
 * WebVTT: SubRip's block layout after a WEBVTT header; hours in time codes are optional, cue
 * settings may follow the end time, and blocks without timing (NOTE, STYLE, REGION) are skipped.
 */
public class VttParser extends SrtParser {
    public VttParser(String charset) {
        super(charset, true);
    }
}
