// Stand-in for the phone's Nokia sound API: a device that plays nothing, but keeps
// a sound playing for as long as its data lasts (one byte a tick of 20 ms).
package com.nokia.mid.sound;

public class Sound {

    private final int length;
    private long endMillis;

    public Sound(byte[] data, int type) {
        length = data.length;
    }

    public void setGain(int gain) {
    }

    /**
     * loops is ignored: playing ends after one pass at 20 ms a byte, unlike the Nokia class, which
     * repeats.
     */
    public void play(int loops) {
        endMillis = System.currentTimeMillis() + length * 20L;
    }

    public void stop() {
        endMillis = 0;
    }

    // 0 while playing, 1 once stopped
    public int getState() {
        return System.currentTimeMillis() < endMillis ? 0 : 1;
    }
}
