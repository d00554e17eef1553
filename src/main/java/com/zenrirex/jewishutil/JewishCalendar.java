/*
 * Converts a Gregorian date into a Hebrew day, month and year and answers which holidays, fasts
 * and special Sabbaths fall on it. A constructor or setCalendar copies the Calendar, pulls out the
 * Gregorian day, month and year, and hands them to setDate. setDate uses gregorianDayOfWeek and
 * calculatePesachDay to fill hebrewDay, hebrewMonth, hebrewYear and dayOfWeek. The is-predicates
 * read only those fields plus the inIsrael, inJerusalem and ashkenazi flags, so the flag setters
 * take effect on the next query without recomputing the date. getHolidays gathers predicate
 * results into display labels, and the format methods render the date with the static name tables.
 */
package com.zenrirex.jewishutil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Mutable holder of one converted date. Its public fields can be changed directly and nothing
 * recomputes them, so they stay consistent only when written through setCalendar or setDate.
 */
public class JewishCalendar implements Cloneable {
    public int hebrewDay;
    public int hebrewMonth;
    private int gregorianDay;
    private int gregorianMonth;
    private int gregorianYear;
    /**
     * Hour of day 0 to 23 from Calendar.HOUR_OF_DAY; only isAssurBemelacha(true) reads it.
     */
    public int hour;
    public int hebrewYear;
    /**
     * Uses the Calendar constants, SUNDAY as 1 through SATURDAY as 7, as produced by
     * gregorianDayOfWeek.
     */
    public int dayOfWeek;
    public Calendar calendar;
    public boolean inIsrael;
    public boolean inJerusalem;
    public boolean ashkenazi;
    public boolean hebrewNames;
    /**
     * Set by setDate only while its month loop reaches index 8 in a year whose length gives
     * totalDaysInYear % 30 == 0. For earlier dates of that same year it stays false.
     */
    private boolean shortCheshvan;
    /**
     * Indexed by hebrewMonth, so entries 12 and 13 are only reached in leap years.
     */
    public static String[] monthNamesEnglish = {"Nisan", "Iyyar", "Sivan", "Tammuz",
            "Av", "Elul", "Tishrei", "Cheshvan", "Kislev", "Tevet", "Shevat", "Adar", "Adar I", "Adar II"};
    public static String[] monthNamesHebrew = {"ניסן", "אייר", "סיון", "תמוז", "אב", "אלול", "תשרי",
            "חשון", "כסלו", "טבת", "שבט", "אדר", "אדר א", "אדר ב"};
    /**
     * Thirty entries indexed by hebrewDay - 1, covering days 1 to 30. Days 15 and 16 use the ט״ו
     * and ט״ז forms rather than the plain tens-plus-ones letters.
     */
    public static String[] dayNamesHebrew = {
            "א", "ב", "ג", "ד", "ה", "ו", "ז", "ח", "ט",
            "י", "י״א", "י״ב", "י״ג", "י״ד", "ט״ו", "ט״ז", "י״ז", "י״ח", "י״ט",
            "כ", "כ״א", "כ״ב", "כ״ג", "כ״ד", "כ״ה", "כ״ו", "כ״ז", "כ״ח", "כ״ט", "ל"};


