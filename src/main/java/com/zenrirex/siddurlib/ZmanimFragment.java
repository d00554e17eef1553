/*
 * Builds the list of daily halachic times for a saved or detected location and shows it as a pager
 * of dated pages, with one list of times per page. The static getZmanimList does the work: it
 * reads the user's preferences, sets up two calculators for the requested day and fills a single
 * scratch ZmanimItem again and again, copying it into the result after each row. Each page the
 * DatePagerAdapter creates builds a ZmanimAdapter, which calls getZmanimForDate for that page's
 * day and picks one of two row layouts by the item's viewType. onResetState keeps the location header
 * and GPS icon in step with the module's status. On every call with coordinates it rebuilds the
 * pager on the date last shown, and it hides the pager for a location that has no coordinates.
 */
package com.zenrirex.siddurlib;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.jewishutil.CalendarUtil;
import com.zenrirex.jewishutil.DualCalendarDialog;
import com.zenrirex.jewishutil.JewishCalendar;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.db.DbUris;
import com.zenrirex.siddurlib.model.LifecycleEvent;
import com.zenrirex.widget.DatePagerAdapter;
import com.kosherjava.zmanim.ComplexZmanimCalendar;
import com.kosherjava.zmanim.util.GeoLocation;

import app.model.BaseModel;
import app.navigation.AppInfo;
import app.navigation.BaseActivity;
import com.viewpagerindicator.TitlePageIndicator;
import app.util.DialogUtils;
import app.util.IntentLauncher;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Screen that lists the day's times; onRestoreFragment finds the views once, and onResetState is what actually
 * builds or rebuilds the pager.
 */
public class ZmanimFragment extends BaseSiddurFragment {

    private ViewPager pager;
    private TitlePageIndicator titleIndicator;
    /**
     * Null until the first setupPager call; onCreateOptionsMenu and onOptionsItemSelected treat
     * null as "no pager yet" and offer no menu.
     */
    private DatePagerAdapter dateAdapter;
    /**
     * Read from the fragment arguments on every setup, defaulting to true, and passed to
     * LocationListFragment when the location header is tapped.
     */
    private boolean allowAddEditLocation;
    /**
     * Cleared in onStart, so the first failed or stopped status after each start triggers
     * requestLocation and later ones trigger updateLocation while a provider is enabled.
     */
    private boolean requestedGps;
    /**
     * Date the pager opens on: today on a fresh setup, then updated from the visible page on each
     * onResetState so a rebuild keeps the user's place.
     */
    private Date currentDate;
    private LinearLayout clickableLayout;
    private TextView locationText;
    private ImageView statusIcon;
    private CardView noResultsCard;

