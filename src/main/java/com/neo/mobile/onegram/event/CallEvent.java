/*
 * Event carrying a media type and a call state, both plain ints filled by setters.
 */
package com.neo.mobile.onegram.event;

public class CallEvent {
    public int mediaType;

    public int callState;

    public void setType(int type) {
        mediaType = type;
    }

    public void setCallState(int call_state) {
        callState = call_state;
    }
}
