package fr.ixledor.subtitle.base;

import fr.ixledor.subtitle.model.SubtitleCue;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed subtitle file: its cues in file order.
 */
public class BaseSubtitleObject {
    private final List<SubtitleCue> cues = new ArrayList<>();

    public List<SubtitleCue> getCues() {
        return cues;
    }

    public void addCue(SubtitleCue cue) {
        cues.add(cue);
    }
}
