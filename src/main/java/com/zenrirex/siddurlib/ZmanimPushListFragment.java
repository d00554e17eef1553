/*
 * Shows the signed-in user's zmanim push reminders, fetched through SiddurApi, as rows of zman
 * name and place. Tapping a row opens ZmanimPushEditFragment with that reminder serialized under
 * the "item" argument, and the add menu opens an empty editor. A user who is not logged in is sent
 * to SignInFragment instead, without a back-stack entry, and shown an alert explaining why.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import app.model.BaseModel;
import app.navigation.FragmentTransitionOptions;
import app.util.DialogUtils;
import com.zenrirex.siddurlib.model.ZmanimPush;
import com.zenrirex.siddurlib.sync.SiddurApi;
import com.zenrirex.siddurlib.sync.SiddurApiRequest.AccountResponse;
import com.zenrirex.web.ApiRequest.ResponseCallback;

import java.util.List;

public class ZmanimPushListFragment extends BaseSiddurFragment {

    private ProgressBar progressBar;
    private ListView listView;
    /**
     * Stays null until the first successful response; the row click handler reads it.
     */
    private ZmanimPushAdapter adapter;
    private CardView noResultsCard;

    private void findViews() {
        progressBar = findViewById(R.id.progress_list);
        noResultsCard = findViewById(R.id.cardNoResults);
        listView = findViewById(R.id.listView);
    }

    @Override
    protected void onRestoreFragment(Bundle savedInstanceState, TransitionFlags flags) {
        super.onRestoreFragment(savedInstanceState, flags);

        setTracking(true, "ZmanimPushList");

        // Views are bound before the branch because the API callback below uses them.
        findViews();

        // Send unregistered devices to registration first:
        if (!SiddurUtils.isUserLoggedIn(activity)) {
            Bundle bundle = new Bundle();
            bundle.putString("ARG_KEY_BASE_FRAGMENT", ZmanimFragment.class.getName());
            bundle.putBoolean("ARG_KEY_HIDE_SKIP", true);
            FragmentTransitionOptions options = new FragmentTransitionOptions();
            options.setAddToBackStack(false);
            transitionToClass(SignInFragment.class, bundle, options);
            DialogUtils.showTextAlert(this.activity, this.activity.getString(R.string.need_to_register_title), this.activity.getString(R.string.need_to_register_message), this.activity.getString(R.string.dialog_ok));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            SiddurApi.getZmanimPushes(activity, new ResponseCallback<AccountResponse>() {
                @Override public void onResult(AccountResponse result) {
                    // The progress bar is hidden and the list shown whatever the outcome. A null
                    // or empty response is passed to the host, and an empty list shows the
                    // no-results card.
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    if (result != null && !result.isEmpty()) {
                        List<ZmanimPush> items = BaseModel.listFromJsonArray(ZmanimPush.class, result.getDataArray());

                        if(items.size() == 0)
                            noResultsCard.setVisibility(View.VISIBLE);
                        else
                            noResultsCard.setVisibility(View.GONE);

                        adapter = new ZmanimPushAdapter(items);
                        listView.setAdapter(adapter);
                    } else {
                        getFragmentHost().handleResult(result);
                    }
                }
            });

            // Registered right away while the adapter arrives later; rows to tap exist only after
            // the adapter is set.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ZmanimPush item = adapter.getItem(position);
                    Bundle args = new Bundle();
                    // Uses the "item" key that ZmanimPushEditFragment reads in its
                    // onRestoreFragment.
                    args.putBundle("item", item.toBundle());
                    transitionForwardToClass(ZmanimPushEditFragment.class, args);
                }
            });
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup contentContainer, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_loading_cardlist, contentContainer, false);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.zmanim_push_reminders);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_with_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true here means the module never receives the add item.
        if (item.getItemId() == R.id.menu_add) {
            transitionForward(ZmanimPushEditFragment.newInstance());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Displays the fetched reminders; row ids are simply positions.
     */
    private class ZmanimPushAdapter extends BaseAdapter {
        private List<ZmanimPush> items;

        public ZmanimPushAdapter(List<ZmanimPush> items) {
            this.items = items;
        }

        @Override
        public ZmanimPush getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses the recycled row view when the list provides one.
            if (convertView == null)
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_simple_row, parent, false);

            TextView location = convertView.findViewById(R.id.text1);
            ZmanimPush item = getItem(position);
            // Shows the localized zman name when the app language is Hebrew and the plain name
            // otherwise, joined to the place as "name - place".
            location.setText(String.format("%s - %s", SiddurUtils.isHebrewLanguage(activity) ? item.localizedZmanName : item.zmanName, item.placeName));

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    @NonNull @Override
    public String getTrackingName() {
        return "SiddurLib - ZmanimPushList";
    }

}
