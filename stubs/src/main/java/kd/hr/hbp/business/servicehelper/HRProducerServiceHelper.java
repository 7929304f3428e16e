// Stand-in for the HR base platform's message producer: publishes on host.Bus.
package kd.hr.hbp.business.servicehelper;

import java.util.Map;

import host.Bus;

public class HRProducerServiceHelper {
    public static void publish(String app, String queue, Map<String, Object> body) {
        Bus.publish(app, queue, body);
    }
}
