/*
 * Starts the app through its launcher entry, prints the text of each visible view (for the page
 * counter, its parsed page and total), then draws the whole window into an ARGB bitmap and saves
 * it as target/screen.png. The target directory must already exist, or the FileOutputStream fails.
 */
package com.brimedex.baqarah2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as its launcher does, prints the screen's texts and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        View root = Ui.screen(Ui.launch().get());
        print(root);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: target/screen.png");
    }

    static void print(View v) {
        // A hidden view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Counter is checked before TextView, so a counter prints its parsed fields and not its
        // raw text.
        if (v instanceof Counter) System.out.println("صفحة " + ((Counter) v).page + " من " + ((Counter) v).total);
        else if (v instanceof TextView) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) print(((ViewGroup) v).getChildAt(k));
    }
}
