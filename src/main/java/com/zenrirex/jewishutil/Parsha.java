package com.zenrirex.jewishutil;

import java.util.Calendar;

/**
 * The weekly Torah portion read on the Shabbat on or after a JewishCalendar's date, by the
 * calendar's rules: Israel's when its inIsrael flag is set, the diaspora's otherwise. There is
 * none when that Shabbat is a Yom Tov or Chol Hamoed.
 */
public class Parsha {
    public static String[] parshaNamesEnglish = {"Bereshit", "Noach", "Lech Lecha", "Vayera",
            "Chayei Sarah", "Toldot", "Vayetze", "Vayishlach", "Vayeshev", "Miketz", "Vayigash", "Vayechi",
            "Shemot", "Vaera", "Bo", "Beshalach", "Yitro", "Mishpatim", "Terumah", "Tetzaveh", "Ki Tisa",
            "Vayakhel", "Pekudei", "Vayikra", "Tzav", "Shemini", "Tazria", "Metzora", "Acharei Mot",
            "Kedoshim", "Emor", "Behar", "Bechukotai", "Bamidbar", "Nasso", "Behaalotecha", "Shelach",
            "Korach", "Chukat", "Balak", "Pinchas", "Matot", "Masei", "Devarim", "Vaetchanan", "Eikev",
            "Re'eh", "Shoftim", "Ki Tetze", "Ki Tavo", "Nitzavim", "Vayelech", "Haazinu"};
    public static String[] parshaNamesAshkenazi = {"Bereshis", "Noach", "Lech Lecha", "Vayera",
            "Chayei Sarah", "Toldos", "Vayetze", "Vayishlach", "Vayeshev", "Miketz", "Vayigash", "Vayechi",
            "Shemos", "Vaera", "Bo", "Beshalach", "Yisro", "Mishpatim", "Terumah", "Tetzaveh", "Ki Sisa",
            "Vayakhel", "Pekudei", "Vayikra", "Tzav", "Shemini", "Tazria", "Metzora", "Acharei Mos",
            "Kedoshim", "Emor", "Behar", "Bechukosai", "Bamidbar", "Nasso", "Behaaloscha", "Shelach",
            "Korach", "Chukas", "Balak", "Pinchas", "Matos", "Masei", "Devarim", "Vaeschanan", "Eikev",
            "Re'eh", "Shoftim", "Ki Setze", "Ki Savo", "Nitzavim", "Vayelech", "Haazinu"};
    public static String[] parshaNamesHebrew = {"בראשית", "נח", "לך לך", "וירא", "חיי שרה", "תולדות",
            "ויצא", "וישלח", "וישב", "מקץ", "ויגש", "ויחי", "שמות", "וארא", "בא", "בשלח", "יתרו", "משפטים",
            "תרומה", "תצוה", "כי תשא", "ויקהל", "פקודי", "ויקרא", "צו", "שמיני", "תזריע", "מצורע",
            "אחרי מות", "קדושים", "אמור", "בהר", "בחוקותי", "במדבר", "נשא", "בהעלותך", "שלח", "קרח", "חוקת",
            "בלק", "פינחס", "מטות", "מסעי", "דברים", "ואתחנן", "עקב", "ראה", "שופטים", "כי תצא", "כי תבוא",
            "נצבים", "וילך", "האזינו"};

    private static final int CHUKAT = 38;
    private static final int NITZAVIM = 50;
    private static final int VAYELECH = 51;
    private static final int HAAZINU = 52;

    private int parsha = -1;
    private int joinedParsha = -1;
    private boolean ashkenazi;


