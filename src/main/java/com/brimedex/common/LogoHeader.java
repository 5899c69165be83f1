/*
 * Builds a horizontal right-to-left header bar holding a logo and the app's label. Colours come
 * from an optional asset file of hex key=value lines, with black and gold as defaults. The label
 * uses the first font asset that loads. Every asset load is optional and a failure keeps the
 * default. The last bar built is kept in a static field, by a weak reference that lets its activity
 * be freed, so that setVisible can show or hide it; before make is called, setVisible does nothing.
 */
package com.brimedex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public final class LogoHeader {
    private static WeakReference<View> sBar;

    public static LinearLayout make(Context a) {
        float d = a.getResources().getDisplayMetrics().density;
        int bg = 0xFF000000, fg = 0xFFD4AF37;
        try (InputStream is = a.getAssets().open("logo_header.cfg");
             BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            String l;
            while ((l = br.readLine()) != null) {
                // Lines with no '=' or with '=' as their first character are skipped.
                l = l.trim(); int eq = l.indexOf('='); if (eq <= 0) continue;
                String k = l.substring(0, eq).trim();
                // The value is read as hex and forced fully opaque, so "bg=1A1A1A" gives
                // 0xFF1A1A1A; a value that fails to parse ends reading, and colours read before it
                // are kept.
                int v = (int) (0xFF000000L | Long.parseLong(l.substring(eq + 1).trim(), 16));
                // Keys other than bg and fg are ignored, and a repeated key takes its last value.
                if (k.equals("bg")) bg = v; else if (k.equals("fg")) fg = v;
            }
        } catch (Throwable ignored) {}
        String app = ""; try { app = String.valueOf(a.getApplicationInfo().loadLabel(a.getPackageManager())); } catch (Throwable ig) {}
        String[] fonts = {"arabic.ttf", "naskh.ttf"}; Typeface tf = null;
        // The loop stops at the first font that loads; if none loads, the text keeps the default
        // typeface.
        for (int i = 0; i < fonts.length && tf == null; i++) try { tf = Typeface.createFromAsset(a.getAssets(), fonts[i]); } catch (Throwable ig) {}
        int pad = (int) (8 * d);
        LinearLayout bar = new LinearLayout(a); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setBackgroundColor(bg); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); bar.setPadding(pad, (int) (4 * d), pad, (int) (4 * d));
        ImageView logo = new ImageView(a); int sz = (int) (64 * d); logo.setLayoutParams(new LinearLayout.LayoutParams(sz, sz)); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // If logo.png is missing or cannot be decoded, the image view stays empty but keeps its 64
        // dp square size.
        try (InputStream ls = a.getAssets().open("logo.png")) { Bitmap b = BitmapFactory.decodeStream(ls); if (b != null) logo.setImageBitmap(b); } catch (Throwable ig) {}
        bar.addView(logo);
        TextView t = new TextView(a); t.setText(app); t.setTextColor(fg); t.setTextSize(18); if (tf != null) t.setTypeface(tf);
        // Zero width with weight 1 makes the label take all the width the logo leaves.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); tlp.setMargins(pad, 0, 0, 0);
        bar.addView(t, tlp);
        // Each call replaces the stored bar, so setVisible affects only the most recently made
        // header.
        sBar = new WeakReference<>(bar); return bar;
    }

    /** Shows or hides the most recently made header bar. */
    public static void setVisible(boolean v) { View b = sBar != null ? sBar.get() : null; if (b != null) b.setVisibility(v ? View.VISIBLE : View.GONE); }
}
