package com.zenrirex.app.modular;

import android.content.Context;

/**
 * An {@link ActivityModule} that also keeps the application context, for work that outlives the activity.
 */
public abstract class LifecycleActivityModule extends ActivityModule {
    private final Context context;

    protected LifecycleActivityModule(ModularActivity activity) {
        super(activity);
        context = activity != null ? activity.getApplicationContext() : null;
    }

    public Context getContext() {
        return context;
    }
}