    /**
     * The clone keeps later changes to the caller's Calendar out of this object. Calendar.MONTH is
     * zero-based, hence the +1 before setDate, which expects months 1 to 12.
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = (Calendar) calendar.clone();
        gregorianDay = this.calendar.get(Calendar.DATE);
        gregorianMonth = this.calendar.get(Calendar.MONTH) + 1;
        gregorianYear = this.calendar.get(Calendar.YEAR);
        setDate(gregorianDay, gregorianMonth, gregorianYear);
        hour = this.calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Builds the Hebrew letter numeral for i. Thousands are written only when the remainder below
     * 1000 is zero; otherwise they are dropped, so 5784 yields just the 784 part. Example: 784
     * gives hundreds תש, then 84 gives פ and ד, producing תשפד. Because that is more than one
     * letter, the gershayim goes before the last letter, giving תשפ״ד.
     */
    public static String toHebrewNumeral(int i) {
        String[] hundreds = {"", "ק", "ר", "ש", "ת", "תק", "תר", "תש", "תת", "תתק"};
        String[] tens = {"", "י", "כ", "ל", "מ", "נ", "ס", "ע", "פ", "צ"};
        String[] endTens = {"", "י", "ך", "ל", "ם", "ן", "ס", "ע", "ף", "ץ"};
        String[] fifteenSixteen = {"ט״ו", "ט״ז"};
        String[] ones = {"", "א", "ב", "ג", "ד", "ה", "ו", "ז", "ח", "ט"};

        // geresh is true for values written as a single letter: below 11, a round ten below 100,
        // or a round hundred up to 400. Those get a trailing ׳ instead of an inserted ״.
        boolean geresh = ((i % 1000) < 11 || (i % 1000) < 100 && (i % 1000) % 10 == 0
                || (i % 1000) <= 400 && (i % 1000) % 100 == 0);

        int thousands = i / 1000;
        i = i % 1000;

        StringBuffer heb = new StringBuffer();
        if (i == 0) {
            heb.append(ones[thousands]);
            heb.append("׳");
            heb.append(" ");
            heb.append("אלפים");
        }

        heb.append(hundreds[i / 100]);
        i %= 100;

        // 15 and 16 avoid the tens-plus-ones spelling. Their fixed forms already contain ״, which
        // is why the doubled mark is removed further down.
        if (i == 15) {
            heb.append(fifteenSixteen[0]);
        } else if (i == 16) {
            heb.append(fifteenSixteen[1]);
        } else {
            int dec = i / 10;
            int on = i % 10;
            // In a multi-letter numeral, round tens take the final letter forms from endTens, so
            // 740 ends in ם rather than מ.
            if (on == 0) {
                if (!geresh) {
                    heb.append(endTens[dec]);
                } else {
                    heb.append(tens[dec]);
                }
            } else {
                heb.append(tens[dec]);
                heb.append(ones[on]);
            }
        }

        if (!geresh) {
            // Inserting ״ before the last letter doubles the mark when the number ends in 15 or
            // 16. For example, 715 becomes תשט״״ו here, and the loop below deletes one mark to
            // give תשט״ו.
            heb.insert(heb.length() - 1, "״");
            while (true) {
                int x = heb.indexOf("״" + "״");
                if (x < 0)
                    break;
                heb.deleteCharAt(x);
            }
        } else {
            heb.append("׳");
        }

        return heb.toString();
    }

    /**
     * Returns false on any day isErevShabbatOrYomTov matches, before either branch is checked.
     * Otherwise the result is true on Saturday unless it is also erev Tisha B'Av, on Sunday when
     * that is Tisha B'Av, and on listed days of Tishrei, Nisan and Sivan. The Israel flag moves
     * each festival end one day earlier.
     */
    public boolean isAssurBemelacha(boolean considerTime) {
        if (isErevShabbatOrYomTov())
            return false;

        // With considerTime and an hour up to 6, each test here is the matching test of the final
        // return shifted one day later: Sunday for Saturday, Tishrei 3 for Tishrei 2, Nisan 17 for
        // Nisan 16 outside Israel, and so on. During these hours the days matched by the final
        // return are not matched unless they also appear in this list.
        if (considerTime && hour <= 6)
            return (dayOfWeek == Calendar.SUNDAY && !isTishaBav())

                    || (dayOfWeek == Calendar.MONDAY && hebrewMonth == 4 && hebrewDay >= 10
                    && hebrewDay <= 11)
                    || (hebrewMonth == 6 && hebrewDay == 3)
                    || (hebrewMonth == 6 && hebrewDay == 11)

                    || (hebrewMonth == 6 && hebrewDay == 17 && !inIsrael)

                    || (hebrewMonth == 6 && hebrewDay == 16 && inIsrael)
                    || (hebrewMonth == 6 && hebrewDay == 24 && !inIsrael)
                    || (hebrewMonth == 6 && hebrewDay == 23 && inIsrael)

                    || (hebrewMonth == 0 && hebrewDay == 17 && !inIsrael)

                    || (hebrewMonth == 0 && hebrewDay == 16 && inIsrael)
                    || (hebrewMonth == 0 && hebrewDay == 23 && !inIsrael)
                    || (hebrewMonth == 0 && hebrewDay == 22 && inIsrael)

                    || (hebrewMonth == 2 && hebrewDay == 8 && !inIsrael)

                    || (hebrewMonth == 2 && hebrewDay == 7 && inIsrael);

        return (dayOfWeek == Calendar.SATURDAY && !isErevTishaBav())
                || (dayOfWeek == Calendar.SUNDAY && isTishaBav())

                || (hebrewMonth == 6 && hebrewDay == 2)
                || (hebrewMonth == 6 && hebrewDay == 10)

                || (hebrewMonth == 6 && hebrewDay == 16 && !inIsrael)

                || (hebrewMonth == 6 && hebrewDay == 15 && inIsrael)
                || (hebrewMonth == 6 && hebrewDay == 23 && !inIsrael)
                || (hebrewMonth == 6 && hebrewDay == 22 && inIsrael)

                || (hebrewMonth == 0 && hebrewDay == 16 && !inIsrael)

                || (hebrewMonth == 0 && hebrewDay == 15 && inIsrael)
                || (hebrewMonth == 0 && hebrewDay == 22 && !inIsrael)
                || (hebrewMonth == 0 && hebrewDay == 21 && inIsrael)

                || (hebrewMonth == 2 && hebrewDay == 7 && !inIsrael)

                || (hebrewMonth == 2 && hebrewDay == 6 && inIsrael);
    }

