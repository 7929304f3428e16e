// Stand-in for the platform's registry of services, adapters, extensions, queues and media (registrations.json).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

public final class Registrations {

    private static JSONObject all;

    private Registrations() {
    }

    /** The named section of registrations.json; empty when the section is absent. */
    public static synchronized JSONObject section(String name) {
        if (all == null) {
            try (InputStream in = Registrations.class.getClassLoader().getResourceAsStream("registrations.json")) {
                all = in == null ? new JSONObject() : JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("registrations.json cannot be read", e);
            }
        }
        JSONObject section = all.getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }
}
