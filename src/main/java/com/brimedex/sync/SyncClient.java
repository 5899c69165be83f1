/*
 * Local Wi-Fi sync of one app's saved progress between this phone and a computer, paired by a
 * 6-digit code and merged newest-wins per field. install stores the shared static config and adds
 * a floating button, and the panel behind it lets the user enable listening, set the code, and
 * pick a discovered peer or type an address. A daemon listener thread broadcasts a JSON beacon on
 * the UDP port every few seconds and records other devices' beacons in a shared peer map, which
 * peerList filters to recent entries. doSync runs on a worker thread in a fixed order: read local
 * state from SharedPreferences, timestamp fields changed since the last snapshot, GET the remote
 * state, merge, POST the result, then write it back and store it as the new snapshot. install must
 * run before anything else, because most methods dereference sp, tag and the ports it sets.
 */
package com.brimedex.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SyncClient.java — مزامنة محلية عبر الواي فاي للتطبيقات الثلاثة.
 * كود الاقتران 6 أرقام، يلاقي الهاتف والكمبيوتر (newest-wins).
 *
 * - الهاتف يبث نفسه ويستمع للبث، يبني قائمة أجهزة، يبدأ مزامنة 2-اتجاه (newest-wins).
 */
public class SyncClient {

    /**
     * Keys live in the same preferences file as the app's own data. K_SNAP holds the state saved
     * after the last sync, and stampChanges compares against it.
     */
    static final String K_CODE = "sync_code", K_DEV = "sync_device", K_MANUAL = "sync_manual", K_SNAP = "sync_snapshot", K_ON = "sync_on";

    /**
     * Static configuration written only by install and read by every other method, so the client
     * serves one app per process.
     */
    static Activity act;
    static SharedPreferences sp;
    static String tag, mode;       // mode: adhkar | page
    static int httpPort, udpPort;
    static String prefsName;
    /**
     * Written by the listener thread and read from the UI thread, so every access synchronizes on
     * the map itself. Entries are overwritten per device id and never removed; peerList filters
     * them by lastSeen instead.
     */
    static final Map<String, Object[]> peers = new HashMap<>(); // id -> {deviceId,name,ip,port,lastSeen}
    /**
     * Volatile so that the listener loop sees a stopListener write made from another thread.
     */
    static volatile boolean running = false;
    static Thread listener;
    /**
     * Socket of the current listener, which each listener thread compares with its own socket to
     * tell whether a newer thread has superseded it.
     */
    static DatagramSocket sock;
    static long lastAuto = 0;
    /**
     * Bound to the main looper so that background threads can post UI updates and toasts.
     */
    static android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    static String beaconHost = System.getProperty("sync.beacon", "255.255.255.255"); // عنوان البث؛ التجارب توجهه لهذا الجهاز

    /** دُخول بسيط من أي نشاط في التطبيق */
    public static void install(Activity a, String t, int hp, int up, String md, String pn) {
        // Config is stored before the try, so later calls still see tag and ports even if the
        // preferences or view work below fails.
        act = a; tag = t; httpPort = hp; udpPort = up; mode = md; prefsName = pn;
        try {
            sp = a.getSharedPreferences(pn, Context.MODE_PRIVATE);
            // The device id is generated once and persisted: the hex of nanoTime XOR (millis×31),
            // prefixed "android-". It stays stable across launches and lets the listener drop its
            // own beacons.
            if (sp.getString(K_DEV, "").length() == 0)
                sp.edit().putString(K_DEV, "android-" + Long.toHexString(System.nanoTime() ^ System.currentTimeMillis()*31)).apply();
            addButton(a);
            // Restarts discovery automatically when the user left sync enabled in the panel.
            if (sp.getBoolean(K_ON, false)) startListener();
        } catch (Throwable ignored) {}
    }
    /**
     * Each app gets its own HTTP/UDP port pair and preferences file. Adhkar uses mode "adhkar",
     * and the other two use the page-based state shape.
     */
    public static void installAdhkar(Activity a){ install(a,"adhkar",8731,8732,"adhkar","adhkar"); }
    public static void installBaqarah(Activity a){ install(a,"baqarah",8733,8734,"page","baq"); }
    public static void installMushaf(Activity a){ install(a,"mushaf",8735,8736,"page","mt"); }