    public void setCalendar(JewishCalendar jewishCalendar) {
        ashkenazi = jewishCalendar.ashkenazi;
        parsha = -1;
        joinedParsha = -1;

        Calendar shabbat = (Calendar) jewishCalendar.calendar.clone();
        shabbat.add(Calendar.DATE, Calendar.SATURDAY - jewishCalendar.dayOfWeek);
        JewishCalendar day = (JewishCalendar) jewishCalendar.clone();
        day.setCalendar(shabbat);
        if (isYomTov(day)) {
            return;
        }
        int year = day.hebrewYear;
        int hebrewMonth = day.hebrewMonth;
        int hebrewDay = day.hebrewDay;

        // Between Rosh Hashana and Sukkot: when Rosh Hashana falls on Monday or Tuesday (Shabbat
        // Shuva on 6 or 5 Tishrei) a Shabbat is left before Sukkot for Haazinu and Vayelech is
        // read alone on Shabbat Shuva; otherwise Vayelech was joined to Nitzavim.
        if (hebrewMonth == 6 && hebrewDay < 15) {
            parsha = hebrewDay == 5 || hebrewDay == 6 ? VAYELECH : HAAZINU;
            return;
        }

        // Count the year's Shabbatot from Bereshit (the first after Simchat Torah) to Rosh Hashana
        // that are not Yom Tov, and where this Shabbat falls among them.
        boolean israel = jewishCalendar.inIsrael;
        boolean pesachOnShabbat = false;
        boolean shavuotOnShabbat = false;
        int shabbatot = 0;
        int position = 0;
        Calendar week = (Calendar) shabbat.clone();
        do {
            week.add(Calendar.DATE, -7);
            day.setCalendar(week);
        } while (day.hebrewYear == year);
        week.add(Calendar.DATE, 7);
        day.setCalendar(week);
        while (day.hebrewYear == year) {
            if (day.hebrewMonth == hebrewMonth && day.hebrewDay == hebrewDay) {
                position = shabbatot;
            }
            if (!isYomTov(day) && !(day.hebrewMonth == 6 && day.hebrewDay < 15)) {
                shabbatot++;
            }
            pesachOnShabbat |= day.hebrewMonth == 0 && day.hebrewDay == 15;
            shavuotOnShabbat |= day.hebrewMonth == 2 && day.hebrewDay == 7;
            week.add(Calendar.DATE, 7);
            day.setCalendar(week);
        }

        // Bereshit to Nitzavim are 51 portions; the pairs that may be read together are joined
        // until they fit the year's Shabbatot. In the diaspora Chukat-Balak is joined when the
        // second day of Shavuot is on Shabbat; the others are joined in this order: Matot-Masei,
        // Tazria-Metzora, Acharei Mot-Kedoshim, then Behar-Bechukotai and Vayakhel-Pekudei. When
        // Pesach starts on Shabbat, Israel gains a Shabbat after Pesach and keeps Behar and
        // Bechukotai apart instead of Vayakhel and Pekudei.
        boolean[] joined = new boolean[NITZAVIM];
        joined[CHUKAT] = shavuotOnShabbat && !israel;
        int[] order = israel && pesachOnShabbat ? new int[]{41, 26, 28, 21, 31} : new int[]{41, 26, 28, 31, 21};
        int joins = NITZAVIM + 1 - shabbatot - (joined[CHUKAT] ? 1 : 0);
        for (int i = 0; i < joins; i++) {
            joined[order[i]] = true;
        }

        parsha = 0;
        for (int i = 0; i < position; i++) {
            parsha += joined[parsha] ? 2 : 1;
        }
        if (parsha < NITZAVIM && joined[parsha]) {
            joinedParsha = parsha + 1;
        } else if (parsha == NITZAVIM && hebrewDay < 27) {
            // Rosh Hashana falls on Thursday or Shabbat, leaving no Shabbat for Vayelech alone
            joinedParsha = VAYELECH;
        }
    }

    private boolean isYomTov(JewishCalendar day) {
        return day.isRoshHashana() || day.isYomKippur() || day.isSukkot() || day.isPesach() || day.isShavuot();
    }

    public String getParshaName() {
        return getName(ashkenazi ? parshaNamesAshkenazi : parshaNamesEnglish);
    }

    public String getParshaNameHebrew() {
        return getName(parshaNamesHebrew);
    }

    private String getName(String[] names) {
        if (parsha < 0) {
            return null;
        }
        return joinedParsha < 0 ? names[parsha] : names[parsha] + "-" + names[joinedParsha];
    }
}
