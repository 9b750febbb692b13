// Stand-in for the app's native core (the library that Application.loadNativeLibrary loads),
// which is not in the repository. This is its state: the native objects that pointers stand for,
// handed out by a counter, and the journal of every callback that reached the native side, in
// order. Each entry is also printed, so a run shows what the native side heard.
package nativecore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeCore {
    private NativeCore() { }

    /** One callback: the native method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            final String a = Arrays.deepToString(args);
            return name + "(" + a.substring(1, a.length() - 1) + ")";
        }
    }

    private static final List<Call> sJournal = new ArrayList<>();
    private static final Map<Long, Object> sObjects = new HashMap<>();
    private static long sNextPointer = 0x1000;

    /** A new pointer for a native object, kept with what it stands for. */
    public static synchronized long newObject(Object object) {
        final long pointer = sNextPointer++;
        sObjects.put(pointer, object);
        return pointer;
    }

    public static synchronized Object object(long pointer) {
        return sObjects.get(pointer);
    }

    public static synchronized void release(long pointer) {
        sObjects.remove(pointer);
    }

    public static void record(String name, Object... args) {
        final Call call = new Call(name, args);
        synchronized (NativeCore.class) {
            sJournal.add(call);
        }
        System.out.println("native: " + call);
    }

    public static synchronized List<Call> journal() {
        return new ArrayList<>(sJournal);
    }

    /** The calls of that name, oldest first. */
    public static synchronized List<Call> calls(String name) {
        final List<Call> calls = new ArrayList<>();
        for (Call call : sJournal)
            if (call.name.equals(name)) calls.add(call);
        return calls;
    }

    /** Whether a call of that name began with these arguments. */
    public static synchronized boolean has(String name, Object... args) {
        return count(name, args) > 0;
    }

    public static synchronized int count(String name, Object... args) {
        int count = 0;
        for (Call call : calls(name))
            if (call.args.length >= args.length && Arrays.equals(Arrays.copyOf(call.args, args.length), args)) count++;
        return count;
    }

    /** The arguments of the latest call of that name. */
    public static synchronized Object[] last(String name) {
        final List<Call> calls = calls(name);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1).args;
    }
}
