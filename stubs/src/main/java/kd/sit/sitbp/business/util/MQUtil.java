// Stand-in for the sibling module's MQ helper: publishes a message to a queue of an app region.
package kd.sit.sitbp.business.util;

import java.util.Map;

import host.Bus;

public class MQUtil {
    private MQUtil() {
    }

    public static void publishMessage(String region, String queue, Map<String, Object> message) {
        Bus.publish(region, queue, message);
    }
}
