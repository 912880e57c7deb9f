/*
 * Numeric content-type ids that tag sections and values in the recording. The ids fall into two
 * ranges: built-in types 0 through 11, and reserved JVM types 30 through 47. ThreadGroupIDs, for
 * example, writes CONTENT_TYPE_THREADGROUP (31) as its section header. Every field is public
 * static but not final, so the values can be reassigned at run time and are not compile-time
 * constants.
 */
package oracle.jvm.hotspot.jfr;

public class TraceTypes {
    // Content type ids used in the recording

    // Reserved Internal Types 
    public static int CONTENT_TYPE_VMTHREAD        = 30;
    /**
     * This is the tag ThreadGroupIDs.writeThreadGroupEntries writes before the thread-group count.
     */
    public static int CONTENT_TYPE_THREADGROUP     = 31;
    public static int CONTENT_TYPE_METHOD          = 32;
    public static int CONTENT_TYPE_SYMBOL          = 33;
    public static int CONTENT_TYPE_THREADSTATE     = 34;
    public static int CONTENT_TYPE_GCNAME          = 35;
    public static int CONTENT_TYPE_GCCAUSE         = 36;
    public static int CONTENT_TYPE_GCWHEN          = 37;
    public static int CONTENT_TYPE_G1YCTYPE        = 38;
    public static int CONTENT_TYPE_GCTHRESHOLDUPDATER = 39;
    public static int CONTENT_TYPE_REFERENCETYPE   = 40;
    public static int CONTENT_TYPE_METADATATYPE    = 41;
    public static int CONTENT_TYPE_METASPACEOBJTYPE= 42;
    public static int CONTENT_TYPE_NARROWOOPMODE   = 43;
    public static int CONTENT_TYPE_VMOPERATIONTYPE = 44;
    public static int CONTENT_TYPE_COMPILERPHASETYPE = 45;
    public static int CONTENT_TYPE_FLAGVALUEORIGIN = 46;
    public static int CONTENT_TYPE_FRAMETYPE       = 47;
    /**
     * Named as a count, but it holds 48, one past the last JVM id here, FRAMETYPE 47.
     */
    public static int NUM_JVM_CONTENT_TYPES        = 48;

    // Built-in Java Types 
    public static int CONTENT_TYPE_NONE            = 0;
    public static int CONTENT_TYPE_BYTES           = 1;
    public static int CONTENT_TYPE_EPOCHMILLIS     = 2;
    public static int CONTENT_TYPE_MILLIS          = 3;
    public static int CONTENT_TYPE_NANOS           = 4;
    public static int CONTENT_TYPE_TICKS           = 5;
    public static int CONTENT_TYPE_ADDRESS         = 6;
    public static int CONTENT_TYPE_OSTHREAD        = 7;
    public static int CONTENT_TYPE_JAVALANGTHREAD  = 8;
    public static int CONTENT_TYPE_STACKTRACE      = 9;
    public static int CONTENT_TYPE_CLASS           = 10;
    public static int CONTENT_TYPE_PERCENTAGE      = 11;

    // Boundaries of the JVM content type range
    public static int JVM_CONTENT_TYPES_START      =  30;
    /**
     * The range bounds are 30 and 100, so the JVM range reaches past the highest id defined here
     * (47), and the ids from 48 upward carry no name in this class.
     */
    public static int JVM_CONTENT_TYPES_END        =  100;
}
