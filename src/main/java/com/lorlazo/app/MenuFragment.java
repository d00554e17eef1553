/*
 * Builds the drawer menu, a sectioned list. Its first rows are the configured nav items whose url
 * is not "website". A "MORE PAGES" section follows with pages parsed from the site's nav JSON,
 * then a footer that clicks cannot select. Tapping a row hands its url and external flag to the
 * activity and closes the left drawer. loadMenu reads activity.data.nav, so site data must be
 * present, and it needs menuList bound first. title holds the last JSON key read and is what
 * getTitle returns.
 */
package com.lorlazo.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.SectionedAdapter;
import com.lorlazo.app.model.NavMenuItem;
import com.lorlazo.app13467.R;

import app.util.CountryUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends ActivityFragment {

    private ListView menuList;
    private View footerView;
    private MenuAdapter adapter;
    /**
     * Overwritten for each nav JSON key in loadMenu, so it ends up holding the last key processed.
     */
    private String title; // returned as the screen title

    private void bindViews() {
        menuList = findViewById(R.id.listView1);
    }

    @Override
    protected void onRestoreFragment(android.os.Bundle savedInstanceState, CustomManagedFragment.TransitionFlags transitionFlags) {
        super.onRestoreFragment(savedInstanceState, transitionFlags);

        // Only on a first restore; a reused fragment keeps its list, adapter and click listener.
        if (!transitionFlags.reused) {
            bindViews();
            loadMenu();

            menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressLint("RtlHardcoded")
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    MenuEntry entry = adapter.getItem(i);
                    // JSON pages are never external; nav items take the external flag from the
                    // config.
                    activity.handleLink(entry.url, entry.external);
                    activity.drawerModule.closeDrawerSafely(Gravity.LEFT);
                }
            });
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    public void loadMenu() {
        adapter = new MenuAdapter();

        // find menu items
        NavMenuItem[] navItems = MyApplication.getConfig(activity).navMenu;
        for (NavMenuItem navItem : navItems) {
            // Entries whose url is exactly "website" are left out of the drawer.
            if (!CountryUtils.isEqualString(navItem.url, "website")) {
                adapter.addItem(new MenuEntry(navItem));
            }
        }

        // find pages
        try {
            // The nav string is a JSON object whose array values list pages, each with title, url
            // and an optional children array; non-array values are skipped.
            // {"Main":[{"title":"About","url":"/about","children":[{"title":"Staff","url":"/staff"}]}]}
            // gives a bold About row, then an indented Staff row.
            JSONObject json = new JSONObject(activity.data.nav);
            Iterator<String> jsonKeyIter = json.keys();

            // Added once before any page, even if no key holds an array.
            adapter.addSection("MORE PAGES");
            while (jsonKeyIter.hasNext()) {
                title = jsonKeyIter.next();

                activity.supportInvalidateOptionsMenu();

                // process key if it is a JSONArray object
                Object indKeyObj = json.get(title);
                if (indKeyObj instanceof JSONArray) {
                    JSONArray indJsonArr = (JSONArray) indKeyObj;
                    for (int i = 0; i < indJsonArr.length(); i++) {
                        final JSONObject page = indJsonArr.getJSONObject(i);
                        // getString throws JSONException on a missing title or url, which ends
                        // parsing; rows added before that stay.
                        final MenuEntry entry = new MenuEntry(page.getString("title"), page.getString("url"), false);
                        adapter.addItem(entry);

                        JSONArray childrenArray = page.optJSONArray("children");
                        if (childrenArray != null) { // if has children
                            for (int j = 0; j < childrenArray.length(); j++) {
                                JSONObject subPage = childrenArray.getJSONObject(j);
                                MenuEntry childEntry = new MenuEntry(subPage.getString("title"), subPage.getString("url"), true);
                                adapter.addItem(childEntry);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // On malformed JSON the partial list is kept, and the footer and adapter are still set
            // up below.
            e.printStackTrace();
        }

        // create footer view
        if (footerView == null) {
            // The null check stops repeat loadMenu calls from adding a second footer. Passing
            // false as isSelectable keeps footer taps from reaching onItemClick, so only its image
            // listener reacts.
            footerView = LayoutInflater.from(activity).inflate(R.layout.footer_menu, menuList, false);
            footerView.findViewById(R.id.ivPoweredByLorlaZo).setOnClickListener(activity.footerListener);
            menuList.addFooterView(footerView, null, false);
        }
        // The footer is added before the adapter is set.
        menuList.setAdapter(adapter);
    }

    @Override
    public String getTitle(Context context) {
        return title;
    }

    @NonNull
    @Override
    public String getTrackingName() {
        return "FragmentMenu";
    }

    /**
     * Section rows show the section string; item rows show the entry's title with its icon, indent
     * and an alternating background.
     */
    private class MenuAdapter extends SectionedAdapter<MenuEntry, String> {
        @Override
        public View getSectionView(int section, View sectionView, ViewGroup parent, int position, String object) {
            if (null == sectionView) {
                // A recycled row view is reused when one is given, and a new one is inflated only
                // otherwise.
                sectionView = LayoutInflater.from(MenuFragment.this.activity).inflate(R.layout.header_menu, parent, false);
            }
            TextView tv = sectionView.findViewById(R.id.tvTitle);
            tv.setText(object);
            return sectionView;
        }

        @Override
        public View getItemView(int section, View itemView, ViewGroup parent, int position, MenuEntry entry) {
            if (null == itemView) {
                itemView = LayoutInflater.from(activity).inflate(R.layout.item_menu, parent, false);
            }
            ImageView icon = itemView.findViewById(R.id.ivIcon);
            TextView title = itemView.findViewById(R.id.tvTitle);
            TextView overlay = itemView.findViewById(R.id.tvIconOverlay);
            title.setText(entry.title);

            // JSON pages have no icon, so their icon and overlay are hidden. Nav items show their
            // icon, and a donate icon also shows the site's currency symbol.
            if (entry.iconRes == null) {
                icon.setVisibility(View.GONE);
                overlay.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(entry.iconRes);

                if (entry.iconRes == R.drawable.donate) {
                    // Handle overlay
                    overlay.setVisibility(View.VISIBLE);
                    overlay.setText(activity.data.site.currencySymbol);
                }
            }

            title.setText(entry.title);

            if (entry.iconRes != null) {
                // Handle overlay
                overlay.setVisibility(entry.iconRes == R.drawable.donate ? View.VISIBLE : View.GONE);

                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(entry.iconRes);
            }

            final int paddingSmallDp = 16;
            final int paddingLargeDp = 64;
            // The 16dp and 64dp values are converted to pixels for this screen's density.
            final int px16dp = CountryUtils.dpToPx(paddingSmallDp, activity);
            final int px64dp = CountryUtils.dpToPx(paddingLargeDp, activity);

            // if this is a child group, indent it
            if (entry.child) {
                title.setTypeface(null, Typeface.NORMAL);
                itemView.setPadding(px64dp, px16dp, px16dp, px16dp); // indent
            } else {
                title.setTypeface(null, Typeface.BOLD);
                itemView.setPadding(px16dp, px16dp, px16dp, px16dp);
            }

            // Rows alternate by position: position 0 uses gray1_dark, position 1 uses gray2_light,
            // and so on.
            final int color = position % 2 == 0 ? R.color.gray1_dark : R.color.gray2_light;
            itemView.setBackgroundColor(ContextCompat.getColor(activity, color));

            return itemView;
        }
    }

    /**
     * A JSON page entry is never external and has no icon. A nav item entry takes its icon and
     * external flag from the config and is never a child.
     */
    private class MenuEntry {
        final String title;
        final String url;
        final boolean external;
        final Integer iconRes;
        final boolean child;

        MenuEntry(String title, String url, boolean isChild) {
            this.title = title;
            this.url = url;
            this.external = false;
            this.iconRes = null;
            this.child = isChild;
        }

        MenuEntry(NavMenuItem navMenuItem) {
            this.title = navMenuItem.label;
            this.url = navMenuItem.url;
            this.external = CountryUtils.toBoolean(navMenuItem.openInSafari);
            this.iconRes = navMenuItem.getIconResId(activity);
            this.child = false;
        }
    }
}
