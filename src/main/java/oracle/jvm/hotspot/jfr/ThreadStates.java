/*
 * Defines JVMTI thread-state bit values and a set of combined states, each the sum of those bits.
 * The enum stores the sums as literal ints, so a value changed in one place does not update the
 * other. value() returns the raw combined int for each state.
 */
package oracle.jvm.hotspot.jfr;

public class ThreadStates {
    // JVMTI thread state bits
    private final static int JVMTI_THREAD_STATE_ALIVE = 1;
    private final static int JVMTI_THREAD_STATE_TERMINATED = 2;
    private final static int JVMTI_THREAD_STATE_RUNNABLE = 4;
    private final static int JVMTI_THREAD_STATE_BLOCKED_ON_MONITOR_ENTER = 1024;
    private final static int JVMTI_THREAD_STATE_WAITING = 128;
    private final static int JVMTI_THREAD_STATE_WAITING_INDEFINITELY = 16;
    private final static int JVMTI_THREAD_STATE_WAITING_WITH_TIMEOUT = 32;
    private final static int JVMTI_THREAD_STATE_SLEEPING = 64;
    private final static int JVMTI_THREAD_STATE_IN_OBJECT_WAIT = 256;
    private final static int JVMTI_THREAD_STATE_PARKED = 512;
    private final static int JVMTI_THREAD_STATE_SUSPENDED = 1048576;
    private final static int JVMTI_THREAD_STATE_INTERRUPTED = 2097152;
    private final static int JVMTI_THREAD_STATE_IN_NATIVE = 4194304;
    private final static int JVMTI_THREAD_STATE_VENDOR_1 = 268435456;
    private final static int JVMTI_THREAD_STATE_VENDOR_2 = 536870912;
    private final static int JVMTI_THREAD_STATE_VENDOR_3 = 1073741824;

    // Combined thread state values
    public enum States {

        /**
         * NEW has no bits set, not even ALIVE.
         */
        STATE_NEW (0),
        /**
         * 5 is ALIVE 1 plus RUNNABLE 4.
         */
        STATE_RUNNABLE (5),
        /**
         * 225 is ALIVE 1 + WAITING_WITH_TIMEOUT 32 + SLEEPING 64 + WAITING 128.
         */
        STATE_SLEEPING (225),
        /**
         * 401 is ALIVE 1 + WAITING_INDEFINITELY 16 + WAITING 128 + IN_OBJECT_WAIT 256; the timed
         * form swaps 16 for 32, giving 417.
         */
        STATE_IN_OBJECT_WAIT (401),
        STATE_IN_OBJECT_WAIT_TIMED (417),
        /**
         * 657 is 1 + 16 + 128 + PARKED 512; the timed form uses 32 in place of 16, giving 673.
         */
        STATE_PARKED (657),
        STATE_PARKED_TIMED (673),
        /**
         * 1025 is ALIVE 1 plus BLOCKED_ON_MONITOR_ENTER 1024.
         */
        STATE_BLOCKED_ON_MONITOR_ENTER (1025),
	/**
	 * TERMINATED is the single bit 2, without ALIVE.
	 */
	STATE_TERMINATED (2);

	private final int value;

	States(int val) { value = val; }

	public int value() { return value; } 
    }
}