    public boolean isAssurBemelachaDefault() {
        return isAssurBemelacha(false);
    }


    /**
     * Example: for 5784, 7 * 5784 + 1 = 40489, which is exactly 2131 * 19. The remainder 0 is
     * below 7, so the year is leap. The long cast keeps 7 * y from overflowing for very large y.
     */
    public boolean isHebrewLeapYear(int y) {
        return ((7 * (long) y + 1) % 19) < 7;
    }


    public boolean isInLeapYearSecondHalf() {
        return hebrewMonth >= 6 && isHebrewLeapYear(hebrewYear);
    }


    public boolean isHoshanaRabah() {
        return hebrewMonth == 6 && hebrewDay == 21;
    }


    public boolean isLagBaomer() {
        return hebrewMonth == 1 && hebrewDay == 18;
    }


    /**
     * The eve is Av 8 unless that is Friday, or Av 9 when it falls on Saturday, matching the
     * Sunday Av 10 case of isTishaBav.
     */
    public boolean isErevTishaBav() {
        return hebrewMonth == 4
                && (hebrewDay == 8 && dayOfWeek != Calendar.FRIDAY
                || hebrewDay == 9 && dayOfWeek == Calendar.SATURDAY);
    }


    public boolean isPesach() {
        return hebrewMonth == 0 && hebrewDay >= 15 && hebrewDay <= (inIsrael ? 21 : 22);
    }


    public boolean isPesachSheni() {
        return hebrewMonth == 1 && hebrewDay == 14;
    }


    /**
     * Month 13 covers Adar II in a leap year; Adar I 14 is reported by isPurimKatan instead.
     * Jerusalem moves the day to 15.
     */
    public boolean isPurim() {
        return (hebrewMonth == 11 || hebrewMonth == 13) && (hebrewDay == 14 && !inJerusalem
                || hebrewDay == 15 && inJerusalem);
    }


    public boolean isPurimKatan() {
        return hebrewMonth == 12 && hebrewDay == 14;
    }


    /**
     * Day 30 counts because a 30-day month is followed by the next month's first day, and
     * getHolidays names such a day after the following month. Tishrei 1 is excluded because
     * isRoshHashana covers it.
     */
    public boolean isRoshChodesh() {
        return (hebrewDay == 1 || hebrewDay == 30) && !isRoshHashana();
    }


    public boolean isRoshHashana() {
        return hebrewMonth == 6 && (hebrewDay == 1 || hebrewDay == 2);
    }


    /**
     * The first clause covers Nisan 1 falling on Saturday. The second matches Saturdays from Adar
     * 24 onward.
     */
    public boolean isParshatHaChodesh() {
        return hebrewMonth == 0 && dayOfWeek == Calendar.SATURDAY && hebrewDay == 1
                || dayOfWeek == Calendar.SATURDAY && (hebrewMonth == 11 || hebrewMonth == 13)
                && hebrewDay > 22 && hebrewDay != 23;
    }


    public boolean isShabbatHaGadol() {
        return hebrewMonth == 0 && dayOfWeek == Calendar.SATURDAY && hebrewDay > 7
                && hebrewDay <= 14;
    }


    public boolean isShabbatHazon() {
        return hebrewMonth == 4 && hebrewDay > 2 && hebrewDay <= 9 && dayOfWeek == Calendar.SATURDAY;
    }


    public boolean isShabbatNachamu() {
        return hebrewMonth == 4 && hebrewDay > 9 && hebrewDay <= 16 && dayOfWeek == Calendar.SATURDAY;
    }


    public boolean isParshatParah() {
        return dayOfWeek == Calendar.SATURDAY
                && (hebrewMonth == 11 || hebrewMonth == 13) && hebrewDay > 16 && hebrewDay <= 23;
    }


    /**
     * In the second half of a leap year it checks Adar I (12) and Adar II (13); otherwise it
     * checks Shevat (10) and Adar (11).
     */
    public boolean isParshatShekalim() {
        return isInLeapYearSecondHalf() ?
                dayOfWeek == Calendar.SATURDAY && (hebrewMonth == 12 && hebrewDay > 24 || hebrewMonth == 13 && hebrewDay == 1) :
                dayOfWeek == Calendar.SATURDAY && (hebrewMonth == 10 && hebrewDay > 24 || hebrewMonth == 11 && hebrewDay == 1);
    }


