/*
 * Robolectric tests that start the reader through its launcher entry and check page turning, the
 * page counter, zoom and pan, continuous scrolling with a bounded page cache, bookmarks,
 * auto-scroll, progress and streaks, and the header built from a settings asset. Most checks read
 * back the "baq" preferences (last, maxp, mkp, mkx, mky, streak, mode) or package-visible fields
 * of MainActivity. The helpers build touch streams with explicit event times, because the gestures
 * under test depend on speed and timing. settle and scroll pump both the main looper and the page
 * loader's looper, since Robolectric does not run them on its own.
 */
package com.brimedex.baqarah2;

import static com.brimedex.baqarah2.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * NATIVE graphics gives bitmaps real pixels, which the getPixel checks on pages and icons depend
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
    /**
     * The same preferences file the app writes, opened in private mode (0); within one test it
     * keeps its contents across several start() calls.
     */
    static SharedPreferences sp() { return RuntimeEnvironment.getApplication().getSharedPreferences("baq", 0); }
    /**
     * Each call creates a new activity from the saved preferences, which is how reopening the app
     * is tested.
     */
    static MainActivity start() throws Exception { return (MainActivity) launch().get(); }
    /**
     * later(100) lets the work posted by setPanel run before the caller inspects the layout.
     */
    static MainActivity withPanel() throws Exception { MainActivity a = start(); a.setPanel(true); later(100); return a; }
    /**
     * The counter's page is one-based while a.cur is a zero-based index, so cur 4 reads as page 5.
     */
    static int page(MainActivity a) { return ((Counter) a.label).page; }
    static String toasted() { return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString(); }
    /** Runs the main thread and the page loader until both are idle. */
    static void settle(MainActivity a) {
        // Three rounds, because a page load can go from the main thread to the loader and post its
        // result back; each round advances the main clock 100 ms and then drains the loader's
        // queue.
        for (int k = 0; k < 3; k++) { later(100); if (a.bgHandler != null) shadowOf(a.bgHandler.getLooper()).idle(); }
        later(100);
    }
    /** Scrolls the continuous view as a finger would; Robolectric draws no frame, so the scroll listeners are called here. */
    static void scroll(MainActivity a, int y) throws Exception {
        a.pagesScroll.scrollTo(0, y);
        // dispatchOnScrollChanged is not public, so it is called through reflection to reach the
        // registered scroll listeners.
        java.lang.reflect.Method m = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        m.setAccessible(true); m.invoke(a.pagesScroll.getViewTreeObserver()); settle(a);
    }
    /**
     * The four moves are spaced evenly in distance and time, so dx/ms sets the speed: 120 px in 40
     * ms is 3 px/ms, and 120 px in 1000 ms is 0.12 px/ms.
     */
    static void swipe(View v, float dx, long ms) {
        touch(v, MotionEvent.ACTION_DOWN, 100, 200, 0);
        for (int k = 1; k <= 4; k++) touch(v, MotionEvent.ACTION_MOVE, 100 + dx * k / 4, 200, ms * k / 4);
        touch(v, MotionEvent.ACTION_UP, 100 + dx, 200, ms);
    }

    /**
     * A first start shows index 0 (page 1 of 12), with the panel and header hidden and the streak
     * at 1; after go(4), a second start resumes at index 4 and draws a different bitmap.
     */
    @Test public void startOpensOnLastPageReadWithPanelHidden() throws Exception {
        MainActivity a = start();
        assertEquals(1, page(a)); assertEquals(12, ((Counter) a.label).total);
        assertEquals(View.GONE, a.panel.getVisibility());
        // Child 0 of rootLayout is the header bar, the same view the header tests inspect.
        assertEquals(View.GONE, a.rootLayout.getChildAt(0).getVisibility());
        assertEquals(300, a.pv.bmp.getWidth());
        // This sample is compared later to prove that the reopened activity draws another page.
        int firstPage = a.pv.bmp.getPixel(5, 5);
        assertNotNull(find(screen(a), "⇄"));
        assertEquals(1, sp().getInt("streak", 0));
        a.go(4);
        MainActivity b = start();
        assertEquals(4, b.cur); assertEquals(5, page(b)); assertNotEquals(firstPage, b.pv.bmp.getPixel(5, 5));
    }

    /**
     * maxp holds the highest index reached and does not drop when going back; next on the last
     * index and previous on index 0 leave the page unchanged.
     */
    @Test public void buttonsAndSwipesTurnPagesWithinBounds() throws Exception {
        MainActivity a = withPanel();
        View s = screen(a);
        click(s, "التالي"); click(s, "التالي");
        assertEquals(2, a.cur); assertEquals(3, page(a)); assertEquals(2, sp().getInt("last", -1)); assertEquals(2, sp().getInt("maxp", -1));
        click(s, "السابق");
        assertEquals(1, sp().getInt("last", -1)); assertEquals(2, sp().getInt("maxp", -1));
        // The first of these clicks jumps to index 0, so the previous click that follows must stay
        // at 0.
        click(s, "البداية"); click(s, "السابق");
        assertEquals(0, a.cur); assertEquals(0, sp().getInt("last", -1));
        a.go(11); click(s, "التالي");
        assertEquals(11, a.cur); assertEquals(12, page(a));
        a.setPanel(false); a.go(3);
        // Swipes go straight to the page view: a fast one to the right goes forward, a fast one to
        // the left goes back, and a slow one does nothing.
        swipe(a.pv, 120, 40);          // fast to the right: next
        assertEquals(4, a.cur);
        swipe(a.pv, -120, 40);         // fast to the left: previous
        assertEquals(3, a.cur);
        swipe(a.pv, 120, 1000);        // too slow
        assertEquals(3, a.cur);
    }

    /**
     * Only "7" moves the reader, to index 6; the blank entry, 13 (past the 12 pages) and 0 each
     * leave cur at 6.
     */
    @Test public void counterOpensGoToPageDialog() throws Exception {
        MainActivity a = withPanel();
        for (String typed : new String[]{"7", "", "13", "0"}) {
            a.label.performClick(); idle();
            ((EditText) find(dialog(), "")).setText(typed);
            click(dialog(), "اذهب");
            assertEquals(6, a.cur);
        }
        assertEquals(7, page(a));
    }

    /**
     * The first number becomes page and the second total, and a lone number changes only page. In
     * the third case the Arabic-Indic digit is not taken, so page and total come from 20 and 30. A
     * null text keeps page and leaves the text empty.
     */
    @Test public void counterParsesPageAndTotal() throws Exception {
        Counter c = (Counter) start().label;
        c.setText("صفحة 3 من 12"); assertEquals(3, c.page); assertEquals(12, c.total);
        c.setText("9"); assertEquals(9, c.page); assertEquals(12, c.total);
        c.setText("صفحة ٤ من 20 و 30"); assertEquals(20, c.page); assertEquals(30, c.total);
        c.setText(null); assertEquals(20, c.page);
        assertEquals("", c.getText().toString());
    }

    /**
     * A screen point maps to page coordinates as t + p * base() * zoom; the pan tests use this to
     * check the clamps and the anchored point.
     */
    @Test public void pinchZoomsOneToSixPanStaysInsideAndMiddleTapTogglesPanel() throws Exception {
        MainActivity a = start(); MainActivity.PageView p = a.pv;
        // Each pinch triples the gap between the fingers (100 to 300 px), so six of them would
        // give 729; a result of exactly 6 shows the cap.
        for (int n = 0; n < 6; n++) pinch(p, 100, 300);
        assertEquals(6f, p.zoom, 0.001f);
        float w = p.getWidth(), h = p.getHeight();
        // Offsets far larger than the content push tx and ty onto their limits: 0 at one end and
        // view size minus content size at the other.
        drag(p, 5000, 5000);
        assertEquals(0f, p.tx, 0.5f); assertEquals(0f, p.ty, 0.5f);
        drag(p, -9000, -9000);
        assertEquals(w - p.contentW(), p.tx, 0.5f); assertEquals(h - p.contentH(), p.ty, 0.5f);
        drag(p, 1000, 1500);
        // bx and by are the page coordinates under the view's centre, found by inverting t + p *
        // k.
        float k = p.base() * p.zoom, bx = (w / 2 - p.tx) / k, by = (h / 2 - p.ty) / k;
        tap(p, w / 2, h / 2);                               // the panel takes room: the point in the middle stays
        assertEquals(View.VISIBLE, a.panel.getVisibility()); assertTrue(p.getHeight() < h);
        // After the panel takes room, the same page point sits at the new centre to within 1 page
        // unit.
        assertEquals(bx, (w / 2 - p.tx) / k, 1f); assertEquals(by, (p.getHeight() / 2f - p.ty) / k, 1f);
        // A second middle tap hides the panel again, so the later taps start from a hidden panel.
        tap(p, w / 2, p.getHeight() / 2f);
        // Pinching from 300 to 100 px, one third each time, brings zoom down to its lower bound of
        // 1.
        for (int n = 0; n < 6; n++) pinch(p, 300, 100);
        assertEquals(1f, p.zoom, 0.001f);
        assertEquals(0f, p.tx, 0.5f);
        p.setBitmap(android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.RGB_565));
        assertEquals((h - p.contentH()) / 2f, p.ty, 0.5f);   // a short page is centred
        a.go(0);
        // At index 0 a tap near the left edge leaves the hidden panel hidden; only the middle tap
        // after it shows the panel.
        tap(p, 10, h / 2);
        assertEquals(View.GONE, a.panel.getVisibility());
        tap(p, w / 2, h / 2);
        assertEquals(View.VISIBLE, a.panel.getVisibility());
    }
    /**
     * A single large move with seconds between the events.
     */
    static void drag(View v, float dx, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, 160, 200, 0);
        touch(v, MotionEvent.ACTION_MOVE, 160 + dx, 200 + dy, 2000);
        touch(v, MotionEvent.ACTION_UP, 160 + dx, 200 + dy, 4000);
    }
    /**
     * Two fingers sit on the centre line and change their gap from 'from' to 'to' in five steps
     * over 130 ms. The first finger goes down, then the second, then the fingers move, then the
     * second lifts, then the first.
     */
    static void pinch(View v, float from, float to) {
        float c = v.getWidth() / 2f, y = v.getHeight() / 2f;
        two(v, MotionEvent.ACTION_DOWN, 1, c - from / 2, c + from / 2, y, 0);
        // The pointer index goes into the action's index bits, so the event says that pointer 1
        // went down or up.
        two(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, c - from / 2, c + from / 2, y, 10);
        for (int k = 1; k <= 5; k++) two(v, MotionEvent.ACTION_MOVE, 2, c - (from + (to - from) * k / 5) / 2, c + (from + (to - from) * k / 5) / 2, y, 10 + 20 * k);
        two(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, c - to / 2, c + to / 2, y, 130);
        two(v, MotionEvent.ACTION_UP, 1, c - to / 2, c + to / 2, y, 140);
    }
    /**
     * Builds one event with n pointers, ids 0 and 1, both at height y; the first is at x0 and the
     * second at x1.
     */
    static void two(View v, int action, int n, float x0, float x1, float y, long ms) {
        long t = android.os.SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int k = 0; k < n; k++) {
            pp[k] = new MotionEvent.PointerProperties(); pp[k].id = k; pp[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[k] = new MotionEvent.PointerCoords(); pc[k].x = k == 0 ? x0 : x1; pc[k].y = y; pc[k].pressure = 1; pc[k].size = 1;
        }
        // The arguments after the coordinates are meta state, button state, x and y precision 1,
        // then device, edge flags, source and flags all 0.
        MotionEvent e = MotionEvent.obtain(t, t + ms, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e); e.recycle();
    }

    @Test public void continuousModeKeepsPageLoadsAroundItAndFollowsScroll() throws Exception {
        ActivityController<?> c = launch(); MainActivity a = (MainActivity) c.get();
        // Switching mode replaces the activity, so a is read from the controller again before use.
        a.go(5); setMode(c, "العرض: صفحة صفحة");
        a = (MainActivity) c.get(); settle(a);
        assertEquals(1, sp().getInt("mode", 0)); assertNull(a.pv);
        assertEquals(5, a.cur); assertEquals(6, page(a));
        // One child per page, 12 in all, whether or not its bitmap is loaded.
        assertEquals(12, a.pagesCol.getChildCount());
        // At index 5 the pages from 3 to 7 are decoded, two on either side.
        for (int i = 3; i <= 7; i++) assertNotNull(a.pageCache[i]);
        scroll(a, a.pageViews[9].getTop());
        assertEquals(9, a.cur); assertEquals(10, page(a)); assertEquals(9, sp().getInt("last", -1));
        // decoded two pages either side, kept three away, released further
        for (int i = 0; i < 12; i++) assertEquals("page " + i, i >= 6, a.pageCache[i] != null);
        // Each page's height follows the 300 by 424 aspect ratio of the page bitmap.
        assertEquals(a.pageViews[0].getWidth() * 424 / 300, a.pageViews[0].getHeight());
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        settle(a);
        // Rotation does not recreate the activity: the controller still returns the same instance.
        assertSame(a, c.get());
        // In landscape the page width is 470, so the height is 470 * 424 / 300 = 664 in integer
        // division.
        assertEquals(470 * 424 / 300, a.pageH[0]);
        assertEquals(9, a.cur);
        setMode(c, "العرض: متصل");
        // The other mode button sets mode 0 and brings back the single page view.
        assertEquals(0, sp().getInt("mode", 1)); assertNotNull(((MainActivity) c.get()).pv);
    }

    @Test public void bookmarkIsSetFoundAndClearedInBothModes() throws Exception {
        ActivityController<?> c = launch(); MainActivity a = (MainActivity) c.get(); a.setPanel(true); later(100);
        View s = screen(a);
        click(s, "اذهب للعلامة");
        assertEquals("لا توجد علامة محفوظة", toasted());
        // The mark's page is stored as an index (3) and reported one-based in the toast.
        a.go(3); click(s, "علامة هنا");
        assertEquals(3, sp().getInt("mkp", -1)); assertEquals("تم وضع العلامة في صفحة 4", toasted());
        a.go(0); click(s, "اذهب للعلامة");
        assertEquals(3, a.cur);
        MainActivity.PageView p = a.pv; float k = p.base() * p.zoom;
        // The mark is stored as fractions of the 300 by 424 page, so its screen point is t +
        // fraction * size * k; a tap there clears it.
        tap(p, p.tx + sp().getFloat("mkx", 0) * 300 * k, p.ty + sp().getFloat("mky", 0) * 424 * k);
        assertEquals(-1, sp().getInt("mkp", -1)); assertEquals("تم مسح العلامة", toasted());
        // A double tap sets a mark where it lands: x fraction (80 - tx) / (300 * k).
        doubleTap(p, 80, 60);
        assertEquals(3, sp().getInt("mkp", -1)); assertEquals((80 - p.tx) / (300 * k), sp().getFloat("mkx", 0), 0.01f);
        // Holding a finger down for 1000 ms also places the mark at the touch point.
        touch(p, MotionEvent.ACTION_DOWN, 240, 60, 0); later(1000); touch(p, MotionEvent.ACTION_UP, 240, 60, 1000);
        assertEquals((240 - p.tx) / (300 * k), sp().getFloat("mkx", 0), 0.01f);

        setMode(c, "العرض: صفحة صفحة"); a = (MainActivity) c.get(); a.setPanel(true); settle(a);
        // Page index 6's top ends up 100 px below the top of the viewport.
        scroll(a, a.pageViews[6].getTop() - 100);
        doubleTap(a.pagesScroll, 80, 200);            // 100 px into page 7
        assertEquals(6, sp().getInt("mkp", -1)); assertEquals(100f / a.pageViews[6].getHeight(), sp().getFloat("mky", 0), 0.01f);
        scroll(a, 0);
        click(screen(a), "اذهب للعلامة");
        // The mark's on-screen y after going to it: the page top plus 100, minus the scroll. It is
        // expected at the vertical middle.
        int markY = a.pageViews[6].getTop() + 100 - a.pagesScroll.getScrollY();
        assertEquals(a.pagesScroll.getHeight() / 2, markY);
        tap(a.pagesScroll, 80, markY);
        assertEquals(-1, sp().getInt("mkp", -1));
    }
    /**
     * Two taps 100 ms apart; later(400) then lets pending tap timeouts run out before the caller
     * checks.
     */
    static void doubleTap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y, 0); touch(v, MotionEvent.ACTION_UP, x, y, 30);
        touch(v, MotionEvent.ACTION_DOWN, x, y, 100); touch(v, MotionEvent.ACTION_UP, x, y, 130); later(400);
    }

    /**
     * Before any mark is stored, markHit is false; the mark here sits at x 0.5, y 0 on index 2,
     * which is screen x 160 in single-page mode.
     */
    @Test public void markHitCountsNearTheMarkOnItsPageOnly() throws Exception {
        ActivityController<?> c = launch(); MainActivity a = (MainActivity) c.get(); a.go(2);
        assertFalse(a.markHit(160, 0));
        sp().edit().putInt("mkp", 2).putFloat("mkx", 0.5f).putFloat("mky", 0f).apply();
        // The hit area is a square and not a circle: the offset (11, 11) is about 15.6 px away and
        // hits, while 13 px along one axis misses.
        assertTrue(a.markHit(160 + 11, 11)); assertFalse(a.markHit(160 + 13, 0)); assertFalse(a.markHit(160, 13));
        a.go(3);
        assertFalse(a.markHit(160, 0));
        setMode(c, "العرض: صفحة صفحة"); a = (MainActivity) c.get(); settle(a);
        // y is page 2's top on screen in continuous mode, where mky 0 lies.
        int y = a.pageViews[2].getTop() - a.pagesScroll.getScrollY();
        assertTrue(a.markHit(160 - 11, y + 11)); assertFalse(a.markHit(160, y - 13));
    }

    @Test public void autoScrollTurnsPagesAndStopsAtTheEndAndOnLeaving() throws Exception {
        ActivityController<?> c = launch(); MainActivity a = (MainActivity) c.get(); a.setPanel(true); later(100);
        // Setting the speed before starting lets the test check later that it is saved across
        // starts.
        a.speed.setProgress(80);
        click(screen(a), "تمرير تلقائي");
        assertTrue(a.auto); assertNotNull(find(screen(a), "إيقاف التمرير"));
        // Three seconds at speed 80 turn at least one page.
        later(3000);
        assertTrue(a.cur >= 1);
        // Reaching the last page stops auto-scroll and brings back the start label.
        a.go(11); later(3000);
        assertFalse(a.auto); assertEquals(11, a.cur); assertNotNull(find(screen(a), "تمرير تلقائي"));
        a.go(0); click(screen(a), "تمرير تلقائي");
        // Pausing the activity must stop auto-scroll.
        c.pause();
        assertFalse(a.auto);
        assertEquals(80, start().speed.getProgress());
    }

    @Test public void hidingThePanelHidesTheHeaderAndAMiddleTapShowsBoth() throws Exception {
        MainActivity a = withPanel(); View header = a.rootLayout.getChildAt(0);
        assertEquals(View.VISIBLE, header.getVisibility());
        click(screen(a), "إخفاء اللوحة");
        assertEquals(View.GONE, a.panel.getVisibility()); assertEquals(View.GONE, header.getVisibility());
        tap(a.pv, a.pv.getWidth() / 2f, a.pv.getHeight() / 2f);
        assertEquals(View.VISIBLE, a.panel.getVisibility()); assertEquals(View.VISIBLE, header.getVisibility());
    }

    /**
     * With indexes 5 and then 2 visited, maxp is 5, so 6 of 12 pages are read, which is 50%.
     */
    @Test public void progressShowsPagesReachedStreakAndKeptMilestones() throws Exception {
        MainActivity a = withPanel(); a.go(5); a.go(2);
        click(screen(a), "التقدم والورد اليومي");
        assertEquals(50, a.ring.pct);
        assertNotNull(find(screen(a), "قرأت 6 من 12 صفحة")); assertNotNull(find(screen(a), "1 يوم متتالي"));
        // The reading view is hidden while the progress box is shown.
        assertEquals(View.GONE, a.readView.getVisibility());
        click(screen(a), "حفظت أول ٣ صفحات");
        click(screen(a), "رجوع");
        assertEquals(View.VISIBLE, a.readView.getVisibility()); assertEquals(View.GONE, a.progressBox.getVisibility());
        // A new instance shows the milestone that was ticked as checked and the other one as
        // unchecked, so each is saved on its own.
        MainActivity b = withPanel();
        click(screen(b), "التقدم والورد اليومي");
        assertTrue(((CheckBox) find(screen(b), "حفظت أول ٣ صفحات")).isChecked());
        assertFalse(((CheckBox) find(screen(b), "قرأت السورة كاملة")).isChecked());
    }

    /**
     * lastday is stored as yyyy-MM-dd in the US locale. A start the day after it adds one to the
     * streak (4 to 5), a second start on the same day changes nothing, and a gap of two days
     * resets it to 1.
     */
    @Test public void streakGrowsAfterYesterdayAndRestartsAfterAGap() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US); long day = 86400000L, now = System.currentTimeMillis();
        sp().edit().putString("lastday", f.format(new Date(now - day))).putInt("streak", 4).apply();
        start(); assertEquals(5, sp().getInt("streak", 0));
        start(); assertEquals(5, sp().getInt("streak", 0));
        sp().edit().putString("lastday", f.format(new Date(now - 2 * day))).apply();
        start(); assertEquals(1, sp().getInt("streak", 0));
        assertEquals(f.format(new Date(now)), sp().getString("lastday", ""));
    }

    /**
     * Each of the nine panel buttons has a bitmap icon on the left or on top, and their nine
     * centre pixels are all different colours.
     */
    @Test public void buttonsHeaderAndFontsUseTheShippedArt() throws Exception {
        MainActivity a = withPanel(); View s = screen(a);
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (String t : new String[]{"السابق", "التالي", "البداية", "علامة هنا", "اذهب للعلامة", "تمرير تلقائي", "العرض: صفحة صفحة", "إخفاء اللوحة", "التقدم والورد اليومي"}) {
            android.graphics.drawable.Drawable[] d = ((Button) find(s, t)).getCompoundDrawables();
            android.graphics.drawable.BitmapDrawable icon = (android.graphics.drawable.BitmapDrawable) (d[0] != null ? d[0] : d[1]);
            colours.add(icon.getBitmap().getPixel(icon.getBitmap().getWidth() / 2, icon.getBitmap().getHeight() / 2));
        }
        assertEquals(9, colours.size());
        assertNotNull(a.showBtn.getCompoundDrawables()[0]);
        LinearLayout header = (LinearLayout) a.rootLayout.getChildAt(0);
        // The header has a black background, a logo image at child 0 and a gold title at child 1.
        assertEquals(0xFF000000, ((ColorDrawable) header.getBackground()).getColor());
        assertNotNull(((ImageView) header.getChildAt(0)).getDrawable());
        TextView label = (TextView) header.getChildAt(1);
        assertEquals("سورة البقرة", label.getText().toString()); assertEquals(0xFFD4AF37, label.getCurrentTextColor());
        // Only the typeface classes are compared; the app's font must not be the default one.
        assertNotSame(Typeface.DEFAULT, a.tf); assertSame(a.tf.getClass(), label.getTypeface().getClass());
    }

    @Test public void headerSettingsSkipBadLinesKeepTheLastAndStopAtABadValue() throws Exception {
        // Both keys apply: a six-digit hex value is taken as an opaque colour.
        header("bg=1A1A1A\nfg=00FF00\n", 0xFF1A1A1A, 0xFF00FF00);
        // Lines with an empty key, with no "=", or with an unknown key are skipped; the later bg
        // wins, and fg keeps its gold default.
        header("=123456\nno equals\nsize=10\nbg=111111\nbg=222222\n", 0xFF222222, 0xFFD4AF37);
        // The bad fg value ends the parsing, so the bg after it is never read and fg stays gold.
        header("bg=333333\nfg=green\nbg=444444\n", 0xFF333333, 0xFFD4AF37);
    }
    /** Builds the header from a settings file with the given text and checks its colours. */
    static void header(String cfg, int bg, int fg) throws Exception {
        // Writes a zip holding assets/logo_header.cfg and points a new AssetManager at it through
        // the reflective addAssetPath; the ContextWrapper hands that manager to LogoHeader.make in
        // place of the app's assets.
        java.io.File f = java.io.File.createTempFile("cfg", ".zip");
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(f))) {
            z.putNextEntry(new java.util.zip.ZipEntry("assets/logo_header.cfg")); z.write(cfg.getBytes("UTF-8")); }
        android.content.res.AssetManager am = android.content.res.AssetManager.class.getDeclaredConstructor().newInstance();
        am.getClass().getMethod("addAssetPath", String.class).invoke(am, f.getPath());
        LinearLayout bar = com.brimedex.common.LogoHeader.make(new android.content.ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public android.content.res.AssetManager getAssets() { return am; } });
        assertEquals(bg, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(fg, ((TextView) bar.getChildAt(1)).getCurrentTextColor());
    }

    /**
     * The panel is shown first because find skips views that are not visible, so the mode button
     * could not be found otherwise.
     */
    static void setMode(ActivityController<?> c, String button) { MainActivity a = (MainActivity) c.get(); a.setPanel(true); click(screen(a), button); }
}
