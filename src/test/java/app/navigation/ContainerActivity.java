/*
 * A test host for BaseActivity transitions. onCreate makes one FrameLayout with a generated id,
 * sets it as the content, and registers that id as the container, so fragment tests need no layout
 * resource.
 */
package app.navigation;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/** A BaseActivity whose whole screen is one container for its fragments. */
public class ContainerActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        setContainerId(container.getId());
    }

    @NonNull
    @Override
    public String getScreenName() {
        return "Host";
    }
}
