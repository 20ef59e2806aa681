/*
 * Tests LocalPreferenceManager's export and import pair: getAll() gives a JSON array, and insert()
 * reads that array's text back. The first test writes three settings, exports them, wipes the
 * default preferences and re-imports them. It expects the shared settings to return while
 * DEVICE_NAME comes back empty. The second test imports a hand-made array and checks that each
 * value takes its setting's type and that unreadable entries and non-JSON text are skipped.
 */
package com.evvador.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings sync: what getAll() exports is what insert() stores back, on another till or after
 * a reinstall.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPreferenceManagerTest {

    /**
     * The Robolectric application, whose default SharedPreferences the manager reads and writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sharedSettingsMakeTheRoundTripAndDeviceSettingsStayHome() {
        LocalPreferenceManager preferences = LocalPreferenceManager.getInstance(context);
        preferences.putBoolean(LocalPreferenceConstant.PRINT_COMMENTS, true);
        preferences.putString(LocalPreferenceConstant.NB_PRINT_TICKET, "2");
        preferences.putString(LocalPreferenceConstant.DEVICE_NAME, "Till 1");

        String exported = preferences.getAll().toString();
        // commit() clears synchronously, so values left behind cannot hide an import that stored
        // nothing.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        preferences.insert(exported);

        assertTrue(preferences.getBoolean(LocalPreferenceConstant.PRINT_COMMENTS, false));
        assertEquals("2", preferences.getString(LocalPreferenceConstant.NB_PRINT_TICKET, ""));
        // DEVICE_NAME returns to its default "", so the round trip did not restore it.
        assertEquals("", preferences.getString(LocalPreferenceConstant.DEVICE_NAME, ""));
    }

    @Test
    public void importedValuesTakeTheTypeOfTheirSettingAndUnreadableOnesAreSkipped() throws Exception {
        LocalPreferenceManager preferences = LocalPreferenceManager.getInstance(context);
        // Starting prefix at 4 shows the unreadable value 'two' leaves the stored value unchanged.
        preferences.putInt(LocalPreferenceConstant.prefix, 4);

        preferences.insert(new JSONArray("[{key: 'NB_PRINT_TICKET', value: 3}, {key: 'PRINT_COMMENTS', value: 'true'},"
                + " {key: 'ROOM_PLAN_TYPE_SM_2', value: '5'}, {key: 'enable_payment_7', value: true},"
                + " {key: 'prefix', value: 'two'}, {value: 'no key'}, {key: 'CASHFLOW'}]").toString());
        // Text that is not JSON must be ignored without throwing.
        preferences.insert("not json");

        // the settings screen reads NB_PRINT_TICKET as text: a number would make it fail
        assertEquals("3", preferences.getString(LocalPreferenceConstant.NB_PRINT_TICKET, ""));
        assertTrue(preferences.getBoolean(LocalPreferenceConstant.PRINT_COMMENTS, false));
        // The text '5' is stored as the long 5, so it is read back directly with getLong.
        assertEquals(5L, PreferenceManager.getDefaultSharedPreferences(context).getLong("ROOM_PLAN_TYPE_SM_2", 0));
        assertTrue(preferences.getBoolean("enable_payment_7", false));
        assertEquals(4, preferences.getInteger(LocalPreferenceConstant.prefix, 1));
        // An entry without a value writes no key at all.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains(LocalPreferenceConstant.CASHFLOW.getReference()));
    }
}
