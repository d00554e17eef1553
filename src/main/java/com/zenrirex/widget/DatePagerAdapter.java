/*
 * Pages a ViewPager through a sliding window of 21 dates, each one calendarStep of calendarField
 * after the one before, with the selected date brought back to the centre slot 10. Once a scroll
 * settles off-centre, the page listener re-derives every date one step at a time and shifts the
 * cached page views the same way, so the pager can keep scrolling in either direction. selectDate
 * either scrolls to a date already in the window or rebuilds the window around it. showDatePicker
 * feeds a dialog's choice back into selectDate, and subclasses build each page through createPage.
 */
package com.zenrirex.widget;

import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TitlePageIndicator;

import app.util.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings ({"deprecation", "unused"})
public abstract class DatePagerAdapter extends PagerAdapter {

  private int calendarField;
  private int calendarStep;
  // Scratch calendar shared by the constructor, the page listener, selectDate and showDatePicker;
  // each use sets its time first.
  private Calendar calendar;
  private int selectedPage;

  private TitlePageIndicator titleIndicator;
  private ViewPager pager;
  private SimpleDateFormat dateFormat;
  private DateSelectionListener selectionListener;

  // dates[i] is the truncated date of page i and views[i] its cached view, or null when the page
  // has none yet.
  private Date[] dates;
  private View[] views;

  /**
   * Create a new date adapter for the pager, optionally tethered to a
   * titleIndicator.
   *
   * @param calendarField The Calendar field that each page advances.
   * @param calendarStep  How much of calendarField each page advances.
   */
  public DatePagerAdapter(int calendarField, int calendarStep,
                          SimpleDateFormat dateFormat, ViewPager pager,
                          TitlePageIndicator titleIndicator, Date initialSelection) {
    this.calendarField = calendarField;
    this.calendarStep = calendarStep;
    this.titleIndicator = titleIndicator;
    this.pager = pager;
    this.dateFormat = dateFormat;

    dates = new Date[21];
    views = new View[21];
    calendar = Calendar.getInstance();

    // The selection listener cannot be set yet, so this initial selection is never reported; the
    // forced rebuild also attaches this adapter to the pager.
    if (initialSelection == null) {
      selectToday(true, false);
    } else {
      selectDate(initialSelection, true, true);
    }

    pager.setAdapter(this);
    pager.setOffscreenPageLimit(1);

    // Pages are re-centered once scrolling has settled.
    ViewPager.OnPageChangeListener pageListener =
        new ViewPager.OnPageChangeListener() {

          @Override
          public void onPageScrolled(int position, float positionOffset,
                                     int positionOffsetPixels) {
          }

          @Override
          public void onPageScrollStateChanged(int state) {
            // Re-centring waits for the idle state so the window is not rewritten mid-swipe.
            // Example with DAY_OF_MONTH and step 1: settling on page 12 runs the first loop twice,
            // so page 10 then shows the date that page 12 showed.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
              if (selectedPage > 10) {
                while (selectedPage > 10) {
                  // Shift all of the dates one step forward

                  calendar.setTime(dates[1]);
                  // Rebuilding from the old dates[1] makes every slot take its right-hand
                  // neighbour's date, and a new date appears in the last slot.
                  truncateToField(calendarField, calendar);

                  for (int i = 0; i < dates.length; i++) {
                    dates[i] = calendar.getTime();
                    calendar.add(calendarField, calendarStep);
                  }

                  shiftViewsLeft(views);
                  selectedPage--;
                }

                // getItemPosition now reports each cached view at its shifted index, so the pager
                // keeps showing pages with their content under the new positions.
                notifyDataSetChanged();
              } else if (selectedPage < 10) {
                while (selectedPage < 10) {
                  // Shift all of the dates one step backward

                  calendar.setTime(dates[dates.length - 2]);
                  // Mirror of the forward shift: filling from the end, starting at the old
                  // second-to-last date, gives every slot its left-hand neighbour's date.
                  truncateToField(calendarField, calendar);

                  for (int i = dates.length - 1; i >= 0; i--) {
                    dates[i] = calendar.getTime();
                    calendar.add(calendarField, -calendarStep);
                  }

                  shiftViewsRight(views);
                  selectedPage++;
                }

                notifyDataSetChanged();
              }
            }
          }

          @Override
          public void onPageSelected(int position) {
            selectedPage = position;
            onPageChanged(position);
          }
        };

