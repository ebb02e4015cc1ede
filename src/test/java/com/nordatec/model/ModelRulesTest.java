/*
 * Checks model parsing rules on small JSON replies, plus string and preference helpers. envelope
 * wraps each fragment in the status/data reply shape that BaseModel is parsed from, and the
 * factories read profiles, searches, clans and wargags out of it.
 */
package com.nordatec.model;

import com.nordatec.helper.ContextHolder;
import com.nordatec.helper.GsonHelper;
import com.nordatec.helper.PrefHelper;
import com.nordatec.model.factory.ClanFactory;
import com.nordatec.model.factory.ProfileFactory;
import com.nordatec.model.factory.SearchFactory;
import com.nordatec.model.factory.WargagFactory;
import com.nordatec.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * For "[]" the parsed text is {"status":"ok","data":[]}.
     */
    private static BaseModel envelope(String data) {
        return GsonHelper.parse("{\"status\":\"ok\",\"data\":" + data + "}", BaseModel.class);
    }

    @Test
    public void profileIsFoundByItsAccountIdKey() {
        BaseModel model = envelope("{\"7\":{\"account_id\":7,\"nickname\":\"Tanker\",\"created_at\":100,"
                + "\"private\":{\"friends\":[1,2,2],\"grouped_contacts\":{\"ungrouped\":[3]}}}}");
        // The profile is found under the account id as a string key of data, here "7".
        Profile profile = ProfileFactory.parse(model, 7L);
        assertEquals("Tanker", profile.getNickname());
        // The friends [1,2,2] become the set {1,2}, so the duplicate collapses.
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), profile.getFriends());
        assertEquals(new HashSet<>(Arrays.asList(3L)), profile.getUngroupedFriends());

        // A missing key gives null, yet array data on the next assertion gives a profile without a
        // nickname.
        assertNull(ProfileFactory.parse(model, 8L));
        assertNull(ProfileFactory.parse(envelope("[]"), 7L).getNickname());
        assertEquals(7L, ProfileFactory.parse(model, Arrays.asList("7")).get(0).getAccountId());
    }

    @Test
    public void profileWithoutPrivateInfoHasNoFriends() {
        Profile profile = ProfileFactory.parse(envelope("{\"7\":{\"nickname\":\"Tanker\"}}"), 7L);
        // Without the private block the friends set is empty but the ungrouped friends stay null,
        // so the two cases differ.
        assertTrue(profile.getFriends().isEmpty());
        assertNull(profile.getUngroupedFriends());
    }

    @Test
    public void searchNeedsAnArray() {
        List<WGSearch> found = SearchFactory.parse(envelope("[{\"account_id\":5,\"nickname\":\"Abc\"}]"));
        assertEquals(5L, found.get(0).getAccountId());
        // An object where an array is expected gives null, not an empty list.
        assertNull(SearchFactory.parse(envelope("{}")));
    }

    @Test
    public void errorReplyWithoutDataGivesAnEmptyClanAndNoWargags() {
        BaseModel error = GsonHelper.parse("{\"status\":\"error\"}", BaseModel.class);
        // With no data field the clan parse still returns an object, while the wargag parse gives
        // null.
        assertNotNull(ClanFactory.parse(error, 7L));
        assertNull(WargagFactory.parse(error));
    }

    @Test
    public void leadingNoBreakSpaceCountsAsEmpty() {
        // A leading no-break space makes the string count as empty despite the text after it,
        // unlike an ordinary leading space; spaces alone are empty too.
        assertTrue(StringUtils.isEmpty("\u00a0text"));
        assertTrue(StringUtils.isEmpty("  "));
        assertFalse(StringUtils.isEmpty(" text"));
    }

    @Test
    public void preferencesGiveTheirDefaults() {
        new ContextHolder(RuntimeEnvironment.getApplication());
        // Unset keys read as -1 for longs and false for booleans.
        assertEquals(-1L, PrefHelper.getLong("missing"));
        assertFalse(PrefHelper.getBoolean("missing"));
        PrefHelper.put("key", 5L);
        assertEquals(5L, PrefHelper.getLong("key"));
    }
}
