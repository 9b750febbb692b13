// Stand-in for the app's native core: the natives of com.evdavia.mwl.ui.ListView, answered from
// the NativeList behind the list pointer.
package nativecore;

import com.evdavia.mwl.Application;
import com.evdavia.mwl.ViewGroup;
import com.evdavia.mwl.ViewProxy;
import com.evdavia.mwl.ui.ListView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Answers the list natives from the NativeList behind the pointer and journals the rest. Each cell
 * or header is a new ViewGroup over a fresh NativeView, laid out at the row or header height, and
 * its pointer goes into the journal. Rows stack by rowHeight: at 40, row 3 sits at 120 and an
 * index outside the list throws; with 2 rows per section, header 1 stays at 80 until offsetY
 * passes it. A move is applied to rows, removing then inserting, before it is journaled, and a
 * drop on fixedRow returns the start index.
 */
@Implements(value = ListView.class, isInAndroidSdk = false)
public class ShadowListView extends ShadowViewGroup {

    /** A cell or a header: a view as wide as the list and the given height. */
    private static ViewProxy<?> newRowView(int height) {
        final NativeView nativeView = NativeView.create();
        final ViewGroup view = new ViewGroup(Application.sharedInstance, nativeView.pointer);
        nativeView.bind(view.mStub);
        view.mStub.setLayout(0, 0, 0, height, 0x100);
        return view.mStub;
    }

    @Implementation
    protected static int native_getItemCount(long ptr) {
        return NativeList.of(ptr).rows.size();
    }

    @Implementation
    protected static int native_getItemType(long ptr, int idx) {
        return 0;
    }

    @Implementation
    protected static ViewProxy<?> native_createView(long ptr, int viewType) {
        final ViewProxy<?> cell = newRowView(NativeList.of(ptr).rowHeight);
        NativeCore.record("ListView.native_createView", ptr, viewType, cell._nativePtr);
        return cell;
    }

    @Implementation
    protected static void native_bindView(long ptr, long cellPtr, int idx) {
        NativeCore.record("ListView.native_bindView", ptr, cellPtr, idx, NativeList.of(ptr).rows.get(idx));
    }

    @Implementation
    protected static int native_getContentWidth(long ptr) {
        final NativeList list = NativeList.of(ptr);
        return list.proxy != null ? list.proxy.mBounds.right : 0;
    }

    @Implementation
    protected static int native_getContentHeight(long ptr) {
        final NativeList list = NativeList.of(ptr);
        return list.rows.size() * list.rowHeight;
    }

    @Implementation
    protected static int native_getItemX(long ptr, int idx) {
        return 0;
    }

    /** A row's top; the core has no row at an index outside the list. */
    @Implementation
    protected static int native_getItemY(long ptr, int idx) {
        final NativeList list = NativeList.of(ptr);
        return java.util.Objects.checkIndex(idx, list.rows.size()) * list.rowHeight;
    }

    @Implementation
    protected static int native_getItemSpanSize(long ptr, int idx) {
        return NativeList.of(ptr).spanSize;
    }

    /** The start padding in the low 32 bits, the end padding in the high ones. */
    @Implementation
    protected static long native_getItemPadding(long ptr, int idx, long cellPtr) {
        final NativeList list = NativeList.of(ptr);
        return ((long) list.paddingEnd << 32) | (list.paddingStart & 0xFFFFFFFFL);
    }

    @Implementation
    protected static boolean native_canDrawHeaders(long ptr) {
        return NativeList.of(ptr).rowsPerSection > 0;
    }

    @Implementation
    protected static int native_getHeaderIndex(long ptr, int row) {
        return row / NativeList.of(ptr).rowsPerSection;
    }

    @Implementation
    protected static ViewProxy<?> native_getHeader(long ptr, int idx) {
        final ViewProxy<?> header = newRowView(NativeList.of(ptr).headerHeight);
        NativeCore.record("ListView.native_getHeader", ptr, idx, header._nativePtr);
        return header;
    }

    /** A section's header sticks to the top while the section is scrolled past. */
    @Implementation
    protected static int native_getHeaderTop(long ptr, int idx, int offsetY) {
        final NativeList list = NativeList.of(ptr);
        return Math.max(idx * list.rowsPerSection * list.rowHeight, offsetY);
    }

    @Implementation
    protected static void native_queueHeader(long ptr, long headerPtr) {
        NativeCore.record("ListView.native_queueHeader", ptr, headerPtr);
    }

    @Implementation
    protected static void native_commitChanges(long ptr, boolean animated) {
        NativeCore.record("ListView.native_commitChanges", ptr, animated);
    }

    @Implementation
    protected static void native_postCommitChanges(long ptr) {
        NativeCore.record("ListView.native_postCommitChanges", ptr);
    }

    @Implementation
    protected static void native_invalidateMeasurement(long ptr) {
        NativeCore.record("ListView.native_invalidateMeasurement", ptr);
    }

    @Implementation
    protected static void native_onCellAppeared(long cellPtr) {
        NativeCore.record("ListView.native_onCellAppeared", cellPtr);
    }

    @Implementation
    protected static void native_onCellDisappeared(long cellPtr) {
        NativeCore.record("ListView.native_onCellDisappeared", cellPtr);
    }

    @Implementation
    protected static void native_onTouchBegan(long ptr, long cellPtr, float x, float y, int idx) {
        NativeCore.record("ListView.native_onTouchBegan", ptr, idx, x, y);
    }

    @Implementation
    protected static void native_onTouchEnded(long ptr, long cellPtr, float x, float y, int idx) {
        NativeCore.record("ListView.native_onTouchEnded", ptr, idx, x, y);
    }

    @Implementation
    protected static void native_onTouchCancelled(long ptr) {
        NativeCore.record("ListView.native_onTouchCancelled", ptr);
    }

    @Implementation
    protected static boolean native_canMoveRow(long ptr, int idx) {
        return idx != NativeList.of(ptr).fixedRow;
    }

    /** A row can't be dropped on the fixed row. */
    @Implementation
    protected static int native_getTargetPositionForMove(long ptr, int from, int to) {
        final NativeList list = NativeList.of(ptr);
        return to == list.fixedRow ? from : to;
    }

    @Implementation
    protected static void native_onRowMoved(long ptr, int from, int to) {
        final NativeList list = NativeList.of(ptr);
        list.rows.add(to, list.rows.remove(from));
        NativeCore.record("ListView.native_onRowMoved", ptr, from, to);
    }

    @Implementation
    protected static void native_onDragBegin(long ptr) {
        NativeCore.record("ListView.native_onDragBegin", ptr);
    }

    @Implementation
    protected static void native_onDragEnd(long ptr) {
        NativeCore.record("ListView.native_onDragEnd", ptr);
    }
}
