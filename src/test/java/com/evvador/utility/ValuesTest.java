/*
 * Checks the hour slots Values builds in the application's language: a first slot labelled Most
 * recent with value -1, then one slot per hour.
 */
package com.evvador.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {

    @Test
    public void hourSlotsStartWithTheLocalizedMostRecentThenCoverEveryHour() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Values.HourSlot> slots = Values.INSTANCE.getHourSlot(context);

        // One Most recent slot plus the 24 hours from 0 to 23 makes 25, and the last hour's label
        // runs on to midnight.
        assertEquals(25, slots.size());
        assertEquals("-1", slots.get(0).getValue());
        assertEquals("Most recent", slots.get(0).toString());
        assertEquals("23", slots.get(24).getValue());
        assertEquals("23h / 00h", slots.get(24).toString());
    }
}