    public boolean isShabbatShuva() {
        return hebrewMonth == 6 && dayOfWeek == Calendar.SATURDAY && hebrewDay > 2 && hebrewDay < 10;
    }


    public boolean isParshatZachor() {
        return dayOfWeek == Calendar.SATURDAY
                && (hebrewMonth == 11 || hebrewMonth == 13)
                && hebrewDay > 7 && hebrewDay <= 14;
    }


    public boolean isShavuot() {
        return hebrewMonth == 2 && (hebrewDay == 6 || hebrewDay == 7 && !inIsrael);
    }


    public boolean isShminiAtzeret() {
        return hebrewMonth == 6 && hebrewDay == 22;
    }


    public boolean isShortCheshvan() {
        return shortCheshvan;
    }


    public boolean isShushanPurim() {
        return (hebrewMonth == 11 || hebrewMonth == 13) && hebrewDay == 15 && !inJerusalem;
    }


    public boolean isSimchatTorah() {
        return !inIsrael && hebrewMonth == 6 && hebrewDay == 23;
    }


    public boolean isSukkot() {
        return hebrewMonth == 6 && hebrewDay >= 15 && hebrewDay <= (inIsrael ? 22 : 23);
    }


    /**
     * Returns 1 for Sunday through 7 for Saturday, the same numbering as the Calendar constants
     * the predicates compare against. January and February are treated as months 11 and 12 of the
     * previous year, so the leap day falls at the end of the counted year. Example: 1 January 2000
     * becomes month 11 of 1999. That gives 1 + 1999 + 499 - 19 + 4 + 28 = 2512, and 2512 % 7 = 6,
     * plus 1 is 7, Calendar.SATURDAY.
     */
    public int gregorianDayOfWeek(int day, int month, int year) {

        // Integer division happens before Math.floor, so offset is 1 for months 1 and 2 and 0
        // otherwise.
        int offset = (int) Math.floor((14 - month) / 12);
        year -= offset;
        month += 12 * offset - 2;

        return (day + year + year / 4 - year / 100 + year / 400
                + 31 * month / 12) % 7 + 1;

    }


    public boolean isTaanitEsther() {
        return (hebrewMonth == 11 || hebrewMonth == 13)
                && (hebrewDay == 11 && dayOfWeek == Calendar.THURSDAY
                || hebrewDay == 13 && dayOfWeek != Calendar.SATURDAY);
    }


    // Day of Pesach (15 Nisan) of the given Hebrew year, counted in the
    // month-shifted day numbering used by setDate, with a Gregorian century correction.
    public int calculatePesachDay(int year) {
        // cycle is derived from (12 * year + 17) mod 19. The floors on these int expressions
        // change nothing.
        int cycle = (int) Math.floor((year * 12 + 17) % 19);
        int yearMod4 = (int) Math.floor(year % 4);
        // The sum is a fractional day count held in a float. For negative values one is subtracted
        // so that the floor and fraction below split it consistently.
        float moladValue = (float) (cycle * 1.5542417966212 + 32.044093161144
                + yearMod4 / 4.0 - year * 0.0031777940220923);
        if (moladValue < 0.0F) {
            moladValue -= 1.0F;
        }
        int day = (int) Math.floor(moladValue);
        float fraction = (moladValue < 0.0F ? moladValue + 1.0F : moladValue) - day;

        // weekDay decides whether the whole-day part is pushed later. It moves by one when the
        // fraction passes a threshold for weekDay 0 with cycle above 11, and by two for weekDay 1
        // with cycle above 6. It moves by one unconditionally for weekDay 2, 4 or 6.
        int weekDay = (int) Math.floor((year * 3 + day + yearMod4 * 5 + 5) % 7);
        if (weekDay == 0 && cycle > 11 && fraction >= 0.8977237654321) {
            day++;
        } else if (weekDay == 1 && cycle > 6 && fraction >= 0.63287037037037) {
            day += 2;
        } else if (weekDay == 2 || weekDay == 4 || weekDay == 6) {
            day++;
        }

        // Subtracting 3760 reverses the offset that setDate adds, giving back the Gregorian year.
        // For 2024 the correction is 20 - 5 - 2 = 13, which is added to the day.
        int shiftedYear = year - 3760;
        double centuryCorrection = Math.floor(shiftedYear / 100) - Math.floor(shiftedYear / 400) - 2.0;

        return (int) (day + centuryCorrection);
    }


