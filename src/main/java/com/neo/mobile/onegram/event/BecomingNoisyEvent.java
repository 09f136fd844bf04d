/*
 * Event holding a media type integer, set after construction through setType.
 */
package com.neo.mobile.onegram.event;

public class BecomingNoisyEvent {

    public int mediaType;

    public void setType(int type) {
        mediaType = type;
    }
}
