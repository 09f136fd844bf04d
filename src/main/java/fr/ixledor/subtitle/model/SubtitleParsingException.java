/*
 * Signals subtitle input, or a time code, that breaks its format.
 */
package fr.ixledor.subtitle.model;

public class SubtitleParsingException extends Exception {
    public SubtitleParsingException(String message) {
        super(message);
    }
}