    /** زر عائم صغير يفتح لوحة المزامنة */
    static void addButton(final Activity a) {
        try {
            ViewGroup root = a.findViewById(android.R.id.content);
            // The view tag makes a repeated install on the same activity a no-op instead of
            // stacking buttons.
            if (root == null || root.findViewWithTag("syncbtn") != null) return;
            // Sizes are in dp multiplied by density. At density 2.0, the 46 dp button is 92 px and
            // sits 152 px above the bottom.
            final float d = a.getResources().getDisplayMetrics().density;
            TextView b = new TextView(a);
            b.setTag("syncbtn"); b.setText("⇄"); b.setTextSize(18f);
            b.setTextColor(0xFF1F4D3A); b.setGravity(Gravity.CENTER);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL); gd.setColor(0xFFFFFCF2);
            gd.setStroke((int)(1.4f*d), 0xFFC6A24A);
            b.setBackgroundDrawable(gd);
            b.setElevation(3f*d);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(46*d),(int)(46*d));
            lp.gravity = Gravity.BOTTOM|Gravity.RIGHT;
            lp.rightMargin = (int)(14*d); lp.bottomMargin = (int)(76*d);
            b.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ panel(a); } });
            root.addView(b, lp);
        } catch (Throwable ignored) {}
    }

    /**
     * Keeps a stored code of exactly six characters. Anything else, including an empty value, is
     * replaced by a random zero-padded number from 0 to 999999 (for example, 42 becomes "000042")
     * and persisted.
     */
    static String code() { String c = sp.getString(K_CODE, ""); if (c.length()!=6){ c = String.format("%06d",new SecureRandom().nextInt(1000000)); sp.edit().putString(K_CODE,c).apply(); } return c; }
    /**
     * Falls back to "android" only if install never stored an id.
     */
    static String deviceId() { return sp.getString(K_DEV, "android"); }

    static void panel(final Activity a) {
        try {
        float d = a.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        int pad=(int)(14*d); root.setPadding(pad,pad,pad,pad);
        // The checkbox reflects the saved flag, but its new value is persisted only when the
        // dialog's positive button is pressed.
        final CheckBox on = new CheckBox(a); on.setText("تشغيل المزامنة على شبكة البيت"); on.setChecked(sp.getBoolean(K_ON,false));
        root.addView(on);

        TextView codeT = new TextView(a); codeT.setText("كود الاقتران (نفس الكود على الكمبيوتر):");
        root.addView(codeT);
        final EditText code = new EditText(a); code.setInputType(InputType.TYPE_CLASS_NUMBER); code.setText(code());
        root.addView(code);
        Button reset = new Button(a); reset.setText("كود جديد");
        reset.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // A new code is saved immediately, independent of the dialog's OK button, and shown in
            // the field.
            String nc = String.format("%06d",new SecureRandom().nextInt(1000000)); sp.edit().putString(K_CODE,nc).apply(); code.setText(nc);
        }}); root.addView(reset);

        final EditText manual = new EditText(a); manual.setHint("أو اكتب IP الكمبيوتر: 192.168.1.5"); manual.setText(sp.getString(K_MANUAL,""));
        root.addView(manual);

        final TextView status = new TextView(a); status.setText("المزامنة مقفولة. شغّلها واختار الكمبيوتر.");
        status.setPadding(0,(int)(8*d),0,(int)(8*d)); root.addView(status);

        final LinearLayout peersBox = new LinearLayout(a); peersBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(peersBox);

        Button find = new Button(a); find.setText("ابحث عن الكمبيوتر على الشبكة");
        find.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            status.setText("بيدوّر… (3 ثواني)");
            // findPeers enables and starts the listener, then runs this callback on the UI thread
            // about 3.2 s later to rebuild the buttons from peers seen in the last 30 s.
            findPeers(new Runnable(){ public void run(){
                peersBox.removeAllViews();
                List<Object[]> list = peerList();
                if (list.isEmpty()) { status.setText("مفيش جهاز ظاهر. اتأكد إن الكمبيوتر فاتح التطبيق وعلى نفس الواي فاي، أو اكتب الـIP."); return; }
                status.setText("لقي " + list.size() + " جهاز. دوس عليه للمزامنة.");
                for (int i=0;i<list.size();i++){ final Object[] p = list.get(i);
                    Button pb = new Button(act); pb.setText(p[1]+"  ("+p[2]+")");
                    // Saves the typed code first, because doSync reads it back through code(). The
                    // peer array supplies the IP (index 2) and the beacon's port (index 3).
                    pb.setOnClickListener(new View.OnClickListener(){ public void onClick(View w){ sp.edit().putString(K_CODE, code.getText().toString().trim()).apply(); doSync(String.valueOf(p[2]), (Integer)p[3], status); }});
                    peersBox.addView(pb);
                }
            }});
        }}); root.addView(find);

        Button man = new Button(a); man.setText("مزامنة مع العنوان المكتوب");
        man.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            String ip = manual.getText().toString().trim();
            sp.edit().putString(K_MANUAL, ip).putString(K_CODE, code.getText().toString().trim()).apply();
            String host = ip; int p = httpPort;
            int c = ip.indexOf(':'); if (c>0){ host = ip.substring(0,c); try{ p = Integer.parseInt(ip.substring(c+1)); }catch(Throwable ig){} }
            if (host.length()<7){ status.setText("اكتب عنوان صحيح زي 192.168.1.5"); return; }
            doSync(host, p, status);
        }}); root.addView(man);

        ScrollView sv = new ScrollView(a); sv.addView(root);
        AlertDialog.Builder bld = new AlertDialog.Builder(a);
        bld.setTitle("مزامنة محلية"); bld.setView(sv);
        bld.setPositiveButton("تم", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface di,int w){
            // Persists the toggle and code together, then starts or stops discovery to match.
            sp.edit().putBoolean(K_ON, on.isChecked()).putString(K_CODE, code.getText().toString().trim()).apply();
            if (on.isChecked()) startListener(); else stopListener();
        }});
        bld.show();
        } catch (Throwable t) { toast("تعذر فتح شاشة المزامنة"); }
    }

    /**
     * Always posts to the main thread, so callers on worker threads can use it. Toast failures are
     * swallowed.
     */
    static void toast(final String s){ ui.post(new Runnable(){ public void run(){ try{ Toast.makeText(act, s, Toast.LENGTH_SHORT).show(); }catch(Throwable ig){} } }); }

    static List<Object[]> peerList(){
        List<Object[]> res = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized(peers){
            for (Map.Entry<String,Object[]> e : peers.entrySet()) {
                Object[] p = e.getValue();
                // Only peers heard within 30 s are returned. With beacons every 4 s, a peer drops
                // out after missing about seven of them.
                if (now - (Long)p[4] < 30000) res.add(p);
            }
        }
        return res;
    }

    static void findPeers(final Runnable after){
        // Searching implies enabling sync, and that choice is persisted.
        if (!sp.getBoolean(K_ON,false)) sp.edit().putBoolean(K_ON,true).apply();
        startListener();
        ui.postDelayed(new Runnable(){ public void run(){ try{ after.run(); }catch(Throwable ig){} }}, 3200);
    }

    /**
     * Synchronized with stopListener, and the running flag ensures at most one loop is started
     * until the next stop.
     */
    static synchronized void startListener(){
        if (running) return; running = true;
        listener = new Thread(new Runnable(){ public void run(){
            DatagramSocket own = null; // مقبس هذا المستمع وحده؛ مستمع أحدث يضع مقبسه في sock
            try {
                // Created unbound so that address reuse can be enabled before binding to the
                // shared UDP port.
                sock = own = new DatagramSocket(null);
                own.setReuseAddress(true); own.setBroadcast(true);
                own.bind(new InetSocketAddress(udpPort));
                // The 1 s receive timeout wakes the loop regularly, so it can send beacons and
                // notice a stop or a replacement socket.
                own.setSoTimeout(1000);
                byte[] buf = new byte[2048]; long lastBeacon=0;
                // Ends when stopped or when a newer listener has put its own socket in sock after
                // a stop and restart.
                while (running && sock == own){
                    long now = System.currentTimeMillis();
                    // The first beacon goes out immediately, because lastBeacon starts at 0; after
                    // that, one goes out every 4 s or more.
                    if (now - lastBeacon > 4000){ beacon(); lastBeacon = now; }
                    try{
                        DatagramPacket dp = new DatagramPacket(buf, buf.length);
                        own.receive(dp);
                        String s = new String(dp.getData(),0,dp.getLength(),"UTF-8");
                        JSONObject m = new JSONObject(s);
                        // Accepts only beacons for this app's tag with version 1. Other apps
                        // sharing the network are ignored.
                        if (!tag.equals(m.optString("app")) || m.optInt("v")!=1) continue;
                        // Drops beacons without an id, and this device's own broadcasts, which
                        // come back to the same port.
                        String did = m.optString("deviceId"); if (did.length()==0 || did.equals(deviceId())) continue;
                        // The address comes from the packet's source, not the payload. The port
                        // defaults to this app's httpPort when the beacon omits it.
                        Object[] peer = new Object[]{ did, m.optString("name", did), dp.getAddress().getHostAddress(), m.optInt("port", httpPort), System.currentTimeMillis() };
                        synchronized(peers){ peers.put(did, peer); }
                    }catch(Throwable rx){}
                }
            }catch(Throwable ig){ if (sock == own) running = false; }
            // The same ownership check keeps a finished old thread from nulling a newer listener's
            // socket.
            try{ if (own!=null) own.close(); }catch(Throwable ig){} if (sock == own) sock=null;
        }});
        // Daemon, so the listener never keeps the process alive.
        listener.setDaemon(true); listener.start();
    }

    static void beacon(){
        try{
            // Sends from the listener's bound socket, so nothing is sent while discovery is
            // stopped.
            if (sock==null) return;
            JSONObject o = new JSONObject();
            // The payload carries exactly the fields the receiving loop checks: app, v, deviceId,
            // port and name.
            o.put("app",tag); o.put("v",1); o.put("port",httpPort); o.put("deviceId",deviceId()); o.put("name","هاتف "+tag);
            byte[] b = o.toString().getBytes("UTF-8");
            DatagramPacket dp = new DatagramPacket(b, b.length, InetAddress.getByName(beaconHost), udpPort);
            sock.send(dp);
        }catch(Throwable ig){}
    }
    static synchronized void stopListener(){
        // Closing the socket makes a blocked receive throw, and the loop then exits because
        // running is false.
        running=false; try{ if(sock!=null) sock.close(); }catch(Throwable ig){} sock=null;
    }

    // ---------- API + مزامنة ----------
    static void doSync(final String host, final int port, final TextView status){
        // The code is read on the calling thread, before the worker starts.
        final String pairCode = code();
        if (status!=null) status.setText("بيزامن…");
        new Thread(new Runnable(){ public void run(){
            String res;
            try{
                JSONObject local = getState();
                // Must run before the merge, so local edits made since the last sync carry newer
                // timestamps than the remote copy.
                stampChanges(local);
                JSONObject y = http(host, port, pairCode, "GET", null);
                if (y == null){ res = "مقدرتش أوصل للكمبيوتر"; }
                else {
                    JSONObject remote = y.optJSONObject("state");
                    // Merges before posting, so the server receives the combined result rather
                    // than the raw local state.
                    JSONObject merged = merge(local, remote);
                    JSONObject post = http(host, port, pairCode, "POST", merged);
                    JSONObject saved = (post!=null? post.optJSONObject("state") : null);
                    // If the POST gets no usable reply, the merged state is still applied locally
                    // and snapshotted.
                    if (saved == null){ saved = merged; res = "اتزامن جزئياً (السيرفر مقدرش يرد)"; }
                    else res = "تمت المزامنة";
                    setState(saved);
                    // The snapshot becomes the baseline for the next stampChanges, so only fields
                    // changed after this point get fresh timestamps.
                    sp.edit().putString(K_SNAP, saved.toString()).apply();
                }
            }catch(Throwable t){ res = "خطأ في المزامنة: " + t.getMessage(); }
            final String fr = res;
            // Status and toast are updated on the main thread, because this runs on the worker.
            ui.post(new Runnable(){ public void run(){
                if(status!=null) status.setText(fr);
                try{ Toast.makeText(act, fr, Toast.LENGTH_SHORT).show(); }catch(Throwable ig){}
            }});
        }}).start();
    }

    /**
     * Returns the parsed body only for HTTP 200. Any other status, an empty stream, a timeout or
     * invalid JSON yields null.
     */
    static JSONObject http(String host, int port, String code, String method, JSONObject body){
        HttpURLConnection c=null;
        try{
            // The code is URL-encoded into the query and also sent as the x-pair-code header.
            String path = "/" + tag + "/v1/state?code=" + java.net.URLEncoder.encode(code, "UTF-8");
            URL u = new URL("http://" + host + ":" + port + path);
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(6000);
            c.setRequestMethod(method);
            c.setRequestProperty("x-pair-code", code);
            c.setRequestProperty("cache-control", "no-store");
            if (body != null){
                byte[] b = body.toString().getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("content-type", "application/json; charset=utf-8");
                // A fixed length lets the connection stream the body without buffering it and
                // sends a matching Content-Length.
                c.setFixedLengthStreamingMode(b.length);
                java.io.OutputStream os = c.getOutputStream(); os.write(b); os.close();
            }
            int status = c.getResponseCode();
            // Bodies of 400+ responses come from the error stream, and getErrorStream may return
            // null, which is handled next.
            InputStream is = (status >= HttpURLConnection.HTTP_BAD_REQUEST ? c.getErrorStream() : c.getInputStream());
            if (is == null) return null;
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] tmp = new byte[8192]; int n;
            while ((n = is.read(tmp)) > 0) bos.write(tmp,0,n);
            is.close();
            // The body is read fully even on non-200 statuses, but only 200 is parsed.
            if (status != HttpURLConnection.HTTP_OK) return null;
            String s = new String(bos.toByteArray(), "UTF-8");
            return new JSONObject(s);
        }catch(Throwable t){ return null; }
        finally{ try{ if (c!=null) c.disconnect(); }catch(Throwable ig){} }
    }

    // ---------- تجميع الحالة المحلية حسب كل تطبيق ----------
    static JSONObject loadJson(String key, String def, boolean isArr){
        try{ String s = sp.getString(key, def); return isArr ? null : new JSONObject(s); }
        catch(Throwable t){ return isArr ? null : new JSONObject(); }
    }
    /**
     * Adhkar mode copies six stored JSON strings into named fields. Page mode builds
     * progress.state.read.last and progress.state.bookmark from int and float preferences, so both
     * shapes nest three levels deep as stampChanges and merge expect.
     */
    static JSONObject getState(){
        JSONObject s = new JSONObject();
        try{
            s.put("deviceId", deviceId());
            if ("adhkar".equals(mode)) {
                s.put("progress", safeObj(sp.getString("prog","{}")));
                s.put("ts", safeObj(sp.getString("ts","{}")));
                s.put("tasbih", safeObj(sp.getString("tasbih","{}")));
                s.put("overrides", safeObj(sp.getString("ov","{}")));
                s.put("order", safeObj(sp.getString("order","{}")));
                s.put("customItems", safeArr(sp.getString("custom","[]")));
            } else {
                JSONObject prog = new JSONObject();
                JSONObject state = new JSONObject();
                JSONObject read = new JSONObject(); read.put("last", sp.getInt("last",0)); state.put("read", read);
                // The float is converted through its string form so the double keeps the short
                // decimal: 0.1f becomes 0.1, not 0.10000000149011612.
                JSONObject bm = new JSONObject(); bm.put("page", sp.getInt("mkp",-1)); bm.put("x", Double.valueOf(String.valueOf(sp.getFloat("mkx",0.5f))).doubleValue()); bm.put("y", Double.valueOf(String.valueOf(sp.getFloat("mky",0.5f))).doubleValue()); state.put("bookmark", bm);
                prog.put("state", state); s.put("progress", prog);
                s.put("ts", safeObj(sp.getString("ts","{}")));
            }
        }catch(Throwable t){}
        return s;
    }
    /**
     * Null, empty or malformed input gives an empty object, so one bad preference cannot abort
     * getState.
     */
    static JSONObject safeObj(String s){ try{ return new JSONObject(s==null||s.length()==0?"{}":s);}catch(Throwable t){return new JSONObject();}}
    static JSONArray safeArr(String s){ try{ return new JSONArray(s==null||s.length()==0?"[]":s);}catch(Throwable t){return new JSONArray();}}
    /**
     * The inverse of getState. Adhkar mode writes back only the fields present, and page mode
     * unpacks read.last and bookmark into the int and float keys.
     */
    static void setState(JSONObject s){
        try{
            if ("adhkar".equals(mode)) {
                SharedPreferences.Editor e = sp.edit();
                if (s.has("progress")) e.putString("prog", s.getJSONObject("progress").toString());
                if (s.has("ts")) e.putString("ts", s.getJSONObject("ts").toString());
                if (s.has("tasbih")) e.putString("tasbih", s.getJSONObject("tasbih").toString());
                if (s.has("overrides")) e.putString("ov", s.getJSONObject("overrides").toString());
                if (s.has("order")) e.putString("order", s.getJSONObject("order").toString());
                if (s.has("customItems")) e.putString("custom", s.getJSONArray("customItems").toString());
                e.apply();
            } else {
                JSONObject prog = s.optJSONObject("progress");
                JSONObject st = prog!=null? prog.optJSONObject("state"):null;
                // Without progress.state, page mode writes nothing, not even ts.
                if (st==null) return;
                JSONObject read = st.optJSONObject("read");
                JSONObject bm = st.optJSONObject("bookmark");
                SharedPreferences.Editor e = sp.edit();
                // A missing or non-numeric value falls back to the currently stored one.
                if (read!=null && read.has("last")) e.putInt("last", read.optInt("last", sp.getInt("last",0)));
                if (bm!=null){
                    e.putInt("mkp", bm.optInt("page", sp.getInt("mkp",-1)));
                    // The stored float is widened to a double for the default and narrowed back
                    // for storage.
                    e.putFloat("mkx", (float)bm.optDouble("x", sp.getFloat("mkx",0.5f)));
                    e.putFloat("mky", (float)bm.optDouble("y", sp.getFloat("mky",0.5f)));
                }
                if (s.has("ts")) e.putString("ts", s.getJSONObject("ts").toString());
                e.apply();
            }
        }catch(Throwable t){}
    }

    // ---------- newest-wins merge ----------
    /** يختم التغييرات المحلية (مقارنة بآخر لقطة مزامنة) بوقت جديد قبل الدمج. */
    static void stampChanges(JSONObject local){
        try{
            // With no snapshot yet, there are no old values, so every local field is stamped.
            JSONObject snap = safeObj(sp.getString(K_SNAP, "{}"));
            JSONObject localProg = local.optJSONObject("progress");
            JSONObject localTs = local.optJSONObject("ts");
            // The walk needs both maps: progress to read and ts to write into, which is created if
            // absent.
            if (localProg == null) return;
            if (localTs == null) { localTs = new JSONObject(); local.put("ts", localTs); }
            JSONObject oldProg = snap.optJSONObject("progress");
            long now = System.currentTimeMillis();
            // Walks progress as book → id → field and builds the key "book|id|field". For example,
            // {"morning":{"3":{"count":5}}} gives "morning|3|count", and page mode gives keys such
            // as "state|read|last".
            java.util.Iterator<String> books = localProg.keys();
            while (books.hasNext()){
                String bid = books.next();
                JSONObject b = localProg.optJSONObject(bid); if (b == null) continue;
                java.util.Iterator<String> ids = b.keys();
                while (ids.hasNext()){
                    String id = ids.next();
                    JSONObject e = b.optJSONObject(id); if (e == null) continue;
                    java.util.Iterator<String> fields = e.keys();
                    while (fields.hasNext()){
                        String f = fields.next();
                        String key = bid + "|" + id + "|" + f;
                        // Values are compared by their string form, so 5 and "5" count as
                        // unchanged.
                        String newVal = String.valueOf(e.opt(f));
                        String oldVal = null;
                        if (oldProg != null){
                            JSONObject ob = oldProg.optJSONObject(bid);
                            JSONObject oe = ob!=null? ob.optJSONObject(id):null;
                            if (oe != null && oe.has(f)) oldVal = String.valueOf(oe.opt(f));
                        }
                        if (oldVal != null && oldVal.equals(newVal)) continue; // مفيش تغيير
                        // New or changed fields all get the same "now", which will beat any older
                        // remote stamp in merge.
                        localTs.put(key, now);
                    }
                }
            }
        }catch(Throwable ignored){}
    }
    static JSONObject merge(JSONObject local, JSONObject remote){
        JSONObject out;
        // Deep-copies local through a toString round trip, so the caller's object is never
        // modified.
        try{ out = new JSONObject(local==null?"{}":local.toString()); }catch(Throwable t){ out = new JSONObject(); }
        // With no remote state, the result is just the copy of local.
        if (remote == null) return out;
        try{
            JSONObject oProg = out.optJSONObject("progress"); if(oProg==null){oProg=new JSONObject(); out.put("progress",oProg);}
            JSONObject oTs = out.optJSONObject("ts"); if(oTs==null){oTs=new JSONObject(); out.put("ts",oTs);}
            JSONObject inProg = remote.optJSONObject("progress");
            JSONObject inTs = remote.optJSONObject("ts");
            if (inProg != null){
                java.util.Iterator<String> books = inProg.keys();
                while(books.hasNext()){
                    String bid = books.next();
                    JSONObject ob = oProg.optJSONObject(bid); if(ob==null){ob=new JSONObject(); oProg.put(bid,ob);}
                    JSONObject ib = inProg.optJSONObject(bid); if(ib==null) continue;
                    java.util.Iterator<String> ids = ib.keys();
                    while(ids.hasNext()){
                        String id = ids.next();
                        JSONObject oe = ob.optJSONObject(id); if(oe==null){oe=new JSONObject(); ob.put(id,oe);}
                        JSONObject ie = ib.optJSONObject(id); if(ie==null) continue;
                        java.util.Iterator<String> fields = ie.keys();
                        while(fields.hasNext()){
                            String f = fields.next(); String key = bid+"|"+id+"|"+f;
                            // A missing stamp counts as 0, so a stamped side always beats an
                            // unstamped one.
                            long lt = oTs.optLong(key, 0);
                            long it = (inTs!=null? inTs.optLong(key, 0):0);
                            // Remote wins ties. For example, local 300 against remote 200 keeps
                            // the local value; 200 against 200 takes the remote value; 0 against 0
                            // also takes the remote value and keeps stamp 0. Fields present only
                            // locally are untouched.
                            if (it >= lt){ oe.put(f, ie.opt(f)); oTs.put(key, it!=0?it:lt); }
                        }
                    }
                }
            }
            JSONObject it = remote.optJSONObject("tasbih"); JSONObject ot = out.optJSONObject("tasbih");
            // Tasbih is replaced as a whole object, and only when the remote ts is strictly newer,
            // so equal stamps keep local.
            if (it!=null && it.optLong("ts",0) > (ot!=null? ot.optLong("ts",0):0)) out.put("tasbih", new JSONObject(it.toString()));
            JSONObject ovr = out.optJSONObject("overrides"); if(ovr==null){ovr=new JSONObject(); out.put("overrides",ovr);}
            JSONObject inOv = remote.optJSONObject("overrides");
            if (inOv!=null){
                java.util.Iterator<String> ids = inOv.keys();
                while(ids.hasNext()){
                    String id = ids.next(); JSONObject loc = ovr.optJSONObject(id); JSONObject inc = inOv.optJSONObject(id);
                    // Overrides go per id by updatedAt. The remote copy wins unless it is strictly
                    // older, so ties take the remote copy.
                    if (inc!=null && !(loc!=null && inc.optLong("updatedAt",0) < loc.optLong("updatedAt",0))) ovr.put(id, inc);
                }
            }
            JSONArray custom = out.optJSONArray("customItems"); if(custom==null) custom=new JSONArray();
            JSONArray inCustom = remote.optJSONArray("customItems");
            if (inCustom!=null){
                for(int i=0;i<inCustom.length();i++){
                    JSONObject ic = inCustom.optJSONObject(i); if(ic==null) continue;
                    // Finds a local item with the same id by linear scan. An unmatched remote item
                    // is appended.
                    int idx=-1; for(int j=0;j<custom.length();j++){ JSONObject c2=custom.optJSONObject(j); if(c2!=null && c2.optString("id").equals(ic.optString("id"))){ idx=j; break; } }
                    if(idx<0) custom.put(ic);
                    else { JSONObject c2 = custom.optJSONObject(idx); if(c2==null || !(ic.optLong("updatedAt",0) < c2.optLong("updatedAt",0))) custom.put(idx, ic); }
                }
            }
            // Drops every custom item whose override is marked deleted, so deletions spread even
            // when the item survives on one side.
            JSONArray live=new JSONArray();
            for(int i=0;i<custom.length();i++){
                JSONObject it2 = custom.optJSONObject(i); if(it2==null) continue;
                JSONObject o = ovr.optJSONObject(it2.optString("id"));
                if(o==null || !o.optBoolean("deleted",false)) live.put(it2);
            }
            out.put("customItems", live);
            JSONObject oo = out.optJSONObject("order"); if(oo==null){oo=new JSONObject(); out.put("order",oo);}
            JSONObject io = remote.optJSONObject("order");
            if (io!=null){
                java.util.Iterator<String> cats = io.keys();
                while(cats.hasNext()){
                    String c = cats.next(); JSONArray inArr = io.optJSONArray(c); JSONArray locArr = oo.optJSONArray(c);
                    // Per category, the remote order is taken when local has none, or when the
                    // remote list is non-empty and at least as long. For example, local 5 against
                    // remote 4 keeps local.
                    if (inArr!=null && (locArr==null || (inArr.length()>0 && inArr.length()>=locArr.length()))) oo.put(c, inArr);
                }
            }
        }catch(Throwable t){}
        // The result always contains overrides, customItems and order, even in page mode, where
        // setState ignores them but the snapshot and POST carry them.
        return out;
    }
}
