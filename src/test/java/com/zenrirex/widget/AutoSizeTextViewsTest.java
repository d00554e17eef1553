/*
 * Tests AutoResizeTextView and AutoShrinkTextView with real text measurement. resizer makes a view
 * with a 20 px base size, and autofit is given the box to fit explicitly. The tests cover
 * shrinking when text does not fit, going back to the base size for shorter text, shrinking for an
 * unsplittable word or font padding, keeping line spacing from attributes, fitting with empty or
 * transformed followers, and the shrinker's maximum size.
 */
package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoSizeTextViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AutoResizeTextView resizer(String text) {
        AutoResizeTextView view = new AutoResizeTextView(activity, null);
        // The 20 px base size that every assertion compares against.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        view.setText(text);
        return view;
    }

    @Test
    public void resizerKeepsItsBaseSizeForShorterText() {
        AutoResizeTextView view = resizer("aaaa bbbb cccc");
        // With growing disabled, the shorter text must come back to exactly the base size rather
        // than exceed it.
        view.setAllowGrow(false);
        view.autofit(100, 40);
        assertTrue(view.getTextSize() < 20);
        view.setText("aaaa");
        // A second fit after the text changes must undo the earlier shrink.
        view.autofit(100, 40);
        assertEquals(20, view.getTextSize(), 0);
    }

    @Test
    public void resizerShrinksUntilNoWordIsSplitAndFontPaddingFits() {
        AutoResizeTextView split = resizer("a b c dddddddddddddddd");
        // With 1000 px of height there is plenty of vertical room, so only the long word that
        // cannot fit in 100 px forces the shrink.
        split.autofit(100, 1000);
        assertTrue(split.getTextSize() < 20);
        AutoResizeTextView padded = resizer("aaaa");
        // A height of 26 px is only a little above the 20 px text size, so the font's padding
        // alone forces a smaller size.
        padded.autofit(100, 26);
        assertTrue(padded.getTextSize() < 20);
    }

    @Test
    public void resizerKeepsLineSpacingFromAttributes() {
        AutoResizeTextView view = new AutoResizeTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.lineSpacingExtra, "10px").build());
        view.setText("aaaa");
        view.autofit(100, 1000);
        assertEquals(10, view.getLineSpacingExtra(), 0);
    }

    @Test
    public void resizerFitsWithEmptyFollowerAndMeasuresFollowerTransformation() {
        AutoResizeTextView leader = resizer("aaaa bbbb cccc");
        AutoResizeTextView empty = resizer("");
        leader.setFollowers(empty);
        // The empty follower is fitted first; the leader must still shrink for its own text.
        empty.autofit(100, 40);
        leader.autofit(100, 40);
        assertTrue(leader.getTextSize() < 20);

        leader = resizer("a");
        AutoResizeTextView follower = resizer("b");
        // The tag holds the text the transformation will show, far longer than the follower's own
        // "b".
        follower.setTag("aaaa bbbb cccc");
        follower.setTransformationMethod(new TransformationMethod() {
            @Override
            public CharSequence getTransformation(CharSequence source, View view) {
                return view.getTag() != null ? (CharSequence) view.getTag() : source;
            }

            @Override
            public void onFocusChanged(View view, CharSequence source, boolean focused, int direction, Rect rect) {
            }
        });
        // The follower shrinks only if the transformed text, not its raw "b", is what gets
        // measured.
        leader.setFollowers(follower);
        follower.autofit(100, 40);
        leader.autofit(100, 40);
        assertTrue(follower.getTextSize() < 20);
    }

    @Test
    public void shrinkerCapsAtItsMaximumSize() {
        AutoShrinkTextView view = new AutoShrinkTextView(activity, Robolectric.buildAttributeSet().build());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        // The maximum of 20 px is below the 40 px just set.
        view.setMaxTextSize(20f);
        view.setText("a");
        // Layout runs the shrinker, which caps at 20 px even though "a" easily fits at 40.
        view.layout(0, 0, 200, 200);
        assertEquals(20, view.getTextSize(), 0);
    }
}
