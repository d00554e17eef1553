/*
 * Shows a contact screen for the site in activity.data.site: its name, a composed address, phone,
 * email and website in text views, and a MapView centred on the site's coordinates with a marker.
 * createContentView inflates the layout and creates the MapView, which onRestoreFragment later
 * uses. onRestoreFragment fills the text views only when the fragment is not reused, but requests
 * the map on every restore. The lifecycle overrides pass destroy, low-memory, resume and pause
 * events on to the MapView. One inner listener turns taps on the phone, email, website and
 * directions views into launches through IntentLauncher.
 */
package com.lorlazo.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.lorlazo.app13467.R;

import app.util.CountryUtils;
import app.util.IntentLauncher;

public class ContactUsFragment extends ActivityFragment {

    private TextView nameView;
    private TextView addressView;
    private TextView phoneView;
    private TextView emailView;
    private TextView websiteView;
    private TextView directionsView;
    /**
     * Assigned in createContentView rather than initViews; onRestoreFragment and the lifecycle
     * overrides rely on it being set there first.
     */
    private MapView mapView;

    private void initViews() {
        nameView = findViewById(R.id.tvName);
        addressView = findViewById(R.id.tvAddress);
        phoneView = findViewById(R.id.tvPhone);
        emailView = findViewById(R.id.tvEmail);
        websiteView = findViewById(R.id.tvWebSite);
        directionsView = findViewById(R.id.tvDirections);
    }

    @Override
    protected void onRestoreFragment(Bundle fragmentState, CustomManagedFragment.TransitionFlags flags) {
        super.onRestoreFragment(fragmentState, flags);
        // A reused fragment keeps the views, listeners and text it already has, while the map
        // request below still runs on every restore.
        if (!flags.reused) {
            initViews();
            ContactClickListener onClick = new ContactClickListener();
            phoneView.setOnClickListener(onClick);
            emailView.setOnClickListener(onClick);
            websiteView.setOnClickListener(onClick);
            directionsView.setOnClickListener(onClick);
            // Each contact field follows the same rule: a null or empty value hides its view with
            // GONE, and any other value is shown as it is.
            if (TextUtils.isEmpty(activity.data.site.name)) {
                nameView.setVisibility(View.GONE);
            } else {
                nameView.setText(activity.data.site.name);
            }

            // The address is built line by line: address1, then address2 after a newline, then a
            // city line. If address1 is empty but address2 is set, the text starts with a newline.
            String address = "";
            if (!TextUtils.isEmpty(activity.data.site.address1)) {
                address += activity.data.site.address1;
            }

            if (!TextUtils.isEmpty(activity.data.site.address2)) {
                address += "\n" + activity.data.site.address2;
            }

            // These checks test for null, not emptiness. With all four set the line is "city,
            // state zip country". Without a country it ends after zip, and if city, state or zip
            // is null no city line is added.
            if (activity.data.site.city != null && activity.data.site.state != null && activity.data.site.zip != null &&
                    activity.data.site.country != null) {
                String countryText = activity.data.site.country;
                // When CountryUtils.matchesCountry pairs the stored country with GBR, "UK" is
                // shown in place of the stored value.
                if (CountryUtils.matchesCountry(activity.data.site.country, "GBR")) {
                    countryText = "UK";
                }

                address += "\n" + activity.data.site.city + ", " + activity.data.site.state + " " + activity.data.site.zip + " " + countryText;

            } else if (activity.data.site.city != null && activity.data.site.state != null && activity.data.site.zip != null) {
                address += "\n" + activity.data.site.city + ", " + activity.data.site.state + " " + activity.data.site.zip;
            }

            if (TextUtils.isEmpty(address)) {
                addressView.setVisibility(View.GONE);
            } else {
                addressView.setText(address);
            }

            if (TextUtils.isEmpty(activity.data.site.phone)) {
                phoneView.setVisibility(View.GONE);
            } else {
                phoneView.setText(activity.data.site.phone);
            }

            if (TextUtils.isEmpty(activity.data.site.email)) {
                emailView.setVisibility(View.GONE);
            } else {
                emailView.setText(activity.data.site.email);
            }

            if (TextUtils.isEmpty(activity.data.site.url)) {
                websiteView.setVisibility(View.GONE);
            } else {
                websiteView.setText(activity.data.site.url);
            }
        }

        // The callback fires once the map is ready, so it reads activity.data.site at that later
        // point.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                // Location Permission
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }

                // The coordinates are stored as strings and parsed here. The camera then animates
                // to that point at zoom level 12, and a marker titled with the site name is placed
                // on it.
                double latitude = Double.valueOf(activity.data.site.latitude);
                double longitude = Double.valueOf(activity.data.site.longitude);
                LatLng position = new LatLng(latitude, longitude);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 12));
                googleMap.addMarker(new MarkerOptions().position(position).title(activity.data.site.name));
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        View view = li.inflate(R.layout.fragment_contact_us, container, false);
        mapView = view.findViewById(R.id.mapView);
        // The MapView needs onCreate before use; the overrides below forward the rest of its
        // lifecycle.
        mapView.onCreate(null);
        MapsInitializer.initialize(getActivity());
        return view;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.contact_us);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public @NonNull String getTrackingName() {
        return "FragmentContactUs";
    }

    /**
     * One instance serves all four contact views and branches on the tapped view's id. Directions
     * receive the site's coordinates and name, with a null final argument.
     */
    private class ContactClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvPhone:
                    IntentLauncher.callPhone(activity, activity.data.site.phone);
                    break;

                case R.id.tvEmail:
                    IntentLauncher.sendEmail(activity, new String[]{activity.data.site.email}, activity.data.site.name, "");
                    break;

                case R.id.tvWebSite:
                    IntentLauncher.openUrl(activity, activity.data.site.url);
                    break;

                case R.id.tvDirections:
                    IntentLauncher.showDirections(activity, activity.data.site.latitude,
                            activity.data.site.longitude, activity.data.site.name, null);
                    break;
            }
        }
    }
}
