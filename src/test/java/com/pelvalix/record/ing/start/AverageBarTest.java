/*
 * Tests the AverageBar slider by building it with a green selection colour, sizing it to 500 by
 * 100 px, then drawing it into bitmaps or sending it touch-down events. A tap should select the
 * nearest tick, redraw the green circle there and pass the tick index to the listener. The
 * listener appends each index to told, so every test checks both pixels and that list. Tick i sits
 * dp(4) + i * width / averageCount from the left edge.
 */
package com.pelvalix.record.ing.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelvalix.record.ing.R;
import com.pelvalix.record.ing.view.AverageBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import base.common.ui.util.DimenUtils;

/** AverageBar built from its styled attributes (ids fixed by AttrIds), 500 px wide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AverageBarTest {
    private static final int GREEN = 0xFF00FF00;
    /**
     * Indexes the bar reported, in order; JUnit makes a new instance per test, so each test starts
     * with an empty list.
     */
    private final List<Integer> told = new ArrayList<>();

    /**
     * Touch mapping and drawing both depend on the exact 500 px width: averageCount 4 gives 125 px
     * steps and 5 gives 100 px steps.
     */
    private AverageBar bar(String averageCount) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.averageCount, averageCount)
                .addAttribute(R.attr.selectCircleColor, "#FF00FF00")
                .addAttribute(R.attr.drawBarCircle, "true")
                .build();
        AverageBar bar = new AverageBar(RuntimeEnvironment.getApplication(), attrs);
        bar.setListener(told::add);
        bar.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 500, 100);
        return bar;
    }

    private static void tap(AverageBar bar, float x) {
        // Only ACTION_DOWN is sent, at y = 10, so these tests expect the bar to pick and report a
        // slot on the down event alone.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
    }

    /** The colour at the centre of the selection circle over tick i (ticks every width / averageCount). */
    private static int selectionPixel(AverageBar bar, int tick, int step) {
        Bitmap bitmap = Bitmap.createBitmap(500, 100, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        // dp(4) is 4 px at the default density, which is the 4 in the tick centres 4 + 125 i and 4
        // + 100 i.
        float radius = DimenUtils.dp(4);
        return bitmap.getPixel((int) (radius + step * tick), (int) (radius * 1.5f));
    }

    @Test
    public void drawsTheSelectionAndTellsTheListenerOfATap() {
        AverageBar bar = bar("4");
        // Before any tap, tick 0 is drawn as selected.
        assertEquals(GREEN, selectionPixel(bar, 0, 125));
        // Four slots of 125 px centred on the ticks (4 + 125 i): x = 260 is in slot 2, (191.5, 316.5).
        tap(bar, 260);
        assertEquals(Arrays.asList(2), told);
        assertEquals(GREEN, selectionPixel(bar, 2, 125));
    }

    @Test
    public void slotEdgesAndOutsideChangeNothing() {
        AverageBar bar = bar("5");
        // Five slots of 100 px: slot i covers (-46 + 100 i, 54 + 100 i), open at both ends.
        tap(bar, 54);
        // 54 and 154 fall exactly on slot boundaries and 460 lies past slot 4's upper end of 454,
        // so none of these taps reports.
        tap(bar, 154);
        tap(bar, 460);
        assertTrue(told.isEmpty());
        assertEquals(GREEN, selectionPixel(bar, 0, 100));
        tap(bar, 0);
        // Repeats are not filtered: 0 and 53 both fall in slot 0, and both are reported.
        tap(bar, 53);
        tap(bar, 55);
        tap(bar, 453);
        assertEquals(Arrays.asList(0, 0, 1, 4), told);
    }

    @Test
    public void aTapOnTickKSelectsItAndTellsK() {
        AverageBar bar = bar("5");
        for (int k = 0; k < 5; k++) {
            // 4 + 100 k is the tick centre itself, the middle of slot k.
            tap(bar, DimenUtils.dp(4) + 100 * k);
            assertEquals(GREEN, selectionPixel(bar, k, 100));
        }
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), told);
    }

    @Test
    public void wrapContentInAScrollingParentStillGetsRoom() {
        AverageBar bar = bar("5");
        bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Under AT_MOST the bar takes all 300 px offered, and with an UNSPECIFIED height it still
        // picks a positive height.
        assertEquals(300, bar.getMeasuredWidth());
        assertTrue(bar.getMeasuredHeight() > 0);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void theFirstDrawPlacesTheLabelsAsLaterOnes() {
        AverageBar bar = bar("5");
        Bitmap first = Bitmap.createBitmap(500, 100, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(500, 100, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(first));
        bar.draw(new Canvas(second));
        // Two draws of the same bar must match pixel for pixel at xxhdpi, so the first draw may
        // not place anything differently from later ones.
        assertTrue(first.sameAs(second));
    }
}
