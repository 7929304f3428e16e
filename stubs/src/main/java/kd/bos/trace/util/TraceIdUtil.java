// Stand-in for the platform's trace id generator: unique 16-digit hex ids, sequential within a run.
package kd.bos.trace.util;

import java.util.concurrent.atomic.AtomicLong;

public class TraceIdUtil {
    private static final AtomicLong SEQ = new AtomicLong();

    public static String createTraceIdString() {
        return String.format("%016x", SEQ.incrementAndGet());
    }
}
