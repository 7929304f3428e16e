// Stand-in for the platform's message acknowledger handed to consumers.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
