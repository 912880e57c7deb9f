package oracle.jvm.hotspot.jfr;

import java.util.Observable;
import java.util.Observer;

import sun.jvm.hotspot.debugger.Address;
import sun.jvm.hotspot.runtime.VM;
import sun.jvm.hotspot.runtime.VMObjectFactory;
import sun.jvm.hotspot.types.AddressField;
import sun.jvm.hotspot.types.CIntegerField;
import sun.jvm.hotspot.types.Field;
import sun.jvm.hotspot.types.Type;
import sun.jvm.hotspot.types.TypeDataBase;

/**
 * Static accessors for the target VM's Jfr fields. Each getter reads the target process again on
 * every call.
 */
public class JFR {
  private static AddressField jfrBuffersField;
  private static AddressField jfrRepositoryField;
  private static AddressField jfrEventWriterField;
  private static AddressField jfrProducersField;

  private static Field jfrConstantPoolsField;
  private static Field jfrStackTracesField;

  private static Field jfrStartMillisField;
  private static Field jfrPreviousStartMillisField;
  private static Field jfrStartTicksField;
  private static Field jfrPreviousStartTicksField;

  private static AddressField jfrLocaleField;
  private static CIntegerField jfrLocaleLenField;

  private static Field jfrStartupRecordingField;

  private static CIntegerField jfrTZOffsetField;

  static {
      // Field handles are resolved only after the VM is initialized. Until then they are null, so
      // any getter called earlier fails.
      VM.registerVMInitializedObserver(new Observer() {
              public void update(Observable o, Object data) {
                  initialize(VM.getVM().getTypeDataBase());
              }
          });
  }

  private static synchronized void initialize(TypeDataBase db) {
      Type type = db.lookupType("Jfr");

      jfrBuffersField = type.getAddressField("_jfr_buffers");
      jfrRepositoryField = type.getAddressField("_jfr_repository");
      jfrEventWriterField = type.getAddressField("_jfr_event_writer");
      jfrProducersField = type.getAddressField("_jfr_producers");
      jfrLocaleField = type.getAddressField("_jfr_locale");

      jfrConstantPoolsField = type.getField("_java_constant_pools");
      jfrStackTracesField = type.getField("_jfr_stacktraces");

      jfrStartMillisField = type.getField("_jfr_start_millis");
      jfrPreviousStartMillisField = type.getField("_jfr_start_millis_prev");
      jfrStartTicksField = type.getField("_jfr_start_ticks");
      jfrPreviousStartTicksField = type.getField("_jfr_start_ticks_prev");

      jfrLocaleLenField = type.getCIntegerField("_jfr_locale_len");

      jfrStartupRecordingField = type.getField("_jfr_startup_recording");

      jfrTZOffsetField = type.getCIntegerField("_jfr_tz_offset");
  }

  public static JFRBuffers getJFRBuffers() {
      return (JFRBuffers)VMObjectFactory.newObject(JFRBuffers.class, jfrBuffersField.getValue());
  }

  public static JFRRepository getJFRRepository() {
      return (JFRRepository)VMObjectFactory.newObject(JFRRepository.class, jfrRepositoryField.getValue());
  }

  public static JFREventWriter getJFREventWriter() {
      return (JFREventWriter)VMObjectFactory.newObject(JFREventWriter.class, jfrEventWriterField.getValue());
  }

  public static JavaConstantPools getJFRConstantPools() {
      // Constant pools and stack traces are embedded statics. The wrapped address is the field's
      // own address, not a pointer value read from it.
      return (JavaConstantPools)VMObjectFactory.newObject(JavaConstantPools.class, jfrConstantPoolsField.getStaticFieldAddress());
  }

  public static JFRProducers getJFRProducers() {
      return (JFRProducers)VMObjectFactory.newObject(JFRProducers.class, jfrProducersField.getValue());
  }

  public static JFRStackTraceRepository getJFRStackTraces() {
      return (JFRStackTraceRepository)VMObjectFactory.newObject(JFRStackTraceRepository.class, 
                                                                jfrStackTracesField.getStaticFieldAddress());
  }

  public static long getLocaleLen() {
      return jfrLocaleLenField.getValue();
  }

  /**
   * Copies _jfr_locale_len raw bytes, with no decoding and no terminator check. The length is
   * narrowed to int for the array size.
   */
  public static byte[] getLocale() {
      long len = getLocaleLen();
      Address jfrLocaleAddress = jfrLocaleField.getValue();
      byte[] locale = new byte[(int)len];
      for (int i = 0; i < len; i++) {
          locale[i] = jfrLocaleAddress.getJByteAt(i);
      }

      return locale;
  }

  /**
   * Start and previous start times come as pairs, one in milliseconds and one in ticks.
   */
  public static long getStartMillis() {
      return jfrStartMillisField.getJLong();
  }

  public static long getPreviousStartMillis() {
      return jfrPreviousStartMillisField.getJLong();
  }

  public static long getStartTicks() {
      return jfrStartTicksField.getJLong();
  }

  public static long getPreviousStartTicks() {
      return jfrPreviousStartTicksField.getJLong();
  }

  /**
   * The C integer offset is narrowed to int.
   */
  public static int getTZOffset() {
      return (int)jfrTZOffsetField.getValue();
  }
}
