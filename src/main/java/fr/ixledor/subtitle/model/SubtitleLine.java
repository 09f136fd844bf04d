package fr.ixledor.subtitle.model;

/**
 * One line of cue text. toString() ends with one line break, which BaseSubtitleCue.getText
 * drops after the last line.
 */
public class SubtitleLine {
    private final String text;

    public SubtitleLine(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text + "\n";
    }
}
