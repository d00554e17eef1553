/*
 * Builds the home screen: a themed header with the civil date, the Hebrew date in English and
 * Hebrew, the weekly parsha and a sponsor line, then a three-column grid of navigation items from
 * the app config, then a footer. On a first restore (not reused) it binds the root views, picks a
 * header layout and color scheme from the configured main layout, wires the footer listener and
 * builds the grid. On every restore it refreshes the dates and asks the activity's data provider
 * to load. applyHeaderSetting must run before setupGrid, because the adapter reads colorScheme to
 * choose its cell layouts and the header views exist only after inflateHeader.
 */
package com.lorlazo.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.jewishutil.JewishCalendar;
import com.zenrirex.jewishutil.Parsha;
import com.zenrirex.widget.AutoResizeTextView;
import com.zenrirex.widget.AutoShrinkTextView;
import com.zenrirex.widget.BaseViewHolder;
import com.lorlazo.app.model.NavMenuItem;
import com.lorlazo.app13467.R;

import app.util.CountryUtils;
import app.util.DateFormats;

public class MainFragment extends ActivityFragment {

    private RelativeLayout rootLayout;

    private FrameLayout headerFrame;
    private ImageView headerImage;
    private ImageView logoImage;
    private LinearLayout datesLayout;
    private AutoShrinkTextView englishDateText;
    private AutoShrinkTextView hebrewDateEngText;
    private AutoShrinkTextView hebrewDateHebText;
    private AutoShrinkTextView parshaText;
    private AutoShrinkTextView parshaHebText;
    private TextView sponsorText;

    private RecyclerView navGrid;
    private RelativeLayout footerLayout;
    private TextView shareText;
    private ImageView poweredByImage;

    private GridAdapter adapter;

    /**
     * Chooses which header layout inflateHeader inflates; only LIGHT_IMAGE_HEADER also loads the
     * configured header image and logo drawables.
     */
    public enum HeaderStyle {
        DEFAULT, LIGHT_IMAGE_HEADER
    }

    /**
     * Set by the theme methods and passed to GridAdapter, which fixes its cell layouts from it.
     */
    public enum ColorScheme {
        NORMAL, LIGHT
    }

    /**
     * Both stay null until applyHeaderSetting runs; inflateHeader sets headerStyle and the chosen
     * apply method sets colorScheme.
     */
    private HeaderStyle headerStyle;
    private ColorScheme colorScheme;

    /**
     * Only the dates strip is colored; with no primary color in the config it keeps the background
     * from its layout.
     */
    private void applyNormalTheme() {
        colorScheme = ColorScheme.NORMAL;
        Integer normalColor = MyApplication.getConfig(activity).appTheme.getPrimaryColor();
        if (normalColor != null) {
            datesLayout.setBackgroundColor(normalColor);
        }
    }

