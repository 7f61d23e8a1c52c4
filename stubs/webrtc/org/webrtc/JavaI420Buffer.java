// Stands in for WebRTC's Android library (org.webrtc), which cannot run on this JVM: only the members
// this project calls, with the real signatures.
package org.webrtc;

/** A frame buffer of the given size; its pixels are not kept (video does nothing). */
public class JavaI420Buffer implements VideoFrame.Buffer {
    private final int width;
    private final int height;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void retain() {
    }

    @Override
    public void release() {
    }
}
