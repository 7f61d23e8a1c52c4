/*
 * Draws a full-surface background, a centered start logo with a footer image, or a small corner
 * logo over a GL surface through a webrtc GlRectDrawer. The constructor starts loading the logo
 * and footer bitmaps. Once they arrive, initGl runs on the GL thread with the surface size and
 * creates the drawer, flip matrix and background texture. initLogo and initFooter then compute
 * pixel rectangles from that size and upload textures, so they must follow initGl. drawBg and
 * drawLogo draw each frame and do nothing until their textures exist; release frees the GL objects
 * and recycles both bitmaps.
 */
package com.evvirex.lib_sr.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.request.BitmapLoader;
import com.evvirex.lib_sr.unit.EglUtils;

import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;

public final class WMRender {
    private static final String TAG = "WMRender";
    /**
     * Static flag shared by all instances; drawLogo reads it only in corner mode, where false
     * hides the corner logo.
     */
    private static boolean renderWM = false;
    /**
     * Fallback background used by initGl when CloudlarkManager has no loading background; it is
     * read only inside initGl, so setting it later takes effect at the next initGl.
     */
    private static Bitmap bgBitmap = null;
    private static float SCALE_X_015 = 0.15f;
    private Bitmap logoBitmap = null;
    private Bitmap footerBitmap = null;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private int logoTexture = 0;
    private int footerTexture = 0;
    private int bgTexture = 0;
    private int textureTarget = GLES20.GL_TEXTURE_2D;
    private GlRectDrawer drawer = null;
    /**
     * Selects the layout in drawLogo: true draws only the logo in the corner rectangle, false
     * draws it centered with the footer in the corner rectangle.
     */
    private boolean isCorner = false;

    /**
     * Centered logo rectangle set by resizeLogo; x and y are the lower-left corner of the viewport
     * passed to drawRgb.
     */
    private int centerX = 0;
    private int centerY = 0;
    private int centerWidth = 0;
    private int centerHeight = 0;
    /**
     * Set by resizeFooter from the footer bitmap size; both the footer and the corner logo are
     * drawn into it, so the corner logo takes the footer's size and stays 0x0 until resizeFooter
     * has run.
     */
    private int cornerX = 0;
    private int cornerY = 0;
    private int cornerWidth = 0;
    private int cornerHeight = 0;

    private final Matrix drawMatrix = new Matrix();


