/*
 * Robolectric tests that drive the channel agent through the Unity host activity and check what
 * reaches the game. start() builds a unityPlayerActivity, takes the ChannelAgent singleton and
 * installs a listener that appends one string per call to heard. Assertions then read heard, the
 * latest toast or dialog, and log lines under the tag "YY". Several pieces of state outlive a
 * single test: the SplashManager singleton, MainAgent's static isInit, the agent's ids, manifest
 * meta-data and the config cache. Each test therefore resets what it changes, for example by
 * idling the splash timer out after it or by sending NO_IDS.
 */
package com.pellalix.channel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.pellalix.android.ActivityManager;
import com.pellalix.android.GameWebView;
import com.pellalix.channelsdk.MainAgent;
import com.pellalix.unity.SplashManager;
import com.pellalix.unity.unityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelAgentTest {
    /**
     * A complete role in which every value is a string; j7 and j8 derive broken roles from it by
     * removing or changing a single key.
     */
    private static final String ROLE = "{\"ZoneID\":\"1\",\"ZoneName\":\"S1\",\"RoleID\":\"r9\",\"RoleName\":\"Hero\","
            + "\"RoleLevel\":\"12\",\"VIP\":\"3\",\"Diamond\":\"50\",\"GuildName\":\"G\",\"UserID\":\"u1\","
            + "\"CreateTime\":\"1700000000\",\"ProductDesc\":\"60 Gems\"}";
    /**
     * An init callback whose agent and channel ids are empty, which makes the agent fall back to
     * its config lookup. Tests that set ids send it last, so a later test on the same singleton
     * finds no ids left over.
     */
    private static final String NO_IDS = "{\"y_type\":\"y_initCallback\",\"data\":{\"param_list\":{\"agent_id\":\"\",\"channel_id\":\"\"}}}";

    /**
     * Records every listener call in order. onLogin and onReserve add their raw argument; the
     * other callbacks add a fixed tag such as "init:true".
     */
    private final List<String> heard = new ArrayList<>();
    private final ChannelListener listener = new ChannelListener() {
        public void onExit() { heard.add("exit"); }
        public void onInitialized(boolean ok) { heard.add("init:" + ok); }
        public void onLogin(String token) { heard.add(token); }
        public void onLogout() { heard.add("logout"); }
        // The reply text is dropped, so the tests can only see whether payment succeeded.
        public void onPayCallback(boolean ok, String reply) { heard.add("pay:" + ok); }
        public void onReserve(String data) { heard.add(data); }
    };
    /**
     * Kept so that j9 can send keys to the host and j11 can reach its package manager.
     */
    private unityPlayerActivity host;

    /** Starts the game host as the app does and hands the game's listener to the agent. */
    private ChannelAgent start() {
        // setup() takes the activity through create, start, resume and visible, as a normal launch
        // does.
        host = Robolectric.buildActivity(unityPlayerActivity.class).setup().get();
        // Runs the tasks that startup already posted to the paused main looper, such as the SDK's
        // init answer, so their listener calls land before heard is cleared.
        idle(0);
        ChannelAgent agent = ChannelAgent.getInstance();
        agent.setEventListener(listener);
        // From here on, heard holds only the calls that the test itself causes.
        heard.clear();
        return agent;
    }

    private static void idle(long ms) {
        // With a paused looper, this advances the fake clock by ms and runs every task due by
        // then; 0 runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the messages logged under "YY" that start with prefix, with the prefix removed; a
     * line that is exactly "sdk_exit:cancel" yields "".
     */
    private static List<String> yyLogs(String prefix) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YY"))
            if (item.msg.startsWith(prefix)) out.add(item.msg.substring(prefix.length()));
        return out;
    }

    @After
    public void runOutSplashTimer() {
        // SplashManager is a process singleton; let its 6 s timer and hide run out so the next host can show it.
        idle(10_000);
    }

    @Test
    public void j5_splashShowsUntilInitAndLoginBeforeSdkInitStillSignsIn() throws Exception {
        // A host an earlier test class left with its splash up would keep this host's from showing.
        SplashManager.getInstance().hideSplash();
        idle(1000);
        // The activity is only created, so the tasks it posts stay queued until it is resumed and
        // the looper is idled.
        ActivityController<unityPlayerActivity> c = Robolectric.buildActivity(unityPlayerActivity.class).create();
        // MainAgent.isInit is static and stays true once an earlier host's SDK init answered in this JVM;
        // set it back so this login really comes before the SDK's init answer (queued on the paused looper).
        Field isInit = MainAgent.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.set(null, false);
        ChannelAgent agent = ChannelAgent.getInstance();
        // The manifest names MainAgent, so getInstance returns that class.
        assertTrue(agent instanceof MainAgent);
        agent.setEventListener(listener);
        UnityPlayer player = ActivityManager.getUnityPlayer();
        // The splash is the last child added to the UnityPlayer.
        assertTrue(player.getChildAt(player.getChildCount() - 1) instanceof ImageView);

        // initialize reports init:true at once, but a login made before the SDK has answered
        // produces nothing yet, so heard holds one entry.
        agent.initialize();
        agent.login("");
        assertEquals(1, heard.size());
        assertEquals("init:true", heard.get(0));
        // Resuming and idling delivers the queued SDK init answer, which lets the held login
        // complete as the second entry.
        c.start().resume().visible();
        idle(0);
        assertEquals(2, heard.size());
        JSONObject first = new JSONObject(heard.get(1));
        // With no account, login signs in as a guest whose mem_id starts with "guest".
        assertTrue(first.getString("mem_id").startsWith("guest"));
        assertFalse(first.getString("user_token").isEmpty());

        // A second login keeps the same guest mem_id but issues a new token.
        agent.login("");
        JSONObject second = new JSONObject(heard.get(2));
        assertEquals(first.getString("mem_id"), second.getString("mem_id"));
        assertNotEquals(first.getString("user_token"), second.getString("user_token"));

        idle(1000); // hideSplash removes it after 700 ms, well before the timer's own hide (1750 + 700 ms)
        // Zero children means the splash ImageView was removed and nothing else was left on the
        // player.
        assertEquals(0, player.getChildCount());
    }

    @Test
    public void j6_logoutReachesTheGame() {
        start().logout("");
        assertEquals("[logout]", heard.toString());
    }

    @Test
    public void j7_payShowsUnpaidMessageAndIncompleteExtraReachesNoSdk() throws Exception {
        ChannelAgent agent = start();
        // The price 6.99 shows as 6.0 in the toast, so its fraction is dropped before display; the
        // text "60 Gems" comes from ProductDesc.
        agent.pay(ROLE, "order-1", "Gems", 6.99);
        assertEquals("支付未完成：60 Gems ¥6.0", ShadowToast.getTextOfLatestToast());
        JSONObject noVip = new JSONObject(ROLE);
        // Without VIP the role is incomplete: pay shows no further toast (the count stays 1) and
        // logs exactly one sdk_pay failure.
        noVip.remove("VIP");
        agent.pay(noVip.toString(), "order-2", "Gems", 6.0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, yyLogs("sdk_pay:fail").size());
    }

    @Test
    public void j8_roleReportsSubmitEvents213AndBadRolesSubmitNothing() throws Exception {
        ChannelAgent agent = start();
        agent.reportCreateRole(ROLE);
        agent.reportLoginRole(ROLE);
        agent.reportLevelUp(ROLE);
        // The fields that every submit line should carry, taken from ROLE's zone, role id, name,
        // level and VIP.
        String rest = ",server=1,role=r9,name=Hero,level=12,vip=3";
        // Create, login and level-up are submitted as events 2, 1 and 3, in call order.
        assertEquals(List.of("event=2" + rest, "event=1" + rest, "event=3" + rest), yyLogs("sdk-submit:success|code=1,msg="));
        // A non-numeric level, and then a role missing UserID, each submit nothing, so the count
        // of submit lines stays 3.
        JSONObject role = new JSONObject(ROLE).put("RoleLevel", "12a");
        agent.reportLevelUp(role.toString());
        role.put("RoleLevel", "13").remove("UserID");
        agent.reportLoginRole(role.toString());
        assertEquals(3, yyLogs("sdk-submit:").size());
    }

    // A tiny screen: legacy graphics measures "X" as 1 px at any size, so only there does the
    // overlay's close-button font loop end.
    @Test
    @Config(qualifiers = "w30dp-h30dp")
    public void j9_backAsksToExitUnlessWebOverlayIsOpen() {
        start();
        // One ACTION_DOWN back event is reused for all three checks below.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With no overlay open, back shows an exit confirmation dialog.
        host.dispatchKeyEvent(back);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Cancelling closes the dialog, keeps the activity running and logs a bare cancel line.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertFalse(host.isFinishing());
        assertEquals(List.of(""), yyLogs("sdk_exit:cancel"));

        GameWebView.open("about:blank");
        assertTrue(GameWebView.isopen);
        host.dispatchKeyEvent(back);
        // With the web overlay open, back closes the overlay instead.
        assertFalse(GameWebView.isopen);
        // The latest dialog is still the earlier one, which proves the back press opened no new
        // dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // With no agent_class, getInstance falls back to DefaultChannelAgent; the singleton here is
        // already MainAgent (the manifest names it), so the default agent is made directly and given
        // the back key as ActivityManager would.
        ChannelAgent fallback = new DefaultChannelAgent();
        fallback.setEventListener(listener);
        // The default agent handles back by reporting onExit to the game and returns false.
        assertFalse(fallback.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("[exit]", heard.toString());
    }

    @Test
    public void j10_reserveDispatchesOnYType() {
        ChannelAgent agent = start();
        // The ids in param_list replace the agent's stored ids.
        agent.reserve("{\"y_type\":\"y_initCallback\",\"data\":{\"param_list\":{\"agent_id\":\"A7\",\"channel_id\":\"C9\"}}}");
        assertEquals("A7", agent.getAgentID());
        assertEquals("C9", agent.getChannelID());
        // MainAgent's hooks for login, customer service and phone binding report nothing to the
        // listener. Only y_isBindPhone answers, as a JSON object with y_status false.
        agent.reserve("{\"y_type\":\"y_loginCallback\",\"data\":\"{}\"}");
        agent.reserve("{\"y_type\":\"y_onKef\",\"data\":\"q\"}");
        agent.reserve("{\"y_type\":\"y_onBindPhone\"}");
        agent.reserve("{\"y_type\":\"y_isBindPhone\"}");
        assertEquals("[{\"y_type\":\"y_isBindPhone\",\"y_status\":false}]", heard.toString());
        // No data or bad JSON goes to reserveCallback (empty in MainAgent), bad init data is dropped: ids stay.
        agent.reserve("{\"y_type\":\"y_initCallback\"}");
        agent.reserve("{\"y_type\":\"y_initCallback\",\"data\":\"{oops\"}");
        agent.reserve("not json");
        assertEquals(1, heard.size());
        assertEquals("A7", agent.getAgentID());
        // Clears the ids A7 and C9 from the shared agent.
        agent.reserve(NO_IDS);
    }

    @Test
    public void j10_reserveRoutesEachTypeToItsHookAndTheRestToReserveCallback() {
        start();
        // MainAgent leaves these hooks empty, so a channel agent of the test's own records them.
        final List<String> hooks = new ArrayList<>();
        // Held in an array so that the anonymous agent can read the value after the test changes
        // it.
        final String[] bound = {"true"};
        ChannelAgent agent = new ChannelAgent() {
            public void initialize() {}
            public void login(String r) {}
            public void logout(String r) {}
            public void pay(String o, String p, String e, double d) {}
            // Reads the agent id inside the hook, so "init:A1" shows that the ids are stored
            // before YYInitCallback runs.
            public void YYInitCallback(String r) { hooks.add("init:" + getAgentID()); }
            public void loginCallback(String r) { hooks.add("login:" + r); }
            public void customerService() { hooks.add("kef"); }
            public void customerService(String r) { hooks.add("kef:" + r); }
            public void bindPhone() { hooks.add("bind"); }
            public String isBindPhone() { return bound[0]; }
            public void reserveCallback(String r) { hooks.add("cb:" + r); }
        };
        agent.setEventListener(listener);
        // Only agent_id is given here.
        agent.reserve("{\"y_type\":\"y_initCallback\",\"data\":{\"param_list\":{\"agent_id\":\"A1\"}}}");
        agent.reserve("{\"y_type\":\"y_loginCallback\",\"data\":\"d\"}");
        // y_onKef without data calls only customerService(); with data "q", the next call runs
        // customerService() and then customerService("q"), giving "kef, kef:q".
        agent.reserve("{\"y_type\":\"y_onKef\"}");
        agent.reserve("{\"y_type\":\"y_onKef\",\"data\":\"q\"}");
        agent.reserve("{\"y_type\":\"y_onBindPhone\"}");
        // isBindPhone returning "true" reaches the listener as y_status true.
        agent.reserve("{\"y_type\":\"y_isBindPhone\"}");
        // A value that is neither true nor false reaches the listener not at all, so heard keeps a
        // single entry.
        bound[0] = "maybe";
        agent.reserve("{\"y_type\":\"y_isBindPhone\"}");
        // A type without data, a message without y_type, and text that is not JSON are all passed
        // unchanged to reserveCallback.
        agent.reserve("{\"y_type\":\"y_loginCallback\"}");
        agent.reserve("{}");
        agent.reserve("[");
        // Empty ids make the init hook see the fallback id "dev", because no meta-data is set.
        agent.reserve(NO_IDS);
        assertEquals("[init:A1, login:d, kef, kef, kef:q, bind, cb:{\"y_type\":\"y_loginCallback\"}, cb:{}, cb:[, init:dev]", hooks.toString());
        assertEquals("[{\"y_type\":\"y_isBindPhone\",\"y_status\":true}]", heard.toString());
    }

    @Test
    public void j11_channelConfigLookupOrders() throws Exception {
        ChannelAgent agent = start();
        agent.reserve(NO_IDS);
        // The bundle is mutated in place; the agent reads these same meta-data through the package
        // manager on each lookup.
        Bundle meta = shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData;
        // With no callback ids, no meta-data and no cache, the id is "dev".
        assertEquals("dev", agent.getAgentID());
        // The toast that warns about the empty agent id is posted to the looper, so it appears
        // only after idling.
        idle(0);
        assertEquals("channel_agent_id 为空, 测试环境", ShadowToast.getTextOfLatestToast());
        assertEquals("dev", agent.getChannelID());
        // The channel id falls back to channel_agent_id when channel_channel_id is absent.
        meta.putString("channel_agent_id", "A1");
        assertEquals("A1", agent.getChannelID());
        // channel_channel_id in meta-data wins over channel_agent_id.
        meta.putString("channel_channel_id", "M2");
        assertEquals("M2", agent.getChannelID());
        // A cached channel_channel_id wins over both meta-data keys.
        ConfigHelper.writeCache(host, "channel_channel_id", "K3");
        assertEquals("K3", agent.getChannelID());
        // Ids from the init callback win over the cache and the meta-data.
        agent.reserve("{\"y_type\":\"y_initCallback\",\"data\":{\"param_list\":{\"agent_id\":\"R4\",\"channel_id\":\"R5\"}}}");
        assertEquals("R4", agent.getAgentID());
        assertEquals("R5", agent.getChannelID());
        agent.reserve(NO_IDS);

        // The init URL joins the base with reserve_1, reserve_2 and so on, separated by commas. It
        // stops at the first missing index, so reserve_4 is left out because reserve_3 is absent.
        meta.putString("channel_init_url", "http://a");
        assertEquals("http://a", agent.getInitUrl());
        meta.putString("channel_init_url_reserve_1", "http://b");
        meta.putString("channel_init_url_reserve_2", "http://c");
        meta.putString("channel_init_url_reserve_4", "http://e");
        assertEquals("http://a,http://b,http://c", agent.getInitUrl());
        // The init data carry the app's package name and version name.
        JSONObject init = new JSONObject(agent.getInitData());
        assertEquals("com.pellalix.game", init.getString("pkgName"));
        assertEquals("1.0", init.getString("appVersion"));
        // The meta-data bundle outlives this test, so the keys added above are removed.
        for (String key : new String[]{"channel_agent_id", "channel_channel_id", "channel_init_url",
                "channel_init_url_reserve_1", "channel_init_url_reserve_2", "channel_init_url_reserve_4"})
            meta.remove(key);
        // Overwrites the cached channel id with an empty value.
        ConfigHelper.writeCache(host, "channel_channel_id", "");
    }

    @Test
    public void j12_userInfoDefaultsAndFallbacks() {
        UserInfo role = new UserInfo("{\"RoleLevel\":12,\"VIP\":\"x\",\"RoleName\":\"Hero\","
                + "\"roleRechargeAmount\":\"30\",\"RoleCapability\":\"\",\"roleCapability\":\"900\"}");
        assertEquals("Hero", role.getRoleName());
        // A numeric RoleLevel is still returned as the string "12".
        assertEquals("12", role.getRoleLevel());
        assertEquals(12, role.getInt("RoleLevel"));
        // A value that cannot be parsed gives 0 from getInt.
        assertEquals(0, role.getInt("VIP"));
        assertEquals("30", role.getRechargeAmount());
        // An empty RoleCapability falls back to the lower-case roleCapability key, as
        // roleRechargeAmount supplies the recharge amount.
        assertEquals("900", role.getRoleCapability());
        // Missing keys give "0" for creation time, diamonds and currency, but an empty string for
        // the zone id.
        assertEquals("0|0|0|", role.getCreateTime() + "|" + role.getRoleDiamond() + "|" + role.getRoleCurrency() + "|" + role.getZoneID());
        // Input that is not valid JSON still builds a UserInfo, giving VIP "0", an empty name and
        // level 0.
        UserInfo broken = new UserInfo("{RoleName");
        assertEquals("0||0", broken.getVIP() + "|" + broken.getRoleName() + "|" + broken.getInt("RoleLevel"));
    }
}
