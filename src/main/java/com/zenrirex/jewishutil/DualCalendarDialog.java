package com.zenrirex.jewishutil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.zenrirex.rblibv2.jewishUtil.R;
import com.zenrirex.widget.StrictScrollViewPager;
import com.viewpagerindicator.TabPageIndicator;

import app.util.BackgroundTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A date picker which displays both a secular calendar and a Hebrew calendar.
 *
 * This uses both the CustomDatePicker and CustomHebrewDatePicker to generate
 * a paged dialog you can scroll between to select a date or 'today', with an
 * optional third page listing upcoming events.
 */
public class DualCalendarDialog extends AlertDialog {
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d yyyy", Locale.getDefault());

	private CustomDatePicker secularPicker;
	private CustomHebrewDatePicker hebrewPicker;
	private ListView upcomingList;

	private StrictScrollViewPager viewPager;
	private TabPageIndicator tabIndicator;

	private final DatePickerDialog.OnDateSetListener dateSetListener;
	private int year, month, day;
	private final boolean showUpcoming;
	private final boolean useHebrewToday;
	private final boolean inIsrael;
	private final boolean inJerusalem;
	private final boolean ashkenazi;
	private final boolean useHebrewNames;
	private ArrayList<HolidayEntry> eventFilters;

	public ArrayList<String> upcomingLabels;
	public ArrayList<Date> upcomingDates;

	/**
	 * Creates a date picker dialog for the given context.
	 * 
	 * @param context The context the dialog is to run in.
	 * @param dateSetListener How the parent is notified that the date is set. null implies not to notify.
	 * @param year The initial year of the dialog.
	 * @param month The initial month of the dialog.
	 * @param day The initial day of the dialog.
	 * @param showUpcoming If true, a page listing upcoming events is added.
	 * @param useHebrewToday If true, the "today" button uses IsraelTime's current date, if false,
	 * 											 it uses the device's current date
	 * @param inIsrael Israel setting of the Jewish calendar used for the upcoming list.
	 * @param inJerusalem Jerusalem setting of the Jewish calendar used for the upcoming list.
	 * @param ashkenazi Ashkenazi setting of the Jewish calendar used for the upcoming list.
	 * @param useHebrewNames If true, Hebrew names are used in the upcoming list.
	 * @param eventFilters Events, by Hebrew month and day, that are added to the upcoming list. May be null.
	 */
	public DualCalendarDialog(Context context, DatePickerDialog.OnDateSetListener dateSetListener, int year,
							  int month, int day, boolean showUpcoming, boolean useHebrewToday,
							  boolean inIsrael, boolean inJerusalem, boolean ashkenazi, boolean useHebrewNames,
							  @Nullable ArrayList<HolidayEntry> eventFilters) {
		super(context);
		this.dateSetListener = dateSetListener;
		this.showUpcoming = showUpcoming;
		this.useHebrewToday = useHebrewToday;
		this.inIsrael = inIsrael;
		this.inJerusalem = inJerusalem;
		this.ashkenazi = ashkenazi;
		this.useHebrewNames = useHebrewNames;
		this.eventFilters = eventFilters;
		setupDialog();
		updateDate(year, month, day);
	}

	public static class HolidayEntry {
		public final int month; // hebrew month
		public final int day; // hebrew day
		public final String label; // text for the label

		public HolidayEntry(int month, int day, String label) {
			this.month = month;
			this.day = day;
			this.label = label;
		}
	}

	private void bindViews(View parent) {
		viewPager = parent.findViewById(R.id.pager);
		tabIndicator = parent.findViewById(R.id.tabPageIndicator);
	}

	/**
	 * Updates all of the views to reflect a given date.
	 */
	private void updateDate(int year, int month, int day) {
		this.day = day;
		this.month = month;
		this.year = year;

		if(hebrewPicker != null) {
			hebrewPicker.setDate(year, month, day);
		}
		if(secularPicker != null) {
			secularPicker.setDate(year, month, day);
		}

		if(upcomingList != null && upcomingList.getAdapter() != null) {
			((UpcomingAdapter) upcomingList.getAdapter()).notifyDataSetInvalidated();
		}
	}