    public boolean isTishaBav() {
        return hebrewMonth == 4
                && (hebrewDay == 9 && dayOfWeek != Calendar.SATURDAY
                || hebrewDay == 10 && dayOfWeek == Calendar.SUNDAY);
    }


    /**
     * Computes dayOfWeek and the Hebrew date from a Gregorian day, month 1 to 12 and year. Both
     * the date and each Pesach are expressed as a day number with 1 March as day 1, so the offset
     * from Pesach gives a day within Nisan-based months. It does not touch calendar or hour, so
     * calling it directly leaves those fields from the previous date.
     */
    public void setDate(int gregDay, int month, int gregYear) {
        int monthsElapsed;
        // Reset first, since only the month loop below can set it.
        shortCheshvan = false;
        int day = gregDay;
        int mon = month;
        int gregYear1 = gregYear;

        dayOfWeek = gregorianDayOfWeek(gregDay, month, gregYear1);

        // Same shift as gregorianDayOfWeek: March becomes 1, and January and February become 11
        // and 12 of the previous year.
        if (mon - 2 <= 0) {
            mon += 10;
            gregYear1--;
        } else {
            mon -= 2;
        }

        // Adds the days by which the preceding months exceed 30. Example: April gives mon 2 and
        // dayDiff floor(14/12) = 1, so 1 April becomes 30 + 1 + 1 = 32, one past the 31 days of
        // March.
        int dayDiff = (int) Math.floor(((mon) * 7) / 12.0);

        day += (mon - 1) * 30 + dayDiff;

        int hebrewYear = gregYear1 + 3760;

        int pesachDay = calculatePesachDay(hebrewYear);
        int nextPesachDay;
        // Nisan 1 is day pesachDay - 14, so a day at or before pesachDay - 15 belongs to the
        // previous Hebrew year. It is recounted from 1 March of the previous year by adding 365,
        // or 366 when February of the current shifted year has 29 days. Both Pesach values are
        // then moved back one year.
        if (day <= pesachDay - 15) {
            day += 365;
            if (isGregorianLeapYear(gregYear1)) {
                ++day;
            }
            gregYear1--;
            hebrewYear--;
            nextPesachDay = pesachDay;
            pesachDay = calculatePesachDay(hebrewYear);
        } else {
            nextPesachDay = calculatePesachDay(hebrewYear + 1);
        }

        // A Nisan-based day count in which pesachDay itself gives 15.
        int hebrewDay = day - (pesachDay - 15);

        // firstDayOfYear is pesachDay - 12, and only the leap day is added below rather than a
        // full year. As a result totalDaysInYear is the real year length minus 353: 0, 1 or 2 for
        // common years of 353, 354 or 355 days, and 30, 31 or 32 for leap years of 383, 384 or 385
        // days.
        int firstDayOfYear = pesachDay - 12;

        int totalDaysInYear = nextPesachDay - firstDayOfYear;

        if (isGregorianLeapYear(gregYear1 + 1)) {
            totalDaysInYear++;
        }

        // Walks the months from Nisan (0) through Shevat (10), subtracting each month's length
        // until hebrewDay fits. If none fits, the loop ends with monthsElapsed at 11, the Adar
        // position.
        for (monthsElapsed = 0; monthsElapsed < 11; monthsElapsed++) {

            int daysThisMonth;

            // A remainder of 2 marks a full year and lengthens month 7 to 30 days. A remainder of
            // 0 marks a short year and trims month 8 to 29. Example: a 385-day year gives 32, and
            // 32 % 30 = 2.
            if (monthsElapsed == 7 && totalDaysInYear % 30 == 2) {
                daysThisMonth = 30;
            } else if (monthsElapsed == 8 && totalDaysInYear % 30 == 0) {
                daysThisMonth = 29;
                shortCheshvan = true;
            } else {
                // Even indexes get 30 days and odd indexes 29.
                daysThisMonth = 30 - monthsElapsed % 2; // 30 or 29, alternating
            }

            if (hebrewDay <= daysThisMonth) {
                break;
            }

            hebrewDay -= daysThisMonth;
        }

        int add = 0;
        // A value of 30 or more marks a leap year, whose first Adar has 30 days. Days beyond 30
        // move to month 13, Adar II, and the rest go to month 12, Adar I. In a common year the
        // month stays at 11.
        if (monthsElapsed == 11 && totalDaysInYear >= 30) {
            if (hebrewDay > 30) {
                hebrewDay -= 30;
                add = 2;
            } else {
                add = 1;
            }
        }

        // The year number counted from Nisan advances at Tishrei, index 6. Dates from Tishrei to
        // the end of Adar therefore belong to the next year number.
        if (monthsElapsed >= 6) {
            hebrewYear++;
        }

        if (monthsElapsed == 11) {
            monthsElapsed += add;
        }

        if (!(monthsElapsed == 7 && totalDaysInYear % 30 == 2 || monthsElapsed == 8
                && totalDaysInYear % 30 == 0)) {
            add = monthsElapsed % 2;
        }

        this.hebrewDay = hebrewDay;
        this.hebrewMonth = monthsElapsed;
        this.hebrewYear = hebrewYear;


    }


