/*
 * Shows the twelve page images of one surah in one of two reading modes, chosen from a stored
 * preference: a single page with pinch zoom and panning (PageView), or a continuous column of all
 * pages inside a ScrollView. In continuous mode, pages are decoded on a background thread and
 * released when they are far from the visible page. A control panel drives paging, the bookmark,
 * auto-scroll and the mode switch. Switching modes stores the new mode and recreates the activity,
 * so only one reading view exists at a time, and every method checks whether pv or pagesScroll is
 * non-null to tell which mode is active. All lasting state (page, speed, bookmark, streak,
 * milestones) lives in one SharedPreferences file and is read back when drawing and hit-testing,
 * and a lazily built progress section reports on it.
 */
package com.brimedex.baqarah2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brimedex.common.LogoHeader;
import com.brimedex.sync.SyncClient;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/* سورة البقرة: ١٢ صفحة مصوّرة بوضعين للعرض (صفحة صفحة / متصل)، تكبير وسحب،
 * تمرير تلقائي، علامة مرجعية، الانتقال لصفحة، تذكّر مكان القراءة، وقسم للتقدّم. */
public class MainActivity extends Activity {

    static final int BG    = 0xFFF7F2E7; /* خلفية الصفحات (كريمي دافئ) */
    static final int CARD  = 0xFFFFFCF5; /* لوحة الأدوات والبطاقات */
    static final int GOLD  = 0xFFB08A2E; /* ذهبي (الشريط والعناوين) */
    static final int GOLDL = 0xFFE8DCB8; /* ذهبي فاتح */
    static final int TXT   = 0xFF2B2620; /* لون النص */
    static final int TXT2  = 0xFF6F6759;

    /**
     * N bounds every per-page array and every index that go accepts; page index i is loaded from
     * the asset pages/(i+1).jpg.
     */
    static final int N = 12; /* صفحات سورة البقرة */
    /* قائمة الإنجازات (مربعات اختيار محفوظة) */
    static final String[] MS = {
        "قرأت السورة كاملة", "حفظت أول ٣ صفحات", "حفظت أول ٦ صفحات",
        "حفظت السورة كاملة", "راجعت السورة كاملة", "استمعت للسورة كاملة"};
    /**
     * Single store for all saved state, under these keys: "mode", "speed", "last", "maxp",
     * "mkp"/"mkx"/"mky" (bookmark page and fractional position), "streak"/"lastday", and
     * "ms0".."ms5".
     */
    SharedPreferences sp;
    Typeface tf = Typeface.DEFAULT;
    PageView pv; TextView label, playBtn; SeekBar speed;
    View readView;   /* كتلة القراءة (صفحات/صفحة) التي نُخفيها عند فتح التقدّم */
    LinearLayout progressBox, panel; Ring ring; TextView progLbl, streakLbl; TextView showBtn;
    /**
     * mode is 0 for single page and 1 for continuous. cur is the zero-based current page, kept
     * within 0..N-1 by go and onPagesScrolled. auto gates the tick loop.
     */
    int mode = 0, cur = 0; boolean auto = false;
    LinearLayout pagesCol;          /* عمود صفحات الوضع المتصل */
    ScrollView pagesScroll;
    ImageView[] pageViews;          /* صور الصفحات */
    Bitmap[] pageCache;             /* الصفحات المحمّلة في الذاكرة */
    /**
     * Marks pages whose decode is already queued, so requestPage never posts the same page twice.
     */
    boolean[] pageLoading;
    int[] pageH;                    /* ارتفاع كل صفحة بالبكسل (بحسب العرض) */
    int[] origW, origH;             /* أبعاد الصورة الأصلية (لإعادة الحساب عند الدوران) */
    /**
     * -1 is a width no layout can produce, so the first applyHeights call always recomputes.
     */
    int lastWidth = -1;
    MarkView markView;              /* طبقة رسم علامة الحفظ فوق الصفحات */
    LinearLayout rootLayout;        /* الحاوية الرئيسية (يُضاف إليها قسم التقدّم) */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily in buildPages, so it exists only in continuous mode.
     */
    Handler bgHandler;   /* مسلك خلفيّ لفكّ الصور عن الواجهة */

