// Stand-in for the sibling module's timing logger: start/end pairs log the elapsed milliseconds.
package kd.sit.sitbp.common.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;

public class EffectLogger {
    private final String name;
    private final String key;
    private final Log log;
    private final Map<String, Long> starts = new ConcurrentHashMap<>();

    public EffectLogger(String name, String key, Log log) {
        this.name = name;
        this.key = key;
        this.log = log;
    }

    public void start(String section) {
        starts.put(section, System.currentTimeMillis());
    }

    public void end(String section) {
        Long begin = starts.remove(section);
        if (begin != null) {
            log.info("{}-{} {} cost {} ms", name, key, section, System.currentTimeMillis() - begin);
        }
    }

    public void log(String msg) {
        log.info("{}-{} {}", name, key, msg);
    }

    public void error(String msg, Throwable e) {
        log.error(name + "-" + key + " " + msg, e);
    }
}
