/*
 * Runs the cancel and terminate flows through HostRunner on the data left by one local-calculation
 * run made before all tests. It then reads the published queue messages and the changed rows from
 * the map each run returns. The inputs come from two JSON resources, and each test runs named
 * entries of the second one.
 */
package kd.sit.sitcs.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import host.HostRunner;
import kd.bos.entity.cache.AppCache;

/** Cancel (message and call) and terminate on the data of the local-calculation scenario's calculate (K1..K3). */
class TaxCalCancelTerminateTest {
    /**
     * Named scenario definitions, loaded once, after the calculation has run.
     */
    private static JSONObject scenarios;

    @BeforeAll
    static void calculate() throws Exception {
        // The calculation's output map is discarded; only the data it leaves behind is used.
        HostRunner.run(load("taxcal-local"));
        scenarios = load("taxcal-cancel-terminate");
    }

    private static JSONObject load(String name) throws Exception {
        try (InputStream in = TaxCalCancelTerminateTest.class.getResourceAsStream("/scenarios/" + name + ".json")) {
            return JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> run(String name) throws Exception {
        return HostRunner.run(scenarios.getJSONObject(name));
    }

    /** Body of the message published to the queue. */
    private static Map<String, Object> published(Map<String, Object> out, String queue) {
        // Returns the first message sent to the queue; a later message to the same queue is never
        // looked at.
        for (Object m : (List<?>) out.get("published")) {
            if (queue.equals(((Map<?, ?>) m).get("queue"))) {
                return (Map<String, Object>) ((Map<?, ?>) m).get("body");
            }
        }
        throw new AssertionError("nothing published to " + queue);
    }

    /** "srcDataKey:success:status" of each reply item. */
    private static String reply(Map<String, Object> out) {
        // Builds text such as "K5:true:3,K9:false:0" in the reply's item order. A missing field
        // prints as null.
        return ((List<?>) published(out, "kd.swc.hscs.aftertaxcal_queue").get("data")).stream()
            .map(i -> ((Map<?, ?>) i).get("srcDataKey") + ":" + ((Map<?, ?>) i).get("success") + ":" + ((Map<?, ?>) i).get("status"))
            .collect(Collectors.joining(","));
    }

    /** The field of the changed rows of the entity whose match field has the value. */
    private static String changed(Map<String, Object> out, String entity, String match, Object value, String field) {
        // Values are compared through String.valueOf, so a Long such as 3001L matches a stored
        // number with the same digits. Several matching rows are joined with commas, and no match
        // gives an empty string.
        return ((List<?>) ((Map<?, ?>) out.get("changed")).get(entity)).stream().map(r -> (Map<?, ?>) r)
            .filter(r -> String.valueOf(value).equals(String.valueOf(r.get(match))))
            .map(r -> String.valueOf(r.get(field))).collect(Collectors.joining(","));
    }

    @Test
    void cancelMessageDropsTheLatestPushAndRecalculatesThePersonFromTheRest() throws Exception {
        // K5 is pushed after K1 for the same file, so K5 becomes the latest push of that file.
        run("push"); // a second push K5 (201 = 3000) for the file of K1 (201 = 12000)
        Map<String, Object> out = run("cancel");
        assertEquals("K1:false:0", reply(out)); // out of push order: its data stays
        // A refused cancel writes no raw data rows at all.
        assertNull(((Map<?, ?>) out.get("changed")).get("itc_taxrawdatabasic"));
        // Each key in one cancel is answered on its own, so K9's failure does not stop K5 from
        // being cancelled.
        out = run("cancelLatest");
        assertEquals("K5:true:3,K9:false:0", reply(out)); // K9 has no raw data
        // The recalculation of file 3001, carrying key K5, is sent to the taxcal queue.
        assertEquals("{501=[3001:K5]}", String.valueOf(published(out, "kd.sit.sitcs.taxcal_queue").get("data")));
        // marked D / TO_DEL, then abandoned by the recalculation from K1 alone: max(12000 - 5000, 0)
        assertEquals("E", changed(out, "itc_taxrawdatabasic", "rawdatakey", "K5", "status"));
        assertEquals("5", changed(out, "itc_taxrawdata", "taxfile", 3001L, "bizstatus"));
        // compareTo ignores scale, so a stored 7000.00 equals 7000.
        assertEquals(0, new BigDecimal(changed(out, "itc_accresult", "taxfile", 3001L, "resultvalue")).compareTo(new BigDecimal(7000)));
    }

    @Test
    void cancelMessageOfKeyWithoutRawDataFailsIt() throws Exception {
        assertEquals("K9:false:0", reply(run("cancelUnknown")));
    }

    @Test
    void cancelCalculateRollsBackMatchedKeysAndFailsTheOthers() throws Exception {
        // The cancel is called directly rather than sent as a message, so its answer is in the
        // result entry and not in a published reply.
        Map<String, Object> out = run("cancelCalculate");
        Map<?, ?> result = (Map<?, ?>) out.get("result");
        String items = ((List<?>) result.get("data")).stream().map(i -> ((Map<?, ?>) i).get("srcDataKey") + ":"
            + ((Map<?, ?>) i).get("success") + ":" + ((Map<?, ?>) i).get("status")).collect(Collectors.joining(","));
        // The matched K2 is rolled back with a null status. The unmatched K9 fails with status 20,
        // unlike the 0 used in the message path.
        assertEquals("K2:true:null,K9:false:20", items);
        assertEquals("E", changed(out, "itc_taxrawdatabasic", "rawdatakey", "K2", "status"));
    }

    @Test
    void terminateFailFastEndsTheReportAndMarksTheData() throws Exception {
        // K6 is no longer the latest push of its file (K7 is): the whole request fails, nothing is terminated
        Map<String, Object> out = run("terminateOutOfOrder");
        // The first reply item is read only to check its message text, which is trimmed before
        // comparing.
        Map<?, ?> item = (Map<?, ?>) ((List<?>) published(out, "kd.swc.hscs.aftertaxcal_queue").get("data")).get(0);
        assertEquals("K6:false:0", reply(out));
        assertEquals("未按推送个税顺序进行计算回滚。", String.valueOf(item.get("message")).trim());
        // No entity shows up in changed at all, so the failed request wrote nothing.
        assertTrue(((Map<?, ?>) out.get("changed")).isEmpty());
        out = run("terminate");
        // With K3, which was not superseded by a later push, the terminate succeeds with status 3.
        assertEquals("K3:true:3", reply(out));
        assertEquals("E", changed(out, "itc_taxcalreport", "operatekey", "OP-202611-1", "status"));
        // Terminating the report also sets the AppCache entry keyed by the operate key plus
        // "Terminate" to "1".
        assertEquals("1", AppCache.get("sitcs").get("OP-202611-1Terminate", String.class));
        // Terminate marks the raw data D, where the cancel paths end with E.
        assertEquals("D", changed(out, "itc_taxrawdatabasic", "rawdatakey", "K3", "status"));
    }

    @Test
    void terminateWithoutDataStillReplies() throws Exception {
        Map<String, Object> body = published(run("terminateNoData"), "kd.swc.hscs.aftertaxcal_queue");
        // Even with nothing to terminate, a reply is published with success true and an empty data
        // list.
        assertEquals(true, body.get("success"));
        assertTrue(((List<?>) body.get("data")).isEmpty());
    }
}
