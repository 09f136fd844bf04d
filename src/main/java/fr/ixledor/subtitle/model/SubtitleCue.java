/*
 * A cue as BaseSubtitleObject hands it out: id, start and end times, text lines.
 */
package fr.ixledor.subtitle.model;

import fr.ixledor.subtitle.util.SubtitleTimeCode;

import java.util.List;

public interface SubtitleCue {
    String getId();

    SubtitleTimeCode getStartTime();

    SubtitleTimeCode getEndTime();

    List<SubtitleLine> getLines();

    String getText();
}
