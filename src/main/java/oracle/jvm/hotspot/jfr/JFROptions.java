package oracle.jvm.hotspot.jfr;

/**
 * Major and minor format version numbers, held as mutable statics.
 */
public class JFROptions {
    public static short JFR_VERSION_MAJOR = 0;
    public static short JFR_VERSION_MINOR = 9;
}
