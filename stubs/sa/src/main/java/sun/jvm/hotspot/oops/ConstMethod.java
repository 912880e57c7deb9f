/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.oops.ConstMethod, the
 * constant part of a method; only its id number (unique within the class) is kept.
 */
package sun.jvm.hotspot.oops;

public class ConstMethod {
    private final long idNum;

    ConstMethod(long idNum) {
        this.idNum = idNum;
    }

    public long getIdNum() {
        return idNum;
    }
}
