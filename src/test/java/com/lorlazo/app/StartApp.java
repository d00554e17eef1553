package com.lorlazo.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlazo.app13467.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start (README): starts the stand-in server, runs MainActivity pointed at it until the home
 * screen shows the site's data, and leaves home.png and home.txt (the screen's texts) in
 * target/start (or -Dstart.out=DIR). Not part of the test run (surefire's names leave it out):
 * mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends SiteTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server at " + server.getBaseUrl() + " (SC_URL)");
        MainActivity activity = startLoaded();
        waitFor(() -> activity.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE);

        File dir = new File(System.getProperty("start.out", "target/start"));
        dir.mkdirs();
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, "home.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        File txt = new File(dir, "home.txt");
        Files.write(txt.toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println(texts);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("Texts:      " + txt.getAbsolutePath());
    }

    /** The texts of the shown TextViews, one a line, after the view's id name. */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name;
            try {
                name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                name = "";
            }
            out.append(name.isEmpty() ? "-" : name).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
