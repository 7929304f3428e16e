/*
 * Checks social insurance base calculation. The @BeforeAll run delivers the basecal.json message
 * once and keeps the parsed scenario and output in static fields shared by the tests. Two tests
 * read the saved details of that run. One replays the message without requested types. One calls
 * BaseCalMultiThreadService.cal directly in sync mode and checks that the store gained no detail
 * rows. The bases helper turns a detail's entries into "employee/company" strings per welfare
 * type.
 */
package kd.sit.sitcs.business.sinsur.basecal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import host.HostRunner;
import host.Store;

class BaseCalMultiThreadServiceTest {
    /**
     * Ids of the two welfare types the rule covers: pension and medical.
     */
    private static final long PENSION = 3100000001L, MEDICAL = 3100000002L;
    private static JSONObject scenario;
    private static Map<String, Object> out;

    @BeforeAll
    static void runJob() throws Exception {
        try (InputStream in = BaseCalMultiThreadServiceTest.class.getResourceAsStream("/scenarios/basecal.json")) {
            scenario = JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        }
        out = HostRunner.run(scenario);
    }

    /** Saved details of one run by file id. */
    private static Map<Long, Map<String, Object>> details(Map<String, Object> run) {
        Map<Long, Map<String, Object>> byFile = new HashMap<>();
        // Keys details by insurance file; a second row for the same file would replace the first.
        for (Object row : (List<?>) ((Map<?, ?>) run.get("created")).get("hcsi_basecaldet")) {
            byFile.put((Long) ((Map<?, ?>) row).get("sinsurfile"), (Map<String, Object>) row);
        }
        return byFile;
    }

    /** Welfare type -> "employee base/company base". */
    private static Map<Long, String> bases(Map<String, Object> detail) {
        Map<Long, String> bases = new TreeMap<>();
        for (Object e : (List<?>) detail.get("entryentity")) {
            Map<?, ?> entry = (Map<?, ?>) e;
            // Example: employee 12000.00 and company 12600.00 give "12000/12600".
            bases.put((Long) entry.get("welfaretype"), plain(entry.get("paybaseofemployee")) + "/" + plain(entry.get("paybaseofcompany")));
        }
        return bases;
    }

    private static String plain(Object v) {
        // stripTrailingZeros makes 12000.00 and 12000 print the same; toPlainString keeps "1.2E+4"
        // from appearing.
        return ((BigDecimal) v).stripTrailingZeros().toPlainString();
    }

    @Test
    void messageSavesOneDetailPerFileAndCountsTheRecord() {
        Map<Long, Map<String, Object>> details = details(out);
        // One detail row for each of the three files, including the failing one.
        assertEquals(3, details.size());
        Map<String, Object> first = details.get(3600000001L);
        // "2" marks a calculated detail and "1" a failed one (see the third file).
        assertEquals("2", first.get("calculstatus"));
        assertEquals(3700000001L, first.get("basecalrec"));
        assertEquals(3400000012L, first.get("basecalrule"));
        assertEquals("{" + PENSION + "=12000/12600, " + MEDICAL + "=6000/6200}", bases(first).toString());
        assertEquals("{" + PENSION + "=30000/47250, " + MEDICAL + "=7000/11500}", bases(details.get(3600000002L)).toString());
        Map<?, ?> record = (Map<?, ?>) ((List<?>) ((Map<?, ?>) out.get("changed")).get("hcsi_basecalrec")).get(0);
        // Two calculated files and one failure are counted on the record.
        assertEquals(2, record.get("successcount"));
        assertEquals(1, record.get("failcount"));
    }

    @Test
    void fileWithoutFetchedInputFailsWithItsReason() {
        Map<String, Object> third = details(out).get(3600000003L);
        assertEquals("1", third.get("calculstatus"));
        // The third file lacks its fetched medical base input, so it fails with that reason and
        // keeps zero bases.
        assertTrue(((String) third.get("failreason")).contains("Current medical base"), (String) third.get("failreason"));
        assertEquals("{" + PENSION + "=0/0, " + MEDICAL + "=0/0}", bases(third).toString());
    }

    @Test
    void noRequestedTypeCalculatesEveryTypeOfTheRule() throws Exception {
        // clone copies the top-level map, so removing sinsurtypeIds from the copy leaves the
        // shared scenario's body untouched.
        JSONObject message = (JSONObject) scenario.getJSONObject("message").clone();
        JSONObject body = (JSONObject) message.getJSONObject("body").clone();
        body.remove("sinsurtypeIds");
        message.put("body", body);
        // The replay carries only the message and works on the rows already stored.
        JSONObject again = new JSONObject();
        again.put("message", message);
        Map<Long, Map<String, Object>> details = details(HostRunner.run(again));
        assertEquals("2", details.get(3600000002L).get("calculstatus"));
        // Without requested types every type of the rule is still calculated, giving the same
        // bases as before.
        assertEquals("{" + PENSION + "=30000/47250, " + MEDICAL + "=7000/11500}", bases(details.get(3600000002L)).toString());
    }

    @Test
    void syncCallReturnsTheBasesAndSavesNothing() {
        // Row count before the sync call, compared after it.
        int saved = Store.snapshot().get("hcsi_basecaldet").size();
        Map<String, Object> params = new HashMap<>();
        params.put("fileIds", Arrays.asList(3600000001L, 3600000002L, 3600000003L));
        params.put("welfarepayerId", 3500000001L);
        params.put("sinsurtypeIds", Arrays.asList(PENSION, MEDICAL));
        params.put("isSync", true);
        params.put("startDate", new Date(1719792000000L));
        // Builds the service from the parameter map. In sync mode cal answers ruleId, errMsg (JSON
        // keyed by file id) and data nested as file, welfare type, then 1 for the employee base
        // and 2 for the company base.
        Map<String, Object> result = new BaseCalMultiThreadService(params).cal();
        assertEquals(3400000012L, result.get("ruleId"));
        assertTrue(JSON.parseObject((String) result.get("errMsg")).getString("3600000003").contains("Current medical base"));
        Map<Long, Map<Long, Map<Long, BigDecimal>>> data = (Map<Long, Map<Long, Map<Long, BigDecimal>>>) result.get("data");
        // Example: file 2's pension base 30000 appears as the employee base (key 1), matching
        // "30000/47250" in the saved details.
        assertEquals(0, new BigDecimal("30000").compareTo(data.get(3600000002L).get(PENSION).get(1L)));
        assertEquals(0, new BigDecimal("11500").compareTo(data.get(3600000002L).get(MEDICAL).get(2L)));
        // The failed file has no calculated types.
        assertTrue(data.get(3600000003L).isEmpty());
        assertEquals(saved, Store.snapshot().get("hcsi_basecaldet").size());
    }
}
