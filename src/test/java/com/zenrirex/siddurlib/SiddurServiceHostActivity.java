package com.zenrirex.siddurlib;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.navigation.BaseActivity;

import com.zenrirex.siddurlib.db.DB_SiddurLib;
import com.zenrirex.web.ApiRequest;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

/**
 * A BaseActivity that hosts the library's screens as a caller that gives the siddur module a base
 * URL would: the stand-in server's siddur web service. It keeps the error messages of the
 * results the screens hand it.
 */
public class SiddurServiceHostActivity extends BaseActivity implements FragmentHost {
    private static StandInServer server;
    private ActivityModuleSiddurLib module;
    final List<String> errors = new ArrayList<>();

    /** Starts the host on a fresh library database, its siddur module pointed at the server. */
    public static SiddurServiceHostActivity start(StandInServer server) {
        SiddurServiceHostActivity.server = server;
        Robolectric.setupContentProvider(DB_SiddurLib.class);
        return Robolectric.buildActivity(SiddurServiceHostActivity.class).setup().get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        setContainerId(container.getId());
        module = new ActivityModuleSiddurLib(this, savedInstanceState, server.getSiddurUrl(), true, false, false, 1, null, null);
    }

    public void show(Fragment fragment) {
        performTransition(getContainerId(), fragment, null);
        SiddurHostActivity.idle();
    }

    @Override
    public ActivityModuleSiddurLib getModule() {
        return module;
    }

    @Override
    public void handleResult(ApiRequest.ResponseHandler result) {
        errors.add(result == null ? null : result.getErrorMessage(this));
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void setBusy(boolean busy) {
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "Siddur service host";
    }
}
