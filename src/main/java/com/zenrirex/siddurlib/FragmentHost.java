package com.zenrirex.siddurlib;

import com.zenrirex.web.ApiRequest;

/**
 * An interface for an activity that allows fragments to be affected
 */
public interface FragmentHost {
    void handleResult(ApiRequest.ResponseHandler result);
    void setLoading(boolean loading);
    ActivityModuleSiddurLib getModule();
    void setBusy(boolean busy);
}