    /**
     * Returns an empty list when there is no location, when latitude or longitude is null, or when
     * toGeoLocation yields null; otherwise rows appear in day order, followed by an optional about
     * row and a credits row that is always last. Preferences decide which optional rows appear and
     * which formula each row uses, and the Jewish calendar decides whether the candle lighting and
     * Havdalah rows appear.
     */
    public static ArrayList<ZmanimFragment.ZmanimItem> getZmanimList(
            BaseActivity activity, Date includeDay, LocationRecord locationRecord, boolean allowAbout) {
        ArrayList<ZmanimFragment.ZmanimItem> zmanimList = new ArrayList<>();
        if (locationRecord == null
                || locationRecord.latitude == null || locationRecord.longitude == null) {
            return zmanimList;
        }
        int posekPref = SiddurUtils.getPosek(activity);
        int zmanAlgorithmPref = SiddurUtils.getZmanimFormula(activity);
        TimeZone timezone = null;
        // Without a time zone id the device's zone is used. TimeZone.getTimeZone falls back to GMT
        // for an id it does not recognise.
        if (locationRecord.timeZoneId != null) {
            timezone = TimeZone.getTimeZone(locationRecord.timeZoneId);
        } else {
            timezone = TimeZone.getDefault();
        }

        GeoLocation location = locationRecord.toGeoLocation();
        if (location == null) {
            return zmanimList;
        }

        // A missing or negative altitude counts as sea level
        location.setElevation(locationRecord.altitude != null && !(locationRecord.altitude < 0)
                ? locationRecord.altitude : 0);
        // Worked values for the altitude rule above: null becomes 0, -12 becomes 0 and 250 stays
        // 250. The first calculator built here supplies sunrise, sunset and candle time; the rest
        // of the rows come from a second calculator built further down.
        ComplexZmanimCalendar czc = new ComplexZmanimCalendar(location);

        //need to set the calendar for requested day
        Calendar zmanimCalendar = CalendarUtil.getCalendar(Locale.US);
        // The zone is set before the date fields are copied in, so copyTimeOfDay's wall-clock
        // fields are read as local time at the location rather than on the device.
        zmanimCalendar.setTimeZone(timezone);
        // getTime() makes the calendar recompute its fields
        zmanimCalendar.getTime();
        // copyTimeOfDay copies calendar fields, not the instant, so 9 March 14:20 on the device
        // becomes 9 March 14:20 in the location's zone. Fields it does not touch, such as
        // milliseconds, keep the value from CalendarUtil.getCalendar.
        copyTimeOfDay(zmanimCalendar, includeDay);
        zmanimCalendar.getTime();
        // Pinning the hour to 2 makes nextTime the early morning of the requested day. That
        // instant is the date shown in the about text, the one tested for daylight time, and the
        // seed for the second calculator.
        zmanimCalendar.set(Calendar.HOUR_OF_DAY, 2);
        Date nextTime = zmanimCalendar.getTime();

        //Ensure zmanim based on requested date
        czc.setCalendar(zmanimCalendar);
        // For example, an elevation of 812.456 shows as "812.46" in the about text and as 812 in
        // the sunrise and sunset descriptions, which cast it to int.
        double elevation = location.getElevation();
        Date sunrise = czc.getSunrise();
        Date sunset = czc.getSunset();
        // Both formatters are built per call, because the about text must use the device's current
        // locale.
        DecimalFormat twoDigits = new DecimalFormat("0.00");
        SimpleDateFormat sdfDayCompact = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
        sdfDayCompact.setTimeZone(timezone);
        // The about text is built now, from the first calculator's location, and is used only when
        // allowAbout adds the about row. The zone's short name uses daylight time exactly when the
        // zone is in daylight time at nextTime.
        String times =
                String.format(activity.getString(R.string.zmanim_about_description),
                        locationRecord.placeName,
                        sdfDayCompact.format(nextTime),
                        zmanimCalendar.getTimeZone().getDisplayName(
                                timezone.inDaylightTime(nextTime), TimeZone.SHORT),
                        TimeFormatter.formatLatLong(location.getLatitude(), location.getLongitude()),
                        twoDigits.format(elevation)
                );

        //Candle time is based on the requested day's sunset
        boolean geocodedOffset = true;
        int candleMins;
        // Auto-detected locations and locations with no stored offset use the user's candle
        // lighting preference; only a stored offset on a saved location sets geocodedOffset, which
        // picks the wording of the description.
        if (locationRecord.isAuto || locationRecord.candleLightingOffset == null) {
            geocodedOffset = false;
            candleMins = SiddurUtils.getCandleLightingOffset(activity);
        } else {
            candleMins = locationRecord.candleLightingOffset;
        }
        // Any offset of zero or less, from either source, becomes 18 minutes; a preference of 0 or
        // a stored -5, for example, both yield 18.
        if (candleMins <= 0) {
            candleMins = 18;
        }

        // candleMins is passed to setCandleLightingOffset before candleTime is read, so candle time must be
        // taken after this call and from this first calculator.
        czc.setCandleLightingOffset(candleMins);
        Date candleTime = czc.getCandleLighting();

        //Create calendar for requested day
        location = locationRecord.toGeoLocation();
        // toGeoLocation is called again here, and the same null check guards this second result as
        // the first.
        if (location == null) {
            return zmanimList;
        }

        czc = new ComplexZmanimCalendar(location);
        // This calendar is in the location's zone and set to nextTime, so it also lands at 2
        // o'clock on the requested date at the location, whatever the device's zone.
        zmanimCalendar = Calendar.getInstance(timezone, Locale.US);
        zmanimCalendar.setTime(nextTime);
        czc.setCalendar(zmanimCalendar);

        // The Jewish calendar is set to the same day as the second calculator, and it alone
        // decides whether the candle lighting and Havdalah rows are added.
        JewishCalendar jewishCalendar = SiddurUtils.getZmanimSettings(activity);
        jewishCalendar.setCalendar(zmanimCalendar);

        boolean isTimeCandleLighting = jewishCalendar.isErevShabbatOrYomTov();
        boolean isTimeHavdalah = jewishCalendar.isAssurBemelachaDefault();
        final boolean ashkenazis = SiddurUtils.isAshkenazisPronunciation(activity);
        final boolean hebrewLetters = SiddurUtils.isHebrewLanguage(activity);
        // One mutable item is reused for every row, and each add goes through copy(), so every
        // list entry is a separate snapshot. Adding the item itself would leave every entry
        // showing the last row's values.
        final ZmanimItem zmanim = new ZmanimItem(ashkenazis, hebrewLetters);

        //Dawn
        zmanim.type = ZmanimItem.TYPE_DAWN;
        // englishName is shown with the Ashkenazi pronunciation, englishAltName otherwise, and
        // hebrewName when Hebrew is the language; see getDisplayName.
        zmanim.englishName = "Alos Hashachar";
        zmanim.englishAltName = "Alot Hashachar";
        zmanim.hebrewName = "עלות השחר";
        // A formula preference of 1 selects 16.1 degrees, and any other value 72 minutes. The two Shema and
        // Tefilla rows for MGA make the same split below.
        zmanim.time = zmanAlgorithmPref == 1 ? czc.getAlosHashachar() : czc.getAlos72();
        zmanim.description = activity.getString(R.string.this_is_dawn_and_the_time_most_fasts_begin);
        zmanimList.add(zmanim.copy());

        //Earliest Tallis/Tefillin
        Date earliestTallis;
        int earliestTallisPref = SiddurUtils.getTallisFormula(activity);
        // Preferences 2 to 5 pick alternative calculations, 5 passing the user's own minute count.
        // Any other value, including 1 or an unset 0, falls to 9.5 degrees.
        if (earliestTallisPref == 2) {
            earliestTallis = czc.getMisheyakir11Point5Degrees();
        } else if (earliestTallisPref == 3) {
            earliestTallis = czc.getMisheyakir11Degrees();
        } else if (earliestTallisPref == 4) {
            earliestTallis = czc.getMisheyakir10Point2Degrees();
        } else if (earliestTallisPref == 5) {
            earliestTallis = ComplexZmanimCalendar.getTimeOffset(czc.getSeaLevelSunrise(), -TimeUnit.MINUTES.toMillis(SiddurUtils.getTallisMins(activity)));
        } else {
            earliestTallis = czc.getMisheyakir9Point5Degrees();
        }
        zmanim.type = ZmanimItem.TYPE_EARLY_TALLIS;
        zmanim.englishName = "Earliest Tallis/Tefillin";
        zmanim.englishAltName = "Earliest Tallit/Tefillin";
        zmanim.hebrewName = "זמן ציצית ותפילין";
        zmanim.time = earliestTallis;
        zmanim.description = activity.getString(R.string.earliest_tallis_description);
        zmanimList.add(zmanim.copy());

        //Sunrise
        String sunriseDesc;
        // The description's sunrise elevation is truncated to whole units by the int cast.
        sunriseDesc = String.format(activity.getString(R.string.sunrise_desc), (int) elevation);
        zmanim.type = ZmanimItem.TYPE_SUNRISE;
        zmanim.englishName = zmanim.englishAltName = "Sunrise";
        zmanim.hebrewName = "הנץ החמה";
        zmanim.time = sunrise;
        zmanim.description = sunriseDesc;
        zmanimList.add(zmanim.copy());

        //Latest Zman Shemah MGA and GRA
        if (posekPref != 2) {
            // posekPref 2 shows only the GRA pair and 1 shows only the MGA pair; any other value,
            // such as 0, adds all four rows with MGA first.
            zmanim.type = ZmanimItem.TYPE_LATEST_MGA_SHEMA;
            zmanim.englishName = zmanim.englishAltName = "Latest Shema MGA";
            zmanim.hebrewName = "סוף זמן קריאת שמע מגן אברהם";
            zmanim.time = zmanAlgorithmPref == 1 ? czc.getSofZmanShmaMGA16Point1Degrees() : czc.getSofZmanShmaMGA();
            zmanim.description = activity.getString(R.string.latest_shema_mga_desc);
            zmanimList.add(zmanim.copy());

            zmanim.type = ZmanimItem.TYPE_LATEST_MGA_TEFILA;
            zmanim.englishName = zmanim.englishAltName = "Latest Tefilla MGA";
            zmanim.hebrewName = "סוף זמן תפילה מגן אברהם";
            zmanim.time = zmanAlgorithmPref == 1 ? czc.getSofZmanTfilaMGA16Point1Degrees() : czc.getSofZmanTfilaMGA();
            zmanim.description = activity.getString(R.string.latest_tefilla_mga_desc);
            zmanimList.add(zmanim.copy());
        }

        if (posekPref != 1) {
            zmanim.type = ZmanimItem.TYPE_LATEST_SHEMA;
            zmanim.englishName = zmanim.englishAltName = "Latest Shema GRA";
            zmanim.hebrewName = "סוף זמן קריאת שמע";
            zmanim.time = czc.getSofZmanShmaGRA();
            zmanim.description = activity.getString(R.string.latest_shema_gra_desc);
            zmanimList.add(zmanim.copy());

            zmanim.type = ZmanimItem.TYPE_LATEST_TEFILA;
            zmanim.englishName = zmanim.englishAltName = "Latest Tefilla GRA";
            zmanim.hebrewName = "סוף זמן תפילה";
            zmanim.time = czc.getSofZmanTfilaGRA();
            zmanim.description = activity.getString(R.string.latest_tefilla_gra_desc);
            zmanimList.add(zmanim.copy());
        }

        //Chatzos
        zmanim.type = ZmanimItem.TYPE_CHATZOS;
        zmanim.englishName = "Chatzos";
        zmanim.englishAltName = "Chatzot";
        zmanim.hebrewName = "חצות";
        zmanim.time = czc.getChatzos();
        zmanim.description = activity.getString(R.string.catzos_desc);
        zmanimList.add(zmanim.copy());

        //Mincha
        zmanim.type = ZmanimItem.TYPE_EARLIEST_MINCHA;
        zmanim.englishName = zmanim.englishAltName = "Earliest Mincha";
        zmanim.hebrewName = "מנחה גדולה";
        zmanim.time = czc.getMinchaGedola();
        zmanim.description = activity.getString(R.string.earliest_micha_desc);
        zmanimList.add(zmanim.copy());

        zmanim.type = ZmanimItem.TYPE_MINCHA_KETANA;
        zmanim.englishName = zmanim.englishAltName = "Mincha Ketana";
        zmanim.hebrewName = "מנחה קטנה";
        zmanim.time = czc.getMinchaKetana();
        zmanim.description = activity.getString(R.string.mincha_ketana_desc);
        zmanimList.add(zmanim.copy());

        zmanim.type = ZmanimItem.TYPE_PLAG_MINCHA;
        zmanim.englishName = zmanim.englishAltName = "Plag HaMincha";
        zmanim.hebrewName = "פלג המנחה";
        zmanim.time = czc.getPlagHamincha();
        zmanim.description = activity.getString(R.string.plag_hamincha_desc);
        zmanimList.add(zmanim.copy());

        //Candle lighting
        String candleDesc;
        // The candle time was already computed from the first calculator. This block only decides
        // whether to show it, based on the calendar day.
        if (isTimeCandleLighting) {
            candleDesc = String.format(activity.getString(R.string.candle_lighting_desc), candleMins);
            // The description gets one of two suffixes, depending on whether the offset came from
            // the saved location or from the user's preference.
            if (geocodedOffset) {
                candleDesc += activity.getString(R.string.candle_lighting_loc_desc);
            } else {
                candleDesc += activity.getString(R.string.candle_lighting_auto_desc);
            }
            zmanim.type = ZmanimItem.TYPE_CANDLE_TIME;
            zmanim.englishName = zmanim.englishAltName = "Candle Lighting";
            zmanim.hebrewName = "הדלקת נרות";
            zmanim.time = candleTime;
            zmanim.description = candleDesc;
            zmanimList.add(zmanim.copy());
        }

        //Sunset
        String sunsetSeaLevelDesc = activity.getString(R.string.sunset_sealevel_desc);
        // Sea-level sunset comes from the second calculator, while the Sunset row below reuses
        // sunset taken earlier from the first calculator.
        zmanim.type = ZmanimItem.TYPE_SEA_LEVEL_SUNSET;
        zmanim.englishName = zmanim.englishAltName = "Sunset (sea-level)";
        zmanim.hebrewName = "שקיעת החמה (פני הים)";
        zmanim.time = czc.getSeaLevelSunset();
        zmanim.description = sunsetSeaLevelDesc;
        zmanimList.add(zmanim.copy());

        // The Sunset row always follows the sea-level row, and both come before Havdalah and
        // Tzais.
        String sunsetDesc = String.format(activity.getString(R.string.sunset_desc), (int) elevation);
        zmanim.type = ZmanimItem.TYPE_SUNSET;
        zmanim.englishName = zmanim.englishAltName = "Sunset";
        zmanim.hebrewName = "שקיעת החמה";
        zmanim.time = sunset;
        zmanim.description = sunsetDesc;
        zmanimList.add(zmanim.copy());

        //Havdalah is a number of minutes after sunset
        int havdalahMins = SiddurUtils.getHavdalahOffset(activity);
        // A Havdalah preference of zero or less becomes 42 minutes, the same rule as the candle
        // lighting default.
        if (havdalahMins <= 0) {
            havdalahMins = 42;
        }
        String havdalahDesc;
        // The Havdalah row is added only on days the calendar marks for Havdalah. Its time comes
        // from the minute count after sea-level sunset, as the fixed-minute Tzais options.
        if (isTimeHavdalah) {
            havdalahDesc = String.format(activity.getString(R.string.havdalah_desc), havdalahMins);
            zmanim.type = ZmanimItem.TYPE_HAVDALAH;
            zmanim.englishName = zmanim.englishAltName = "Havdalah";
            zmanim.hebrewName = "הבדלה";
            zmanim.time = ComplexZmanimCalendar.getTimeOffset(czc.getSeaLevelSunset(), TimeUnit.MINUTES.toMillis(havdalahMins));
            zmanim.description = havdalahDesc;
            zmanimList.add(zmanim.copy());
        }

        Date tzais;
        int tzaisPref = SiddurUtils.getTzaisFormula(activity);
        // Options 1 to 4 and 8 are fixed minute counts (36, 42, 45, 50 and 72) after sea-level sunset.
        // Options 5 to 7 use other calculations, and any other value, including 0, uses getTzais.
        switch (tzaisPref) {
            case 1:
                tzais = ComplexZmanimCalendar.getTimeOffset(czc.getSeaLevelSunset(), TimeUnit.MINUTES.toMillis(36));
                break;
            case 2:
                tzais = ComplexZmanimCalendar.getTimeOffset(czc.getSeaLevelSunset(), TimeUnit.MINUTES.toMillis(42));
                break;
            case 3:
                tzais = ComplexZmanimCalendar.getTimeOffset(czc.getSeaLevelSunset(), TimeUnit.MINUTES.toMillis(45));
                break;
            case 4:
                tzais = ComplexZmanimCalendar.getTimeOffset(czc.getSeaLevelSunset(), TimeUnit.MINUTES.toMillis(50));
                break;
            case 5:
                tzais = czc.getTzaisGeonim7Point083Degrees();
                break;
            case 6:
                tzais = czc.getTzaisGeonim9Point75Degrees();
                break;
            case 7:
                tzais = czc.getTzaisGeonim5Point95Degrees();
                break;
            case 8:
                tzais = ComplexZmanimCalendar.getTimeOffset(czc.getSeaLevelSunset(), TimeUnit.MINUTES.toMillis(72));
                break;
            default:
                tzais = czc.getTzais();
                break;
        }
        zmanim.type = ZmanimItem.TYPE_TZAIS;
        zmanim.englishName = "Tzais";
        zmanim.englishAltName = "Tzait";
        zmanim.hebrewName = "צאת הכוכבים";
        zmanim.time = tzais;
        zmanim.description = activity.getString(R.string.tzais_desc);
        zmanimList.add(zmanim.copy());

        int rtamPref = SiddurUtils.getRTamFormula(activity);
        // An R' Tam preference of 3 leaves the row out. Otherwise the label and the time come from
        // the same rtamPref value, so they always agree.
        if (rtamPref != 3) {
            // For example, with preference 1 and a null 72-minute time, the row is labelled 16.1 and
            // its time comes from 16.1 degrees.
            if (rtamPref == 1 && czc.getTzais72() == null) {
                //fall back to 16.1 when the 72 minute time is unavailable
                rtamPref = 2;
            }
            zmanim.type = ZmanimItem.TYPE_TZAIS_RTAM;
            zmanim.englishName = rtamPref == 2 ? "Tzais R' Tam 16.1" : "Tzais R' Tam 72";
            zmanim.englishAltName = rtamPref == 2 ? "Tzait R' Tam 16.1" : "Tzait R' Tam 72";
            zmanim.hebrewName = "צאת הכוכבים - ר\"ת";
            zmanim.time = rtamPref == 2 ? czc.getTzais16Point1Degrees() : czc.getTzais72();
            zmanim.description = activity.getString(R.string.tzais_r_tam_desc);
            zmanimList.add(zmanim.copy());
        }

        // Only the screen asks for the about row; other callers can pass false to get just the
        // times and the credits.
        if (allowAbout) {
            // Built with TYPE_ABOUT as its viewType, so the adapter draws it with the
            // description-only layout and shows no time. Its description is the about text built
            // near the top.
            final ZmanimFragment.ZmanimItem about = new ZmanimFragment.ZmanimItem(
                    SiddurUtils.isAshkenazisPronunciation(activity),
                    SiddurUtils.isHebrewLanguage(activity), ZmanimFragment.ZmanimItem.TYPE_ABOUT);
            about.type = ZmanimItem.TYPE_ABOUT_TIMES;
            about.englishName = about.englishAltName = activity.getString(R.string.about_these_times);
            about.hebrewName = activity.getString(R.string.about_these_times);
            about.time = null;
            about.description = times;
            zmanimList.add(about.copy());
        }
        //Dedicate zmanim to kosher java
        final ZmanimFragment.ZmanimItem credits = new ZmanimFragment.ZmanimItem(
                SiddurUtils.isAshkenazisPronunciation(activity),
                SiddurUtils.isHebrewLanguage(activity), ZmanimFragment.ZmanimItem.TYPE_ABOUT);
        // The credits row is the only one with a url. Tapping it opens that url, while every other
        // row, whose url stays null, opens a message dialog instead.
        credits.type = ZmanimItem.TYPE_CREDITS;
        credits.englishName = credits.englishAltName = activity.getString(R.string.zmanim_dedication);
        credits.hebrewName =  activity.getString(R.string.zmanim_dedication);
        credits.time = null;
        credits.url = "https://kosherjava.com";
        zmanimList.add(credits.copy());

        return zmanimList;
    }

