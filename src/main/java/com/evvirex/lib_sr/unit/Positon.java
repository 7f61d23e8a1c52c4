/*
 * Stores an integer point (x, y) with a second pair (rx, ry) and scale factors for each axis. The
 * getScaled* getters multiply by the scale and round. getScaledAbsPosition maps a position from
 * one size to another, and a negative x or y marks the position as invalid.
 */
package com.evvirex.lib_sr.unit;

public class Positon {
    private int x;
    private int y;
    /**
     * Defaults to 0 when the two-argument constructor is used.
     */
    private int rx=0;
    private int ry=0;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    public Positon(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Positon(int x, int y, int rx, int ry) {
        this.x = x;
        this.y = y;
        this.rx = rx;
        this.ry = ry;
    }

    public static Positon createInValidPosition() {
        // Uses -1, -1 so that isValid returns false.
        return new Positon(-1, -1);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }


    public int getRx() {
        return rx;
    }

    public int getRy() {
        return ry;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public boolean isValid() {
        // Only x and y are checked; rx and ry may be negative.
        return x >= 0 && y >= 0;
    }


    public int getScaledX() {
        // Rounds to the nearest int; for example, x=3 with scaleX=1.5 gives 4.5, which rounds to
        // 5.
        return Math.round(x*scaleX);
    }

    public int getScaledY() {
        return Math.round(y*scaleY);
    }

    public int getScaledRx() {
        return Math.round(rx*scaleX);
    }

    public int getScaledRy() {
        return Math.round(ry*scaleY);
    }


    public void setScale(float scaleX,float scaleY){
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public static Positon getScaledAbsPosition(Positon position, float srcWidth, float srcHeight, float dstWidth, float dstHeight) {
        // The ratio is src/dst; for example, src width 1920 and dst width 960 give 2.0, so x=100
        // becomes 200. A zero dst gives Infinity, which the int cast turns into Integer.MAX_VALUE.
        float scaleX = srcWidth/dstWidth;
        float scaleY = srcHeight/dstHeight;
        // The cast truncates toward zero, unlike the rounding done in the getScaled* getters.
        int x = (int) (position.getX() * scaleX);
        int y = (int) (position.getY() * scaleY);
        int rx = (int) (position.getRx() * scaleX);
        int ry = (int) (position.getRy() * scaleY);
        Positon scaled = new Positon(x,y,rx,ry);
        // Because the ratio is stored as well, calling getScaledX on the result applies it a
        // second time.
        scaled.setScale(scaleX,scaleY);
        return scaled;
    }
}
