/*
 * Checks the Tools helpers under Robolectric: amount rounding and conversion to cents, locale
 * formatting, rewriting dates between patterns, picking a day in UTC, days since the last sync,
 * account expiration with its alert, and splitting lists. Tests that need a currency or an
 * expiration first store an account through storeAccount. That account goes into the database that
 * setUp makes each test open afresh. The time zone test restores the JVM default zone when it
 * ends.
 */
package com.evvador.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.evvador.R;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.MyApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The rounding and date rules of Tools that amounts, payment terminals and syncs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test runs in a new application, so the database singleton of the previous one goes.
        Field database = _MainDatabaseHelper.class.getDeclaredField("mInstance");
        // setAccessible lets reflection write the field whatever its access, and set with a null
        // receiver works because the field is static.
        database.setAccessible(true);
        database.set(null, null);
    }

    @Test
    public void amountsRoundHalfUpOnTheirDecimalValue() {
        // 2.675f is stored just below 2.675, so plain binary rounding would give 2.67; the
        // expected 2.68 means the rounding works on the decimal form and rounds half up.
        assertEquals(2.68f, Tools.round(2.675f, 2), 0f);
        assertEquals(1.01f, Tools.round(1.005f, 2), 0f);
        // A negative half rounds away from zero, so -2.675 becomes -2.68 and not -2.67.
        assertEquals(-2.68f, Tools.round(-2.675f, 2), 0f);
        assertEquals(3f, Tools.round(2.5f, 0), 0f);
        // This uses the double overload; 0.125 is exact in binary and rounds up to 0.13.
        assertEquals(0.13f, Tools.round(0.125d, 2), 0f);
        assertTrue(Float.isNaN(Tools.round(Float.NaN, 2)));
    }

    @Test
    public void terminalAmountsAreInCentsWithoutFloatLoss() throws Exception {
        // Stores the euro account, with two currency decimals, before converting to cents.
        storeAccount("");
        // 0.29f * 100 is 28.999998 in float arithmetic
        assertEquals(29, Tools.getAmountInt(0.29f));
        // 12.345f times 100 is close to 1234.5, and it has to round half up to 1235.
        assertEquals(1235, Tools.getAmountInt(12.345f));
        assertEquals(-1250, Tools.getAmountInt(-12.5f));
    }

    @Test
    @Config(qualifiers = "fr")
    public void amountsAreWrittenWithTheCurrencyDecimalsInTheScreenLanguage() throws Exception {
        storeAccount("");
        // Under the French qualifier the decimal separator is a comma, and the account's two
        // decimals are written out, so 12.5 shows as 12,50.
        assertEquals("12,50", Tools.roundDecimals(context, 12.5f));
        assertEquals("0,00", Tools.roundDecimals(context, Float.NaN));
    }

    @Test
    public void datesAreRewrittenBetweenPatternsAndUnreadableOnesAreKept() {
        // The source pattern parses the string and the target pattern formats it, so the seconds
        // are dropped because the target has none.
        assertEquals("09/03/2024 14:05",
                Tools.datePatternToPattern("2024-03-09 14:05:00", Tools.DEFAULT_DATE_PATTERN, "dd/MM/yyyy HH:mm"));
        assertEquals("2024-03-09", Tools.datePatternToPattern("2024-03-09 14:05:00", Tools.DEFAULT_DATE_PATTERN, Tools.DATE_PATTERN));
        // A string that the source pattern cannot parse comes back unchanged.
        assertEquals("yesterday", Tools.datePatternToPattern("yesterday", Tools.DATE_PATTERN, Tools.DEFAULT_DATE_PATTERN));
        assertEquals("", Tools.datePatternToPattern(null, Tools.DATE_PATTERN, Tools.DEFAULT_DATE_PATTERN));
    }

    @Test
    public void aDatePickedInUtcStaysTheSameDayWestOfGreenwich() {
        // The default zone is shared by the whole JVM, so it is saved here and put back in
        // finally.
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            // Midnight UTC of the picked day falls on the previous evening in New York, five hours
            // behind.
            utc.set(2024, Calendar.MARCH, 10);

            String picked = new SimpleDateFormat(Tools.DEFAULT_DATE_PATTERN, Locale.ROOT).format(Tools.dateFromUTC(utc.getTimeInMillis()));

            // dateFromUTC keeps the picked calendar day and time as local wall time instead of
            // moving back to the previous evening.
            assertEquals("2024-03-10 00:00:00", picked);
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void daysSinceTheLastSyncCountFromItsDateAndANeverSyncedDeviceIsDue() {
        LocalPreferenceManager preferences = LocalPreferenceManager.getInstance(context);
        // With no stored date the device counts as never synced and the largest long comes back,
        // so any limit in days is passed.
        assertEquals(Long.MAX_VALUE, Tools.diffLastSync(context));

        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
        preferences.putString(LocalPreferenceConstant.lastSynchronization,
                new SimpleDateFormat(Synchronization.SYNCHRONIZE_PATTERN, Locale.getDefault()).format(threeDaysAgo.getTime()));
        // A date three calendar days back counts as 3.
        assertEquals(3, Tools.diffLastSync(context));

        preferences.putString(LocalPreferenceConstant.lastSynchronization, "someday");
        assertEquals(Long.MAX_VALUE, Tools.diffLastSync(context));
    }

    @Test
    public void anAccountExpiresAfterItsLastDayAndAnUnreadableDateCountsAsExpired() throws Exception {
        Calendar day = Calendar.getInstance();
        SimpleDateFormat date = new SimpleDateFormat(Tools.DATE_PATTERN, Locale.ROOT);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        storeAccount(date.format(day.getTime()));
        // An account whose date is today is not expired yet, and no alert dialog is created.
        assertFalse("the last day is a whole day", Tools.checkExpiration(screen));
        assertNull(ShadowDialog.getLatestDialog());

        day.add(Calendar.DAY_OF_MONTH, -1);
        storeAccount(date.format(day.getTime()));
        // Yesterday's date is in the past, so the check reports expiry and shows the alert.
        assertTrue(Tools.checkExpiration(screen));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.findViewById(R.id.positive).performClick();
        assertTrue("closing the alert closes the screen", screen.isFinishing());

        storeAccount("soon");
        // A fresh activity is built here because the first one is already finishing after its
        // alert was closed.
        assertTrue(Tools.checkExpiration(Robolectric.buildActivity(Activity.class).setup().get()));
        storeAccount("");
        assertFalse("no date, no end", Tools.checkExpiration(screen));
    }

    @Test
    public void explodedAmountListsReadCommasAndSkipWhatIsNotANumber() {
        // Semicolons separate the items and spaces are trimmed. A comma inside an item is read as
        // the decimal point, and empty or non-numeric items are dropped.
        assertEquals("[5.0, 10.5, 20.0]", Tools.explodeFloat("5; 10,5;x;;20").toString());
        // With a comma as the separator, the empty item between two commas is skipped.
        assertEquals("[4, 9, 12]", Tools.explodeLong("4, 9,,12", ",").toString());
    }

    /** An account in euros (2 decimals), with this expiration date. */
    private static void storeAccount(String expiration) throws Exception {
        // org.json accepts the unquoted keys and single-quoted strings; the expiration is spliced
        // between quotes, so an empty argument gives an empty date.
        MyApplication.getInstance().getDatabase().accountHelper.insert(new JSONObject("{object: {is_internal: false,"
                + " is_trial: false, people_attribute: 0, table_attribute: 0, id_shipping_tax_grouping: 0,"
                + " id_delivery_tax_grouping: 0, id_activity: 1, activate: 1, expiration: '" + expiration + "',"
                + " mail: 'shop@example.com', resaler: {id: 1}, licence: {level: 'PREMIUM', name: 'Premium'},"
                + " android_app: {version_code: 1, version_path: '', version_path_no_ps: '', version_path_sunmi: ''},"
                + " currency: {id: 1, symbol: '€', code: 'EUR', decimal: 2}, id_agency: null,"
                + " id_stripe_subscription: null, prepare_template: null, options: null}}"));
    }
}
