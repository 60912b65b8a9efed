// Stand-in for the phone's Nokia sound API: a device that plays nothing, but keeps
// a sound playing for as long as its data lasts (one byte a tick of 20 ms).
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final int length;
    private long endMillis;

    public Sound(byte[] data, int type) {
        length = data.length;
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
        endMillis = System.currentTimeMillis() + length * 20L;
    }

    public void stop() {
        endMillis = 0;
    }

    public int getState() {
        return System.currentTimeMillis() < endMillis ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
