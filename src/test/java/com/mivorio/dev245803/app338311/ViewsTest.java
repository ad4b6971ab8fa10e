/*
 * Robolectric checks of two custom views. SlidingPanel must take its duration from the duration
 * attribute and fall back to 300 when the attribute is absent. The track_title view of the
 * radio_controls layout must inflate as a ScrollingTextView that still reports focus.
 */
package com.mivorio.dev245803.app338311;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Reads the private duration field by reflection, so renaming that field makes
     * getDeclaredField throw NoSuchFieldException and fails both cases.
     */
    private static int duration(SlidingPanel panel) throws Exception {
        Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }

    @Test
    public void slidingPanelReadsItsDurationAttribute() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        assertEquals(500, duration(new SlidingPanel(activity, attrs)));
        assertEquals(300, duration(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));
    }

    @Test
    public void scrollingTextViewInflatesAndReportsFocus() {
        View controls = LayoutInflater.from(activity).inflate(R.layout.radio_controls, null);
        View title = controls.findViewById(R.id.track_title);
        assertTrue(title instanceof ScrollingTextView);
        // The view is expected to report itself focused even right after clearFocus.
        title.clearFocus();
        assertTrue(title.isFocused());
    }
}
