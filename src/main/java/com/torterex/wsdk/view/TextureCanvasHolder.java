/*
 * Wraps a TextureView as a canvas holder whose readiness follows the view's availability. The
 * constructor hands this holder to a TextureSurfaceListener. A listener added while the view is
 * available gets an immediate onSurfaceChanged with the stored surface and size. releaseSurface
 * frees and clears that stored surface.
 */
package com.torterex.wsdk.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.OnSurfaceStatusChangedListener;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class TextureCanvasHolder implements ICanvasHolder {
    public static final String TAG = TextureCanvasHolder.class.getSimpleName();
    private TextureView textureView;
    OnSurfaceStatusChangedListener surfaceListener;
    Surface surface;
    Object surfaceLock;
    int surfaceWidth;
    int surfaceHeight;

    /**
     * Shared placeholder whose callbacks do nothing, so calls on surfaceListener never need a null
     * check.
     */
    private static OnSurfaceStatusChangedListener noOpListener = new OnSurfaceStatusChangedListener() {

        @Override
        public void onSurfaceChanged(Surface s, int width, int height) {
            //Do Nothing
        }

        @Override
        public void onSurfaceDestroyed() {
            //Do Nothing
        }
    };

    /**
     * Listens to the texture view's surface texture from construction on.
     */
    TextureCanvasHolder(TextureView textureView) {
        this.textureView = textureView;
        this.surfaceLock = new Object();
        // Set before the texture listener is attached, so surfaceListener is never null.
        this.surfaceListener = noOpListener;
        textureView.setSurfaceTextureListener(new TextureSurfaceListener(this));
    }

    @Override
    public View getView() {
        return textureView;
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void addSurfaceStatusListener(OnSurfaceStatusChangedListener listener) {
        // A null argument installs the no-op listener. Any previously added listener is replaced,
        // not kept alongside.
        this.surfaceListener = listener==null? noOpListener: listener;
        //if surface already available tell it becomes available right away

        if (isSurfaceReady()) {
            surfaceListener.onSurfaceChanged(surface, surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public boolean isSurfaceReady() {
        // Readiness is read from the view itself, not from whether the surface field is non-null.
        return textureView.isAvailable();
    }

    final void releaseSurface(){
        if (surface != null) {
            Log.debug(TAG, "mSurface.release");
            surface.release();
            // Clearing the field after release makes a second releaseSurface call do nothing.
            surface = null;
        }

    }
}
