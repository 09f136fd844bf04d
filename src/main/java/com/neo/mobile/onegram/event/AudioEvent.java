/*
 * Event object carrying a position and a finish flag that stays false until setFinish changes it.
 */
package com.neo.mobile.onegram.event;

public class AudioEvent {
    public boolean isFinish=false;
    int pos;
    public AudioEvent(int pos){
        this.pos = pos;
    }
    public void setFinish(boolean flag){
        isFinish = flag;
    }

    public int getPos() {
        return pos;
    }
}
