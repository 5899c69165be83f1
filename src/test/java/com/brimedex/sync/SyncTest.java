/*
 * Robolectric tests of SyncClient against a stub SyncServer on loopback. They cover the sync
 * dialog opened by the reader's ⇄ button, saving the code and the on switch, discovery, manual
 * sync by address, the merge and change-stamping rules, and the adhkar and mushaf variants. Each
 * test gets a fresh server with code 246810 on port 0, so the system picks a free port, read back
 * as pc.port. The peer list and the listener are static, so they are cleared and stopped around
 * every test.
 */
package com.brimedex.sync;

import static com.brimedex.baqarah2.Ui.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

import stubs.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * STATUS is the status line's opening text, used to find that view in the dialog.
     */
    static final String CODE = "246810", STATUS = "المزامنة مقفولة. شغّلها واختار الكمبيوتر.";
    SyncServer pc;

    @Before public void computer() throws Exception { SyncClient.peers.clear(); pc = new SyncServer(CODE, 0, "127.0.0.1"); }
    /**
     * Stopping the listener and the server frees their ports and resets SyncClient.running before
     * the next test.
     */
    @After public void stop() { SyncClient.stopListener(); pc.stop(); }

    /**
     * Each app keeps its own preferences file: baq for the reader, adhkar, mt for the mushaf, and
     * stamp for the stamping test.
     */
    static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0); }
    /** Opens the sync panel by its ⇄ button and returns the panel's status line. */
    static TextView panel(Activity a) { click(screen(a), "⇄"); return find(dialog(), STATUS); }
    /** Starts the reader from its launcher entry and opens its sync panel. */
    static TextView reader() throws Exception { return panel(launch().get()); }
    /** Lets the sync thread finish and returns what the status line then says. */
    static String synced(TextView status) throws Exception {
        // At most 500 rounds of 20 ms, about 10 s, while the in-progress text shows; after a
        // timeout that text is returned and fails the caller's assertion.
        for (int k = 0; k < 500 && status.getText().toString().equals("بيزامن…"); k++) { Thread.sleep(20); idle(); }
        return status.getText().toString();
    }
    String address() { return "127.0.0.1:" + pc.port; }

    /**
     * A six-digit code is created and shown; the new-code button replaces it. Done saves the typed
     * code and the switch and starts the listener, and unchecking the switch then stops it.
     */
    @Test public void panelShowsAndKeepsTheCodeAndDoneSavesItAndTheSwitch() throws Exception {
        reader();
        String first = prefs("baq").getString("sync_code", "");
        assertTrue(first.matches("[0-9]{6}")); assertNotNull(find(dialog(), first));
        click(dialog(), "كود جديد");
        String fresh = prefs("baq").getString("sync_code", "");
        assertNotNull(find(dialog(), fresh));
        ((EditText) find(dialog(), fresh)).setText("135790");
        ((CheckBox) find(dialog(), "تشغيل المزامنة على شبكة البيت")).setChecked(true);
        click(dialog(), "تم");
        assertEquals("135790", prefs("baq").getString("sync_code", "")); assertTrue(prefs("baq").getBoolean("sync_on", false));
        assertTrue(SyncClient.running);
        // A fresh activity proves that the code and the switch come back from preferences.
        panel(launch().get());
        assertNotNull(find(dialog(), "135790"));
        CheckBox on = find(dialog(), "تشغيل المزامنة على شبكة البيت");
        assertTrue(on.isChecked()); on.setChecked(false);
        click(dialog(), "تم");
        assertFalse(SyncClient.running); assertFalse(prefs("baq").getBoolean("sync_on", true));
    }

    @Test public void findListsTheComputersThatAnnounceThemselvesAndSyncsWithOne() throws Exception {
        prefs("baq").edit().putString("sync_code", "111111").apply();
        TextView status = reader();
        ((EditText) find(dialog(), "111111")).setText(CODE);
        click(dialog(), "ابحث عن الكمبيوتر على الشبكة");
        // The search shows a three-second countdown.
        assertEquals("بيدوّر… (3 ثواني)", status.getText().toString());
        // The real sleep lets the server's announcements arrive on the network thread, and
        // later(3300) moves the UI clock past the three-second search.
        Thread.sleep(2500); later(3300);
        assertEquals("لقي 1 جهاز. دوس عليه للمزامنة.", status.getText().toString());
        click(dialog(), "الكمبيوتر  (127.0.0.1)");
        assertEquals("تمت المزامنة", synced(status));
        // With the server, listener and peers gone, a second search must report that no device is
        // visible.
        pc.stop(); SyncClient.stopListener(); SyncClient.peers.clear();
        click(dialog(), "ابحث عن الكمبيوتر على الشبكة");
        Thread.sleep(1500); later(3300);
        assertTrue(status.getText().toString().startsWith("مفيش جهاز ظاهر."));
    }

    @Test public void manualSyncTakesAnAddressWithItsPortAndRefusesAShortOne() throws Exception {
        // "1.2.3" is saved as the manual address so the first attempt shows the error for a
        // malformed address.
        prefs("baq").edit().putString("sync_code", "111111").putString("sync_manual", "1.2.3").apply();
        TextView status = reader();
        ((EditText) find(dialog(), "111111")).setText(CODE);
        click(dialog(), "مزامنة مع العنوان المكتوب");
        assertEquals("اكتب عنوان صحيح زي 192.168.1.5", status.getText().toString());
        ((EditText) find(dialog(), "1.2.3")).setText(address());
        click(dialog(), "مزامنة مع العنوان المكتوب");
        assertEquals("تمت المزامنة", synced(status));
        // An address with a port is accepted and saved as the new manual address.
        assertEquals(address(), prefs("baq").getString("sync_manual", ""));
    }

    @Test public void syncMergesNewestWinsKeepsTheResultAndReportsFailures() throws Exception {
        long later = System.currentTimeMillis() + 60000;
        // The server's read.last is stamped 60 s in the future and its bookmark page at time 1.
        // Unstamped local values get the current time, so the server wins read.last and the local
        // bookmark wins.
        pc.states.put("baqarah", "{\"progress\":{\"state\":{\"read\":{\"last\":9},\"bookmark\":{\"page\":2,\"x\":0.1,\"y\":0.2}}},"
                + "\"ts\":{\"state|read|last\":" + later + ",\"state|bookmark|page\":1}}");
        prefs("baq").edit().putString("sync_code", CODE).putString("sync_manual", address()).putInt("last", 4)
                .putInt("mkp", 7).putFloat("mkx", 0.5f).putFloat("mky", 0.25f).apply();
        TextView status = reader();
        click(dialog(), "مزامنة مع العنوان المكتوب");
        assertEquals("تمت المزامنة", synced(status));
        assertEquals(9, prefs("baq").getInt("last", 0)); assertEquals(7, prefs("baq").getInt("mkp", 0));
        // The bookmark's y is kept from the local side along with its page.
        assertEquals(0.25f, prefs("baq").getFloat("mky", 0), 0.001f);
        // The merged result is also uploaded, so the server ends up holding 9 and 7 too.
        JSONObject kept = new JSONObject(pc.states.get("baqarah")).getJSONObject("progress").getJSONObject("state");
        assertEquals(9, kept.getJSONObject("read").getInt("last")); assertEquals(7, kept.getJSONObject("bookmark").getInt("page"));

        ((EditText) find(dialog(), CODE)).setText("111111");
        click(dialog(), "مزامنة مع العنوان المكتوب");
        // With a wrong code the sync fails and the status shows the message for an unreachable
        // computer.
        assertEquals("مقدرتش أوصل للكمبيوتر", synced(status));

        // A second server on a free port answers GET with an empty state and fails every other
        // method with 500.
        HttpServer readOnly = HttpServer.create(new InetSocketAddress(0), 0);
        readOnly.createContext("/", x -> { byte[] b = "{\"state\":{}}".getBytes();
            x.sendResponseHeaders(x.getRequestMethod().equals("GET") ? 200 : 500, b.length); x.getResponseBody().write(b); x.close(); });
        readOnly.start();
        ((EditText) find(dialog(), address())).setText("127.0.0.1:" + readOnly.getAddress().getPort());
        prefs("baq").edit().putInt("last", 3).apply();
        click(dialog(), "مزامنة مع العنوان المكتوب");
        // The download succeeds and the upload fails, which the status reports as a partial sync;
        // the local last of 3 is kept.
        assertEquals("اتزامن جزئياً (السيرفر مقدرش يرد)", synced(status));
        assertEquals(3, prefs("baq").getInt("last", 0));
        readOnly.stop(0);
    }

    @Test public void siblingAppsSyncUnderTheirOwnNamePortsAndPreferences() throws Exception {
        prefs("adhkar").edit().putString("sync_code", CODE).putString("sync_manual", address())
                .putString("prog", "{\"morning\":{\"1\":{\"count\":3}}}").apply();
        // A plain Activity is enough as a host: installAdhkar and installMushaf give it the ⇄
        // button that panel clicks.
        Activity adhkar = Robolectric.buildActivity(Activity.class).setup().get();
        SyncClient.installAdhkar(adhkar);
        // Each variant listens on its own UDP port: 8732 for adhkar and 8736 for the mushaf.
        assertEquals(8732, SyncClient.udpPort);
        TextView status = panel(adhkar);
        click(dialog(), "مزامنة مع العنوان المكتوب");
        assertEquals("تمت المزامنة", synced(status));
        // The adhkar "prog" preference reaches the server as its progress, stored under "adhkar".
        assertEquals(3, new JSONObject(pc.states.get("adhkar")).getJSONObject("progress").getJSONObject("morning").getJSONObject("1").getInt("count"));

        prefs("mt").edit().putString("sync_code", CODE).putString("sync_manual", address()).putInt("last", 7).apply();
        Activity mushaf = Robolectric.buildActivity(Activity.class).setup().get();
        SyncClient.installMushaf(mushaf);
        assertEquals(8736, SyncClient.udpPort);
        status = panel(mushaf);
        click(dialog(), "مزامنة مع العنوان المكتوب");
        assertEquals("تمت المزامنة", synced(status));
        assertEquals(7, new JSONObject(pc.states.get("mushaf")).getJSONObject("progress").getJSONObject("state").getJSONObject("read").getInt("last"));
        // Neither variant writes under the reader's name.
        assertNull(pc.states.get("baqarah"));
    }

    /**
     * Timestamps are keyed by the path joined with "|". a is newer on the remote side (9 over 5),
     * so it takes 2. b ties at 5 and also takes the remote 2. c is older remotely (1 under 5), so
     * it keeps 1. d exists only remotely. Each stored time is the larger one.
     */
    @Test public void mergeKeepsTheNewestOfEachPartAndDropsDeletedItems() throws Exception {
        JSONObject local = new JSONObject("{progress:{b:{i:{a:1,b:1,c:1}}},ts:{'b|i|a':5,'b|i|b':5,'b|i|c':5},tasbih:{n:1,ts:5},"
                + "overrides:{x:{updatedAt:5,t:'L'},y:{updatedAt:5,t:'L'}},customItems:[{id:'x',updatedAt:5,t:'L'},{id:'k'}],order:{m:[1,2,3],e:[1]}}");
        JSONObject remote = new JSONObject("{progress:{b:{i:{a:2,b:2,c:2,d:2}}},ts:{'b|i|a':9,'b|i|b':5,'b|i|c':1},tasbih:{n:2,ts:9},"
                + "overrides:{x:{updatedAt:9,t:'R'},y:{updatedAt:1,t:'R'},k:{deleted:true}},customItems:[{id:'x',updatedAt:9,t:'R'},{id:'z'}],"
                + "order:{m:[3,2],e:[2,1],n:[4]}}");
        JSONObject m = SyncClient.merge(local, remote);
        assertEquals("{\"a\":2,\"b\":2,\"c\":1,\"d\":2}", m.getJSONObject("progress").getJSONObject("b").getJSONObject("i").toString());
        assertEquals(9, m.getJSONObject("ts").getLong("b|i|a")); assertEquals(5, m.getJSONObject("ts").getLong("b|i|c"));
        assertEquals(2, m.getJSONObject("tasbih").getInt("n"));
        // tasbih takes the side with the newer ts in either argument order, so the result does not
        // depend on which side is local.
        assertEquals(2, SyncClient.merge(remote, local).getJSONObject("tasbih").getInt("n"));
        assertEquals("R", m.getJSONObject("overrides").getJSONObject("x").getString("t"));
        assertEquals("L", m.getJSONObject("overrides").getJSONObject("y").getString("t"));
        JSONArray items = m.getJSONArray("customItems");
        // Custom items become x from the remote side (updatedAt 9) and z; k is dropped because the
        // remote overrides mark it deleted.
        assertEquals(2, items.length());
        assertEquals("R", items.getJSONObject(0).getString("t")); assertEquals("z", items.getJSONObject(1).getString("id"));
        // In both order lists shown here the longer one is kept (m from local, e from remote), and
        // n exists only remotely.
        assertEquals("{\"m\":[1,2,3],\"e\":[2,1],\"n\":[4]}", m.getJSONObject("order").toString());
    }

    @Test public void stampChangesTimesOnlyFieldsChangedSinceTheLastSync() throws Exception {
        // stampChanges reads the last-sync snapshot through the static SyncClient.sp, so it is
        // pointed at this test's own file.
        SyncClient.sp = prefs("stamp");
        prefs("stamp").edit().putString("sync_snapshot", "{progress:{b:{i:{a:1,b:1}}}}").apply();
        JSONObject local = new JSONObject("{progress:{b:{i:{a:1,b:2,c:3}}},ts:{'b|i|a':7}}");
        long before = System.currentTimeMillis();
        SyncClient.stampChanges(local);
        JSONObject ts = local.getJSONObject("ts");
        assertEquals(7, ts.getLong("b|i|a"));
        // a matches the snapshot and keeps its stamp of 7; b changed from 1 to 2, and c is new, so
        // both get the current time.
        assertTrue(ts.getLong("b|i|b") >= before); assertTrue(ts.getLong("b|i|c") >= before);
    }
}
