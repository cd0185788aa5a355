package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.events.GoalEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of State, Setting and the tracker's identity setters, and the hashing switch. */
@RunWith(RobolectricTestRunner.class)
public class IdentityRulesTest extends SdkTestBase {
    /**
     * 128 copies of 'a': the new char array is all '\0', and each of those is replaced.
     */
    private static final String LONG_128 = new String(new char[128]).replace('\0', 'a');

    @Test
    public void stateAndSettingBeforeInitAreKeptWithTheirRulesAndLoadedByInit() throws Exception {
        State state = new State();
        HashMap<String, String> aliases = new HashMap<>();
        for (int i = 0; i < 12; i++) {
            aliases.put("key" + i, "v" + i);
        }
        aliases.put("bad-key", "v");
        aliases.put("blank", "null");
        state.setUserAlias(aliases);
        // Before init the aliases are held in Config under "alias".
        Map<?, ?> kept = (Map<?, ?>) Config.getInstance().getObject("alias", null);
        // Of fourteen entries, twelve well-formed and two not, ten are kept; which ten depends on
        // HashMap order, so the test reads a kept key back instead of naming one.
        assertEquals(10, kept.size());
        assertFalse(kept.containsKey("bad-key") || kept.containsKey("blank"));
        // Full: even a new value for a kept key is dropped.
        String keptKey = (String) kept.keySet().iterator().next();
        state.addUserAlias(keptKey, "changed");
        assertEquals(kept, Config.getInstance().getObject("alias", null));

        state.setDeviceAlias(map("Upper", "v", "car_id", "k-5"));
        // The "Upper" key is dropped and car_id is kept.
        assertEquals(map("car_id", "k-5"), Config.getInstance().getObject("externalDeviceAlias", null));

        // Hashing is switched off before the email is set, so the body carries the email raw and
        // isClientSideHashed is false.
        new Setting().setIsUserInfoHashed(false);
        state.setUserEmail("raw@mail.example");
        init();
        JalvaTo.getTracker().sendEvent(new GoalEvent("loaded"));
        JSONObject body = sentOnce(eventPath(9360));
        JSONObject user = body.getJSONObject("user");
        assertEquals("raw@mail.example", user.getString("externalUserEmail"));
        assertFalse(user.getBoolean("isClientSideHashed"));
        assertEquals(10, user.getJSONObject("alias").length());
        assertEquals("k-5", body.getJSONObject("device").getJSONObject("alias").getString("car_id"));
    }

    @Test
    public void trackerSettersApplyTheirOwnRulesAndHashOnlyLaterValues() throws Exception {
        init();
        Tracker tracker = JalvaTo.getTracker();
        // The user alias keeps crm with its 128-char value and drops _crm; the device alias does
        // the reverse, keeping _crm and dropping long.
        tracker.setUserAlias(map("_crm", "x", "crm", LONG_128));
        tracker.setDeviceAlias(map("_crm", "x", "long", LONG_128));
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("level", 3);
        attributes.put("tags", Arrays.asList("a", "b"));
        // bio is 128 + 897 = 1025 chars; it is left out together with the list and the capitalised
        // Name, while level and vip stay.
        attributes.put("bio", LONG_128 + new String(new char[897]).replace('\0', 'b'));
        attributes.put("Name", "x");
        tracker.setUserAttributes(attributes);
        tracker.addUserAttribute("vip", true);
        // The email is set while hashing is off and the phone after hashing is back on, so only
        // the phone arrives as 64 lowercase hex chars, the length of a SHA-256 digest.
        tracker.setIsUserInfoHashed(false);
        tracker.setUserEmail("a@mail.example");
        tracker.setIsUserInfoHashed(true);
        tracker.setUserPhoneNumber("010-0000-0000");
        tracker.sendEvent(new GoalEvent("rules"));

        JSONObject body = sentOnce(eventPath(9360));
        JSONObject user = body.getJSONObject("user");
        assertEquals(Collections.singletonList("crm"), keys(user.getJSONObject("alias")));
        assertEquals(Collections.singletonList("_crm"), keys(body.getJSONObject("device").getJSONObject("alias")));
        assertEquals(Arrays.asList("level", "vip"), keys(user.getJSONObject("attributes")));
        assertEquals("a@mail.example", user.getString("externalUserEmail"));
        assertEquals(64, user.getString("externalUserPhone").length());
        assertTrue(user.getString("externalUserPhone").matches("[0-9a-f]+"));
    }

    private static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        // Reads the arguments as pairs; an odd count throws ArrayIndexOutOfBoundsException at the
        // last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        // Sorted because the key order of a JSONObject is not fixed.
        Collections.sort(keys);
        return keys;
    }
}
