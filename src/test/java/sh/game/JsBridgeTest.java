/*
 * Tests MainActivity's bridge between the game's JS and the SDK, starting each test from an
 * activity that has passed the update check and entered the game. Each test feeds messages through
 * the engine's callFromJS, as the game's JS would. It then checks four things: what reached the
 * SDK (its calls list, lastPay, lastReport), what went back through sentToJS, which views and
 * dialogs appear, and what was logged. Setup clears lastPay and lastReport but not calls, so tests
 * look only at the tail of calls or compare against a snapshot. The lifecycle test is the one
 * exception: it clears calls first.
 */
package sh.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tanwan.gamesdk.TwAPI;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The game's JS and the SDK joined through MainActivity, in the game. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * The folder that Host.serve publishes over HTTP; each test gets a fresh one.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity app;
    private EgretNativeAndroid js;
    private final TwAPI sdk = TwAPI.getInstance();

    @Before
    public void enterTheGame() throws Exception {
        // This must run before launch. It resets Host.requests and points GameVars.versionUrl and
        // zipUrl at the local server, and the launched activity checks for updates there.
        Host.serve(server.getRoot());
        // The list ends at the local version, so there is no patch to fetch and the check goes
        // straight into the game.
        Host.versions(server.getRoot(), "[\"6.5957.1\"]");
        // reqGlEsVersion keeps the major version in its high 16 bits, so 0x20000 means GL ES 2.0.
        // LaunchTest shows that 0x10000 stops before the engine starts.
        controller = Host.launch(0x20000);
        app = controller.get();
        js = app.nativeAndroid;
        // Runs the main looper until the engine's root layout is attached. Setup fails if this
        // takes more than ten seconds.
        assertTrue(Host.await(() -> Host.entered(app)));
        // Clears any order or report left over, so a later assertNull proves that this test's
        // command sent nothing.
        sdk.lastPay = null;
        sdk.lastReport = null;
    }

    /** The game's JS sends a command, and the SDK's answers arrive. */
    private void command(String json) {
        // The SDK call happens during callFromJS itself, but its answers are posted. Idling the
        // main looper delivers them before the caller asserts.
        js.callFromJS("jsToNative", json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String tag, String message) {
        // True if any log line under the tag matches the message exactly.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    private static long failures() {
        // Counts BaseActivity's parse-failure lines. The log keeps growing within a test, so
        // callers compare the count before and after a command.
        return ShadowLog.getLogsForTag(BaseActivity.TAG).stream()
                .filter(log -> log.msg.equals(" onState message failed to analyze")).count();
    }

    @Test
    public void sendToNativeEchoesAndEngineEventsAreLogged() {
        js.callFromJS("sendToNative", "hello");
        // The echo prefixes the message with "sendToJS Get message: " and sends it back at once,
        // with no looper idle needed.
        assertEquals("sendToJS Get message: hello", js.sentToJS.get(js.sentToJS.size() - 1));
        for (String event : new String[]{"@onState", "@onError", "@onJSError"}) {
            // Each engine event is only logged, as "Get <event>: <message>" under
            // BaseActivity.TAG.
            js.callFromJS(event, "x");
            assertTrue(event, logged(BaseActivity.TAG, "Get " + event + ": x"));
        }
    }

    @Test
    public void onloadCoversTheGameUntilLoginSendsTheUser() throws Exception {
        ViewGroup content = app.findViewById(android.R.id.content);
        // Called without idling, so the cover can be seen before the posted login answer removes
        // it.
        js.callFromJS("jsToNative", "{\"cmd\":\"js_onload\"}");
        // The cover is the last child added to the content view.
        ImageView cover = (ImageView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(R.drawable.bg_loading_01, shadowOf(cover.getDrawable()).getCreatedFromResId());
        assertEquals(List.of("login"), sdk.calls.subList(sdk.calls.size() - 1, sdk.calls.size()));

        // Delivers the SDK's login answer. It sends js_login with a positive userId and a
        // non-empty token, and it takes the cover away.
        shadowOf(Looper.getMainLooper()).idle();
        String sent = js.sentToJS.get(js.sentToJS.size() - 1);
        assertTrue(sent, sent.startsWith("nativeToJs "));
        JSONObject login = new JSONObject(sent.substring("nativeToJs ".length()));
        assertEquals("js_login", login.getString("cmd"));
        assertTrue(login.getJSONObject("body").getInt("userId") > 0);
        assertFalse(login.getJSONObject("body").getString("token").isEmpty());
        assertNull(cover.getParent());
        // Only the game's own view is left under content.
        assertEquals(1, content.getChildCount());
        // the SDK's real-name result after login
        assertEquals(1, (int) ReflectionHelpers.getField(app, "mCode"));
        assertEquals(18, (int) ReflectionHelpers.getField(app, "age"));
    }

    @Test
    public void payReachesTheSdkOnlyWithAFullBody() throws Exception {
        // A body with all thirteen fields that the pay command reads.
        JSONObject body = new JSONObject("{\"buyNum\":1,\"coinNum\":60,\"extension\":\"order-7\",\"price\":6,"
                + "\"productId\":\"p6\",\"productName\":\"60 coins\",\"productDesc\":\"coins\",\"roleId\":\"r1\","
                + "\"roleLevel\":12,\"roleName\":\"hero\",\"serverId\":\"s1\",\"serverName\":\"one\",\"vip\":\"2\"}");
        command(new JSONObject().put("cmd", "js_pay").put("body", body).toString());
        // price arrives as an int and extension unchanged. userId is not in the body, yet the
        // order carries "0".
        assertEquals(6, sdk.lastPay.values.get("price"));
        assertEquals("order-7", sdk.lastPay.values.get("extension"));
        assertEquals("0", sdk.lastPay.values.get("userId"));
        // The SDK's answer to the pay is logged under "tanwan", and command's idle delivers it.
        assertTrue(logged("tanwan", "pay fail"));

        sdk.lastPay = null;
        // With one field gone, the whole command fails to parse and no order reaches the SDK. No
        // default is filled in.
        body.remove("price");
        long failures = failures();
        command(new JSONObject().put("cmd", "js_pay").put("body", body).toString());
        assertNull(sdk.lastPay);
        assertEquals(failures + 1, failures());
    }

    @Test
    public void reportTurnsEmptyStringsIntoNullAndStopsOnAMissingField() throws Exception {
        JSONObject body = new JSONObject();
        // Ten fields that the report reads as numbers, each set to 3.
        for (String field : new String[]{"dataType", "userID", "roleCreateTime", "power", "professionid",
                "roleGender", "professionroleid", "vip", "roleGradeUTime", "totalOnlineTime"}) {
            body.put(field, 3);
        }
        // Fifteen fields that the report reads as strings, each set to "" to test the
        // empty-to-null rule.
        for (String field : new String[]{"serverID", "serverName", "roleName", "roleLevel", "roleID", "moneyNum",
                "guildId", "guildName", "guildLevel", "guildLeader", "profession", "professionrolename",
                "roleGradeDesc", "balance", "totalPayAmount"}) {
            body.put(field, "");
        }
        // A non-empty string passes through as it is.
        body.put("roleName", "hero");
        command(new JSONObject().put("cmd", "js_report").put("body", body).toString());
        assertEquals("hero", sdk.lastReport.values.get("roleName"));
        // An empty string becomes null but the key stays in the report, rather than being dropped.
        assertTrue(sdk.lastReport.values.containsKey("guildName"));
        assertNull(sdk.lastReport.values.get("guildName"));
        assertEquals(3, sdk.lastReport.values.get("power"));

        sdk.lastReport = null;
        // Dropping a numeric field stops the report completely.
        body.remove("power");
        command(new JSONObject().put("cmd", "js_report").put("body", body).toString());
        assertNull(sdk.lastReport);
    }

    @Test
    public void deleteAndSdkLogoutReloadTheGameInPlace() {
        // A marker added to content. If the activity were recreated instead of reloading the game
        // in place, the marker would lose its parent.
        View marker = new View(app);
        app.addContentView(marker, new ViewGroup.LayoutParams(1, 1));
        command("{\"cmd\":\"delete\"}");
        assertTrue(sdk.calls.contains("deleteAccount"));
        // Deleting the account tells the game to reload by sending js_reload.
        assertEquals("nativeToJs {\"cmd\":\"js_reload\"}", js.sentToJS.get(js.sentToJS.size() - 1));

        // Cleared, so that the check below sees exactly one message from the logout.
        js.sentToJS.clear();
        // A logout started from the SDK's side also ends in a single js_reload, once the looper
        // runs.
        sdk.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("nativeToJs {\"cmd\":\"js_reload\"}"), js.sentToJS);
        assertNotNull(marker.getParent());
    }

    @Test
    public void dialogShowsTheAgreementAgainAndOtherCommandsDoNothing() {
        command("{\"cmd\":\"dialog\"}");
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        // The agreement's text is the SDK's getAgreement() string.
        assertEquals(sdk.getAgreement(), shadowOf(agreement).getMessage().toString());

        List<String> calls = new ArrayList<>(sdk.calls);
        List<String> sent = new ArrayList<>(js.sentToJS);
        long failures = failures();
        // Three of these messages have a cmd that the bridge ignores, and they leave no trace.
        // "hello" is not JSON and the last message has no cmd; each of these two adds one parse
        // failure.
        for (String message : new String[]{"{\"cmd\":\"js_exit\"}", "{\"cmd\":\"js_logout\"}", "{\"cmd\":\"dance\"}",
                "hello", "{\"body\":{}}"}) {
            command(message);
        }
        assertEquals(calls, sdk.calls);
        assertEquals(sent, js.sentToJS);
        assertEquals(failures + 2, failures());
        // No dialog opened, so the agreement is still the latest one.
        assertEquals(agreement, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backKeyOpensTheExitDialogAndContinueClosesIt() {
        // Both the down and the up event are sent, as a real key press would send them.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals("是否退出游戏！", shadowOf(exit).getMessage().toString());
        assertEquals("继续游戏", exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("退出游戏", exit.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertFalse(app.isFinishing());

        // The positive button, the one checked as "continue", only dismisses the dialog, and the
        // activity keeps running.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(app.isFinishing());

        // A second back press builds a new exit dialog rather than reopening the old one.
        app.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(exit, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(app.isFinishing());
    }

    @Test
    public void lifecycleCallsReachTheSdk() {
        // Clears the setup's calls, such as login, so the list holds only the forwarded lifecycle
        // calls.
        sdk.calls.clear();
        Intent request = new Intent("pick");
        app.startActivityForResult(request, 7);
        // The SDK gets the request code with the result, which the list shows as "onActivityResult
        // 7".
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, null);
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The expected list follows this chain in order. restart gives onRestart, onStart,
        // onResume, and newIntent, focus and configuration calls each add one entry.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().resume()
                .newIntent(new Intent()).windowFocusChanged(true).configurationChange(landscape).pause().stop().destroy();
        assertEquals(List.of("onActivityResult 7", "onPause", "onSaveInstanceState", "onStop", "onRestart", "onStart",
                "onResume", "onNewIntent", "onWindowFocusChanged true", "onConfigurationChanged", "onPause", "onStop",
                "onDestroy"), sdk.calls);
    }
}