    /**
     * Delegates to the Date constructor with the time from TimeProvider.now().
     */
    public JewishCalendar() {
        this(TimeProvider.now().getTime());
    }

    /**
     * Both location flags start false, so holiday rules use the diaspora and non-Jerusalem
     * variants until the setters are called.
     */
    public JewishCalendar(Date date) {
        calendar = Calendar.getInstance();
        calendar.setTime(date);
        inIsrael = false;
        inJerusalem = false;
        setCalendar(calendar);
    }

    public boolean isTuBav() {
        return hebrewMonth == 4 && hebrewDay == 15;
    }


    /**
     * Object.clone copies fields shallowly, so the copy shares this object's Calendar instance.
     */
    @Override
    public Object clone() {
        JewishCalendar other = null;
        try {
            other = (JewishCalendar) super.clone();
        } catch (CloneNotSupportedException e) {
            System.out.print("Required by the compiler. Should never be reached since we implement clone()");
        }
        return other;
    }


    /**
     * Plain digits with the English month name, for example 15 Nisan 5784.
     */
    public String formatHebrewDate() {
        return Integer.toString(hebrewDay) + " " + hebrewMonthName() + " "
                + Integer.toString(hebrewYear);
    }


    public boolean isTuBshvat() {
        return hebrewMonth == 10 && hebrewDay == 15;
    }


    /**
     * The same date written with the Hebrew day letters, the Hebrew month name and a
     * toHebrewNumeral year.
     */
    public String formatHebrewDateInHebrew() {
        return (hebrewDayName() + " " + hebrewMonthNameInHebrew() + " " + formatHebrewYear());
    }


    /**
     * Iyyar 5 is used unless it falls on Monday, Friday or Saturday. The alternatives are Iyyar 3
     * or 4 on Thursday and Iyyar 6 on Tuesday.
     */
    public boolean isYomHaatzmaut() {
        return hebrewMonth == 1
                && (hebrewDay == 3 && dayOfWeek == Calendar.THURSDAY
                || hebrewDay == 4 && dayOfWeek == Calendar.THURSDAY
                || hebrewDay == 6 && dayOfWeek == Calendar.TUESDAY
                || hebrewDay == 5
                && (dayOfWeek != Calendar.MONDAY && dayOfWeek != Calendar.FRIDAY && dayOfWeek != Calendar.SATURDAY));
    }


    public String hebrewMonthName() {
        return monthNamesEnglish[hebrewMonth];
    }


    /**
     * Nisan 27 applies only on Tuesday or Thursday. Otherwise the day is Nisan 26 on Thursday or
     * Nisan 28 on Monday.
     */
    public boolean isYomHaShoah() {
        return hebrewMonth == 0
                && (hebrewDay == 26 && dayOfWeek == Calendar.THURSDAY
                || hebrewDay == 28 && dayOfWeek == Calendar.MONDAY || hebrewDay == 27
                && (dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.MONDAY
                && dayOfWeek != Calendar.WEDNESDAY && dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.FRIDAY));
    }


    /**
     * Valid for hebrewDay 1 to 30; any other value falls outside the table.
     */
    public String hebrewDayName() {
        return dayNamesHebrew[hebrewDay - 1];
    }


    public boolean isYomKippur() {
        return hebrewMonth == 6 && hebrewDay == 10;
    }


    public boolean isYomYerushalayim() {
        return hebrewMonth == 1 && hebrewDay == 28;
    }


    public String hebrewMonthNameInHebrew() {
        return monthNamesHebrew[hebrewMonth];
    }

    public boolean isGregorianLeapYear(int year) {
        return year % 400 == 0 || (year % 100 != 0 && year % 4 == 0);
    }

    public String formatHebrewYear() {
        return toHebrewNumeral(hebrewYear);
    }


    public List<String> getHolidays() {
        return getHolidays(false);
    }

    public void setInIsrael(boolean inIsrael) {
        this.inIsrael = inIsrael;
    }

