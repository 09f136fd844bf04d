/*
 * Event wrapping a single focus-change value passed to its constructor.
 */
package com.neo.mobile.onegram.event;

public class FocusChangeEvent {
    public int focusChange;

    public FocusChangeEvent(int focusChange) {
        this.focusChange = focusChange;
    }
}