    /**
     * The timed rows of getZmanimList as {key, name}: the key is the row's English name, the name
     * what the row shows in the user's language.
     */
    public static List<ZmanItem> getZmanim(BaseActivity activity, Date day, LocationRecord locationRecord, boolean allowAbout) {
        List<ZmanItem> zmanim = new ArrayList<>();
        for (ZmanimItem item : getZmanimList(activity, day, locationRecord, allowAbout)) {
            if (item.time != null) {
                zmanim.add(new ZmanItem(item.englishName, item.getDisplayName(item.ashkenazis, item.hebrewLetters)));
            }
        }
        return zmanim;
    }

    @Override
    protected void onRestoreFragment(Bundle savedInstanceState, CustomManagedFragment.TransitionFlags flags) {
        super.onRestoreFragment(savedInstanceState, flags);
        setTracking(true, "Zmanim");
        // Views are looked up and today's date is set only when the fragment is not being reused.
        // A reused fragment keeps its pager date and gets it rebuilt by onResetState.
        if (!flags.reused) {
            // Clearing the adapter makes the next setupPager invalidate the options menu, so the
            // menu reappears once a pager exists.
            dateAdapter = null;
            clickableLayout = findViewById(R.id.siddurlib_layout_clickable);
            locationText = findViewById(R.id.siddurlib_tv_location);
            statusIcon = findViewById(R.id.siddurlib_iv_icon);
            noResultsCard = findViewById(R.id.cardNoResults);
            clickableLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The header opens the location list, passing along whether adding and editing
                    // locations is allowed.
                    transitionForward(LocationListFragment.newInstance(allowAddEditLocation, true));
                }
            });
            pager = findViewById(R.id.siddurlib_pager);
            titleIndicator = findViewById(R.id.siddurlib_titles);
            currentDate = CalendarUtil.today().getTime();
        }

        // Arguments without the key, or no arguments at all, allow adding and editing.
        if (getArguments() != null && getArguments().containsKey("ARG_KEY_ALLOW_ADD_EDIT_LOCATION")) {
            allowAddEditLocation = getArguments().getBoolean("ARG_KEY_ALLOW_ADD_EDIT_LOCATION");
        } else {
            allowAddEditLocation = true;
        }
        // onResetState runs on every setup, reused or not, and it is what builds the pager.
        onResetState();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zmanim, container, false);
    }

    /**
     * Stores the flag under the same key that onRestoreFragment reads.
     */
    public static ZmanimFragment newInstance(boolean allowAddEditLocation) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("ARG_KEY_ALLOW_ADD_EDIT_LOCATION", allowAddEditLocation);
        ZmanimFragment instance = new ZmanimFragment();
        instance.setArguments(arguments);
        return instance;
    }

    private void setupPager(Date time) {
        // Returns without work when the fragment has no activity or view, so onResetState can call it
        // at any point in the lifecycle.
        if (activity == null || getView() == null) {
            return;
        }
        int position = pager.getCurrentItem();
        // With an existing adapter, a null time means "stay on the current page's date". The first
        // build instead refreshes the options menu, which onCreateOptionsMenu fills only once
        // dateAdapter exists.
        if (dateAdapter != null) {
            if (time == null) {
                time = dateAdapter.getDate(position);
            }
        } else {
            activity.supportInvalidateOptionsMenu();
        }
        SimpleDateFormat sdfDayCompact = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
        // A new adapter replaces any old one on every call, so every page, and every list of
        // times, is rebuilt from the current location and preferences.
        dateAdapter = new DatePagerAdapter(5, 1, sdfDayCompact, pager, titleIndicator, time) {
            @Override
            public View createPage(final Date day) {
                View pageLayout = LayoutInflater.from(ZmanimFragment.this.activity)
                        .inflate(R.layout.page_zmanim, ZmanimFragment.this.pager, false);
                // Each page gets its own ZmanimAdapter, whose constructor computes that day's
                // times when the page is created.
                final ListView listView = pageLayout.findViewById(R.id.siddurlib_listView1);

                final ZmanimFragment.ZmanimAdapter zmanimAdapter =
                        new ZmanimFragment.ZmanimAdapter(day);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        zmanimAdapter.onItemClicked(position);
                    }
                });
                listView.setAdapter(zmanimAdapter);
                return pageLayout;
            }
        };
        dateAdapter.setOnDateSelectionListener(new DatePagerAdapter.DateSelectionListener() {
            @Override
            public void onDateSelected(final Date date) {
            }

            // Returning true replaces the adapter's own picker with a dual-calendar dialog that
            // starts on the day, month and year passed in.
            @Override
            public boolean shouldInterceptPicker(int year, int month, int day) {
                DatePickerDialog.OnDateSetListener dateSet = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // Only year, month and day are set, so the selected Date keeps the current
                        // time of day.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        dateAdapter.selectDate(calendar.getTime(), true, true);
                    }
                };

                // Non-deleted rows of the luach table are read and closed before the dialog opens,
                // and each becomes a holiday entry made from its Hebrew month, Hebrew day and
                // name.
                Cursor c = activity.getContentResolver().query(DbUris.luach.getUri(),
                        null, "isDeleted = ?", new String[]{"0"}, null);
                ArrayList<LifecycleEvent> events = BaseModel.listFromCursor(LifecycleEvent.class, c);
                c.close();
                ArrayList<DualCalendarDialog.HolidayEntry> holidayList = new ArrayList<>(events.size());
                for (LifecycleEvent e : events) {
                    holidayList.add(new DualCalendarDialog.HolidayEntry(e.getHebrewMonth(false).intValue(),
                            e.hebrewDay.intValue(), e.name));
                }

                DualCalendarDialog dateDialog = new DualCalendarDialog(
                        activity, dateSet, year, month, day, true, true,
                        SiddurUtils.isInIsrael(activity),
                        SiddurUtils.isInJerusalem(activity),
                        SiddurUtils.isAshkenazisPronunciation(activity),
                        SiddurUtils.isHebrewLanguage(activity),
                        holidayList);
                dateDialog.show();
                return true;
            }
        });
    }

    /**
     * Reads the source date's fields in the device's default zone and writes them into the target
     * calendar's own zone, keeping wall-clock values rather than the instant. Milliseconds are not
     * copied.
     */
    private static void copyTimeOfDay(Calendar copyToCalendar, Date copyFromDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(copyFromDate);
        copyToCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        copyToCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DATE));
        copyToCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        copyToCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        copyToCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        copyToCalendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
    }

    /**
     * Uses the module's current location and always asks for the about row.
     */
    private ArrayList<ZmanimFragment.ZmanimItem> getZmanimForDate(Date date) {
        LocationRecord locationRecord = getModule().getCurrentLocation();
        return getZmanimList(activity, date, locationRecord, true);
    }

    /**
     * Private zmanim list adapter.
     */
    private class ZmanimAdapter extends BaseAdapter {

        /**
         * Computed once in the constructor; the list does not change while the page exists, and a
         * new pager rebuilds it.
         */
        private ArrayList<ZmanimItem> items;
        private Date date;

        public ZmanimAdapter(Date date) {
            this.date = date;
            this.items = getZmanimForDate(date);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ZmanimItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // viewType is 0 for time rows and 1 (TYPE_ABOUT) for the about and credits rows,
            // matching the two view types below, so ListView only recycles a view into a row of
            // the same layout.
            return items.get(position).viewType;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Rows with a non-empty url open it; all others show their Hebrew name and description in
         * a dialog.
         */
        public void onItemClicked(int position) {
            ZmanimItem item = items.get(position);
            if (!TextUtils.isEmpty(item.url)) {
                IntentLauncher.openUrl(getContext(), item.url);
            } else {
                DialogUtils.showMessage(activity,
                        item.hebrewName, item.description, getString(android.R.string.ok));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ZmanimItem item = getItem(position);
            // The about and credits rows use the description layout and show only a name; every
            // other row shows a name and a time.
            if (item.viewType != ZmanimItem.TYPE_ABOUT) {
                return bindItemView(position, convertView, parent, item);
            } else {
                return bindDescriptionView(position, convertView, parent, item);
            }
        }

        private View bindDescriptionView(int position, View convertView, ViewGroup parent, ZmanimItem item) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity)
                        .inflate(R.layout.item_list_zmanim_desc, parent, false);
            }

            TextView text1 = convertView.findViewById(R.id.siddurlib_text1);
            // The language preferences are read again on each bind, so a change shows up without
            // rebuilding the list.
            text1.setText(item.getDisplayName(
                    SiddurUtils.isAshkenazisPronunciation(activity),
                    SiddurUtils.isHebrewLanguage(activity)));
            return convertView;
        }

        private View bindItemView(int position, View convertView, ViewGroup parent, ZmanimItem item) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity)
                        .inflate(R.layout.item_list_zmanim, parent, false);
            }

            TextView text1 = convertView.findViewById(R.id.siddurlib_text1);
            TextView text2 = convertView.findViewById(R.id.siddurlib_text2);
            boolean ashkenazis = SiddurUtils.isAshkenazisPronunciation(activity);
            boolean hebrewLetters = SiddurUtils.isHebrewLanguage(activity);
            text1.setText(item.getDisplayName(ashkenazis, hebrewLetters));
            // hebrewLetters also picks the time format: 24-hour Hebrew when set, 12-hour US
            // otherwise.
            text2.setText(items.get(position).formatTime(hebrewLetters));
            return convertView;
        }
    }

    public static class ZmanItem {
        public final String key;
        public final String name;

        public ZmanItem(String key, String name) {
            this.key = key;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class ZmanimItem {

        /**
         * These formatters are static and shared by every item. They use their own default zone,
         * not the location's.
         */
        private static final SimpleDateFormat timeFormat12h = new SimpleDateFormat(
                "h:mm:ss a", Locale.US);
        private static final SimpleDateFormat timeFormat24h = new SimpleDateFormat(
                "H:mm:ss", new Locale("he"));

        /**
         * TYPE_ABOUT is a viewType value, while the TYPE_ constants below label rows. Several row
         * constants share a number, so type alone does not tell some rows apart.
         */
        public static final int TYPE_ABOUT = 1;
        public static final int TYPE_DAWN = 1;
        public static final int TYPE_EARLY_TALLIS = 2;
        public static final int TYPE_SUNRISE = 3;
        public static final int TYPE_LATEST_MGA_SHEMA = 4;
        public static final int TYPE_LATEST_SHEMA = 4;
        public static final int TYPE_LATEST_MGA_TEFILA = 4;
        public static final int TYPE_LATEST_TEFILA = 5;
        public static final int TYPE_CHATZOS = 6;
        public static final int TYPE_EARLIEST_MINCHA = 7;
        public static final int TYPE_MINCHA_KETANA = 8;
        public static final int TYPE_PLAG_MINCHA = 9;
        public static final int TYPE_SUNSET = 10;
        public static final int TYPE_SEA_LEVEL_SUNSET = 10;
        public static final int TYPE_TZAIS = 11;
        public static final int TYPE_TZAIS_RTAM = 12;
        public static final int TYPE_ABOUT_TIMES = 13;
        public static final int TYPE_CANDLE_TIME = 14;
        public static final int TYPE_HAVDALAH = 14;
        public static final int TYPE_CREDITS = 14;

        public int type;
        public String englishName;
        public String englishAltName;
        public String hebrewName;
        public Date time;
        public String description;
        public String url;
        public boolean ashkenazis;
        /**
         * ashkenazis holds the Ashkenazi pronunciation flag and hebrewLetters holds the Hebrew
         * language flag, as the constructor sets them; toString uses both.
         */
        public boolean hebrewLetters;
        public int viewType;

        public ZmanimItem(boolean ashkenazis, boolean hebrewLetters) {
            this(ashkenazis, hebrewLetters, 0);
        }

        /**
         * zmanimItemType becomes viewType; the two-argument form gives 0, the ordinary time row.
         */
        public ZmanimItem(boolean ashkenazis, boolean hebrewLetters, int zmanimItemType) {
            this.ashkenazis = ashkenazis;
            this.hebrewLetters = hebrewLetters;
            viewType = zmanimItemType;
        }

        /**
         * A null time, as on the about and credits rows, formats as an empty string.
         */
        public String formatTime(boolean hebrew) {
            if (time == null) {
                return "";
            }
            SimpleDateFormat sdf = hebrew ? timeFormat24h : timeFormat12h;
            return sdf.format(time);
        }

        /**
         * The language flag wins over the pronunciation flag: with Hebrew on, the Hebrew name is
         * returned whatever the pronunciation is.
         */
        public String getDisplayName(boolean ashkenazis, boolean hebrewLetters) {
            if (hebrewLetters) {
                return hebrewName;
            } else if (ashkenazis) {
                return englishName;
            } else {
                return englishAltName;
            }
        }

        /**
         * The copy carries every field, with viewType set after construction so it overrides the
         * constructor's 0.
         */
        public ZmanimItem copy() {
            ZmanimItem item = new ZmanimItem(ashkenazis, hebrewLetters);
            item.type = type;
            item.englishName = englishName;
            item.englishAltName = englishAltName;
            item.hebrewName = hebrewName;
            item.time = time;
            item.description = description;
            item.url = url;
            item.viewType = viewType;
            return item;
        }

        /**
         * The name and the time are joined by a space. The time format follows the Hebrew language
         * flag, as in bindItemView.
         */
        public String getDisplayText(boolean ashkenazis, boolean hebrewLetters) {
            return getDisplayName(ashkenazis, hebrewLetters) + " " + formatTime(hebrewLetters);
        }

        @Override
        public String toString() {
            return getDisplayText(ashkenazis, hebrewLetters);
        }
    }
    @NonNull
    @Override
    public String getTrackingName() {
        return "SiddurLib - Zmanim";
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.zmanim);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (dateAdapter != null) {
            inflater.inflate(R.menu.menu_fragment_zmanim, menu);
            // The push reminders item is removed unless the app's package name starts with the
            // siddur prefix.
            if (!AppInfo.packageName.startsWith("com.zenrirex.siddur")) {
                menu.removeItem(R.id.menu_push_reminders);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The date picker opens for the page that is showing; the item does nothing before the
        // adapter exists.
        if (item.getItemId() == R.id.menu_date) {
            if (dateAdapter != null) {
                int position = pager.getCurrentItem();
                dateAdapter.showDatePicker(position);
            }
        } else if (item.getItemId() == R.id.menu_push_reminders) {
            // If the activity handles text keys and the key is valid, the push list opens;
            // otherwise onText receives the same key. Activities without TextInputListener ignore the
            // item.
            if (activity instanceof TextInputListener) {
                if (((TextInputListener) activity).isValidText("com.zenrirex.siddur.pushzmanimflat")) {
                    transitionForwardToClass(ZmanimPushListFragment.class, null);
                } else {
                    ((TextInputListener) activity).onText("com.zenrirex.siddur.pushzmanimflat");
                }

            }
        }
        // Every choice, handled or not, still reaches the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        requestedGps = false;
    }

    @Override
    public void onResetState() {
        super.onResetState();
        // Before onRestoreFragment has found the views, locationText is null, so this refresh does nothing
        // beyond the superclass work.
        if (getModule() != null && locationText != null) {
            LocationRecord location = getModule().getCurrentLocation();
            if (location.isAuto) {
                // Icons follow the status of auto-detection only; saved locations always show the
                // place icon.
                switch (getModule().getLocationResult()) {
                    case STOPPED:
                    case FAILED:
                        statusIcon.setImageResource(R.drawable.ic_action_gps_off);
                        // A location request goes out only while the fragment is visible: the
                        // first after each start is a request, and later ones are retries while a
                        // provider is enabled.
                        if (isVisible()) {
                            if (!requestedGps) {
                                requestedGps = true;
                                getModule().requestLocation();
                            } else if (!getModule().getLocationController().noProvidersEnabled()) {
                                getModule().updateLocation();
                            }
                        }
                        break;
                    case SEARCHING:
                        statusIcon.setImageResource(R.drawable.ic_action_gps_not_fixed);
                        break;
                    case SUCCESS:
                        statusIcon.setImageResource(R.drawable.ic_action_gps_fixed);
                        break;
                    default:
                        break;
                }
            } else {
                statusIcon.setImageResource(R.drawable.ic_action_place);
            }
            locationText.setText(location.placeName);
            // Without coordinates the pager and titles are hidden and the no-results card is
            // shown, and the pager is not rebuilt.
            if (!location.hasCoordinates()) {
                pager.setVisibility(View.GONE);
                titleIndicator.setVisibility(View.GONE);
                noResultsCard.setVisibility(View.VISIBLE);
            } else {
                noResultsCard.setVisibility(View.GONE);
                pager.setVisibility(View.VISIBLE);
                titleIndicator.setVisibility(View.VISIBLE);
                // The visible page's date is saved before the rebuild, so refreshing keeps the
                // user on the same day.
                if (dateAdapter != null) {
                    int position = pager.getCurrentItem();
                    currentDate = dateAdapter.getDate(position);
                }
                setupPager(currentDate);
            }
        }
    }
}