    /**
     * Needs bindRootViews and inflateHeader to have run, since it touches rootLayout, navGrid,
     * footerLayout and the header's date text.
     */
    private void applyLightTheme() {
        // set background color
        rootLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_bg));

        // set padding
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.gridPaddingTight);
        navGrid.setPadding(padding, padding, padding, padding);

        // tint the footer (and the date text for the image header) with the light color
        colorScheme = ColorScheme.LIGHT;
        Integer lightColor = MyApplication.getConfig(activity).appTheme.getScColor();
        if (lightColor != null) {
            footerLayout.setBackgroundColor(lightColor);
            // headerStyle is already set here because applyHeaderSetting calls inflateHeader
            // before this method.
            if (headerStyle == HeaderStyle.LIGHT_IMAGE_HEADER) {
                englishDateText.setBackgroundColor(lightColor);
            }
        }

        // mutate() gives this drawable its own state, so the white tint does not carry over to
        // other views sharing the same drawable resource.
        DrawableCompat.setTint(poweredByImage.getDrawable().mutate(), Color.WHITE);
    }

    private void applyHeaderSetting() {
        String mainLayout = MyApplication.getConfig(activity).appTheme.mainLayout;
        // Any value other than "light_imageHeader", including "default" and unrecognised strings,
        // gets the default header and the normal theme.
        switch (mainLayout) {
            case "light_imageHeader":
                inflateHeader(HeaderStyle.LIGHT_IMAGE_HEADER);
                applyLightTheme();
                break;
            case "default":
            default:
                inflateHeader(HeaderStyle.DEFAULT);
                applyNormalTheme();
                break;
        }
    }

    private void bindRootViews() {
        rootLayout = findViewById(R.id.layRoot);
        headerFrame = findViewById(R.id.frameHeader);
        navGrid = findViewById(R.id.navGrid);
        footerLayout = findViewById(R.id.layFooter);
        shareText = findViewById(R.id.tvShareAlt);
        poweredByImage = findViewById(R.id.ivPoweredByLorlaZo);
    }

    private void bindDateViews() {
        logoImage = findViewById(R.id.ivLogo);
        datesLayout = findViewById(R.id.layoutDatesBg);
        englishDateText = findViewById(R.id.tvEnglishDate);
        hebrewDateEngText = findViewById(R.id.tvHebrewDateEng);
        hebrewDateHebText = findViewById(R.id.tvHebrewDateHeb);
        parshaText = findViewById(R.id.tvParsha);
        parshaHebText = findViewById(R.id.tvParshaHeb);
        sponsorText = findViewById(R.id.tvSponsor);
        headerImage = findViewById(R.id.ivHeader);
    }

    /**
     * The header layout is added straight into headerFrame (attachToRoot true), and the date views
     * are looked up only after that, since their ids live in the header layout.
     */
    private void inflateHeader(HeaderStyle headerStyle) {
        this.headerStyle = headerStyle;
        int layoutId;
        // Left null for the default header, so its image views keep whatever their layout sets.
        Integer headerImageId = null;
        Integer logoImageId = null;

        switch (headerStyle) {
            case LIGHT_IMAGE_HEADER:
                layoutId = R.layout.fragment_main_light_image_header;
                headerImageId = ResourceHelper.getDrawableId(
                        activity, MyApplication.getConfig(activity).appTheme.headerImage);
                logoImageId = ResourceHelper.getDrawableId(
                        activity, MyApplication.getConfig(activity).appTheme.headerLogo);
                break;

            case DEFAULT:
            default:
                layoutId = R.layout.fragment_main_header_default;
                break;
        }

        LayoutInflater.from(activity).inflate(layoutId, headerFrame, true);

        bindDateViews();

        if (headerImageId != null) {
            headerImage.setImageResource(headerImageId);
        }

        if (logoImageId != null) {
            logoImage.setImageResource(logoImageId);
        }
    }

    /**
     * The loading indicator shows only when no site data exists yet. Once the provider's callback
     * runs, the grid is rebound so donate cells can show the currency symbol, and the sponsor line
     * takes appMessage if it is set. Otherwise it takes the sponsor name in the "sponsored by"
     * string, and otherwise it is cleared.
     */
    private void loadSponsor() {
        if (activity.data == null) {
            activity.showLoading();
        }

        activity.installProvider(new Runnable() {
            @Override
            public void run() {
                activity.hideLoading();
                adapter.notifyDataSetChanged();

                if (sponsorText != null) {
                    String sponsorMessage = activity.data.site.appMessage;
                    if (!TextUtils.isEmpty(sponsorMessage)) {
                        // Turns literal backslash-n pairs in the message into real line breaks, so
                        // "Welcome\\nShabbat times" shows on two lines.
                        sponsorMessage = sponsorMessage.replace("\\n", System.getProperty("line.separator"));
                        sponsorText.setText(sponsorMessage);
                    } else {
                        String sponsorName = activity.data.site.siteSponsor;
                        if (TextUtils.isEmpty(sponsorName)) {
                            sponsorText.setText("");
                        } else {
                            sponsorName = String.format(activity.getString(R.string.sponsored_by_), sponsorName);
                            sponsorText.setText(sponsorName);
                        }
                    }
                }
            }
        });
    }

    /**
     * The grid uses three columns; SpanLookup lets a lone item in the last row take all three.
     */
    private void setupGrid() {
        // setup adapter
        adapter = new GridAdapter(MyApplication.getConfig(activity).navMenu, colorScheme);
        // The span count 3 must match the modulo 3 in GridAdapter.getItemViewType and the full
        // span of 3 in SpanLookup.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
        layoutManager.setSpanSizeLookup(new SpanLookup());
        navGrid.setLayoutManager(layoutManager);
        navGrid.setNestedScrollingEnabled(false);
        navGrid.setHasFixedSize(true);
        layoutManager.setAutoMeasureEnabled(true);
        navGrid.setAdapter(adapter);
    }

    /**
     * The date views are filled first. Then the Ashkenazi setting from the config is put on the
     * calendar before it goes to Parsha, so the parsha names are read with that setting.
     * loadSponsor runs last.
     */
    private void updateDates() {
        JewishCalendar jewishCalendar = new JewishCalendar();
        englishDateText.setText(DateFormats.englishDate.format(jewishCalendar.calendar.getTime()));
        hebrewDateEngText.setText(jewishCalendar.formatHebrewDate());
        hebrewDateHebText.setText(jewishCalendar.formatHebrewDateInHebrew());

        Parsha parsha = new Parsha();
        jewishCalendar.setAshkenazi(MyApplication.getConfig(activity).appConfig.isAsh);
        parsha.setCalendar(jewishCalendar);
        parshaText.setText(parsha.getParshaName());
        parshaHebText.setText(parsha.getParshaNameHebrew());

        loadSponsor();
    }

    @Override
    protected void onRestoreFragment(Bundle savedInstanceState, CustomManagedFragment.TransitionFlags transitionFlags) {
        super.onRestoreFragment(savedInstanceState, transitionFlags);

        // A reused fragment keeps its bound views, listeners and adapter, so only the date and
        // sponsor refresh below runs again.
        if (!transitionFlags.reused) {
            bindRootViews();
            applyHeaderSetting();

            // setup footer
            MainActivity.FooterClickListener listener = activity.footerListener;
            poweredByImage.setOnClickListener(listener);
            shareText.setOnClickListener(listener);
            if (sponsorText != null) {
                sponsorText.setOnClickListener(listener);
                // The sponsor line stays blank until loadSponsor's callback fills it.
                sponsorText.setText("");
            }

            setupGrid();
        }

        // Runs on every restore, reused or not, so returning to this screen shows the current
        // dates.
        updateDates();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the view is returned, not added to the container here.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @NonNull
    @Override
    public String getTrackingName() {
        return "FragmentMain";
    }

    /***********************************************************
     * Toolbar overrides
     ************************************************************/
    @Override
    public String getTitle(Context context) {
        return "Maple Grove Synagogue";
    }

    /**
     * One grid cell. It keeps the url and external flag from its latest bind, so a click opens
     * whichever item the recycled holder now shows.
     */
    public class GridItemViewHolder extends BaseViewHolder implements View.OnClickListener {

        private LinearLayout itemLayout;
        private ImageView icon;
        private TextView overlayText;
        private TextView titleText;

        private String url;
        private boolean external;

        GridItemViewHolder(View view) {
            super(view);
            bindViews();

            // Applies only when the layout uses an AutoResizeTextView: long labels may shrink to
            // fit but never grow.
            if (titleText instanceof AutoResizeTextView) {
                ((AutoResizeTextView) titleText).setAllowGrow(false);
                ((AutoResizeTextView) titleText).setAllowShrink(true);
            }

            itemLayout.setOnClickListener(this);
        }

        private void bindViews() {
            itemLayout = findItemView(R.id.layoutItem);
            icon = findItemView(R.id.ivItem);
            overlayText = findItemView(R.id.tvItemOverlay);
            titleText = findItemView(R.id.tvItem);
        }

        void bind(NavMenuItem item) {
            int iconId = item.getIconResId(icon.getContext());
            icon.setImageResource(iconId);
            titleText.setText(item.label);

            url = item.url;
            external = CountryUtils.toBoolean(item.openInSafari);

            // Handle overlay
            if (overlayText != null) {
                // The currency symbol overlays the donate icon only once site data is loaded.
                // Until then it is hidden, and loadSponsor's notifyDataSetChanged rebinds the cell
                // later.
                if (iconId == R.drawable.donate && activity.data != null) {
                    overlayText.setVisibility(View.VISIBLE);
                    overlayText.setText(activity.data.site.currencySymbol);
                } else {
                    overlayText.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            activity.handleLink(url, external);
        }
    }

    /**
     * View type 0 takes one of the three columns and type 1 takes the whole row.
     */
    public class SpanLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            switch (adapter.getItemViewType(position)) {
                case 0: // main menu item
                    return 1;

                case 1: // last row main menu item
                    return 3;

                default:
                    return -1;
            }
        }
    }

    /**
     * Cell layouts are fixed at construction from the color scheme, so another scheme needs a new
     * adapter.
     */
    public class GridAdapter extends RecyclerView.Adapter<GridItemViewHolder> {

        private final NavMenuItem[] items;
        private final int itemLayoutRes;
        private final int fullSpanLayoutRes;

        GridAdapter(NavMenuItem[] items, ColorScheme colorScheme) {
            this.items = items;
            switch (colorScheme) {
                case LIGHT:
                    itemLayoutRes = R.layout.item_grid_light;
                    fullSpanLayoutRes = R.layout.item_grid_full_span_light_footer;
                    break;

                case NORMAL:
                default:
                    itemLayoutRes = R.layout.item_grid;
                    fullSpanLayoutRes = R.layout.item_grid_full_span;
                    break;
            }
        }

        @Override
        public void onBindViewHolder(GridItemViewHolder holder, int position) {
            NavMenuItem item = items[position];
            holder.bind(item);
        }

        @Override
        public GridItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 1) { // last row in grid
                view = LayoutInflater.from(parent.getContext()).inflate(fullSpanLayoutRes, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
            }

            return new GridItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        @Override
        public int getItemViewType(int position) {
            switch (position) {
                default:
                    // With 7 items, 7 % 3 is 1, so index 6 is type 1 and fills the last row alone.
                    // With 8 items the remainder is 2, and every item is type 0.
                    if (items.length % 3 == 1 && position == items.length - 1) {
                        return 1; // end of grid final row item
                    }
                    return 0; // default
            }
        }
    }
}
