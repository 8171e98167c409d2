/*
 * Drives each SDK job through the static GameActivity bridge methods and checks what comes back.
 * The checks cover the JSON events recovered from the Cocos2dxHelper log, the cached login result,
 * the channel's own log lines and, for role data, the HTTP request that reaches the U8 server URL.
 * Each test starts from the activity that GameHost.launch builds in start, and resetChannel
 * restores the channel's answers afterwards so one test's setting cannot carry into the next.
 * Events are found by rereading the log, so tests call ShadowLog.clear before an action whose
 * event must not be confused with an earlier event of the same type.
 */
package com.game;

import android.content.res.Configuration;

import com.sun.net.httpserver.HttpServer;
import com.u8.sdk.ActivityCallbackAdapter;
import com.u8.sdk.U8SDK;
import com.zqhy.sdk.platform.LehihiGameSDKApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The SDK jobs, each from the bridge method that the game's C++ side calls. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    /**
     * Pay request as the game passes it to paySDK; amount 600 and cpOrderId order-42 are the
     * values later expected in the channel's pay log line.
     */
    private static final String PAY = "{\"coinNum\":60,\"customInfo\":\"c\",\"amount\":600,\"productid\":\"p1\","
            + "\"product\":\"Gems\",\"desc\":\"60 gems\",\"roleid\":\"r1\",\"rolename\":\"Hero\",\"level\":5,"
            + "\"servid\":\"7\",\"servname\":\"S7\",\"vip\":\"0\",\"notifyUrl\":\"n\",\"cpOrderId\":\"order-42\"}";
    /**
     * Role report with dataType 3, the type postInfoSDK is expected to send to the server; the
     * role test swaps in 2 and 4 by string replace, so the exact text "dataType":3 must stay in
     * this literal. servid 7, servname S7, roleid r1, rolename Hero and level 1 reappear as
     * expected query parameters.
     */
    private static final String ROLE = "{\"dataType\":3,\"diamond\":9,\"createtime\":1,\"roleid\":\"r1\","
            + "\"rolename\":\"Hero\",\"level\":\"1\",\"changetime\":2,\"servid\":7,\"servname\":\"S7\"}";

    /**
     * Controller for this test's launched activity; the exit, rotation and lifecycle tests act on
     * it directly.
     */
    private ActivityController<GameActivity> game;

    @Before
    public void start() {
        game = GameHost.launch();
    }

    @After
    public void resetChannel() {
        // After every test the channel is set back to log in successfully and to refuse payment,
        // the defaults the other tests assume.
        LehihiGameSDKApi.getInstance().setLoginAnswer(LehihiGameSDKApi.ANSWER_SUCCESS);
        LehihiGameSDKApi.getInstance().setPayAnswer(LehihiGameSDKApi.ANSWER_FAILURE);
    }

    /** What the game's C++ side got through nativeSDKResultCallback, in order. */
    static List<JSONObject> nativeEvents() throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (String msg : GameHost.logged("Cocos2dxHelper")) {
            // Each callback into the game shows up as a log line "nativeSDKResultCallback <json>";
            // the prefix is cut off and the rest parsed, so a line with that prefix but malformed
            // JSON makes this throw.
            if (msg.startsWith("nativeSDKResultCallback ")) {
                events.add(new JSONObject(msg.substring("nativeSDKResultCallback ".length())));
            }
        }
        return events;
    }

    static JSONObject waitForEvent(String type) throws Exception {
        // Polls up to 100 times, 50 ms apart, about five seconds, rereading the whole log each
        // round. It returns the first event of that type, which can be an older one still in the
        // log, and null on timeout, which then surfaces as a NullPointerException in callers that
        // read a field from it.
        for (int i = 0; i < 100; i++) {
            for (JSONObject event : nativeEvents()) {
                if (event.getString("type").equals(type)) {
                    return event;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static int loginCode() throws Exception {
        // loginResultSDK returns the cached login as JSON; the tests expect code -2 before any
        // login result, 0 after success and -1 after a failed or cancelled login.
        return new JSONObject(GameActivity.loginResultSDK()).getInt("code");
    }

    @Test
    public void loginReachesTheGameAndIsCached() throws Exception {
        // Nothing is cached before initSDK, hence -2; initSDK then starts the channel login
        // without a separate call.
        assertEquals(-2, loginCode());
        assertTrue(GameActivity.initSDK(""));

        JSONObject login = waitForEvent("login");
        assertEquals("0", login.getString("code"));
        // The token arrives as a nested JSON string inside the event, so it is parsed a second
        // time; its token must equal the one U8SDK holds.
        JSONObject token = new JSONObject(login.getString("token"));
        assertEquals(U8SDK.getInstance().getUToken().getToken(), token.getString("token"));

        JSONObject cached = new JSONObject(GameActivity.loginResultSDK());
        assertEquals(0, cached.getInt("code"));
        assertEquals(token.getString("userID"), cached.getString("userID"));
        // isInvalidSDK is expected to be 0 while the login is valid and -1 after a failed login or
        // a logout.
        assertEquals(0, GameActivity.isInvalidSDK());
    }

    @Test
    public void loginAskedBeforeInitRunsOnceInitHasFinished() throws Exception {
        // After freshProcess the test expects initSDK only to mark the login as pending, with no
        // login event within 300 ms.
        GameHost.freshProcess();
        GameActivity.initSDK("");
        assertTrue(com.sdk.SdkCore.getInstance().loginPending);
        assertNull(waitForEventBriefly("login"));

        // Once GameHost.start runs, the pending flag is cleared and the queued login reaches the
        // game with code 0.
        GameHost.start();
        assertFalse(com.sdk.SdkCore.getInstance().loginPending);
        assertEquals("0", waitForEvent("login").getString("code"));
        assertEquals(0, loginCode());
    }

    @Test
    public void channelLoginFailureAndCancelReportLoginFailed() throws Exception {
        // Failure and cancel are both expected to map to code -1; clearing the log first keeps
        // waitForEvent from returning the previous round's login event.
        for (int answer : new int[] {LehihiGameSDKApi.ANSWER_FAILURE, LehihiGameSDKApi.ANSWER_CANCEL}) {
            ShadowLog.clear();
            LehihiGameSDKApi.getInstance().setLoginAnswer(answer);
            GameActivity.initSDK("");
            assertEquals("-1", waitForEvent("login").getString("code"));
            assertEquals(-1, loginCode());
            assertEquals(-1, GameActivity.isInvalidSDK());
        }
    }

    /**
     * A fixed 300 ms wait and one scan, used to show that an event did not arrive; null means none
     * arrived within that time, not that none ever will.
     */
    private static JSONObject waitForEventBriefly(String type) throws Exception {
        Thread.sleep(300);
        for (JSONObject event : nativeEvents()) {
            if (event.getString("type").equals(type)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Logs in with the default success answer, then clears the log so later waits see only events
     * caused after the login.
     */
    private void login() throws Exception {
        GameActivity.initSDK("");
        assertEquals("0", waitForEvent("login").getString("code"));
        ShadowLog.clear();
    }

    @Test
    public void payGoesToTheChannelWhichAnswersUnpaid() throws Exception {
        login();
        assertTrue(GameActivity.paySDK(PAY));
        assertEquals("-1", waitForEvent("pay").getString("code"));

        // The channel's pay line names the player as "player" plus the U8 user ID; amount and
        // order come from PAY.
        String name = "player" + U8SDK.getInstance().getUToken().getUserID();
        assertTrue(GameHost.logged("LehihiGameSDKApi").contains("pay 600 for order order-42 by " + name));
    }

    @Test
    public void paidAndCancelledAnswersReachTheGame() throws Exception {
        login();
        // A success answer maps to pay code 0 and cancel to 1, against -1 for the default failure
        // answer.
        LehihiGameSDKApi.getInstance().setPayAnswer(LehihiGameSDKApi.ANSWER_SUCCESS);
        GameActivity.paySDK(PAY);
        assertEquals("0", waitForEvent("pay").getString("code"));

        ShadowLog.clear();
        LehihiGameSDKApi.getInstance().setPayAnswer(LehihiGameSDKApi.ANSWER_CANCEL);
        GameActivity.paySDK(PAY);
        assertEquals("1", waitForEvent("pay").getString("code"));
    }

    @Test
    public void payWhenNotLoggedInLogsInInsteadAndBadJsonPaysNothing() throws Exception {
        // Without a login, paySDK is expected to start a login instead of paying, and no pay event
        // follows.
        GameActivity.paySDK(PAY);
        assertEquals("0", waitForEvent("login").getString("code"));
        assertNull(waitForEventBriefly("pay"));

        ShadowLog.clear();
        // Unparseable pay JSON gives no pay event at all.
        GameActivity.paySDK("not json");
        assertNull(waitForEventBriefly("pay"));
    }

    @Test
    public void roleDataOfTypeThreeIsReportedToTheU8Server() throws Exception {
        login();
        // The stub server binds to the host and port of the U8 server URL so the SDK's report
        // lands on it; it answers every path with {"state":1} and records each request URI.
        URI server = URI.create(U8SDK.getInstance().getU8ServerURL());
        // Holds up to four request URIs; ArrayBlockingQueue.add throws if a fifth arrives before
        // they are polled.
        final BlockingQueue<URI> requests = new ArrayBlockingQueue<URI>(4);
        HttpServer http = HttpServer.create(new InetSocketAddress(server.getHost(), server.getPort()), 0);
        http.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI());
            byte[] body = "{\"state\":1}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        http.start();
        try {
            // postInfoSDK answers at once with code 0, while the request itself is awaited for up
            // to five seconds.
            assertEquals(0, new JSONObject(GameActivity.postInfoSDK(ROLE)).getInt("code"));
            URI request = requests.poll(5, TimeUnit.SECONDS);
            assertEquals("/user/upserveruser", request.getPath());
            String query = request.getQuery();
            String userID = U8SDK.getInstance().getUToken().getUserID();
            for (String param : new String[] {"userID=" + userID, "appID=1", "ServerID=7", "ServerName=S7",
                    "ServerType=1", "roleID=r1", "roleName=Hero", "roleLevel=1", "channelIDA=1", "firstLogin=1"}) {
                // Wrapping the query in & on both sides makes each check match a whole parameter,
                // so roleID=r1 cannot pass by matching inside roleID=r10.
                assertTrue(query, ("&" + query + "&").contains("&" + param + "&"));
            }

            // Types 2 and 4, sent through createRole and levelUpTo, are expected to cause no
            // server request within 500 ms; bad JSON makes postInfoSDK return an empty string.
            GameActivity.createRole(ROLE.replace("\"dataType\":3", "\"dataType\":2"));
            GameActivity.levelUpTo(ROLE.replace("\"dataType\":3", "\"dataType\":4"));
            assertNull(requests.poll(500, TimeUnit.MILLISECONDS));
            assertEquals("", GameActivity.postInfoSDK("not json"));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            http.stop(0);
        }
    }

    @Test
    public void logoutDropsTheLoginAndTellsTheGame() throws Exception {
        login();
        // Logout sends a logout event with code 0, the cached result returns to -2 and the SDK
        // reports invalid.
        GameActivity.logoutSDK();
        assertEquals("0", waitForEvent("logout").getString("code"));
        assertEquals(-2, loginCode());
        assertEquals(-1, GameActivity.isInvalidSDK());
    }

    @Test
    public void logoutWhenNotLoggedInOnlyDropsTheCachedResult() throws Exception {
        // With a failed login there is nothing to log out of, so logout only drops the cached
        // result and sends no logout event.
        LehihiGameSDKApi.getInstance().setLoginAnswer(LehihiGameSDKApi.ANSWER_FAILURE);
        GameActivity.initSDK("");
        waitForEvent("login");
        GameActivity.logoutSDK();
        assertEquals(-2, loginCode());
        assertNull(waitForEventBriefly("logout"));
    }

    @Test
    public void channelReLoginReachesTheGameAsLogout() throws Exception {
        login();
        // A re-login started on the channel side reaches the game as a logout event, not as a new
        // login.
        LehihiGameSDKApi.getInstance().reLogin();
        assertEquals("0", waitForEvent("logout").getString("code"));
        assertEquals(-1, GameActivity.isInvalidSDK());
    }

    @Test
    public void exitSdkFinishesTheActivityThroughTheChannel() {
        // exitSDK is expected to end with the activity finishing.
        GameActivity.exitSDK();
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void exitGameFinishesTheActivity() {
        // exitGame returns an empty string and finishes the activity.
        assertEquals("", GameActivity.exitGame(""));
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void switchAccountSignsInAgainThroughTheChannel() throws Exception {
        login();
        // Token before the switch; the new login's token must differ from it, and the cached
        // result must carry the new one.
        String first = U8SDK.getInstance().getUToken().getToken();
        GameActivity.switchAccount("");
        // The U8SDK log shows the switch went through the LehihiUser plugin.
        assertTrue(GameHost.logged("U8SDK").contains("switchLogin by com.u8.sdk.LehihiUser"));

        JSONObject token = new JSONObject(waitForEvent("login").getString("token"));
        assertNotEquals(first, token.getString("token"));
        assertEquals(token.getString("token"), new JSONObject(GameActivity.loginResultSDK()).getString("token"));
    }

    @Test
    public void rotationReachesThePluginsWithoutRecreatingTheGame() {
        final List<Configuration> seen = new ArrayList<Configuration>();
        // Records each configuration change that is passed on to the plugins.
        U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                seen.add(newConfig);
            }
        });
        GameActivity before = game.get();
        Configuration portrait = before.getResources().getConfiguration();
        assertEquals(Configuration.ORIENTATION_PORTRAIT, portrait.orientation);
        // Copy of the current configuration turned to landscape with width and height swapped, as
        // a real rotation would report it.
        Configuration rotated = new Configuration(portrait);
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        rotated.screenWidthDp = portrait.screenHeightDp;
        rotated.screenHeightDp = portrait.screenWidthDp;
        game.configurationChange(rotated);

        // The same instance afterwards shows the change was handled without recreating the
        // activity. One callback and still one channel log line show the channel was not set up
        // again.
        assertSame(before, game.get());
        assertEquals(1, seen.size());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, seen.get(0).orientation);
        assertEquals(1, GameHost.logged("LehihiGameSDKApi").size());
    }

    @Test
    public void lifecycleReachesTheChannelAndSkipsARepeatedCreate() {
        // After launch the channel has logged once and the float window has been shown once.
        assertTrue(GameHost.logged("Lehihi").contains("onInitSuccess"));
        assertEquals(1, GameHost.logged("LehihiGameSDKApi").size());
        assertEquals(List.of("showFloat"), GameHost.logged("FloatWindowManager"));

        // A second GameActivity is expected to finish itself at once, without a new channel log
        // line or float call.
        GameActivity second = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(second.isFinishing());
        assertEquals(1, GameHost.logged("LehihiGameSDKApi").size());
        assertEquals(List.of("showFloat"), GameHost.logged("FloatWindowManager"));

        // Pausing, stopping and destroying the first activity adds hideFloat and then destroyFloat
        // to the float log.
        game.pause().stop();
        game.destroy();
        assertEquals(List.of("showFloat", "hideFloat", "destroyFloat"), GameHost.logged("FloatWindowManager"));
    }
}
