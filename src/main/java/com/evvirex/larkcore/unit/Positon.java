package com.evvirex.larkcore.unit;

/**
 * Raw x, y, rx and ry stay unscaled. The getScaled* methods apply scaleX and scaleY when read,
 * rounding to nearest. Example: x=3, scaleX=1.5 gives 4.5, which rounds to 5.
 */
public class Positon {
    public int x;
    public int y;
    public int rx = 0;
    public int ry = 0;
    public float scaleX = 1;
    public float scaleY = 1;
    public Positon(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * (-1,-1) fails isValid(), since both coordinates must be >= 0.
     */
    public static Positon createInValidPosition() {
        return new Positon(-1,-1);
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

    public int getScaledRx() {
        return Math.round(rx*scaleX);
    }

    public int getScaledRy() {
        return Math.round(ry*scaleY);
    }

    public int getScaledX() {
        return Math.round(x*scaleX);
    }

    public int getScaledY() {
        return Math.round(y*scaleY);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     *
     * @param oldPos
     * @param newWidth 变化后的尺寸
     * @param newHeight
     * @param oldWidth 变化前的尺寸
     * @param oldHeight
     * @return 相对尺寸不变的新Positon
     */
    public static Positon getScaledAbsPosition(Positon oldPos, float newWidth, float newHeight, float oldWidth, float oldHeight){
        // The casts truncate toward zero instead of rounding. Example: 100 to 150 wide gives
        // scaleX=1.5, and x=3 becomes 4.
        int newX,newY;
        int newRx,newRy;
        // A zero old size yields Infinity or NaN. Casting those to int gives Integer.MAX_VALUE or
        // 0.
        float scaleX = newWidth/oldWidth;
        float scaleY = newHeight/oldHeight;
        newX = (int) (oldPos.getX()*scaleX);
        newY = (int) (oldPos.getY()*scaleY);
        newRx = (int)(oldPos.getRx() *scaleX);
        newRy = (int)(oldPos.getRy() *scaleY);
        // The result holds the scaled values themselves, so its own scale stays 1.
        return new Positon(newX,newY,newRx,newRy);
    }

    /**
     * Zero counts as valid. Only negative values are invalid.
     */
    public boolean isValid() {
        return this.x >= 0 && this.y >= 0;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public Positon(int x, int y, int rx, int ry) {
        this.x = x;
        this.y = y;
        this.rx = rx;
        this.ry = ry;
    }
}
