/*
 * Stand-in for the HotSpot Serviceability Agent of JDK 7/8: sun.jvm.hotspot.oops.Oop, a Java object
 * of the stand-in VM (here: a class loader), known by its class.
 */
package sun.jvm.hotspot.oops;

public class Oop {
    private final Klass klass;

    public Oop(Klass klass) {
        this.klass = klass;
    }

    public Klass getKlass() {
        return klass;
    }
}