	/**
	 * Sets up a dialog with the information that is being pulled in.
	 */
	private void setupDialog() {
		// The listener reads the selected values when generating the date picked callback.
		ButtonClickListener buttonClickListener = new ButtonClickListener();
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok),
				buttonClickListener);
		setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.menu_today),
				buttonClickListener);
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), buttonClickListener);

		final LayoutInflater inflater = LayoutInflater.from(getContext());

		View view = inflater.inflate(R.layout.dialog_heb_eng_date_picker, null);
        setView(view);

        bindViews(view);
        viewPager.setAdapter(new DatePagerAdapter());
		viewPager.setCurrentItem(0, false);
        viewPager.setOffscreenPageLimit(5);
        tabIndicator.setViewPager(viewPager);
	}

	/**
	 * A click listener for the three buttons.
	 */
	private class ButtonClickListener implements OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case BUTTON_POSITIVE:
					if (dateSetListener != null) {
						dateSetListener.onDateSet(null, year, month, day);
					}
					break;
				case BUTTON_NEGATIVE:
					// Default is to just cancel.
					break;
				case BUTTON_NEUTRAL:
					Calendar today;
					if(useHebrewToday) {
						today = IsraelTime.now();
					} else {
						today = Calendar.getInstance();
					}
					// Always call with secular today
					if (dateSetListener != null) {
						dateSetListener.onDateSet(null, today.get(Calendar.YEAR),
								today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
						dismiss();
					}
			}
		}
	}

	private void loadUpcoming(ListView upcomingList) {
		this.upcomingList = upcomingList;
		new BackgroundTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Calendar today = IsraelTime.now();
				// Construct calendars for each day we support.
				JewishCalendar jewishCalendar = new JewishCalendar();
				Parsha parsha = new Parsha();
				jewishCalendar.setInIsrael(inIsrael);
				jewishCalendar.setInJerusalem(inJerusalem);
				jewishCalendar.setAshkenazi(ashkenazi);
				jewishCalendar.setHebrewNames(useHebrewNames);
				upcomingLabels = new ArrayList<String>();
				upcomingDates = new ArrayList<Date>();

				for(int i = 0; i < 365; i++) {
					today.add(Calendar.DAY_OF_MONTH, 1);
					jewishCalendar.setCalendar(today);


					// Custom events can be added before the holidays themselves
					if(eventFilters != null) {
						for (HolidayEntry entry : eventFilters) {
							// Months 12 and 13 also match month 11, and month 11 also matches month 13
							if (jewishCalendar.hebrewMonth == entry.month ||
									(entry.month == 12 && (jewishCalendar.hebrewMonth == 11))  ||
									(entry.month == 13 && (jewishCalendar.hebrewMonth == 11))  ||
									(entry.month == 11 && (jewishCalendar.hebrewMonth == 13))) {
								if (jewishCalendar.hebrewDay == entry.day) {
									String label = entry.label;
									Date date = today.getTime();
									upcomingLabels.add(label);
									upcomingDates.add(date);

								}
							}
						}
					}


					List<String> holidays = jewishCalendar.getHolidays();
					if(holidays.size() > 0) {
						for(String holiday : holidays) {
							Date date = today.getTime();

							upcomingLabels.add(holiday);
							upcomingDates.add(date);
						}
					}

					// If the day is shabbat, check for shabbat information.
					if(jewishCalendar.dayOfWeek == Calendar.SATURDAY) {
						parsha.setCalendar(jewishCalendar);
						String message = parsha.getParshaName();
						String altMessage = parsha.getParshaNameHebrew();
						if(message != null) {
							Date date = today.getTime();
							message = useHebrewNames ? altMessage : message;
							upcomingLabels.add(message);
							upcomingDates.add(date);
						}
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// Set to adapter and listener.
				DualCalendarDialog.this.upcomingList.setAdapter(new UpcomingAdapter());
				DualCalendarDialog.this.upcomingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Date date = upcomingDates.get(position);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
								cal.get(Calendar.DAY_OF_MONTH));
					}
				});
			}
		}.execute((Void) null);
	}

	/**
	 * List adapter responsible for drawing upcoming holiday list.
	 */
	private class UpcomingAdapter extends ArrayAdapter<String> {
		private final Calendar calendar = Calendar.getInstance();
		private final int todayColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
		private final int clearColor = ContextCompat.getColor(getContext(), android.R.color.transparent);

		public UpcomingAdapter() {
			super(DualCalendarDialog.this.getContext(), 0);
		}

		@Override
		public int getCount() {
			return upcomingLabels.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_date_picker_upcoming, parent, false);
			}

			TextView label = convertView.findViewById(R.id.text1);
			TextView date = convertView.findViewById(R.id.text2);
			label.setText(upcomingLabels.get(position));
			date.setText(dateFormat.format(upcomingDates.get(position)));

			calendar.setTime(upcomingDates.get(position));
			if(calendar.get(Calendar.DAY_OF_MONTH) == day && calendar.get(Calendar.MONTH) == month &&
					calendar.get(Calendar.YEAR) == year) {
				convertView.setBackgroundColor(todayColor);
			} else {
				convertView.setBackgroundColor(clearColor);
			}

			return convertView;
		}
	}

	private class DatePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Add a page for the upcoming holidays.
			return showUpcoming ? 3 : 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view.equals(o);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			final LayoutInflater inflater = LayoutInflater.from(getContext());
			View view = null;

			switch(position) {
				// Secular
				default:
					view = inflater.inflate(R.layout.page_date_picker, container, false);
					bindSecularPicker((CustomDatePicker) view);
					break;

				// Hebrew
				case 1:
					view = inflater.inflate(R.layout.page_hebrew_date_picker, container, false);
					bindHebrewPicker((CustomHebrewDatePicker) view);
					break;

				// Upcoming holidays
				case 2:
					ListView lv = new ListView(getContext());
					view = lv;
					loadUpcoming(lv);
					break;
			}

			container.addView(view);
			return view;
		}

		private void bindSecularPicker(CustomDatePicker view) {
			secularPicker = view;
			secularPicker.init(year, month, day, new CustomDatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(CustomDatePicker view, int year, int month, int day) {
					updateDate(year, month, day);
				}
			});
		}

		private void bindHebrewPicker(CustomHebrewDatePicker view) {
			hebrewPicker = view;
			hebrewPicker.init(year, month, day, new CustomHebrewDatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged(CustomHebrewDatePicker view, int year, int month, int day) {
					updateDate(year, month, day);
				}
			});
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch(position) {
				case 0: return getContext().getString(R.string.secular);
				case 1: return getContext().getString(R.string.hebrew);
				case 2: return getContext().getString(R.string.upcoming);
			}
			return null;
		}
	}

}
