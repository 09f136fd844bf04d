/*
 * A plain holder for one cue's text and its start and end times.
 */
package fr.ixledor.subtitle;

public class SubTitleItem {
    public String text;
    public long stTime;
    public long edTime;
}
