/*
 * Finds a place to add as a location. Either a typed query (sent by the keyboard's search action)
 * or the addresses behind the GPS button become query strings for GeoNameSearch, and its results
 * fill the list. Tapping a result bundles it under "loc" and opens EditLocationFragment for
 * editing and saving. Location state lives in the module. locateByGps either starts the module's
 * location search or, once addresses exist, searches with them, and onResetState repaints the GPS
 * icon from the module's current result. searchByQuery hides the list and shows progress, and the
 * search callbacks bring back either the list or a no-results message.
 */
package com.zenrirex.siddurlib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.DialogUtils;
import app.util.ErrorLogger;

import com.zenrirex.app.managed.CustomManagedFragment.TransitionFlags;
import com.zenrirex.location.LocationHelper;
import com.zenrirex.location.LocationRecord;
import com.zenrirex.siddurlib.sync.GeoNameSearch;

import java.util.List;
import java.util.Locale;

public class FindLocationFragment
		extends
			BaseSiddurFragment {
	
	private EditText locationEditText;
	private ImageView gpsButton;
	private ListView resultsList;
	private ProgressBar progressBar;
	private TextView noResultsView;
	/**
	 * Holds no results until the first search; the adapter reports zero rows until then.
	 */
	private AddressAdapter resultsAdapter;

	@Override
	protected void onRestoreFragment(Bundle savedInstanceState,
			TransitionFlags flags) {
		super.onRestoreFragment(savedInstanceState, flags);

		setTracking(true, "Find Location");

		gpsButton = findViewById(R.id.siddurlib_btn_gps);
		progressBar = findViewById(R.id.siddurlib_progress_gps);

		locationEditText = findViewById(R.id.siddurlib_editText_location);
		resultsList = findViewById(R.id.siddurlib_listView1);

		progressBar = findViewById(R.id.siddurlib_progress_list);
		noResultsView = findViewById(R.id.siddurlib_tv_noResults);

		// The adapter and listeners are attached only when flags.reused is false, while the view
		// lookups above run on every restore.
		if (!flags.reused) {

			// Before any search, the empty-state text shows instructions instead of "no results".
			noResultsView.setVisibility(View.VISIBLE);
			noResultsView.setText(R.string.location_search_instructions);

			// adapter
			resultsAdapter = new AddressAdapter();
			resultsList.setAdapter(resultsAdapter);

			resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Items come from AddressAdapter.getItem, so the cast to LocationRecord holds.
					final LocationRecord rec = (LocationRecord) parent
							.getItemAtPosition(position);

					Bundle args = new Bundle();
					args.putBundle("loc", rec.toBundle());
					transitionForwardToClass(EditLocationFragment.class, args);
				}
			});

			gpsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					locateByGps();
				}
			});

			locationEditText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView textView,
								int actionId, KeyEvent keyEvent) {

							// Only the keyboard's search action runs a query. Returning false for
							// other actions leaves them to default handling.
							if (actionId == EditorInfo.IME_ACTION_SEARCH) {
								searchByQuery(locationEditText.getText()
										.toString());
								return true;
							} else {
								return false;
							}
						}
					});

			// Posted so focus and the soft keyboard are requested on a later turn of the UI thread
			// rather than during restore. SHOW_IMPLICIT asks for the keyboard without forcing it.
			locationEditText.post(new Runnable() {
				@Override
				public void run() {
					locationEditText.requestFocus();
					final InputMethodManager imm = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(locationEditText, InputMethodManager.SHOW_IMPLICIT);
				}
			});

		}

		// Runs on every restore so the GPS icon matches the module's current location state.
		onResetState();
		
	}

    /**
     * Each element of params is one query string; the GPS path passes one per known address. A
     * modal loading dialog and the inline progress bar stay up until one of the callbacks fires.
     */
    private void searchByQuery(String...params) {

        final Dialog loading = DialogUtils.showLoading(activity);

        resultsList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        noResultsView.setVisibility(View.INVISIBLE);

        // The default locale's country and language codes go along with the query, for example
        // "US" and "en" on an en-US device.
        String countryCode = Locale.getDefault().getCountry();
        String languageCode = Locale.getDefault().getLanguage();


        progressBar.setVisibility(View.VISIBLE);
        noResultsView.setVisibility(View.GONE);
        
        // Both callbacks dismiss the loading dialog. onNoResults also empties the adapter and
        // shows the no-results text, while onResults hands the new records to the adapter and
        // shows the list.
        GeoNameSearch.searchGeoNames(params, countryCode, languageCode, new GeoNameSearch.SearchCallback<List<LocationRecord>>() {
		@Override
		public void onNoResults() {
			if (loading != null) loading.dismiss();
			resultsAdapter.setResults(null);
            resultsList.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            noResultsView.setText(R.string.no_results);
            noResultsView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onResults(List<LocationRecord> results) {
			if (loading != null) loading.dismiss();
	            resultsAdapter.setResults(results);
	            resultsList.setVisibility(View.VISIBLE);
	            progressBar.setVisibility(View.GONE);
		}
        });
    }

    private void locateByGps() {

        // With no addresses yet, the icon shows GPS off and, only while visible, the module's
        // controller is asked to start searching. Once the module holds addresses, the next call
        // takes the else branch and searches with them.
        if (getModule().getAddresses() == null || getModule().getAddresses().isEmpty()) {

            this.gpsButton.setImageResource(R.drawable.ic_action_gps_off);

            if (isVisible()) {
                getModule().getLocationController().startSearch();
            }

        } else {

            this.gpsButton.setImageResource(R.drawable.ic_action_gps_fixed);
            // The text field shows the first address, formatted, as feedback for what was found.
            locationEditText.setText(LocationHelper.formatAddress(getModule().getAddresses().get(0)));

            int count = getModule().getAddresses().size();
            String[] params = new String[count];
            for (int i = 0; i < count; i++) {

                String town = getModule().getAddresses().get(i).getLocality();
                String neighborhood = getModule().getAddresses().get(i).getSubLocality();
                String postalCode = getModule().getAddresses().get(i).getPostalCode();
                String country = getModule().getAddresses().get(i).getCountryCode();
                String state = getModule().getAddresses().get(i).getAdminArea();

                // Builds each query from the parts that are present, most specific first,
                // space-separated and trimmed. For example, an address with no sub-locality,
                // locality "Springfield", admin area "Illinois", no postal code and country code
                // "US" gives "Springfield Illinois US".
                params[i] = "";
                if (neighborhood != null) {
                    params[i] += " " + neighborhood;
                }
                if (town != null) {
                    params[i] += " " + town;
                }
                if (state != null) {
                    params[i] += " " + state;
                }
                if (postalCode != null) {
                    params[i] += " " + postalCode;
                }
                if (country != null) {
                    params[i] += " " + country;
                }

                params[i] = params[i].trim();
            }

            searchByQuery(params);

        }
    }

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_location_search, container,
				false);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.find_location);
	}

    @Override
    public void onResetState() {
        super.onResetState();

        // Without a module the icon is left as it is.
        if (getModule() == null) return;

        // Only the icon changes here; any result not listed leaves it untouched.
        switch (getModule().getLocationResult()) {
            case STOPPED:
            case FAILED:
                this.gpsButton.setImageResource(R.drawable.ic_action_gps_off);
                break;
            case SEARCHING:
                this.gpsButton.setImageResource(R.drawable.ic_action_gps_not_fixed);
                break;
            case SUCCESS:
                this.gpsButton.setImageResource(R.drawable.ic_action_gps_fixed);
                break;
            default:
                break;
        }
    }

    @NonNull
    @Override
    public String getTrackingName() {
        return "SiddurLib - Find Location";
    }


    /**
     * Lists search results as LocationRecords. Item IDs are simply positions, and each row view
     * caches its name TextView in a ViewHolder stored as the view's tag.
     */
    private class AddressAdapter
			extends
				BaseAdapter {

		private List<LocationRecord> results;

		@Override
		public LocationRecord getItem(int position) {
			return results.get(position);
		}

		public void setResults(List<LocationRecord> results) {
			this.results = results;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list counts as empty, which is how onNoResults clears the display.
			return results == null ? 0 : results.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a row only when there is no recycled view to reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.item_list_location, parent, false);
			}

			ViewHolder holder;

			// The tag holds the ViewHolder, so a recycled row skips the findViewById lookup.
			if (convertView.getTag() == null) {
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LocationRecord r = getItem(position);

			if (holder == null || holder.nameView == null || r == null) {
				ErrorLogger.log("DEBUG",
						"qua?");
			}
			holder.nameView.setText(r.placeName);

			return convertView;
		}

		private class ViewHolder {
			private TextView nameView;
			private View rowView;

			public ViewHolder(View rootView) {
				rowView = rootView;
				nameView = (TextView) findView(R.id.siddurlib_textView1);
			}

			public View findView(int id) {
				return rowView.findViewById(id);
			}
		}

	}
}