    /**
     * With majorOnly, the eve days, fasts, minor days and special Sabbaths are left out, and
     * Kislev 24 yields nothing. The Sukkot checks form an else-if chain, so each day gets exactly
     * one label. Shmini Atzeret, Simchat Torah and Hoshana Rabah are tested first, then Chol
     * Hamoed, then plain Sukkot.
     */
    public List<String> getHolidays(boolean majorOnly) {
        List<String> holidays = new ArrayList<>();
        if (!majorOnly) {
            if (isErevRoshHashana()) {
                holidays.add("Erev Rosh Hashana");
            }
            if (isRoshHashana()) {
                holidays.add("Rosh Hashana");
            }
            if (isFastOfGedalia()) {
                holidays.add("Fast of Gedalia");
            }
            if (isErevYomKippur()) {
                holidays.add("Erev Yom Kippur");
            }
            if (isYomKippur()) {
                holidays.add("Yom Kippur");
            }
            if (isShabbatShuva()) {
                holidays.add(ashkenazi ? "Shabbos Shuva" : "Shabbat Shuva");
            }
            if (isErevSukkot()) {
                holidays.add(ashkenazi ? "Erev Succos" : "Erev Sukkot");
            }
        }
        if (isShminiAtzeret()) {
            holidays.add(ashkenazi ? "Shmini Atzeres" : "Shmini Atzeret");
        } else if (isSimchatTorah()) {
            holidays.add(ashkenazi ? "Simchas Torah" : "Simchat Torah");
        } else if (isHoshanaRabah()) {
            holidays.add("Hoshana Rabah");
        } else if (isSukkot() && isCholHamoed()) {
            holidays.add(ashkenazi ? "Chol Hamoed Succos" : "Chol Hamoed Sukkot");
        } else if (isSukkot()) {
            holidays.add(ashkenazi ? "Succos" : "Sukkot");
        }
        if (isChanukahFirstNight() && !majorOnly) {
            holidays.add("Chanukah - 1st Night");
        } else if (isChanukah()) {
            // Kislev 25 is day 1. In Tevet the count is hebrewDay + 6 after a 30-day Kislev, so
            // Tevet 1 is day 7. When isShortCheshvan() is true it is hebrewDay + 5, so Tevet 1 is
            // day 6.
            int day = hebrewMonth == 8 ? hebrewDay - 24 : (!isShortCheshvan() ? hebrewDay + 6 : hebrewDay + 6 - 1);
            holidays.add("Chanukah - Day " + day);
        }
        if (isTuBshvat()) {
            holidays.add("Tu B'Shvat");
        }
        if (isPurim()) {
            holidays.add("Purim");
        } else if (isPurimKatan()) {
            holidays.add("Purim Katan");
        }

        if (isShushanPurim()) {
            holidays.add("Shushan Purim");
        }

        if (isPesach() && isCholHamoed()) {
            holidays.add("Chol Hamoed Pesach");
        } else if (isPesach()) {
            holidays.add("Pesach");
        }
        if (isTishaBav()) {
            holidays.add("Tisha B'Av");
        }
        // Day 1 is named for its own month and day 30 for the next month. The exception is Shevat
        // 30 in a leap year, which is named for Adar I (index 12) rather than Adar (index 11).
        if (isRoshChodesh()) {
            int roshChodeshIndex;
            if (hebrewDay == 1) {
                roshChodeshIndex = hebrewMonth;
            } else if (hebrewMonth == 10 && isHebrewLeapYear(hebrewYear)) {
                roshChodeshIndex = 12;
            } else {
                roshChodeshIndex = hebrewMonth + 1;
            }
            String roshChodesh;
            if (!hebrewNames) {
                roshChodesh = "Rosh Chodesh " + monthNamesEnglish[roshChodeshIndex];
            } else {
                roshChodesh = "ראש חודש " + monthNamesHebrew[roshChodeshIndex];
            }
            holidays.add(roshChodesh);
        }
        if (!majorOnly) {
            if (isFastOfTevet()) {
                holidays.add("Fast of Tevet");
            }
            if (isTaanitEsther()) {
                holidays.add(ashkenazi ? "Taanis Esther" : "Taanit Esther");
            }
            if (isErevPesach()) {
                holidays.add("Erev Pesach");
            }
            if (isYomHaatzmaut()) {
                holidays.add("Yom Ha'Atzmaut");
            }
            if (isYomHaShoah()) {
                holidays.add("Yom HaShoah");
            }
            if (isPesachSheni()) {
                holidays.add("Pesach Sheni");
            }
            if (isLagBaomer()) {
                holidays.add("Lag B'Omer");
            }
            if (isYomYerushalayim()) {
                holidays.add("Yom Yerushalayim");
            }
            if (isErevShavuot()) {
                holidays.add(ashkenazi ? "Erev Shavuos" : "Erev Shavuot");
            }
            if (isShavuot()) {
                holidays.add(ashkenazi ? "Shavuos" : "Shavuot");
            }
            if (isFastOfTammuz()) {
                holidays.add("Fast of Tammuz");
            }
            if (isShabbatHazon()) {
                holidays.add(ashkenazi ? "Shabbos Hazon" : "Shabbat Hazon");
            }
            if (isShabbatNachamu()) {
                holidays.add(ashkenazi ? "Shabbos Nachamu" : "Shabbat Nachamu");
            }
            if (isTuBav()) {
                holidays.add("Tu B'Av");
            }
            if (isParshatShekalim()) {
                holidays.add(ashkenazi ? "Parshas Shekalim" : "Parshat Shekalim");
            }
            if (isParshatZachor()) {
                holidays.add(ashkenazi ? "Parshas Zachor" : "Parshat Zachor");
            }
            if (isParshatParah()) {
                holidays.add(ashkenazi ? "Parshas Parah" : "Parshat Parah");
            }
            if (isParshatHaChodesh()) {
                holidays.add(ashkenazi ? "Parshas HaChodesh" : "Parshat HaChodesh");
            }
            if (isShabbatHaGadol()) {
                holidays.add(ashkenazi ? "Shabbos HaGadol" : "Shabbat HaGadol");
            }
        }
        return holidays;
    }

