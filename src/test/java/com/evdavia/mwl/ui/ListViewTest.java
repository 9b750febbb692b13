/*
 * Builds lists whose rows, headers, paddings and spans come from a NativeList stub, and checks the
 * RecyclerView layout against the native calls that NativeCore records. Each test creates the
 * NativeList first and passes it to list(), which starts the screen and lays the list out at 200
 * by 150. The stub's rows are changed before the proxy is told of the same change, so a rebind
 * reads the new data. screen.run lets item animations and layout passes finish before each check.
 */
package com.evdavia.mwl.ui;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdavia.mwl.TestScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import nativecore.NativeCore;
import nativecore.NativeList;

/** Job 19: the list view, its rows from the native side, headers, touches and moves. */
@RunWith(RobolectricTestRunner.class)
public class ListViewTest {

    /**
     * Set by list(), which tests call before they use the screen.
     */
    private TestScreen screen;

    /**
     * The white background and vertical layout are fixed here; the proxy returned is the one added
     * to the screen.
     */
    private ListViewProxy list(NativeList nativeList) {
        screen = TestScreen.start();
        final ListViewProxy proxy = nativeList.bind(ListView.createListView(screen.activity, nativeList.pointer, 0xFFFFFFFF, ListView.LAYOUT_VERTICAL));
        proxy.setLayout(0, 0, 200, 150, 0);
        return screen.add(proxy);
    }

    /**
     * Returns the text of the last native_bindView call made for the cell's native pointer, so a
     * rebound cell gives its newest row; argument 1 holds the pointer and argument 3 the text.
     */
    private static String rowOf(View cell) {
        final long pointer = ((com.evdavia.mwl.ViewGroup) cell).mStub._nativePtr;
        Object[] bound = null;
        for (NativeCore.Call call : NativeCore.calls("ListView.native_bindView"))
            if (call.args[1].equals(pointer)) bound = call.args;
        return (String) bound[3];
    }

    @Test
    public void rowsComeFromTheNativeListAndFollowItsChanges() {
        final NativeList nativeList = NativeList.create("a", "b", "c", "d", "e");
        final ListViewProxy proxy = list(nativeList);
        final ListView view = proxy.mView;
        // Rows are 40 px tall, so in the 150 px high list they start at 0, 40, 80 and 120, and
        // only 4 of the 5 rows get a child view.
        assertEquals(4, view.getChildCount());
        assertEquals("b", rowOf(view.getChildAt(1)));
        assertEquals(40, view.getChildAt(1).getTop());
        assertEquals(200, view.getChildAt(1).getWidth());
        assertEquals(0, proxy.getFirstVisibleItemPosition());

        // The stub row is added before insertRows, and the proxy then rebinds from it.
        nativeList.rows.add(2, "z");
        proxy.insertRows(2, 1, 0);
        screen.run(500);
        assertEquals("z", rowOf(view.getChildAt(2)));
        nativeList.rows.remove(1);
        proxy.deleteRows(1, 1, 0);
        screen.run(500);
        assertEquals("z", rowOf(view.getChildAt(1)));
        nativeList.rows.set(0, "y");
        proxy.updateRow(0);
        screen.run(500);
        assertEquals("y", rowOf(view.getChildAt(0)));

        // A tap on the second row reaches the native side with the row and its position.
        final long down = SystemClock.uptimeMillis();
        // y 50 falls between 40 and 80, the second row's span, which is why row index 1 is
        // expected in both reports.
        screen.touch(view, down, ACTION_DOWN, 20, 50);
        screen.touch(view, down, ACTION_UP, 20, 50);
        TestScreen.idle();
        assertTrue(NativeCore.has("ListView.native_onTouchBegan", nativeList.pointer, 1, 20f, 50f));
        assertTrue(NativeCore.has("ListView.native_onTouchEnded", nativeList.pointer, 1, 20f, 50f));

        // A layout that ends while the first row is being removed reads the offset from a row that stays.
        final ListViewLayoutManagerGrid grid = new ListViewLayoutManagerGrid(screen.activity, view, nativeList.pointer, RecyclerView.VERTICAL, 1);
        for (ListViewLayoutManager<?> manager : new ListViewLayoutManager<?>[] { proxy.mLayoutManager, grid }) {
            view.setLayoutManager(manager.self());
            screen.run(500);
            nativeList.rows.remove(0);
            proxy.deleteRows(0, 1, 0);
            // The completion callback is driven directly with a fresh RecyclerView.State before
            // screen.run lets the removal finish.
            manager.self().onLayoutCompleted(new RecyclerView.State());
            screen.run(500);
            assertEquals(0, manager.getScrollY());
        }
    }

