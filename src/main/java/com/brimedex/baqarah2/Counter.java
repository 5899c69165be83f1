/*
 * Draws a page indicator button as a cream rounded card with a gold rim, showing the line "صفحة X
 * من" with the total page count in a shaded circle below it. The button's text is never displayed:
 * setText routes every text change into parse, which stores up to two numbers as page and total
 * and triggers a redraw. onDraw then rebuilds the whole picture from those two fields and the view
 * size.
 */
package com.brimedex.baqarah2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

/**
 * Page indicator button.
 * Draws one line "صفحة X من" and the total page count in a highlighted circle.
 * Text set on the button is parsed for the page and total numbers.
 */
public class Counter extends Button {
    final MainActivity act;
    int page = 1, total = 161;

    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint txt  = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Counter(MainActivity a) {
        super(a);
        this.act = a;
        setBackground(null); setAllCaps(false);
        setClickable(true); setFocusable(true);
        try { txt.setTypeface(Typeface.createFromAsset(a.getAssets(), "arabic.ttf")); }
        catch (Throwable ignored) {}
        fill.setStyle(Paint.Style.FILL);   fill.setColor(0xFFFFFCF2); // cream panel
        ring.setStyle(Paint.Style.STROKE); ring.setColor(0xFFC6A24A); // gold rim
        txt.setColor(MainActivity.TXT);
        txt.setTextAlign(Paint.Align.CENTER);
        txt.setFakeBoldText(true);
    }

    /**
     * Super is not called, so the button keeps no text of its own and only page and total change.
     */
    @Override public void setText(CharSequence t, TextView.BufferType b) { parse(t); }

    /** Extracts the first two integers in the text -> page and total. */
    void parse(CharSequence t) {
        if (t == null) return;
        String s = t.toString();
        // Only ASCII digits '0' to '9' count; any other character, including Arabic-Indic digits,
        // separates numbers. A digit run too long for an int wraps around silently.
        int[] n = new int[4]; int k = 0, i = 0;
        while (i < s.length() && k < 4) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                int v = 0;
                while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9')
                    v = v * 10 + (s.charAt(i++) - '0');
                n[k++] = v;
            } else i++;
        }
        // With fewer than two numbers the missing field keeps its old value; for example, "7" sets
        // page to 7 and leaves total unchanged.
        if (k >= 1) page  = n[0];
        if (k >= 2) total = n[1];
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight(), r = 16f * d;
        // Card background.
        fill.setColor(0xFFFFFCF2);
        // The fill colour is reset above because the same paint is recoloured for the circle later
        // in each draw.
        c.drawRoundRect(new RectF(0, 0, w, h), r, r, fill);
        ring.setStrokeWidth(Math.max(1f, 1.2f * d));
        // The rim is inset by 0.6 dp, half the 1.2 dp stroke, so the stroke is not clipped at the
        // view edges.
        c.drawRoundRect(new RectF(0.6f * d, 0.6f * d, w - 0.6f * d, h - 0.6f * d), r, r, ring);

        // Line 1: "صفحة X من"
        txt.setColor(MainActivity.TXT);
        txt.setTextSize(14f * d);
        float cx = w / 2f;
        c.drawText("صفحة " + page + " من", cx, h * 0.40f, txt);

        // Line 2: total inside a small highlighted circle.
        float cr = Math.min(w * 0.34f, h * 0.28f);
        fill.setColor(0xFFEFE4C6); // slightly darker circle background
        float cy = h * 0.70f;
        c.drawCircle(cx, cy, cr, fill);
        // Number inside the circle (centered)
        txt.setColor(MainActivity.GOLD);
        txt.setTextSize(cr * 1.25f);
        c.drawText(String.valueOf(total), cx, cy + cr * 0.45f, txt);
    }
}
