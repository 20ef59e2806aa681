/*
 * Fixed option lists of HourSlot pairs for time pickers, each holding a stored value and a display
 * label. HourSlot.toString returns the label, so a view that shows items through toString shows
 * the label while the value stays available to the caller.
 */
package com.evvador.utility

import android.content.Context

import com.evvador.R

object Values {
    /**
     * A getter, so each read builds a new list of 50 entries: a placeholder, the 48 half-hour
     * times from 00:00 to 23:30, then 00:00 again.
     */
    val hourSlot30: ArrayList<HourSlot>
        get() {
            val slots: ArrayList<HourSlot> = ArrayList()
            // The first entry shows "--" and carries no time.
            slots.add(HourSlot("", "--"))
            // Value and label are the same text for every time entry.
            slots.add(HourSlot("00:00", "00:00"))
            slots.add(HourSlot("00:30", "00:30"))
            slots.add(HourSlot("01:00", "01:00"))
            slots.add(HourSlot("01:30", "01:30"))

            slots.add(HourSlot("02:00", "02:00"))
            slots.add(HourSlot("02:30", "02:30"))
            slots.add(HourSlot("03:00", "03:00"))
            slots.add(HourSlot("03:30", "03:30"))
            slots.add(HourSlot("04:00", "04:00"))

            slots.add(HourSlot("04:30", "04:30"))
            slots.add(HourSlot("05:00", "05:00"))
            slots.add(HourSlot("05:30", "05:30"))
            slots.add(HourSlot("06:00", "06:00"))
            slots.add(HourSlot("06:30", "06:30"))
            slots.add(HourSlot("07:00", "07:00"))
            slots.add(HourSlot("07:30", "07:30"))
            slots.add(HourSlot("08:00", "08:00"))
            slots.add(HourSlot("08:30", "08:30"))
            slots.add(HourSlot("09:00", "09:00"))
            slots.add(HourSlot("09:30", "09:30"))
            slots.add(HourSlot("10:00", "10:00"))
            slots.add(HourSlot("10:30", "10:30"))
            slots.add(HourSlot("11:00", "11:00"))
            slots.add(HourSlot("11:30", "11:30"))
            slots.add(HourSlot("12:00", "12:00"))
            slots.add(HourSlot("12:30", "12:30"))
            slots.add(HourSlot("13:00", "13:00"))
            slots.add(HourSlot("13:30", "13:30"))
            slots.add(HourSlot("14:00", "14:00"))
            slots.add(HourSlot("14:30", "14:30"))
            slots.add(HourSlot("15:00", "15:00"))
            slots.add(HourSlot("15:30", "15:30"))
            slots.add(HourSlot("16:00", "16:00"))
            slots.add(HourSlot("16:30", "16:30"))
            slots.add(HourSlot("17:00", "17:00"))
            slots.add(HourSlot("17:30", "17:30"))
            slots.add(HourSlot("18:00", "18:00"))
            slots.add(HourSlot("18:30", "18:30"))
            slots.add(HourSlot("19:00", "19:00"))
            slots.add(HourSlot("19:30", "19:30"))
            slots.add(HourSlot("20:00", "20:00"))
            slots.add(HourSlot("20:30", "20:30"))
            slots.add(HourSlot("21:00", "21:00"))
            slots.add(HourSlot("21:30", "21:30"))
            slots.add(HourSlot("22:00", "22:00"))
            slots.add(HourSlot("22:30", "22:30"))
            slots.add(HourSlot("23:00", "23:00"))
            slots.add(HourSlot("23:30", "23:30"))
            // Midnight appears twice, at index 1 and as the last entry, so the value "00:00" is
            // not unique in this list.
            slots.add(HourSlot("00:00", "00:00"))

            return slots
        }



    /**
     * Builds a new list of 25 entries on each call: a first entry with value "-1" and the
     * localized most_recent label, then one per hour from 0 to 23.
     */
    fun getHourSlot(ctx: Context): java.util.ArrayList<HourSlot> {
        val slots: ArrayList<HourSlot> = ArrayList()
        slots.add(HourSlot("-1", ctx.getString(R.string.most_recent)))

        // Value is the hour as a string and the label spans that hour to the next, e.g. "14" shows
        // "14h / 15h".
        slots.add(HourSlot("0", "00h / 01h"));
        slots.add(HourSlot("1", "01h / 02h"));
        slots.add(HourSlot("2", "02h / 03h"));
        slots.add(HourSlot("3", "03h / 04h"));
        slots.add(HourSlot("4", "04h / 05h"));
        slots.add(HourSlot("5", "05h / 06h"));
        slots.add(HourSlot("6", "06h / 07h"));
        slots.add(HourSlot("7", "07h / 08h"));
        slots.add(HourSlot("8", "08h / 09h"));
        slots.add(HourSlot("9", "09h / 10h"));
        slots.add(HourSlot("10", "10h / 11h"));
        slots.add(HourSlot("11", "11h / 12h"));
        slots.add(HourSlot("12", "12h / 13h"));
        slots.add(HourSlot("13", "13h / 14h"));
        slots.add(HourSlot("14", "14h / 15h"));
        slots.add(HourSlot("15", "15h / 16h"));
        slots.add(HourSlot("16", "16h / 17h"));
        slots.add(HourSlot("17", "17h / 18h"));
        slots.add(HourSlot("18", "18h / 19h"));
        slots.add(HourSlot("19", "19h / 20h"));
        slots.add(HourSlot("20", "20h / 21h"));
        slots.add(HourSlot("21", "21h / 22h"));
        slots.add(HourSlot("22", "22h / 23h"))
        // The last slot wraps, ending at 00h rather than 24h.
        slots.add(HourSlot("23", "23h / 00h"));

        return slots
    }

    /**
     * Both fields are var, so a slot's value and label can change after it is put in a list.
     */
    class HourSlot(var value: String, var display: String) {
        override fun toString(): String {
            return display
        }
    }
}