    /**
     * Checks that a drag started while editing moves the first row down until it meets the fixed
     * last row.
     */
    @Test
    public void aRowIsMovedWhileEditingButNotOntoAFixedRow() {
        final NativeList nativeList = NativeList.create("a", "b", "c", "d");
        nativeList.fixedRow = 3;
        final ListViewProxy proxy = list(nativeList);
        proxy.setEditing(true);

        final long down = SystemClock.uptimeMillis();
        screen.touch(proxy.mView, down, ACTION_DOWN, 20, 20);
        proxy.startDrag(((com.evdavia.mwl.ViewGroup) proxy.mView.getChildAt(0)).mStub);
        // Moving from y 30 to 140 in 10 px steps, with 16 ms of main looper time between them,
        // gives the drag frames in which to follow the finger.
        for (int y = 30; y <= 140; y += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.touch(proxy.mView, down, ACTION_MOVE, 20, y);
        }
        screen.touch(proxy.mView, down, ACTION_UP, 20, 140);
        screen.run(500);

        assertEquals(1, NativeCore.count("ListView.native_onDragBegin", nativeList.pointer));
        assertEquals(1, NativeCore.count("ListView.native_onDragEnd", nativeList.pointer));
        // At least the first one-step move, from 0 to 1, is reported; the final order shows "a"
        // stopping at index 2, just above the fixed row at 3.
        assertTrue(NativeCore.has("ListView.native_onRowMoved", nativeList.pointer, 0, 1));
        assertEquals(Arrays.asList("b", "c", "a", "d"), nativeList.rows);
    }

    @Test
    public void sectionsGetHeadersAndPaddingsAndLayoutsFollowTheOrientationAndNativeSpans() {
        final NativeList nativeList = NativeList.create("a", "b", "c", "d", "e", "f");
        nativeList.rowsPerSection = 2;
        nativeList.paddingStart = 4;
        nativeList.paddingEnd = 10;
        final ListViewProxy proxy = list(nativeList);
        screen.draw();
        // With six rows at two per section, native_getHeader must be called with 0 and 1 but not
        // with 3.
        assertTrue(NativeCore.has("ListView.native_getHeader", nativeList.pointer, 0));
        assertTrue(NativeCore.has("ListView.native_getHeader", nativeList.pointer, 1));
        assertFalse(NativeCore.has("ListView.native_getHeader", nativeList.pointer, 3));
        // The row width is 200 minus paddingStart 4 and paddingEnd 10, so 186.
        assertEquals(200 - 14, proxy.mView.getChildAt(0).getWidth());

        // A horizontal list lays its rows out side by side.
        final ListViewProxy horizontal = ListView.createListView(screen.activity, NativeList.create("x").pointer, 0, ListView.LAYOUT_HORIZONTAL);
        // A horizontal list gets a plain LinearLayoutManager rather than the grid.
        assertFalse(horizontal.mLayoutManager instanceof ListViewLayoutManagerGrid);
        assertEquals(RecyclerView.HORIZONTAL, ((LinearLayoutManager) horizontal.mLayoutManager.self()).getOrientation());

        final ListViewLayoutManagerGrid grid = new ListViewLayoutManagerGrid(screen.activity, proxy.mView, nativeList.pointer, ListViewLayoutManagerGrid.VERTICAL, 3);
        // A native span size of 0 falls back to all 3 columns, while 2 is used as given.
        nativeList.spanSize = 0;
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(0));
        nativeList.spanSize = 2;
        assertEquals(2, grid.getSpanSizeLookup().getSpanSize(1));
    }
}
