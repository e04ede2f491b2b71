/*
 * Mirrors a TextureView's SurfaceTexture lifecycle into a TextureCanvasHolder. It wraps each new
 * texture in a Surface, keeps the holder's size fields current, and forwards creation and
 * destruction to the holder's surfaceListener. All state lives in the holder, whose fields this
 * listener writes directly; only the available callback holds surfaceLock.
 */
package com.torterex.wsdk.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.torterex.common.Log;

class TextureSurfaceListener implements TextureView.SurfaceTextureListener {
   TextureCanvasHolder canvasHolder;
   public TextureSurfaceListener(TextureCanvasHolder canvasHolder){
        this.canvasHolder = canvasHolder;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Only the stored size changes here; surfaceListener hears of a new size only through
        // onSurfaceTextureAvailable.
        canvasHolder.surfaceWidth = width;
        canvasHolder.surfaceHeight = height;

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.debug(TextureCanvasHolder.TAG, "onSurfaceTextureDestroyed");
        // The size drops to zero before the listener is told, so during onSurfaceDestroyed the
        // holder shows 0 x 0.
        canvasHolder.surfaceWidth = 0;
        canvasHolder.surfaceHeight = 0;
        // The listener is told before the Surface is released, so it can stop drawing first.
        canvasHolder.surfaceListener.onSurfaceDestroyed();
        canvasHolder.releaseSurface();
        // Returning true leaves release of the SurfaceTexture to the TextureView.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Under surfaceLock, the release, the new Surface and the size update form one step for
        // any code holding the same lock.
        synchronized (canvasHolder.surfaceLock){
            Log.debug(TextureCanvasHolder.TAG, 	"onSurfaceTextureAvailable holder,w/h, " + this.toString() + "," + width + "," + height);
            // Any Surface from an earlier texture is released before the new one is wrapped.
            canvasHolder.releaseSurface();

            canvasHolder.surface = new Surface(surface);
            // Width and height are stored after this callback, so during it the holder's fields
            // still hold the old size.
            canvasHolder.surfaceListener.onSurfaceChanged(canvasHolder.surface,width,height);
            canvasHolder.surfaceWidth = width;
            canvasHolder.surfaceHeight = height;
        }
    }

    /**
     * Nothing is done for each drawn frame.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        
    }
}