    public void setInJerusalem(boolean inJerusalem) {
        this.inJerusalem = inJerusalem;
    }

    /**
     * Besides Friday and the festival eves, includes Hoshana Rabah and Nisan 20, the days before
     * Shmini Atzeret and Nisan 21.
     */
    public boolean isErevShabbatOrYomTov() {
        return dayOfWeek == Calendar.FRIDAY || isErevRoshHashana() || isErevYomKippur()
                || isErevSukkot() || isHoshanaRabah() || isErevPesach()
                || isNisan20() || isErevShavuot();
    }

    public void setAshkenazi(boolean ashkenazi) {
        this.ashkenazi = ashkenazi;
    }

    /**
     * Runs from Kislev 25 through Tevet 2, extended to Tevet 3 when isShortCheshvan() is true.
     */
    public boolean isChanukah() {
        return hebrewMonth == 8 && hebrewDay >= 25 || hebrewMonth == 9 && hebrewDay <= 2
                || hebrewMonth == 9 && hebrewDay == 3 && isShortCheshvan();
    }

    public void setHebrewNames(boolean hebrewNames) {
        this.hebrewNames = hebrewNames;
    }

    /**
     * Israel counts Tishrei 16 to 20 and Nisan 16 to 20. Elsewhere the range starts at 17, because
     * isAssurBemelacha treats the 16th outside Israel as a festival day.
     */
    public boolean isCholHamoed() {
        if (inIsrael) {
            return hebrewMonth == 6 && hebrewDay >= 16 && hebrewDay <= 20 || hebrewMonth == 0
                    && hebrewDay >= 16 && hebrewDay <= 20;
        }
        return hebrewMonth == 6 && hebrewDay >= 17 && hebrewDay <= 20 || hebrewMonth == 0
                && hebrewDay >= 17 && hebrewDay <= 20;
    }

    /**
     * Only Kislev 24; getHolidays checks it ahead of isChanukah.
     */
    public boolean isChanukahFirstNight() {
        return hebrewMonth == 8 && hebrewDay == 24;
    }

    public boolean isErevPesach() {
        return hebrewMonth == 0 && hebrewDay == 14;
    }

    public boolean isNisan20() {
        return hebrewMonth == 0 && hebrewDay == 20;
    }

    public boolean isErevRoshHashana() {
        return hebrewMonth == 5 && hebrewDay == 29;
    }

    public boolean isErevShavuot() {
        return hebrewMonth == 2 && hebrewDay == 5;
    }

    public boolean isErevSukkot() {
        return hebrewMonth == 6 && hebrewDay == 14;
    }

    public boolean isErevYomKippur() {
        return hebrewMonth == 6 && hebrewDay == 9;
    }

    public boolean isFastOfGedalia() {
        return hebrewMonth == 6 && (hebrewDay == 3 && dayOfWeek != Calendar.SATURDAY
                || hebrewDay == 4 && dayOfWeek == Calendar.SUNDAY);
    }

    public boolean isFastOfTammuz() {
        return hebrewMonth == 3
                && (hebrewDay == 17 && dayOfWeek != Calendar.SATURDAY
                || hebrewDay == 18 && dayOfWeek == Calendar.SUNDAY);
    }

    public boolean isFastOfTevet() {
        return hebrewMonth == 9 && hebrewDay == 10;
    }

}
