/*
 * A base cue that holds an id, start and end time codes and a list of lines, for the
 * format-specific cue types. getText joins each line's toString output and removes the final
 * character, and toString returns the same text.
 */
package fr.ixledor.subtitle.base;

import fr.ixledor.subtitle.model.SubtitleCue;
import fr.ixledor.subtitle.model.SubtitleLine;
import fr.ixledor.subtitle.util.SubtitleTimeCode;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSubtitleCue implements SubtitleCue {

    private String id;
    private SubtitleTimeCode startTime;
    private SubtitleTimeCode endTime;
    private List<SubtitleLine> lines;

    /**
     * Copies the source cue's line list, so addLine here leaves the source unchanged. The id and
     * time codes are the same references as in the source.
     */
    protected BaseSubtitleCue(SubtitleCue cue) {
        id = cue.getId();
        startTime = cue.getStartTime();
        endTime = cue.getEndTime();
        lines = new ArrayList<>(cue.getLines());
    }

    /**
     * Leaves the id and both times null until the setters run. The line list starts empty so that
     * addLine works.
     */
    protected BaseSubtitleCue() {
        lines = new ArrayList<>();
    }

    protected BaseSubtitleCue(SubtitleTimeCode startTime, SubtitleTimeCode endTime) {
        lines = new ArrayList<>();
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Keeps the caller's list rather than a copy, so addLine changes that list. A null list makes
     * addLine and getText throw.
     */
    protected BaseSubtitleCue(SubtitleTimeCode startTime, SubtitleTimeCode endTime, List<SubtitleLine> lines) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.lines = lines;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public SubtitleTimeCode getStartTime() {
        return startTime;
    }

    public void setStartTime(SubtitleTimeCode startTime) {
        this.startTime = startTime;
    }

    @Override
    public SubtitleTimeCode getEndTime() {
        return endTime;
    }

    public void setEndTime(SubtitleTimeCode endTime) {
        this.endTime = endTime;
    }

    @Override
    public List<SubtitleLine> getLines() {
        return lines;
    }

    public void setLines(List<SubtitleLine> lines) {
        this.lines = lines;
    }

    public void addLine(SubtitleLine line) {
        lines.add(line);
    }

    /**
     * Shifts start and end by the same offset, so both times must already be set.
     */
    public void subtractTime(SubtitleTimeCode tc) {
        setStartTime(getStartTime().subtract(tc));
        setEndTime(getEndTime().subtract(tc));
    }

    @Override
    public String getText() {
        String txt = "";
        for (int i = 0; i < lines.size(); i++) {
            txt += lines.get(i).toString();
        }
        // drop the trailing character after the last line
        if (txt.isEmpty())
            return txt;
        // For example, two lines whose toString values are "Hi|" and "Bye|" join to "Hi|Bye|" and
        // become "Hi|Bye".
        txt = txt.substring(0, txt.length() - 1);
        return txt;
    }

    @Override
    public String toString() {
        return getText();
    }
}