    public WMRender() {
        // On success the callback sets the bitmap field; on failure it stays null, so initLogo and
        // initFooter log and return. These loads run only here, so a released instance cannot get
        // its bitmaps back.
        BitmapLoader startLogoLoader = new BitmapLoader(BitmapLoader.IMAGE_START_LOGO);
        startLogoLoader.getBitmap(new BitmapLoader.Callback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                Log.d(TAG, "load start logo success.");
                logoBitmap = bitmap;
            }

            @Override
            public void onFail(String msg) {
                Log.e(TAG, "load start logo failed." + msg);
                logoBitmap = null;
            }
        });

        BitmapLoader footerLogoLoader = new BitmapLoader(BitmapLoader.IMAGE_FOOTER_LOGO);
        footerLogoLoader.getBitmap(new BitmapLoader.Callback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                Log.d(TAG, "footer logo success");
                footerBitmap = bitmap;
            }

            @Override
            public void onFail(String msg) {
                Log.d(TAG, "footer logo failed." + msg);
                footerBitmap = null;
            }
        });
    }

    public static void SetBgBitmap(Bitmap bitmap) {
        bgBitmap = bitmap;
    }

    public static void SetRenderWM(boolean set) {
        renderWM = set;
    }

    public static boolean isRenderWM() {
        return renderWM;
    }

    /**
     * Stretches the background texture over the rectangle (0, 0, width, height); the size comes
     * from the caller, not from the stored surface size.
     */
    public void drawBg(int width, int height) {
        if (drawer == null || bgTexture == 0) {
            Log.w(TAG, "draw bg without inited " + drawer + " " + bgTexture);
            return;
        }
        try {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_CULL_FACE);

            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

            // Standard alpha blending, so transparent pixels of the image let what was drawn
            // before show through.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            float[] matrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(drawMatrix);
            drawer.drawRgb(bgTexture, matrix, width, height, 0, 0,
                    width, height);
        } catch (Exception ex) {
            Log.d(TAG, "draw failed " + ex.getMessage());
        }
    }

    public void drawLogo() {
        if (drawer == null || logoTexture == 0) {
            Log.w(TAG, "draw logo without inited");
            return;
        }

        try {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_CULL_FACE);

            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            float[] matrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(drawMatrix);
            // In corner mode the footer is never drawn, and the logo is drawn only while the
            // static renderWM is true.
            if (isCorner) {
                if (renderWM) {
                    drawer.drawRgb(logoTexture, matrix, cornerWidth, cornerHeight, cornerX, cornerY,
                            cornerWidth, cornerHeight);
                }
            } else {
                drawer.drawRgb(logoTexture, matrix, centerWidth, centerHeight, centerX, centerY,
                        centerWidth, centerHeight);
                // The footer is optional in center mode; footerTexture stays 0 when its bitmap
                // never loaded or initFooter was not called.
                if (footerTexture != 0) {
                    drawer.drawRgb(footerTexture, matrix, cornerWidth, cornerHeight, cornerX, cornerY,
                            cornerWidth, cornerHeight);
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "draw failed " + ex.getMessage());
        }
    }

    /**
     * Must run on the GL thread with a current context, and bitmap must be non-null. textureTarget is
     * used as the target for texImage2D and glTexParameteri. Callers pass the textureTarget field,
     * which is GL_TEXTURE_2D.
     */
    public int genTexture(Bitmap bitmap, int textureTarget) {
        int id = EglUtils.generateTexture(textureTarget);
        // Binding always uses GL_TEXTURE_2D, so the upload and parameter calls only reach this
        // texture when textureTarget is GL_TEXTURE_2D.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);

        GLUtils.texImage2D(textureTarget, 0, bitmap, 0);

        // Clamp-to-edge wrapping with non-mipmap filters keeps a level-0-only texture complete in
        // OpenGL ES 2.0 even when the bitmap size is not a power of two.
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return id;
    }

    /**
     * 在opengl线程中初始化footer
     */
    public void initFooter() {
        // Before the asynchronous footer load finishes this returns with footerTexture still 0, so
        // the call has to be repeated later.
        if (footerBitmap == null) {
            Log.e(TAG, "footer bitmap not found");
            return;
        }
        try {
            Log.d(TAG, "init footer mark " + footerBitmap.getWidth() + " " + footerBitmap.getHeight()
                    + " " + surfaceWidth + " " + surfaceHeight);
            // Uses surfaceWidth, which only initGl sets; called earlier, a 200 px footer gets
            // cornerX 0 - 200 - 50 = -250.
            resizeFooter();

            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // A failure is only printed and footerTexture keeps its previous value.
            footerTexture = genTexture(footerBitmap, textureTarget);
            Log.d(TAG, "footer mark init gl finished.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each call records the surface size and rebuilds the drawer and background texture but keeps
     * logo and footer textures; after a size change resizeLogo and resizeFooter must be called
     * again, since they are not rerun here.
     */
    public void initGl(int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;

        // A new drawer is created on every call, after the earlier one and its background texture
        // are released. It needs the GL context current on this thread.
        releaseDrawerAndBg();
        drawer = new GlRectDrawer();

        // Builds T(0.5)·S(1,-1)·T(-0.5), which maps texture y to 1-y (0 becomes 1, 0.25 becomes
        // 0.75) and keeps x, flipping the image vertically about its center.
        drawMatrix.reset();
        drawMatrix.preTranslate(0.5f, 0.5f);
        drawMatrix.preScale(1f, -1f);
        drawMatrix.preTranslate(-0.5f, -0.5f);

        // The loading background from CloudlarkManager takes precedence over the static bgBitmap.
        // With neither, bgTexture stays 0 and drawBg does nothing.
        Bitmap back = CloudlarkManager.getLoadingBgBitmap() != null ? CloudlarkManager.getLoadingBgBitmap() : bgBitmap;
        if (back != null) {
            try {
                // A failed upload leaves bgTexture at 0, so drawBg only logs a warning each frame.
                bgTexture = genTexture(back, textureTarget);
                Log.d(TAG, "init bg finish." + bgTexture);
            } catch (Exception e) {
                Log.d(TAG, "init bg failed.");
                e.printStackTrace();
            }
        }
    }

    /**
     * 在opengl线程中初始化界面
     */
    public void initLogo() {
        // Returns without effect until the logo load has finished; isLogoBitemapReady tells the
        // caller when a retry can succeed.
        if (logoBitmap == null) {
            Log.e(TAG, "img source not found.");
            return;
        }
        try {
            Log.d(TAG, "init water mark " + logoBitmap.getWidth() + " " + logoBitmap.getHeight()
                    + " " + surfaceWidth + " " + surfaceHeight);
            resizeLogo();

            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            logoTexture = genTexture(logoBitmap, textureTarget);
            Log.d(TAG, "wm init gl finished.");
        } catch (Exception ex) {
            Log.e(TAG, "wm init gl failed " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public boolean isCorner() {
        return isCorner;
    }

    public boolean isFooterBitmapReady() {
        return footerBitmap != null;
    }

    public boolean isFooterInited() {
        return drawer != null && footerTexture != 0;
    }

    public boolean isLogoBitemapReady() {
        return logoBitmap != null;
    }

    public boolean isLogoInited() {
        return drawer != null && logoTexture != 0;
    }

    /**
     * Deletes GL objects, so it belongs on the GL thread with the context current; afterwards both
     * bitmaps are null, so initLogo and initFooter can no longer succeed on this instance.
     */
    public void release() {
        releaseDrawerAndBg();
        if (logoTexture != 0) {
            Log.v(TAG, "release logo texture");
            EglUtils.releseTexture(logoTexture);
            logoTexture = 0;
        }
        if (footerTexture != 0) {
            Log.v(TAG, "release footer texture");
            EglUtils.releseTexture(footerTexture);
            footerTexture = 0;
        }
        if (logoBitmap != null) {
            Log.v(TAG, "release logo bit map " + logoBitmap.getWidth() + " " + logoBitmap.getHeight());
            logoBitmap.recycle();
            logoBitmap = null;
        }
        if (footerBitmap != null) {
            Log.v(TAG, "release footer bitmap " + footerBitmap.getWidth() + " " + footerBitmap.getHeight());
            footerBitmap.recycle();
            footerBitmap = null;
        }
    }

    /**
     * Shared by initGl and release; logo and footer textures are not touched here, so they survive
     * a new initGl.
     */
    private void releaseDrawerAndBg() {
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (bgTexture != 0) {
            EglUtils.releseTexture(bgTexture);
            bgTexture = 0;
        }
    }

    /**
     * Example: a 200x40 footer on a 1920x1080 surface gives cornerX 1920 - 200 - 50 = 1670 and
     * cornerY 40 + 10 = 50, placing it 50 px from the right edge with its lower edge 50 px above
     * the bottom.
     */
    public void resizeFooter() {
        if (footerBitmap == null) {
            return;
        }
        int w = footerBitmap.getWidth();
        int h = footerBitmap.getHeight();

        cornerWidth = w;
        cornerHeight = h;
        cornerX = surfaceWidth - cornerWidth - 50;
        cornerY = cornerHeight + 10;
    }

    /**
     * Example: a 400x200 logo on 1920x1080 gives centerX 960 - 200 = 760 and centerY 540 - 100 =
     * 440; integer division rounds odd sizes down, so a 401 px wide logo also gets 760.
     */
    public void resizeLogo() {
        if (logoBitmap == null) {
            return;
        }
        int w = logoBitmap.getWidth();
        int h = logoBitmap.getHeight();

        centerWidth = w;
        centerHeight = h;
        centerX = surfaceWidth / 2 - w / 2;
        centerY = surfaceHeight / 2 - h / 2;
    }

    /**
     * Only changes the layout drawLogo chooses; no rectangle is recomputed.
     */
    public void setIsCorner(boolean isCorner) {
        this.isCorner = isCorner;
    }
}
