// Stand-in for the platform's message queue: records every message, delivers bound queues on demand.
package host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.message.HRMessageConsumer;

public final class Bus {
    private static final Log LOG = LogFactory.getLog(Bus.class);
    private static final List<Map<String, Object>> PUBLISHED = new ArrayList<>();
    private static final Deque<Object[]> PENDING = new ArrayDeque<>();
    private static long lastId;

    private Bus() {
    }

    /** Records {app, queue, body}; queues bound in registrations "queues" ("app/queue") are queued for delivery. */
    public static void publish(String app, String queue, Object body) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("app", app);
        m.put("queue", queue);
        m.put("body", body);
        String consumer = Registrations.section("queues").getString(app + "/" + queue);
        synchronized (Bus.class) {
            PUBLISHED.add(m);
            if (consumer != null) {
                PENDING.add(new Object[]{consumer, body});
            }
        }
    }

    /** Delivers queued messages in order (including ones published meanwhile); true if any was delivered. */
    public static boolean deliverPending() {
        boolean any = false;
        for (Object[] next; (next = poll()) != null; any = true) {
            deliver((String) next[0], next[1]);
        }
        return any;
    }

    private static synchronized Object[] poll() {
        return PENDING.poll();
    }

    /** Delivers body to a new instance of the consumer class with a fresh message id; failures are logged. */
    static void deliver(String consumerClass, Object body) {
        String id;
        synchronized (Bus.class) {
            id = "msg-" + (++lastId);
        }
        try {
            HRMessageConsumer c = (HRMessageConsumer) Class.forName(consumerClass).getDeclaredConstructor().newInstance();
            c.consumeMessage(body, id, false, ackedId -> LOG.info("message {} acknowledged", ackedId));
        } catch (Throwable t) {
            LOG.error("consumer " + consumerClass + " failed on message " + id, t);
        }
    }

    public static synchronized List<Map<String, Object>> published() {
        return new ArrayList<>(PUBLISHED);
    }
}
