/*
 * Event carrying a string notification name, set through setNotiEvent.
 */
package com.neo.mobile.onegram.event;

public class VideoNotiEvent {

    public String notiEvent;

    public void setNotiEvent(String event) {
        notiEvent = event;
    }
}
