// Stand-in for the app's native core: a native list, as the core keeps one behind a list pointer.
// Its rows are the list's data; each row is a cell of rowHeight, sections of rowsPerSection rows
// get a header, and the core decides span sizes, paddings and which rows move.
package nativecore;

import com.evdavia.mwl.ui.ListViewProxy;

import java.util.ArrayList;
import java.util.List;

public final class NativeList {
    public final long pointer;
    public ListViewProxy proxy;
    public final List<String> rows = new ArrayList<>();
    public int rowHeight = 40;
    public int rowsPerSection;
    public int headerHeight = 20;
    public int spanSize = 1;
    public int paddingStart;
    public int paddingEnd;
    public int fixedRow = -1;

    private NativeList() {
        pointer = NativeCore.newObject(this);
    }

    public static NativeList create(String... rows) {
        final NativeList list = new NativeList();
        list.rows.addAll(java.util.Arrays.asList(rows));
        return list;
    }

    public static NativeList of(long pointer) {
        return (NativeList) NativeCore.object(pointer);
    }

    public ListViewProxy bind(ListViewProxy proxy) {
        this.proxy = proxy;
        return proxy;
    }
}
