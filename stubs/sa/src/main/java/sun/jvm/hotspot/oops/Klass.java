/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.oops.Klass, a loaded
 * class of the stand-in VM, held as plain values (name, JFR trace id with its tag bits, access
 * flags, layout helper: > 0 for instance classes).
 */
package sun.jvm.hotspot.oops;

public class Klass {
    private final Symbol name;
    private final long traceID;
    private final long accessFlags;
    private final int layoutHelper;

    public Klass(Symbol name, long traceID, long accessFlags, int layoutHelper) {
        this.name = name;
        this.traceID = traceID;
        this.accessFlags = accessFlags;
        this.layoutHelper = layoutHelper;
    }

    public long traceID() {
        return traceID;
    }

    public Symbol getName() {
        return name;
    }

    public long getAccessFlags() {
        return accessFlags;
    }

    public int getLayoutHelper() {
        return layoutHelper;
    }
}