    // With an indicator, page events are registered on the indicator rather than directly on the
    // pager, and tapping its centre title opens the date picker for that page.
    if (titleIndicator != null) {
      titleIndicator.setViewPager(pager, 10);
      titleIndicator.setOnPageChangeListener(pageListener);
      titleIndicator.setOnCenterItemClickListener(
          new TitlePageIndicator.OnCenterItemClickListener() {
            @Override
            public void onCenterItemClick(int position) {
              showDatePicker(position);
            }
          });
    } else {
      pager.setOnPageChangeListener(pageListener);
    }
  }

  // Moves every view one slot lower, dropping slot 0 and leaving the last slot null; arrays
  // shorter than two are left as they are.
  public static void shiftViewsLeft(View[] views) {
    if (views.length < 2) {
      return;
    }

    for (int i = 0; i < views.length - 1; i++) {
      views[i] = views[i + 1];
    }

    views[views.length - 1] = null;
  }

  public static void shiftViewsRight(View[] views) {
    if (views.length < 2) {
      return;
    }

    for (int i = views.length - 1; i > 0; i--) {
      views[i] = views[i - 1];
    }

    views[0] = null;
  }

  // Clears every field finer than calendarField, relying on the numeric order of Calendar's field
  // constants: for HOUR_OF_DAY it zeroes minutes, seconds and milliseconds, for DAY_OF_MONTH it
  // also zeroes the hour, and for MONTH it also sets the day to 1. This lets selectDate find dates
  // by exact equality.
  private static void truncateToField(int calendarField, Calendar calendar) {
    ErrorLogger.debug("DEBUG", "start:" + calendar.getTime().toString());
    if (calendarField < Calendar.MILLISECOND) {
      calendar.set(Calendar.MILLISECOND, 0);
    }
    if (calendarField < Calendar.SECOND) {
      calendar.set(Calendar.SECOND, 0);
    }
    if (calendarField < Calendar.MINUTE) {
      calendar.set(Calendar.MINUTE, 0);
    }
    if (calendarField < Calendar.HOUR_OF_DAY) {
      calendar.set(Calendar.HOUR_OF_DAY, 0);
    }
    if (calendarField < Calendar.DAY_OF_MONTH) {
      calendar.set(Calendar.DAY_OF_MONTH, 1);
    }
  }

  @Override
  public int getCount() {
    return 21;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    ((ViewPager) container).removeView((View) object);
    views[position] = null;
  }

  // Cached views are matched by equality; a view no longer in the array yields POSITION_NONE, so
  // the pager removes it.
  @Override
  public int getItemPosition(Object object) {
    int result = POSITION_NONE;
    for (int i = 0; i < views.length; i++) {
      if (object.equals(views[i])) {
        result = i;
      }
    }

    return result;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return dateFormat.format(dates[position]);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View v = views[position];

    if (v == null) {
      v = createPage(dates[position]);
      views[position] = v;
    }

    ((ViewPager) container).addView(v);

    return v;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view.equals(object);
  }

  public Date getDate(int position) {
    return dates[position];
  }

  public DateSelectionListener getSelectionListener() {
    return selectionListener;
  }

  public void selectDate(Date date, boolean forceRebuild,
                         boolean scrollSmoothly) {
    if (getSelectionListener() != null) {
      getSelectionListener().onDateSelected(date);
    }

    calendar.getTime();
    calendar.setTime(date);
    truncateToField(calendarField, calendar);

    // Date.equals compares exact milliseconds, so the date must be truncated like the window's
    // dates to be found.
    int position = Arrays.asList(dates).indexOf(calendar.getTime());

    // The rebuild puts the target in slot 10, with dates[0] ten steps earlier and dates[20] ten
    // steps later, and drops every cached view.
    if (position == -1 || forceRebuild) {
      calendar.add(calendarField, (-calendarStep * 10));

      for (int i = 0; i < dates.length; i++) {
        dates[i] = calendar.getTime();
        calendar.add(calendarField, calendarStep);
      }

      for (int i = 0; i < views.length; i++) {
        views[i] = null;
      }

      // Re-setting the adapter discards the pages the pager still holds; the centre page is set
      // now and again on the next frame through post.
      if (forceRebuild) {
        pager.setAdapter(this);
        pager.setCurrentItem(10, false);
        notifyDataSetChanged();

        // Re-center again on the next frame.
        pager.post(new Runnable() {
          @Override
          public void run() {
            pager.setCurrentItem(10, false);
          }
        });
      } else {
        notifyDataSetChanged();
        pager.setCurrentItem(10, false);
      }
    } else {
      // The date is already in the window, so the pager only scrolls to its slot; re-centring
      // follows when the scroll settles.
      pager.setCurrentItem(position, scrollSmoothly);
    }
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }

  protected void onPageChanged(int newPosition) {
  }

  public void selectToday(boolean forceRebuild, boolean scrollSmoothly) {
    selectDate(new Date(), forceRebuild, scrollSmoothly);
  }

  public void setOnDateSelectionListener(DateSelectionListener l) {
    selectionListener = l;
  }

  // The dialog starts at this page's truncated date; a selection listener whose
  // shouldInterceptPicker returns true suppresses it. Calendar.MONTH is zero-based, as the dialog
  // expects.
  public void showDatePicker(int position) {
    // Let the user pick a new date, starting from the date of the given page

    Date initialDate = getDate(position);
    calendar.setTime(initialDate);
    truncateToField(calendarField, calendar);

    if (getSelectionListener() != null) {
      if (getSelectionListener().shouldInterceptPicker(calendar.get(Calendar.YEAR),
          calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))) {
        return;
      }
    }

    DatePickerDialog.OnDateSetListener listener =
        new DatePickerDialog.OnDateSetListener() {

          boolean dateSet;

          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear,
                                int dayOfMonth) {
            if (dateSet) {
              return;
            }

            // Only year, month and day change here; selectDate then truncates again and rebuilds
            // the window around the choice.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            selectDate(calendar.getTime(), true, true);
            dateSet = true;
          }
        };

    DatePickerDialog dialog =
        new DatePickerDialog(titleIndicator.getContext(), listener,
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));
    dialog.show();
  }

  public abstract View createPage(Date date);

  public interface DateSelectionListener {
    boolean shouldInterceptPicker(int year, int month, int day);

    void onDateSelected(Date date);
  }
}
