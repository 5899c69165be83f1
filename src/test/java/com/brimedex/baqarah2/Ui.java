package com.brimedex.baqarah2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Test helpers: start the app as the launcher does, find views by their text, touch and wait. */
public final class Ui {
    /** The activity that the manifest's launcher entry names, created, started and shown. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup();
    }

    /** The first shown view under root whose text is t, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, String t) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && t.contentEquals(((TextView) root).getText())) return (T) root;
        if (root instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) root).getChildCount(); k++) {
            View v = find(((ViewGroup) root).getChildAt(k), t); if (v != null) return (T) v; }
        return null;
    }
    public static View screen(Activity a) { return a.getWindow().getDecorView(); }
    public static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }
    public static void click(View root, String t) { View v = find(root, t); if (v == null) throw new AssertionError("no " + t); v.performClick(); idle(); }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    public static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Sends a one-finger event at (x, y), ms after now, to v. */
    public static void touch(View v, int action, float x, float y, long ms) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t + ms, action, x, y, 0);
        v.dispatchTouchEvent(e); e.recycle();
    }
    public static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y, 0); touch(v, MotionEvent.ACTION_UP, x, y, 50); later(400);
    }
}
