/*
 * Drives PullToRefreshListView and ImageViewTouch with synthetic touch events under Robolectric.
 * show lays a view out at 480 by 800 in a plain activity. touch and pinch build events stamped
 * with the test's own clock, and idle runs the main looper forward so animations and posted work
 * finish. One test pulls a list to refresh and then resets it; the other checks double-tap zoom,
 * panning, and snapping back after a pinch.
 */
package com.mivorio.dev245803.app338311;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Event times grow from this start, and each event adds its own gap, so the views see exactly
     * the intervals the tests choose, such as two taps 100 ms apart.
     */
    private long time = SystemClock.uptimeMillis();

    private void show(View view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(480, 800));
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Idling runs callbacks posted during setup before any event arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(View view, int action, float y, long after) {
        time += after;
        // Every single-finger event lands at x 240, the horizontal centre, so only y moves.
        MotionEvent event = MotionEvent.obtain(time, time, action, 240, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A two-finger event; the fingers are the given distance apart around the view's centre. */
    private void pinch(View view, int action, float span, long after) {
        time += after;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // The two fingers sit span/2 either side of x 240 at y 400; for example, span 400
            // gives x 40 and 440.
            coords[i].x = 240 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 400;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Uses the previous clock value as down time and passes two pointers. The two 1 values are
        // the x and y precision.
        MotionEvent event = MotionEvent.obtain(time - after, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aListPulledPastItsHeaderRefreshesAndResets() {
        PullToRefreshListView view = new PullToRefreshListView(activity);
        final ListView list = (ListView) view.getRefreshableView();
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] {"Live stream", "Night music", "Morning jingle"}));
        final int[] refreshes = {0};
        PullToRefreshAdapterViewBase.OnRefreshListener listener = new PullToRefreshAdapterViewBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes[0]++;
            }
        };
        view.setOnRefreshListener(listener);
        show(view);

        // Pulling past the header fires the listener once.
        pullDown(view);
        assertEquals(1, refreshes[0]);
        // The list's own header row now shows that it is refreshing.
        TextView listHeader = (TextView) ((FrameLayout) list.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, listHeader.getVisibility());
        assertEquals(activity.getString(R.string.pull_to_refresh_refreshing_label), listHeader.getText());

        view.onRefreshComplete();
        // 300 ms lets the reset finish: the list header hides, the view scrolls back to 0, and its
        // own header shows the pull label again.
        idle(300);
        assertEquals(View.GONE, listHeader.getVisibility());
        assertEquals(0, view.getScrollY());
        assertEquals(activity.getString(R.string.pull_to_refresh_pull_label), view.getHeaderLayout().getText());

        // An empty list shows no header row, so the view's own loading row shows the refresh.
        PullToRefreshListView empty = new PullToRefreshListView(activity);
        empty.setOnRefreshListener(listener);
        show(empty);
        pullDown(empty);
        // The same listener counts both refreshes, so this is the second one.
        assertEquals(2, refreshes[0]);
        assertEquals(View.VISIBLE, empty.getHeaderLayout().getVisibility());
        assertEquals(activity.getString(R.string.pull_to_refresh_refreshing_label), empty.getHeaderLayout().getText());
    }

    private void pullDown(PullToRefreshListView view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 0);
        // Moves in 30-pixel steps, 16 ms apart, from y 130 to four header heights below the down
        // point. A 60-pixel header, for example, gives moves from 130 to 340. The header must read
        // the release label before the finger lifts.
        for (int y = 130; y <= 100 + 4 * view.getHeaderHeight(); y += 30) {
            touch(view, MotionEvent.ACTION_MOVE, y, 16);
        }
        assertEquals(activity.getString(R.string.pull_to_refresh_release_label), view.getHeaderLayout().getText());
        // Lifting at the full pull distance starts the refresh, and 300 ms lets it settle.
        touch(view, MotionEvent.ACTION_UP, 100 + 4 * view.getHeaderHeight(), 16);
        idle(300);
    }

    @Test
    public void anImageZoomsOnADoubleTapPansAndSnapsBackAfterAPinch() {
        ImageViewTouch image = new ImageViewTouch(activity, null);
        image.setImageBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888));
        show(image);
        assertEquals(1f, image.getScale(), 0.001f);
        // A quick swipe whose down event never arrived is dropped.
        for (int y = 400; y >= 100; y -= 100) touch(image, y > 100 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, y, 10);
        assertEquals(1f, image.getScale(), 0.001f);

        // Two taps 100 ms apart, each held 50 ms, form a double tap that zooms to 2, and 400 ms
        // lets the zoom finish. The 1000 ms gap keeps this gesture apart from the dropped swipe.
        touch(image, MotionEvent.ACTION_DOWN, 400, 1000);
        touch(image, MotionEvent.ACTION_UP, 400, 50);
        touch(image, MotionEvent.ACTION_DOWN, 400, 100);
        touch(image, MotionEvent.ACTION_UP, 400, 50);
        idle(400);
        assertEquals(2f, image.getScale(), 0.001f);

        float[] before = new float[9];
        image.getImageViewMatrix().getValues(before);
        // Dragging 100 pixels down while zoomed pans the image, changing its vertical translation
        // by more than a pixel.
        touch(image, MotionEvent.ACTION_DOWN, 400, 1000);
        for (int y = 420; y <= 500; y += 20) touch(image, MotionEvent.ACTION_MOVE, y, 16);
        touch(image, MotionEvent.ACTION_UP, 500, 16);
        float[] after = new float[9];
        image.getImageViewMatrix().getValues(after);
        assertNotEquals(before[Matrix.MTRANS_Y], after[Matrix.MTRANS_Y], 1f);

        // Another picture starts at scale 1, so the pinch zooms out from there.
        ImageViewTouch pinched = image;
        pinched.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        time += 1000;
        // A first finger goes down at y 400, then a second finger, pointer index 1, at span 400.
        touch(pinched, MotionEvent.ACTION_DOWN, 400, 0);
        pinch(pinched, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 10);
        // Narrowing the span from 380 to 200 in steps of 20 zooms below 1 while both fingers are
        // down.
        for (float span = 380; span >= 200; span -= 20) pinch(pinched, MotionEvent.ACTION_MOVE, span, 16);
        assertTrue(pinched.getScale() < 1f);
        pinch(pinched, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 16);
        // Once the second finger lifts, 200 ms lets the view return to scale 1.
        idle(200);
        assertEquals(1f, pinched.getScale(), 0.001f);
    }
}
