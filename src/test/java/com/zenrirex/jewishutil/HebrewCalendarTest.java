/*
 * Checks the app's JewishCalendar and Parsha against known dates: Hebrew date text, holidays
 * abroad and in Israel, weekly portions, the special Shabbatot, Shabbat Hazon and Rosh Chodesh
 * names. Two helpers turn a one-based Gregorian date into a calendar or a portion name. The Hazon
 * test compares the app's answer with the KosherJava JewishCalendar week by week.
 */
package com.zenrirex.jewishutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class HebrewCalendarTest {
    private static JewishCalendar day(int year, int month, int dayOfMonth, boolean israel) {
        // The month is shifted to GregorianCalendar's zero-based form, and the hour is fixed at
        // noon so every call builds the same instant for a given date.
        JewishCalendar calendar = new JewishCalendar(new GregorianCalendar(year, month - 1, dayOfMonth, 12, 0).getTime());
        calendar.setInIsrael(israel);
        return calendar;
    }

    private static String parsha(int year, int month, int dayOfMonth, boolean israel) {
        Parsha parsha = new Parsha();
        // The portion is read from the calendar given, with its Israel setting carried through.
        parsha.setCalendar(day(year, month, dayOfMonth, israel));
        return parsha.getParshaName();
    }

    @Test
    public void convertsGregorianDatesToHebrewOnes() {
        assertEquals("1 Adar 5785", day(2025, 3, 1, false).formatHebrewDate());
        assertEquals("3 Tishrei 5785", day(2024, 10, 5, false).formatHebrewDate());
        assertEquals("12 Nisan 5784", day(2024, 4, 20, false).formatHebrewDate());
    }

    @Test
    public void keepsTheHolidaysOfTheDiasporaAndOfIsrael() {
        // 22 Nisan 5779: the eighth day of Pesach abroad, a weekday in Israel
        assertTrue(day(2019, 4, 27, false).isPesach());
        assertFalse(day(2019, 4, 27, true).isPesach());
        assertTrue(day(2025, 3, 14, false).isPurim());
        assertTrue(day(2024, 10, 3, true).isRoshHashana());
    }

    @Test
    public void namesTheComingShabbatsPortion() {
        // 16 April 2024 is a Tuesday, so the name returned is that of the Shabbat after it.
        assertEquals("Metzora", parsha(2024, 4, 16, false));
        assertEquals("Matot-Masei", parsha(2024, 8, 3, false));
        assertEquals("Nitzavim-Vayelech", parsha(2024, 9, 28, false));
        // 25 September 2025 is a Thursday; the coming Shabbat reads Vayelech alone.
        assertEquals("Vayelech", parsha(2025, 9, 25, false));
        // Pesach abroad, Acharei Mot in Israel; the diaspora joins portions Israel reads apart
        assertNull(parsha(2019, 4, 27, false));
        // The same Shabbat gives null abroad above, where it has no weekly portion.
        assertEquals("Acharei Mot", parsha(2019, 4, 27, true));
        assertEquals("Korach", parsha(2026, 6, 20, false));
        assertEquals("Chukat", parsha(2026, 6, 20, true));
        assertEquals("Chukat-Balak", parsha(2026, 6, 27, false));

        Parsha parsha = new Parsha();
        parsha.setCalendar(day(2024, 8, 3, false));
        // The Hebrew name of the same joined portion as Matot-Masei above.
        assertEquals("מטות-מסעי", parsha.getParshaNameHebrew());
    }

    @Test
    public void placesTheSpecialShabbatotOf5785And5784() {
        assertTrue(day(2025, 3, 1, false).isParshatShekalim());
        // 22 February 2025 is the week before; Shekalim falls on 1 March, Rosh Chodesh Adar
        // itself.
        assertFalse(day(2025, 2, 22, false).isParshatShekalim());
        assertTrue(day(2025, 3, 8, false).isParshatZachor());
        assertTrue(day(2025, 3, 22, false).isParshatParah());
        // 15 March 2025 falls between Zachor and Parah.
        assertFalse(day(2025, 3, 15, false).isParshatParah());
        assertTrue(day(2025, 3, 29, false).isParshatHaChodesh());

        // 5784 is a leap year, so these four fall around Adar II, from 9 March to 6 April 2024.
        assertTrue(day(2024, 3, 9, false).isParshatShekalim());
        assertTrue(day(2024, 3, 23, false).isParshatZachor());
        assertTrue(day(2024, 3, 30, false).isParshatParah());
        assertTrue(day(2024, 4, 6, false).isParshatHaChodesh());
    }

    @Test
    public void marksHazonOnTheShabbatBeforeTishaBavOnly() {
        // 2 Av 5779 (3 Aug 2019) and 1 Av 5782 (30 Jul 2022) are Shabbatot a week before Hazon
        for (GregorianCalendar date = new GregorianCalendar(2019, 0, 5, 12, 0);
                date.get(Calendar.YEAR) < 2027; date.add(Calendar.DATE, 7)) {
            // The loop starts on Saturday 5 January 2019 and steps a week at a time through 2026,
            // so each Shabbat in those years is checked. The fully qualified name is the
            // KosherJava class, which shares its name with this package's JewishCalendar, and its
            // getSpecialShabbos serves as the reference.
            boolean hazon = new com.kosherjava.zmanim.hebrewcalendar.JewishCalendar(date).getSpecialShabbos()
                    == com.kosherjava.zmanim.hebrewcalendar.JewishCalendar.Parsha.CHAZON;
            // The date string is the failure message, so a failure names the Shabbat that
            // disagreed.
            assertEquals(date.getTime().toString(), hazon, new JewishCalendar(date.getTime()).isShabbatHazon());
        }
    }

    /**
     * 9 February 2024 is 30 Shevat 5784; in a leap year the month after Shevat is Adar I, and its
     * Rosh Chodesh already begins on the 30th.
     */
    @Test
    public void namesRoshChodeshAdarIInALeapYear() {
        // 30 Shevat 5784
        assertTrue(day(2024, 2, 9, false).getHolidays().contains("Rosh Chodesh Adar I"));
    }
}
