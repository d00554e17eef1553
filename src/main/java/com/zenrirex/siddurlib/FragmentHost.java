package com.zenrirex.siddurlib;

import com.zenrirex.web.http.WebResponse;

/**
 * An interface for an activity that allows fragments to be affected
 */
public interface FragmentHost {
    void handleResult(WebResponse result);
    void setLoading(boolean loading);
    ActivityModuleSiddurLib getModule();
    void setBusy(boolean busy);
}
