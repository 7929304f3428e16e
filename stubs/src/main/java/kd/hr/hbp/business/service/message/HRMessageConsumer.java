// Stand-in for the HR base platform's message consumer base class (host.Bus delivers to it).
package kd.hr.hbp.business.service.message;

import kd.bos.mq.MessageAcker;

public abstract class HRMessageConsumer {
    public abstract void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