    /**
     * Order matters here: preferences are read first because mode decides which reading view is
     * built, and go runs last because it writes into label.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); sp = getSharedPreferences("baq", MODE_PRIVATE);
        // If the asset font cannot be loaded, tf stays Typeface.DEFAULT and every view still gets
        // a usable font.
        try { tf = Typeface.createFromAsset(getAssets(), "arabic.ttf"); } catch (Throwable e) {}
        rootLayout = new LinearLayout(this);
        LinearLayout root = rootLayout;
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);

        mode = sp.getInt("mode", 0);
        if (mode == 1) {                             /* الوضع المتصل */
            readView = buildPages();                 /* عمود صفحات متمرّر */
            // Zero height with weight 1 makes the reading view take whatever height the panel
            // leaves.
            root.addView(readView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        } else {                                     /* وضع صفحة صفحة */
            pv = new PageView(this); readView = pv; root.addView(pv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }

        /* صفّا الأزرار */
        LinearLayout r1 = row(), r2 = row();
        // row() lays children out right to left, so the first button added ("previous") sits at
        // the right edge.
        r1.addView(btn("السابق", v -> go(cur - 1)), w(1.25f));
        // Counter is assigned to a TextView field, so it is a TextView subtype; tapping it opens
        // the go-to-page dialog.
        label = new Counter(this); label.setOnClickListener(v -> ask());
        r1.addView(label, w(1));
        r1.addView(btn("التالي", v -> go(cur + 1)), w(1));
        r1.addView(btn("البداية", v -> go(0)), w(1.3f));
        r2.addView(btn("علامة هنا", v -> saveBm()), w());
        r2.addView(btn("اذهب للعلامة", v -> gotoBm()), w());
        r2.addView(playBtn = btn("تمرير تلقائي", v -> toggle()), w());

        /* شريط السرعة + زر تبديل الوضع (يحفظه ثم يعيد إنشاء النشاط) */
        speed = new SeekBar(this); speed.setMax(100); speed.setProgress(sp.getInt("speed", 30));
        // The tint calls are guarded so that any failure only leaves the default SeekBar look.
        try {
            speed.setProgressTintList(ColorStateList.valueOf(GOLD));
            speed.setBackgroundTintList(ColorStateList.valueOf(GOLDL)); /* أثلام الشريط */
            speed.setThumbTintList(ColorStateList.valueOf(0xFF16232E)); /* مقبض الشريط */
        } catch (Throwable e) {}
        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Every change is persisted at once, and tick reads speed.getProgress() on each frame,
            // so a new speed applies on the next tick.
            public void onProgressChanged(SeekBar s, int p, boolean u) { sp.edit().putInt("speed", p).apply(); }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {} });
        TextView spLbl = new TextView(this); spLbl.setText("السرعة"); spLbl.setTypeface(tf); spLbl.setTextColor(0xFFF5F0E0); spLbl.setPadding(16, 0, 16, 0);
        LinearLayout r3 = row(); r3.addView(spLbl); r3.addView(speed, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        r3.addView(btn(mode == 1 ? "العرض: متصل" : "العرض: صفحة صفحة", v -> {
            // After recreate, the new onCreate reads the flipped mode, and go restores the saved
            // "last" page in the new layout.
            sp.edit().putInt("mode", mode == 1 ? 0 : 1).apply(); recreate(); /* يعيد بناء الواجهة بالوضع الجديد */
        }), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        r3.addView(btn("إخفاء اللوحة", v -> setPanel(false)), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        LinearLayout r4 = row();
        r4.addView(btn("التقدم والورد اليومي", v -> showProgress(true)), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(CARD);
        panel.addView(r1); panel.addView(r2); panel.addView(r3); panel.addView(r4);
        root.addView(panel);                                 /* اللوحة تظهر مرئية ثم تختفي بعد التهيئة */

        /* زر إظهار اللوحة (يبقى مخفياً) */
        showBtn = btn("إظهار اللوحة", v -> setPanel(true));
        // setPanel and showProgress both always set this button back to GONE, so the panel is
        // reopened by tapping the middle of the page.
        showBtn.setVisibility(View.GONE); showBtn.setTextSize(12);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); slp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(showBtn, slp);

        // The LogoHeader view is inserted at index 0 after setContentView, placing it above the
        // reading view; setPanel toggles it with the panel.
        setContentView(root);
        /* ترويسة الشعار أعلى الواجهة؛ تُخفى/تُعاد مع اللوحة */
        root.addView(LogoHeader.make(this), 0);
        setPanel(false);          /* اللوحة مخفية في البداية */
        updateStreak();           /* سلسلة أيام القراءة */
        // go ignores a stored value outside 0..N-1, so a bad "last" leaves cur at 0.
        go(sp.getInt("last", 0));  /* يستعيد آخر صفحة */
        SyncClient.installBaqarah(this);
    }
    /* تغيّر الاتجاه ← أعد حساب ارتفاعات الصفحات */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        // Resetting lastWidth defeats applyHeights' same-width shortcut. The recompute is posted
        // so it reads the width after the new layout, minus padding, matching what the layout
        // listener measures.
        super.onConfigurationChanged(newConfig);
        lastWidth = -1;                               /* يُجبر applyHeights على إعادة الحساب */
        if (pagesScroll != null) pagesScroll.post(() -> applyHeights(pagesScroll.getWidth() - pagesScroll.getPaddingLeft() - pagesScroll.getPaddingRight()));
        if (pv != null) pv.invalidate();
    }

    /**
     * Hiding or showing the panel changes PageView's height, so the offsets are clamped again
     * against the new size.
     */
    void setPanel(boolean show) {
        /* الترويسة تظهر وتختفي مع اللوحة */
        LogoHeader.setVisible(show);
        panel.setVisibility(show ? View.VISIBLE : View.GONE);
        showBtn.setVisibility(View.GONE);
        if (pv != null) { pv.clamp(); pv.invalidate(); } /* تغيّر مساحة العرض → أعد حصر الصورة */
    }

    /* ===== عناصر واجهة بسيطة ===== */
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL);
        // RTL direction puts children in right-to-left order to match the Arabic labels.
        l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); l.setPadding(4, 3, 4, 3); return l; }
    LinearLayout.LayoutParams w() { return w(1); }
    /**
     * Zero width plus weight splits the row width in proportion to the weights; for example,
     * weights 1 and 2 get one third and two thirds.
     */
    LinearLayout.LayoutParams w(float wt) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, wt); p.setMargins(4, 0, 4, 0); return p; }
    Button btn(String t, View.OnClickListener c) {
        Button b = new Button(this); b.setText(t); b.setTypeface(tf); b.setTextSize(14); b.setAllCaps(false);
        // This second setTypeface replaces the first with a bold version of the same font.
        b.setTextColor(TXT); b.setTypeface(Typeface.create(tf, Typeface.BOLD));
        b.setGravity(Gravity.CENTER); b.setPadding((int) dp(6), (int) dp(5), (int) dp(6), (int) dp(5));
        try { /* خلفية مستديرة بحدّ ذهبي، وأغمق عند الضغط */
            GradientDrawable nd = new GradientDrawable();
            // The stroke is at least 1 px, so the gold border never rounds down to nothing on
            // low-density screens.
            nd.setColor(0xFFFFFCF2); nd.setCornerRadius(dp(18)); nd.setStroke(Math.max(1, (int) dp(1.3f)), 0xFFC6A24A);
            GradientDrawable pd = new GradientDrawable();
            pd.setColor(0xFFF3E9D2); pd.setCornerRadius(dp(18)); pd.setStroke(Math.max(1, (int) dp(1)), GOLD);
            StateListDrawable sd = new StateListDrawable();
            // StateListDrawable uses the first state set that matches, and the empty set matches
            // everything, so the pressed entry must be added first.
            sd.addState(new int[]{android.R.attr.state_pressed}, pd); sd.addState(new int[]{}, nd);
            b.setBackground(sd);
        } catch (Throwable e) { b.setBackgroundColor(GOLD); }
        b.setOnClickListener(c); b.setMinWidth(0); b.setMinimumWidth(0);
        // The icon is looked up by the button's initial text, so later setText calls (as on
        // playBtn) keep the original icon.
        applyIcon(b, t); return b;
    }
    void toast(String s) {
        // Uses a custom view so the toast shows the app font and colours.
        TextView tv = new TextView(this); tv.setText(s); tv.setTypeface(tf); tv.setTextSize(16); tv.setTextColor(CARD);
        tv.setBackgroundColor(TXT); tv.setPadding(40, 24, 40, 24); Toast t = new Toast(this);
        t.setView(tv); t.setDuration(Toast.LENGTH_SHORT); t.show();
    }

    /* ===== التنقّل بين الصفحات ===== */
    void go(int v) {
        // Out-of-range targets are dropped silently, so "next" on the last page or "previous" on
        // the first does nothing. A valid move also raises "maxp" and saves "last".
        if (v < 0 || v >= N) return; cur = v; notePage(v); sp.edit().putInt("last", v).apply();
        label.setText("صفحة " + (v + 1) + " من " + N);
        if (pv != null) { /* وضع صفحة صفحة: حمّل صفحة واحدة */
            // Asset names are one-based: index 0 reads pages/1.jpg. The whole image is decoded on
            // the UI thread.
            try { InputStream in = getAssets().open("pages/" + (v + 1) + ".jpg");
                pv.setBitmap(BitmapFactory.decodeStream(in)); in.close(); }
            catch (Throwable e) { toast("تعذر فتح الصفحة"); }
        } else if (pagesScroll != null && pageViews != null) { /* الوضع المتصل: مرر للصفحة */
            // Posted so the page tops are laid out. The scrollTo fires the scroll listener, which
            // runs onPagesScrolled again and loads images around the new position.
            pagesScroll.post(() -> { onPagesScrolled(); pagesScroll.scrollTo(0, pageViews[v].getTop()); });
        }
    }

    /* ===== الوضع المتصل: كل الصفحات مكدّسة عمودياً ===== */
    /* يبني عمود الصفحات: صورة لكل صفحة بارتفاع يتبع نسبتها (بلا فراغات/تداخل) */
    View buildPages() {
        // One loader thread is started per activity instance, reused for every page decode and
        // quit in onDestroy.
        if (bgHandler == null) { HandlerThread ht = new HandlerThread("pageLoader"); ht.start(); bgHandler = new Handler(ht.getLooper()); }
        pagesScroll = new ScrollView(this); pagesScroll.setBackgroundColor(BG);
        pagesScroll.setFillViewport(true);                      /* يملأ الشاشة */
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setBackgroundColor(BG);
        /* عرض أولي = عرض الشاشة؛ تُعاد الأبعاد بدقة بعد أول تخطيط (انظر applyHeights) */
        int w = getResources().getDisplayMetrics().widthPixels;
        // Every page array is sized N and indexed by zero-based page number.
        pageViews = new ImageView[N]; pageCache = new Bitmap[N]; pageLoading = new boolean[N];
        pageH = new int[N]; origW = new int[N]; origH = new int[N];
        for (int i = 0; i < N; i++) {
            /* اقرأ أبعاد الصورة فقط دون فكّها */
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
            // inJustDecodeBounds fills only outWidth and outHeight, so measuring all pages costs
            // no bitmap memory.
            try { InputStream in = getAssets().open("pages/" + (i + 1) + ".jpg"); BitmapFactory.decodeStream(in, null, o); in.close(); } catch (Throwable e) {}
            // If the bounds could not be read, fixed fallback dimensions keep the aspect ratio
            // defined and avoid dividing by zero.
            int ow = o.outWidth > 0 ? o.outWidth : 1500, oh = o.outHeight > 0 ? o.outHeight : 2121;
            // Multiplying as a long avoids int overflow. Example: screen width 1080 with a
            // 1000×1400 image gives 1080*1400/1000 = 1512 px.
            origW[i] = ow; origH[i] = oh; pageH[i] = Math.max(1, (int) ((long) w * oh / ow));
            // The view's height already follows the image's aspect ratio, so FIT_XY fills it
            // without distortion.
            ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.FIT_XY); iv.setBackgroundColor(BG);
            // Fixed heights make the total scroll length known before any image is decoded; empty
            // views act as placeholders.
            col.addView(iv, new LinearLayout.LayoutParams(MATCH_PARENT, pageH[i]));
            pageViews[i] = iv;
        }
        pagesCol = col; pagesScroll.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        /* عند انتهاء التخطيط الفعلي (وعند كل تغيّر عرض) أعد ضبط ارتفاع كل صفحة بدقة */
        pagesScroll.addOnLayoutChangeListener((vv, l, t, r, b, ol, ot, orr, ob) -> {
            // applyHeights changes layout params, which triggers another layout and this listener
            // again; its same-width check ends that loop.
            int nw = (r - l) - pagesScroll.getPaddingLeft() - pagesScroll.getPaddingRight();
            applyHeights(nw); });
        /* لمس: نقر = فتح/إخفاء اللوحة، نقرٌ مزدوج/ضغط طويل = وضع العلامة */
        final GestureDetector tap = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector keep receiving the sequence, so it can
            // report taps, double taps and long presses.
            public boolean onDown(MotionEvent e) { return true; } /* يُفعّل استقبال البقيّة */
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A tap on the saved mark clears it instead of toggling the panel. The panel zone
                // is the middle 70% of the width and 90% of the height.
                if (markHit(e.getX(), e.getY())) { clearMark(); return true; }                 /* لمس العلامة ← مسحها */
                /* نقر وسط الشاشة فقط يفتح/يخفي اللوحة */
                if (Math.abs(e.getX() - pagesScroll.getWidth() / 2f) <= pagesScroll.getWidth() * 0.35f
                        && Math.abs(e.getY() - pagesScroll.getHeight() / 2f) <= pagesScroll.getHeight() * 0.45f)
                    setPanel(panel.getVisibility() != View.VISIBLE);
                return true;
            }
            public boolean onDoubleTap(MotionEvent e) { markAtPages(e.getX(), e.getY()); return true; }
            // Both double tap and long press place the mark; long press also gives haptic
            // feedback.
            public void onLongPress(MotionEvent e) { pagesScroll.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); markAtPages(e.getX(), e.getY()); }
        });
        // Returning false lets the ScrollView still scroll and fling with the same events the
        // detector sees.
        pagesScroll.setOnTouchListener((v, e) -> { tap.onTouchEvent(e); return false; }); /* لا تستهلك التمرير */
        /* حمّل/حرّر الصور المرئية عند التمرير + حدّث رقم الصفحة الحالي */
        pagesScroll.getViewTreeObserver().addOnScrollChangedListener(() -> { onPagesScrolled(); if (markView != null) markView.invalidate(); });
        // Posted so the first load runs after layout, when page tops are known.
        pagesScroll.post(this::onPagesScrolled);
        /* اجمع العمود + طبقة رسم العلامة (فوقه) داخل FrameLayout */
        FrameLayout fl = new FrameLayout(this);
        // MarkView is added second so it draws above the pages. It is not clickable, so touches
        // fall through to the scroll view.
        fl.addView(pagesScroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        markView = new MarkView(this);
        fl.addView(markView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        return fl;
    }

    /* علامة الحفظ في الوضع المتصل: دائرة على الصفحة حُفظت فيها (نسبة موضعها داخلها) */
    void markAtPages(float x, float y) {
        // Places a mark at a touch point in continuous mode, stored as fractions of the page under
        // the finger.
        if (pagesScroll == null || pageViews == null) return;
        // dy converts the screen y into column coordinates. Example: scrollY 3000 and y 400 give
        // 3400; if that page spans 3024..4536, then fy = 376/1512 ≈ 0.25.
        int dy = pagesScroll.getScrollY() + (int) y, idx = -1, off = 0;
        for (int i = 0; i < N; i++) {                         /* الصفحة تحت الإصبع */
            ImageView iv = pageViews[i];
            if (iv != null && dy >= iv.getTop() && dy < iv.getBottom()) { idx = i; off = iv.getTop(); break; }
        }
        // A touch below the last page matches no page and stores nothing.
        if (idx < 0) return;
        float fy = (float) (dy - off) / Math.max(1, pageViews[idx].getHeight());
        float fx = Math.max(0f, Math.min(1f, x / Math.max(1, pagesScroll.getWidth())));
        // Storing fractions rather than pixels keeps the mark in the same spot after applyHeights
        // changes page sizes on rotation.
        sp.edit().putInt("mkp", idx).putFloat("mkx", fx).putFloat("mky", Math.max(0f, Math.min(1f, fy))).apply();
        if (markView != null) markView.invalidate();          /* أظهر العلامة فوراً */
        toast("تم وضع العلامة في صفحة " + (idx + 1));
    }
    /* هل أصابت اللمسةُ العلامةَ؟ */
    boolean markHit(float x, float y) {
        // Returns false when no mark is stored (mkp is -1).
        int mp = sp.getInt("mkp", -1);
        if (mp < 0) return false;
        // In single-page mode, the PageView check also requires the mark to be on the current
        // page.
        if (pv != null) return pv.markHit(x, y);
        if (pageViews == null || mp >= N || pageViews[mp] == null || pagesScroll == null) return false;
        // Uses the same centre formula as MarkView.onDraw, so the hit box matches the drawn
        // circle.
        float cy = pageViews[mp].getTop() - pagesScroll.getScrollY() + sp.getFloat("mky", 0f) * pageViews[mp].getHeight();
        float cx = sp.getFloat("mkx", 0.5f) * pagesScroll.getWidth();
        // The hit area is a square twice the drawn radius. At width 1080, the circle has radius
        // 17.28 and a touch counts within 34.56 px on each axis.
        float r = Math.max(6f, pagesScroll.getWidth() * 0.016f) * 2f;   /* ضعفُ نطاق الرسم للاستهداف */
        return Math.abs(x - cx) <= r && Math.abs(y - cy) <= r;
    }
    void clearMark() {
        // Removing all three keys makes every later getInt("mkp", -1) read -1, which all callers
        // treat as "no mark".
        sp.edit().remove("mkp").remove("mkx").remove("mky").apply();
        if (pv != null) pv.invalidate();
        if (markView != null) markView.invalidate();
        toast("تم مسح العلامة");
    }
    /* طبقة شفافة فوق الصفحات ترسم دائرة العلامة المحفوظة وتتبع التمرير */
    class MarkView extends View {
        /**
         * Without setWillNotDraw(false), a plain View may skip onDraw.
         */
        MarkView(Context c) { super(c); setWillNotDraw(false); }
        @Override protected void onDraw(Canvas canvas) {
            int mp = sp.getInt("mkp", -1);
            if (mp < 0 || mp >= N || pageViews == null || pagesScroll == null) return;
            ImageView iv = pageViews[mp];
            // The page height is zero before the first layout, so there is no position to draw
            // yet.
            if (iv == null || iv.getHeight() <= 0) return;
            float cy = iv.getTop() - pagesScroll.getScrollY() + sp.getFloat("mky", 0f) * iv.getHeight();
            float cx = sp.getFloat("mkx", 0.5f) * getWidth();
            // The margin still draws a circle whose centre is just off screen but whose edge is
            // visible.
            if (cy < -60 || cy > getHeight() + 60) return;       /* خارج الشاشة */
            float r = Math.max(6f, getWidth() * 0.016f);
            Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG); fp.setStyle(Paint.Style.FILL);   fp.setColor(0x55E51C23); /* أحمر شفّاف */
            canvas.drawCircle(cx, cy, r, fp);
            Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG); edge.setStyle(Paint.Style.STROKE); edge.setStrokeWidth(Math.max(2f, r * 0.18f)); edge.setColor(0xFFE51C23);
            canvas.drawCircle(cx, cy, r, edge);
        }
    }
    /* إعادة ضبط ارتفاع كل صورة بحسب العرض ← العمود بلا فراغات أو تداخل */
    void applyHeights(int w) {
        // A width of 0 (before layout) or an unchanged width returns at once; this also stops the
        // layout-listener loop.
        if (pageViews == null || origH == null || w <= 0 || w == lastWidth) return;
        lastWidth = w;
        if (markView != null) markView.invalidate();  /* موضع العلامة يتبع أبعاد الصفحات */
        // The current page and the fraction scrolled into it are captured before the heights
        // change, because every page top moves. Example: scrollY 2000 on a page with top 1512 and
        // height 1512 gives a fraction of 0.32.
        int pp = cur;                                           /* الصفحة الحالية + موضع التمرير فيها */
        float frac = 0f;
        if (pagesScroll != null && pp >= 0 && pp < N && pageViews[pp] != null && pageViews[pp].getHeight() > 0)
            frac = (float) (pagesScroll.getScrollY() - pageViews[pp].getTop()) / pageViews[pp].getHeight();
        for (int i = 0; i < N; i++) {
            // Same ratio formula as buildPages, now using the real content width.
            pageH[i] = Math.max(1, (int) ((long) w * origH[i] / origW[i]));
            ImageView iv = pageViews[i]; if (iv == null) continue;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
            // Creates params if the view has none.
            if (lp == null) lp = new LinearLayout.LayoutParams(MATCH_PARENT, pageH[i]);
            lp.width = MATCH_PARENT; lp.height = pageH[i]; iv.setLayoutParams(lp);
        }
        // The fraction can fall outside 0..1 when cur is not the page at the scroll top, so it is
        // clamped to stay within that page.
        final float ff = Math.max(0f, Math.min(1f, frac));
        // Posted so the new tops are laid out before scrolling. Continuing the example, at a new
        // page height of 2688 the scroll lands at 2688 + 0.32*2688 ≈ 3548.
        if (pagesScroll != null) pagesScroll.post(() -> {
            if (pp >= 0 && pp < N && pageViews != null && pageViews[pp] != null)
                pagesScroll.scrollTo(0, pageViews[pp].getTop() + (int) (ff * pageViews[pp].getHeight()));
            onPagesScrolled(); });
    }
    /* يحمّل صفحة في الخلفية ثم يعرضها على الواجهة */
    void requestPage(final int idx) {
        // Callers pass cur±2, so the index can be out of range. Pages that are cached or already
        // loading are skipped.
        if (idx < 0 || idx >= N || pageCache == null || pageCache[idx] != null || pageLoading[idx]) return;
        pageLoading[idx] = true;
        // Decoding runs on the loader thread; the result comes back through uiHandler because
        // views may only be touched on the main thread.
        bgHandler.post(() -> {
            final Bitmap bmp = decodePage(idx);
            uiHandler.post(() -> {
                // The loading flag is cleared even when decoding fails, so a later scroll can
                // retry that page.
                if (pageLoading != null) pageLoading[idx] = false;
                if (bmp == null || pageViews == null) return;
                pageCache[idx] = bmp;
                pageViews[idx].setImageBitmap(bmp);
            });
        });
    }
    /* يحدّث رقم الصفحة (التي تحت منتصف الشاشة) + يحمّل المجاور ويحرّر البعيد */
    void onPagesScrolled() {
        // Decides the current page and manages which bitmaps stay in memory.
        if (pagesScroll == null || pageViews == null) return;
        // The current page is the one under the vertical centre of the viewport. Example: scrollY
        // 3000 and height 1600 test y = 3800.
        int sy = pagesScroll.getScrollY(), sh = Math.max(1, pagesScroll.getHeight()), ctr = sh / 2;
        // If the centre falls on no page, cur stays unchanged.
        int best = cur;
        for (int i = 0; i < N; i++) {
            ImageView iv = pageViews[i];
            int top = iv.getTop(), bot = iv.getBottom();
            // Pages do not overlap, so at most one page matches.
            if (top <= sy + ctr && bot > sy + ctr) best = i; /* الصفحة التي تحت منتصف الشاشة */
        }
        // Does the same bookkeeping as go without calling it, because go would scroll again.
        if (best != cur) { cur = best; notePage(cur); sp.edit().putInt("last", cur).apply(); label.setText("صفحة " + (cur + 1) + " من " + N); }
        // Keeps five pages decoded, cur-2..cur+2.
        for (int i = cur - 2; i <= cur + 2; i++) requestPage(i); /* حمّل الصفحات حول المرئية */
        // Pages exactly 3 away are neither requested nor freed. This buffer means a small scroll
        // back and forth does not reload a page.
        for (int i = 0; i < N; i++) if ((i < cur - 3 || i > cur + 3) && pageCache[i] != null) { /* حرّر البعيد */
            // The view's image is cleared before recycle, so it never draws a recycled bitmap.
            pageViews[i].setImageDrawable(null); final Bitmap fb = pageCache[i]; pageCache[i] = null;
            try { fb.recycle(); } catch (Throwable e) {} }
    }

    /* فكّ صفحة بصيغة أخفّ (RGB_565) لتقليل الذاكرة */
    Bitmap decodePage(int i) {
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which opaque page scans do
        // not need. Any failure returns null, which requestPage treats as "not loaded".
        try { BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.RGB_565; o.inDither = true;
            InputStream in = getAssets().open("pages/" + (i + 1) + ".jpg");
            Bitmap b = BitmapFactory.decodeStream(in, null, o); in.close(); return b; }
        catch (Throwable e) { return null; }
    }

    /* هل بلغ العرض نهايته؟ — تُستخدم للانتقال للصفحة التالية في التمرير التلقائي */
    boolean atBottom() {
        // Tells tick when to move to the next page.
        if (pv != null) return pv.atBottom(); /* وضع صفحة صفحة */
        if (pagesScroll == null) return true;
        View c = pagesScroll.getChildAt(0); if (c == null) return true;
        // Maximum scroll is the column height minus the viewport height; the -1 absorbs rounding.
        // Example: column 18000 and viewport 1600 count as the bottom from scrollY 16399.
        return pagesScroll.getScrollY() >= c.getHeight() - pagesScroll.getHeight() - 1;
    }

    /* ===== علامة مرجعية ===== */
    void saveBm() {
        // The button's bookmark goes at the screen centre in single-page mode.
        if (pv != null) { /* وضع صفحة صفحة: وسم وسط الشاشة الحالي */
            pv.markAtScreen(pv.getWidth() / 2f, pv.getHeight() / 2f); return; }
        if (pagesScroll == null || pageViews == null) return; /* الوضع المتصل: ثبّت موضع الصفحة الحالية */
        // In continuous mode, the bookmark records the current page and the fraction of it
        // scrolled past the screen's top edge, at the screen's horizontal centre.
        ImageView iv = pageViews[cur];
        float ny = (float) (pagesScroll.getScrollY() - iv.getTop()) / Math.max(1, iv.getHeight());
        sp.edit().putInt("mkp", cur).putFloat("mkx", 0.5f).putFloat("mky", ny).apply();
        if (markView != null) markView.invalidate();
        toast("تم وضع العلامة في صفحة " + (cur + 1));
    }
    void gotoBm() {
        // If no mark exists, it shows a toast and stops.
        int mp = sp.getInt("mkp", -1);
        if (mp < 0) { toast("لا توجد علامة محفوظة"); return; }
        final float ny = sp.getFloat("mky", 0f);
        if (pv != null) { /* وضع صفحة صفحة */
            // go decodes the page synchronously, so centerOnMarker already sees the new bitmap and
            // cur.
            if (mp != cur) go(mp); pv.centerOnMarker(); return; }
        // Posted so page tops are valid when the offset is computed.
        pagesScroll.post(() -> { if (mp >= N || pageViews[mp] == null) return;
            // The offset places the mark at the vertical centre of the viewport.
            int off = pageViews[mp].getTop() + (int) (ny * pageViews[mp].getHeight()) - pagesScroll.getHeight() / 2;
            // The offset is clamped to 0..maxY. Example: a mark near the top of page 0 gives a
            // negative offset, which becomes 0.
            View c = pagesScroll.getChildAt(0); int maxY = c == null ? 0 : Math.max(0, c.getHeight() - pagesScroll.getHeight());
            pagesScroll.scrollTo(0, Math.max(0, Math.min(off, maxY))); }); /* لا تتجاوز الحدود */
    }
    void ask() {
        // A number-only field, but empty or invalid text still fails to parse and is ignored.
        final EditText e = new EditText(this); e.setInputType(InputType.TYPE_CLASS_NUMBER); e.setHint("اكتب رقم الصفحة"); e.setTypeface(tf);
        TextView title = new TextView(this); title.setText("اذهب إلى صفحة"); title.setTypeface(tf);
        title.setTextSize(20f); title.setPadding(32, 28, 32, 16);
        // The user types a one-based page number, so go receives it minus 1; numbers outside 1..N
        // are dropped by go.
        AlertDialog d = new AlertDialog.Builder(this).setCustomTitle(title).setView(e)
            .setPositiveButton("اذهب", (x, m) -> { try { go(Integer.parseInt(e.getText().toString().trim()) - 1); } catch (Exception ig) {} })
            .setNegativeButton("إلغاء", null).create();
        d.show();
        // Dialog buttons exist only after show(), so their font is set afterwards.
        try { d.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(tf);
              d.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(tf); } catch (Throwable ig) {}
    }

    /* ===== تمرير تلقائي ===== */
    final Handler tickH = new Handler(Looper.getMainLooper());
    /**
     * Runs roughly once per frame on the main thread while auto is true.
     */
    final Runnable tick = new Runnable() { @Override public void run() {
        if (!auto) return;
        // Progress 0..100 maps to 0.1..6.3 dp per tick. Example: progress 30 gives 1.96 dp, which
        // is about 5.4 px at density 2.75; continuous mode truncates this to 5 px, and to no less
        // than 1 px.
        float px = speed.getProgress() * 0.062f + 0.1f;
        // In single-page mode, reaching the bottom of a page turns to the next one. In continuous
        // mode, atBottom is true only at the end of the whole column.
        if (atBottom()) { if (cur + 1 >= N) { toggle(); return; } go(cur + 1); } /* آخر صفحة ← توقف */
        else { if (pv != null) pv.scrollBy(px * getResources().getDisplayMetrics().density);
               else if (pagesScroll != null) pagesScroll.scrollBy(0, Math.max(1, (int) (px * getResources().getDisplayMetrics().density))); }
        // The loop reschedules itself; once auto is false, the next run returns without posting,
        // which ends it.
        tickH.postDelayed(this, 16); }
    };
    /**
     * Turning on starts the loop with one post; turning off only clears the flag and the
     * keep-screen-on window flag.
     */
    void toggle() { auto = !auto; playBtn.setText(auto ? "إيقاف التمرير" : "تمرير تلقائي");
        if (auto) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); tickH.post(tick); } /* أثناء التمرير لا تنم الشاشة */
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    /**
     * Leaving the screen stops auto-scroll and releases keep-screen-on.
     */
    @Override protected void onPause() { super.onPause(); if (auto) toggle(); } /* يتوقف بالخروج */
    @Override protected void onDestroy() { super.onDestroy(); if (bgHandler != null) bgHandler.getLooper().quit(); }

    /* ===== خريطة: نص الزر ← اسم الأيقونة (غياب الأيقونة لا يكسر شيئاً) ===== */
    String iconFor(String t) {
        // The keys match the exact label strings passed to btn, so renaming a button label loses
        // its icon unless the string here is changed too.
        if (t.equals("السابق")) return "prev";
        if (t.equals("التالي")) return "next";
        if (t.equals("البداية")) return "first";
        if (t.equals("علامة هنا")) return "mark";
        if (t.equals("اذهب للعلامة")) return "goto";
        if (t.equals("تمرير تلقائي") || t.equals("إيقاف التمرير")) return "auto";
        // Both mode-button texts start with the same prefix; the word for continuous picks "cont".
        if (t.startsWith("العرض:")) return t.indexOf("متصل") >= 0 ? "cont" : "single";
        if (t.equals("إخفاء اللوحة")) return "hide"; if (t.equals("إظهار اللوحة")) return "show";
        if (t.startsWith("التقدم")) return "prog";
        return null;
    }
    void applyIcon(Button b, String t) {
        String k = iconFor(t); if (k == null) return;
        // The drawable is found by name ("ic_p_" plus key) at runtime; an id of 0 means no such
        // drawable, and the button stays text-only.
        int id = getResources().getIdentifier("ic_p_" + k, "drawable", getPackageName());
        if (id == 0) return;
        try {
            Drawable d = getResources().getDrawable(id);
            // setCompoundDrawables uses the drawable's own bounds, so the bounds must be set to 18
            // dp first or nothing shows.
            int s = (int) dp(18); d.setBounds(0, 0, s, s);
            boolean above = k.equals("prev") || k.equals("next") || k.equals("first"); /* السابق/التالي/البداية: الأيقونة فوق النص */
            if (above) { b.setCompoundDrawables(null, d, null, null); b.setCompoundDrawablePadding((int) dp(2)); }
            else       { b.setCompoundDrawables(d, null, null, null); b.setCompoundDrawablePadding((int) dp(4)); } /* غيرها: بجانب النص */
            b.setTextSize(13);                      /* خط أصغر قليلاً عند وجود أيقونة */
        } catch (Throwable e) {}
    }

    /* ===== أبعد صفحة وصل إليها القارئ ===== */
    void notePage(int i) { if (i > sp.getInt("maxp", -1)) sp.edit().putInt("maxp", i).apply(); }
    /**
     * "maxp" only ever grows. maxPage clamps it to 0..N-1, and with no record it returns 0, which
     * counts as one page read.
     */
    int maxPage() { return Math.min(N - 1, Math.max(0, sp.getInt("maxp", 0))); }

    /* ===== قسم التقدّم ===== */
    float dp(float dp) { return dp * getResources().getDisplayMetrics().density; }
    /**
     * Converts dp to pixels with the screen density (14 dp is 28 px at density 2). card() builds a
     * padded panel for the progress section.
     */
    LinearLayout card() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundColor(CARD); c.setPadding((int) dp(16), (int) dp(14), (int) dp(16), (int) dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, (int) dp(6), 0, (int) dp(6)); c.setLayoutParams(lp);
        return c; }
    TextView cardTitle(String t) { TextView tv = new TextView(this); tv.setText(t); tv.setTypeface(tf); tv.setTextSize(16);
        tv.setTextColor(GOLD); tv.setPadding(0, 0, 0, (int) dp(8)); return tv; }

    /* فتح/إغلاق قسم التقدّم مع تحديث القيم */
    void showProgress(boolean show) {
        // The progress box is built on first open and appended to rootLayout with weight 1, taking
        // the space of the hidden reading view; later opens reuse it and only refresh the values.
        if (show) { if (progressBox == null) { progressBox = buildProgress();
                rootLayout.addView(progressBox, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); }
            // Hides the reading view and panel, so only the progress box shows.
            refreshProgress(); progressBox.setVisibility(View.VISIBLE); if (readView != null) readView.setVisibility(View.GONE); panel.setVisibility(View.GONE); showBtn.setVisibility(View.GONE); }
        else { if (progressBox != null) progressBox.setVisibility(View.GONE);
               // setPanel also re-clamps the PageView to its restored height.
               if (readView != null) readView.setVisibility(View.VISIBLE); setPanel(false); } /* اللوحة مخفية */
    }
    void refreshProgress() {
        // The ring is null until buildProgress has run once.
        if (ring == null) return;
        // read is the count of pages reached. Example: maxp 5 gives 6 pages and round(50.0) = 50%;
        // maxp 0 gives round(8.33) = 8%.
        int read = maxPage() + 1, pct = Math.round(read * 100f / N);
        ring.pct = pct; ring.invalidate();
        if (progLbl != null) progLbl.setText("قرأت " + read + " من " + N + " صفحة");
        if (streakLbl != null) streakLbl.setText(sp.getInt("streak", 0) + " يوم متتالي");
    }
    /**
     * Assigns the ring, progLbl and streakLbl fields that refreshProgress fills; they stay blank
     * until that first refresh.
     */
    LinearLayout buildProgress() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setBackgroundColor(BG);
        LinearLayout top = row(); top.setPadding((int) dp(16), (int) dp(12), (int) dp(16), (int) dp(12));
        TextView h = new TextView(this); h.setText("التقدم"); h.setTypeface(tf); h.setTextSize(22); h.setTextColor(GOLD); h.setGravity(Gravity.CENTER);
        top.addView(h, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(btn("رجوع", v -> showProgress(false)), new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        box.addView(top);

        ScrollView sc = new ScrollView(this); LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding((int) dp(16), (int) dp(4), (int) dp(16), (int) dp(24));

        LinearLayout c1 = card();
        ring = new Ring(this); c1.addView(ring, new LinearLayout.LayoutParams(MATCH_PARENT, (int) dp(200)));
        progLbl = new TextView(this); progLbl.setTypeface(tf); progLbl.setTextSize(15); progLbl.setTextColor(TXT); progLbl.setGravity(Gravity.CENTER);
        c1.addView(progLbl); body.addView(c1);

        LinearLayout c2 = card(); c2.addView(cardTitle("الورد اليومي"));
        streakLbl = new TextView(this); streakLbl.setTypeface(tf); streakLbl.setTextSize(18); streakLbl.setTextColor(TXT); c2.addView(streakLbl);
        TextView n = new TextView(this); n.setText("كل يوم تقرأ فيه بيزيد العداد، ولو فاتك يوم يبدأ من جديد."); n.setTypeface(tf);
        n.setTextSize(12); n.setTextColor(TXT2); n.setPadding(0, (int) dp(6), 0, 0); c2.addView(n); body.addView(c2);

        /* قائمة الإنجازات */
        LinearLayout c3 = card(); c3.addView(cardTitle("إنجازاتي"));
        // Each checkbox is saved under "ms" plus its position in MS, so reordering MS would attach
        // saved ticks to different texts.
        for (int i = 0; i < MS.length; i++) { final int k = i;
            CheckBox cb = new CheckBox(this); cb.setText(MS[i]); cb.setTypeface(tf); cb.setTextColor(TXT); cb.setTextSize(15);
            cb.setChecked(sp.getBoolean("ms" + k, false));
            cb.setOnCheckedChangeListener((x, on) -> sp.edit().putBoolean("ms" + k, on).apply());
            c3.addView(cb); }
        body.addView(c3);

        sc.addView(body); box.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return box;
    }
    /* ===== سلسلة أيام القراءة المتتالية ===== */
    void updateStreak() {
        // Runs once per onCreate. Dates are formatted in the device time zone, so a day change
        // follows local midnight.
        try { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            long now = System.currentTimeMillis();
            String today = f.format(new Date(now));
            String last = sp.getString("lastday", "");
            if (today.equals(last)) return;                      /* سُجّل اليوم مسبقاً */
            // If the last recorded day is yesterday, the streak grows by one (4 becomes 5); after
            // any longer gap it restarts at 1.
            String yesterday = f.format(new Date(now - 86400000L));
            int s = sp.getInt("streak", 0);
            sp.edit().putString("lastday", today).putInt("streak", yesterday.equals(last) ? s + 1 : 1).apply();
        } catch (Throwable e) {}
    }

    /* ===== وضع صفحة صفحة: صفحة واحدة مع تكبير وسحب وعلامة ===== */
    public class PageView extends View {
        /**
         * bmp is the page shown. dragging marks a gesture as a drag or pinch rather than a tap.
         * lastX and lastY hold the previous touch point for pan deltas. vt measures finger speed
         * for page swipes.
         */
        Bitmap bmp; boolean dragging; float lastX, lastY; long tapT; float tapX, tapY; VelocityTracker vt;
        /**
         * zoom is relative to the fit-to-width scale and clamped to 1..6. tx and ty are the screen
         * position of the bitmap's top-left corner.
         */
        float zoom = 1f, tx = 0f, ty = 0f;
        final Matrix m = new Matrix();
        /**
         * The filter flag smooths the scaled bitmap; mp is reused for both parts of the bookmark
         * circle.
         */
        final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG), mp = new Paint(Paint.ANTI_ALIAS_FLAG);
        OverScroller sc; int slop; ScaleGestureDetector sg; GestureDetector gd;

        @Override public boolean onTouchEvent(MotionEvent e) {
            // With no bitmap, every touch is consumed and ignored.
            if (bmp == null) return true;
            // The gesture detector sees every event first and handles taps, double taps and long
            // presses separately from panning.
            gd.onTouchEvent(e);
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                // A new touch stops any running scroller animation, and the velocity tracker is
                // reused or obtained.
                sc.forceFinished(true);
                if (vt == null) vt = VelocityTracker.obtain(); else vt.clear();
                vt.addMovement(e);
                tapX = e.getX(); tapY = e.getY(); lastX = tapX; lastY = tapY;
                tapT = SystemClock.uptimeMillis(); dragging = false;
                // The scale detector must see DOWN to follow the rest of the sequence.
                sg.onTouchEvent(e); return true;
            }
            // A second finger turns the gesture into a pinch, so lifting it never counts as a tap.
            if (a == MotionEvent.ACTION_POINTER_DOWN) { dragging = true; sc.forceFinished(true); sg.onTouchEvent(e); return true; }
            // Resyncs the last point so the next one-finger MOVE measures from here instead of
            // jumping.
            if (a == MotionEvent.ACTION_POINTER_UP) { sg.onTouchEvent(e); lastX = e.getX(); lastY = e.getY(); return true; }
            if (a == MotionEvent.ACTION_MOVE) {
                if (vt != null) vt.addMovement(e);
                sg.onTouchEvent(e);
                float x = e.getX(), y = e.getY();
                if (e.getPointerCount() <= 1 && !sg.isInProgress()) {
                    // Panning starts only after the finger moves beyond the touch slop, so small
                    // jitter still counts as a tap.
                    if (!dragging && Math.hypot(x - tapX, y - tapY) > slop) dragging = true;
                    // The move delta shifts the page, and clamp keeps its edges on screen.
                    if (dragging) { tx += x - lastX; ty += y - lastY; clamp(); invalidate(); }
                } else dragging = true;                   /* تكبير بإصبعين */
                lastX = x; lastY = y; return true;
            }
            if (a == MotionEvent.ACTION_UP) {
                if (vt != null) { vt.addMovement(e); vt.computeCurrentVelocity(1000); }
                // Without a drag, the release is a tap, which gd has already handled.
                if (!dragging) return true;
                // Velocities are in px/s. A page turns when |vx| exceeds 700 and is 1.2 times
                // |vy|; for example, vx 900 and vy 500 turn it, since 900 > 600. Rightward
                // (positive vx) goes to the next page, matching right-to-left reading.
                float vx = vt == null ? 0f : vt.getXVelocity(), vy = vt == null ? 0f : vt.getYVelocity();
                /* سحب أفقي سريع: لليمين ← التالية، لليسار ← السابقة */
                if (Math.abs(vx) > 700 && Math.abs(vx) > Math.abs(vy) * 1.2f) go(vx > 0 ? cur + 1 : cur - 1);
                return true;
            }
            // A cancelled gesture resets the drag state and stops the scroller.
            if (a == MotionEvent.ACTION_CANCEL) { dragging = false; sc.forceFinished(true); }
            return true;
        }
        @Override public void computeScroll() {
            // Copies the scroller's position while an animation is running.
            if (sc.computeScrollOffset()) { tx = sc.getCurrX(); ty = sc.getCurrY(); invalidate(); }
        }

        PageView(Context c) {
            super(c);
            sc = new OverScroller(c);
            // The slop is scaled to the device, in pixels.
            slop = ViewConfiguration.get(c).getScaledTouchSlop();
            sg = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector d) {
                    float old = zoom;
                    // Zoom is clamped to between 1 and 6 times the fit-to-width scale.
                    zoom = Math.max(1f, Math.min(6f, zoom * d.getScaleFactor()));
                    // k is the ratio after clamping, so at a limit k is 1 and the view does not
                    // shift.
                    float k = zoom / old;                 /* ثبّت نقطة التركيز تحت الإصبعين */
                    // Keeps the bitmap point under the focus fixed on screen. Example: focus 500
                    // and tx 0, zooming 1 to 2, gives tx = 500 - 500*2 = -500.
                    tx = d.getFocusX() - (d.getFocusX() - tx) * k;
                    ty = d.getFocusY() - (d.getFocusY() - ty) * k;
                    clamp(); invalidate(); return true;
                }
            });
            gd = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                public boolean onDown(MotionEvent e) { return true; }
                // Scrolling is accepted here, but panning itself is done in onTouchEvent.
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) { return true; }
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) { return false; }
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Calls the outer markHit, which first checks that a mark exists and then
                    // calls this view's own markHit. Here the panel zone is the middle 60% of the
                    // width.
                    if (MainActivity.this.markHit(e.getX(), e.getY())) { clearMark(); return true; } /* لمس العلامة ← مسحها */
                    /* نقر وسط الشاشة فقط يفتح/يخفي اللوحة */
                    if (Math.abs(e.getX() - getWidth() / 2f) <= getWidth() * 0.3f
                            && Math.abs(e.getY() - getHeight() / 2f) <= getHeight() * 0.45f)
                        setPanel(panel.getVisibility() != View.VISIBLE);
                    return true;
                }
                // Double tap and long press both place the mark at the touch point.
                public boolean onDoubleTap(MotionEvent e) { markAtScreen(e.getX(), e.getY()); return true; }
                public void onLongPress(MotionEvent e) { performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); markAtScreen(e.getX(), e.getY()); }
            });
        }

        /**
         * At zoom 1, contentW equals the view width because base() fits the width.
         */
        float contentW() { if (bmp == null) return 0f; return bmp.getWidth() * base() * zoom; }
        float contentH() { if (bmp == null) return 0f; return bmp.getHeight() * base() * zoom; }

        /* وضع العلامة عند نقطة من الشاشة (نسبة موضعها داخل الصورة) */
        void markAtScreen(float x, float y) {
            // Inverts the draw transform to turn a screen point into fractions of the bitmap.
            if (bmp == null) return;
            float s = base() * zoom;
            // Example: a 1000 px bitmap in a 1080 px view at zoom 1 gives s = 1.08; touching x 540
            // with tx 0 gives fx = 540/1080 = 0.5.
            float fx = (x - tx) / (bmp.getWidth() * s), fy = (y - ty) / (bmp.getHeight() * s);
            // A touch outside the image, such as the side margins of a centred page, stores
            // nothing.
            if (fx < 0 || fx > 1 || fy < 0 || fy > 1) return;   /* خارج الصورة */
            sp.edit().putInt("mkp", cur).putFloat("mkx", fx).putFloat("mky", fy).apply();
            invalidate();
            toast("تم وضع العلامة في صفحة " + (cur + 1));
        }
        boolean markHit(float x, float y) {
            // Only counts as a hit when the mark is on the page shown.
            if (bmp == null || sp.getInt("mkp", -1) != cur) return false;
            float s = base() * zoom;
            float cx = tx + sp.getFloat("mkx", 0f) * bmp.getWidth() * s;
            float cy = ty + sp.getFloat("mky", 0f) * bmp.getHeight() * s;
            // The hit square is larger than the drawn circle. In the 1080 px example, the drawn
            // radius is 13.5 and a touch counts within 34.56 px on each axis.
            float r = Math.max(6f, bmp.getWidth() * 0.016f * s) * 2f;
            return Math.abs(x - cx) <= r && Math.abs(y - cy) <= r;
        }
        void centerOnMarker() {
            // Centres the mark in the view, though clamp may stop it short near the page edges.
            if (bmp == null || sp.getInt("mkp", -1) != cur) return;
            float s = base() * zoom;
            tx = getWidth() / 2f - sp.getFloat("mkx", 0f) * bmp.getWidth() * s;
            ty = getHeight() / 2f - sp.getFloat("mky", 0f) * bmp.getHeight() * s;
            clamp(); invalidate();
        }
        void setBitmap(Bitmap b) {
            // A new page always starts at zoom 1 at the top. Before layout the width is 0;
            // onSizeChanged clamps again once the size is known.
            this.bmp = b; zoom = defaultZoom(); sc.forceFinished(true);
            tx = (getWidth() - contentW()) / 2f; ty = 0f; clamp(); invalidate();
        }
        float defaultZoom() { return 1f; }
        /* مقياس ملء العرض */
        float base() { if (bmp == null || getWidth() == 0) return 1f; return (float) getWidth() / bmp.getWidth(); }
        void setZoom(float z) {
            this.zoom = z; sc.forceFinished(true);
            tx = (getWidth() - contentW()) / 2f; ty = 0f; clamp(); invalidate();
        }
        /**
         * Positive d moves the content up; clamp stops it at the bottom, which makes atBottom
         * true.
         */
        void scrollBy(float d) { ty -= d; clamp(); invalidate(); }
        /**
         * A page shorter than the view is centred by clamp, which satisfies this test at once, so
         * auto-scroll turns such a page immediately.
         */
        boolean atBottom() { if (bmp == null) return true; return ty <= getHeight() - contentH() + 1f; }
        /* حصر الإزاحة: تتوسّط الصورة إن صغرت عن الشاشة وإلا لا تخرج حوافها */
        void clamp() {
            // Example: content 3000 tall in a 1600 view keeps ty within -1400..0; content 1200
            // tall is fixed at ty 200.
            if (bmp == null) return;
            float cw = contentW(), ch = contentH(), w = getWidth(), h = getHeight();
            tx = cw <= w ? (w - cw) / 2f : Math.max(w - cw, Math.min(0f, tx));
            ty = ch <= h ? (h - ch) / 2f : Math.max(h - ch, Math.min(0f, ty));
        }
        /* تغيّر الحجم: أبقِ النقطة التي كانت في وسط الشاشة في الوسط */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            // Keeps the bitmap point that was at the old view centre at the new centre. px and py
            // are that point in bitmap pixels. Skipped when the old size was 0 (first layout).
            if (bmp != null && ow > 0 && oh > 0) {
                float os = (float) ow / bmp.getWidth() * zoom;   /* مقياس base(): ملء العرض */
                float ns = (float) w / bmp.getWidth() * zoom;
                float px = (ow / 2f - tx) / os, py = (oh / 2f - ty) / os;
                tx = w / 2f - px * ns; ty = h / 2f - py * ns;
            }
            sc.forceFinished(true); clamp(); invalidate();
        }
        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(BG);
            if (bmp == null) return;
            float s = base() * zoom;
            // Scale first, then translate, so bitmap pixel (bx, by) lands at (tx + bx*s, ty +
            // by*s), the same mapping markAtScreen inverts.
            m.reset(); m.postScale(s, s); m.postTranslate(tx, ty);
            canvas.drawBitmap(bmp, m, p);
            if (sp.getInt("mkp", -1) == cur) {   /* العلامة على هذه الصفحة */
                float cx = tx + sp.getFloat("mkx", 0f) * bmp.getWidth() * s;
                float cy = ty + sp.getFloat("mky", 0f) * bmp.getHeight() * s;
                // The drawn radius is 1.25% of the scaled bitmap width, at least 5 px, so the
                // circle grows with zoom.
                float r = Math.max(5f, bmp.getWidth() * 0.0125f * s), sw = Math.max(2f, 0.18f * r);
                mp.setStyle(Paint.Style.FILL); mp.setColor(0x55E51C23);
                canvas.drawCircle(cx, cy, r, mp);
                mp.setStyle(Paint.Style.STROKE); mp.setStrokeWidth(sw); mp.setColor(0xFFE51C23);
                canvas.drawCircle(cx, cy, r, mp);
            }
        }
    }

    /* حلقة نسبة الإتمام */
    class Ring extends View {
        /**
         * pct is set by refreshProgress before invalidate.
         */
        int pct = 0; Ring(Context c) { super(c); setWillNotDraw(false); }
        @Override protected void onDraw(Canvas cv) {
            float W = getWidth(), H = getHeight();
            // The radius is inset by the stroke width so the 14 dp ring stays inside the view.
            float r = Math.min(W, H) / 2f - dp(14), cx = W / 2f, cy = H / 2f;
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG); bg.setStyle(Paint.Style.STROKE);
            bg.setStrokeWidth(dp(14)); bg.setColor(GOLDL);
            cv.drawCircle(cx, cy, r, bg);
            if (pct > 0) { Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG); fg.setStyle(Paint.Style.STROKE); fg.setStrokeWidth(dp(14));
                // The arc starts at -90° (top) and sweeps clockwise pct*3.6 degrees; 50% gives
                // 180°.
                fg.setColor(GOLD); cv.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), -90, pct * 360f / 100f, false, fg); }
            Paint t = new Paint(Paint.ANTI_ALIAS_FLAG); t.setColor(TXT); t.setTypeface(tf); t.setTextAlign(Paint.Align.CENTER);
            // The text baseline is lowered by 10 dp so the percentage sits roughly at the centre.
            t.setTextSize(dp(34)); cv.drawText(pct + "%", cx, cy + dp(10), t);
            t.setTextSize(dp(12)); t.setColor(TXT2); cv.drawText("من السورة", cx, cy + dp(32), t);
        }
    }
}
