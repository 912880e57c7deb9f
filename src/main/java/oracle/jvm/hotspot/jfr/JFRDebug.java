package oracle.jvm.hotspot.jfr;

// Enables debug output of the JFR serviceability classes
public class JFRDebug {
    /**
     * Mutable static, so debug output can be switched on at run time.
     */
    public static boolean SA_JFR_DEBUG = false;
}
