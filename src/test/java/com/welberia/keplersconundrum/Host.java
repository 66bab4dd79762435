package com.welberia.keplersconundrum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;

/** Does Android's part that Robolectric leaves out: the panel's surface, frames and touches. */
final class Host {

    /**
     * Creates the panel's surface as Android does when it appears, draws the screen through the
     * view tree frame by frame, then destroys the surface, which stops the panel's thread.
     */
    static Bitmap frames(Activity activity, SurfaceView panel, int count) {
        for (SurfaceHolder.Callback callback : shadowOf(panel).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(panel.getHolder());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            for (int frame = 0; frame < count; frame++) {
                screen.draw(new Canvas(shot));
            }
        } finally {
            for (SurfaceHolder.Callback callback : shadowOf(panel).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceDestroyed(panel.getHolder());
            }
        }
        ShadowLooper.idleMainLooper();
        return shot;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Touch down at one point, move to another and lift there. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }
}
