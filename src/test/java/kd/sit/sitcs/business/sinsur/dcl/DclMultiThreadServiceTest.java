/*
 * Checks social insurance declarations run from a BatchSocialDclConsumer message for each modify
 * type (A increase, B decrease, C adjust base, D modify), then the two-batch update flow, a
 * failing worker and lock contention. scenario renames the record id and cache region on each
 * call, so runs never share a record or region. Rows of earlier runs stay in the store. dto points
 * into the cached task data, and tests change it before running. created reduces the declaration
 * rows to "types | items" per file for string comparison.
 */
package kd.sit.sitcs.business.sinsur.dcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.HostRunner;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;

/** Declaration details from the BatchSocialDclConsumer message to the hcsi_dclperson rows and the record. */
class DclMultiThreadServiceTest {
    private static int runs;
    private static JSONObject dto;

    /** The scenario with a record id and cache region of its own (rows of earlier runs stay in the store). */
    private static JSONObject scenario(String modifyType, String insurTypes) throws Exception {
        // runs counts scenario builds across all tests, giving each build its own number whatever
        // the test order.
        runs++;
        String text = new String(Files.readAllBytes(Paths.get(DclMultiThreadServiceTest.class
                .getResource("/scenarios/sinsur-dcl.json").toURI())), StandardCharsets.UTF_8);
        // Both renames are plain text replaces before parsing. Example: on the third build the
        // record id becomes 7000000002 and the region dcl-ck3.
        JSONObject s = JSON.parseObject(text.replace("5000000002", (4 + runs) + "000000002").replace("dcl-ck1", "dcl-ck" + runs));
        // dto is the object inside s, not a copy, so setting its fields (here and in the
        // last-batch test) changes what the run reads.
        dto = s.getJSONObject("cache").getJSONObject("dcl-ck" + runs).getJSONObject((4 + runs) + "000000002").getJSONObject("value");
        dto.put("modifyType", modifyType);
        dto.put("insurTypes", JSON.parseArray(insurTypes));
        return s;
    }

    /** Created declaration rows by file: "types | items", e.g. "11A,12A | 101=5000,102=5000". */
    private static Map<Long, String> created(Map<String, Object> out) {
        // A run that created no declaration rows yields an empty map.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) out.get("created"))
                .getOrDefault("hcsi_dclperson", Collections.emptyList());
        Map<Long, String> byFile = new TreeMap<>();
        for (Map<String, Object> row : rows) {
            // Every created declaration row must have status C.
            assertEquals("C", row.get("dclstatus"));
            // Types join with no separator: insurtype 11 with property A gives "11A".
            byFile.put((Long) row.get("sinsurfile"), join(row, "entryentitytype", "insurtype", "", "insurtypeprop")
                    + " | " + join(row, "entryentityitem", "insuranceitem", "=", "numvalue"));
        }
        return byFile;
    }

    private static String join(Map<String, Object> row, String entry, String key, String sep, String value) {
        return ((List<Map<String, Object>>) row.get(entry)).stream().map(e -> e.get(key) + sep + e.get(value))
                .collect(Collectors.joining(","));
    }

    @Test
    void increaseDeclaresFilesNewlyInsuredInThePeriod() throws Exception {
        Map<Long, String> rows = created(HostRunner.run(scenario("A", "[11,12]")));
        // Increase on both types: file 1001 gets types 11 and 12 with four items, file 1006 only
        // type 11.
        assertEquals("{1001=11A,12A | 101=5000,102=5000,111=5000,112=5000, 1006=11A | 101=4500,102=4500}", rows.toString());
        // one declared type: a file normal in both periods counts when that type's base starts in the period
        assertEquals(Arrays.asList(1001L, 1007L), Arrays.asList(created(HostRunner.run(scenario("A", "[12]"))).keySet().toArray()));
    }

    @Test
    void decreaseDeclaresFilesSealedNowAndInsuredBefore() throws Exception {
        // Decrease: only file 1003 with type 11.
        assertEquals("{1003=11A | 101=3000,102=3000}", created(HostRunner.run(scenario("B", "[11,12]"))).toString());
    }

    @Test
    void adjustBaseDeclaresTypesWhoseBaseChangedFromLastPeriodOrFromTheIncrease() throws Exception {
        // Adjust base: files 1004 and 1006, both with type property B.
        assertEquals("{1004=11B | 101=6000,102=6000,111=5000,112=5000, 1006=11B | 101=4500,102=4500}",
                created(HostRunner.run(scenario("C", "[11,12]"))).toString());
        // With type 12 alone no file's base changed.
        assertEquals("{}", created(HostRunner.run(scenario("C", "[12]"))).toString());
    }

    @Test
    void modifyDeclaresFilesWhoseVersionChangedThePayer() throws Exception {
        Map<String, Object> out = HostRunner.run(scenario("D", "[11,12]"));
        // Modify: file 1005 with property C.
        assertEquals("{1005=11C | 101=4500,102=4500}", created(out).toString());
        // The row points at the file's new version 21005.
        assertEquals(21005L, ((List<Map<String, Object>>) ((Map<String, Object>) out.get("created")).get("hcsi_dclperson")).get(0).get("sinsurfilev"));
    }

    @Test
    void lastBatchFinishesTheRecord() throws Exception {
        JSONObject s = scenario("A", "[11,12]");
        String region = "dcl-ck" + runs;
        JSONObject cache = s.getJSONObject("cache").getJSONObject(region);
        // update mode is turned on for this record.
        dto.put("update", true);
        // batch-1 holds files 1001 to 1003 and batch-2 files 1004 to 1007.
        cache.getJSONObject("batch-1").put("value", Arrays.asList(1001, 1002, 1003));
        // The type markers make the cached value come back as an ArrayList of Long.
        cache.put("batch-2", JSON.parseObject("{'@class':'java.util.ArrayList','@elem':'java.lang.Long','@base64':true,'value':[1004,1005,1006,1007]}"));
        // an earlier draft of file 1001 in this record is overwritten in update mode, not duplicated
        s.getJSONObject("data").getJSONArray("hcsi_dclperson").add(JSON.parseObject("{id:7202,dclrecord:" + (runs + 4)
                + "000000002,sinsurfile:1001,sinsurfilev:11001,sinsurperiod:202,dclstatus:'C',entryentityitem:[{insuranceitem:101,numvalue:'4000'}]}"));
        // First run: batch-1 only rewrites draft 7202 in place, so nothing is created or deleted
        // and only one entity is changed.
        Map<String, Object> first = HostRunner.run(s);
        assertEquals(Collections.emptyMap(), first.get("created"));
        assertEquals(Collections.emptyMap(), first.get("deleted"));
        Map<String, Object> draft = ((List<Map<String, Object>>) ((Map<String, Object>) first.get("changed")).get("hcsi_dclperson")).get(0);
        assertEquals("101=5000,102=5000,111=5000,112=5000", join(draft, "entryentityitem", "insuranceitem", "=", "numvalue"));
        assertEquals(1, ((Map<?, ?>) first.get("changed")).size());

        // The body now names batch-2. The follow-up run has only the message and works on the
        // stored rows and cache from the first run.
        JSONObject message = s.getJSONObject("message");
        message.getJSONObject("body").put("batchId", "batch-2");
        Map<String, Object> last = HostRunner.run(new JSONObject(Collections.singletonMap("message", message)));
        Map<String, Object> record = ((List<Map<String, Object>>) ((Map<String, Object>) last.get("changed")).get("hcsi_dclrecord")).get(0);
        // Finishing the last batch sets the record to B with three persons and includes item 102.
        assertEquals("B", record.get("dclstatus"));
        assertEquals(3, record.get("personcount"));
        assertTrue(record.get("mulinsuranceitem").toString().contains("fbasedataid=102"));
        Map<String, List<Map<String, Object>>> deleted = (Map<String, List<Map<String, Object>>>) last.get("deleted");
        // Row 7201 of the scenario data is deleted, and the record's mutex 9901 is released.
        assertEquals(7201L, deleted.get("hcsi_dclperson").get(0).get("id"));
        assertEquals(9901L, deleted.get("bos_datamutex").get(0).get("id"));
        // Progress is stored in the record's region under "DclRecordProgress_" + region: 3 + 4 = 7
        // files counted over both batches, status 2.
        CalTaskProgressInfoDTO progress = AppCache.get(region).get("DclRecordProgress_" + region, CalTaskProgressInfoDTO.class);
        assertEquals(7, progress.getSuccess());
        assertEquals(2, progress.getStatus());
    }

    @Test
    void failingWorkerDoesNotKeepTheCallerWaiting() throws Exception {
        // A null modify type makes the worker fail. The run must still come back within 30
        // seconds, with nothing created.
        JSONObject s = scenario(null, "[11,12]");
        assertEquals(Collections.emptyMap(), assertTimeoutPreemptively(Duration.ofSeconds(30), () -> HostRunner.run(s)).get("created"));
    }

    @Test
    void batchWaitsForTheRecordLockHeldByAnotherBatch() throws Exception {
        JSONObject s = scenario("A", "[11,12]");
        // The test takes the record lock itself under the name the batch uses,
        // "_updateDclPersonProcess_" + region.
        DLock other = DLock.create("_updateDclPersonProcess_dcl-ck" + runs);
        assertTrue(other.tryLock());
        // The run starts on another thread so the test can release the lock while it waits; the
        // checked exception is rethrown unchecked.
        CompletableFuture<Map<String, Object>> run = CompletableFuture.supplyAsync(() -> {
            try {
                return HostRunner.run(s);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Holds the lock for seven seconds before releasing it.
        Thread.sleep(7000);
        other.unlock();
        // get() blocks until the run has finished; its deletion of mutex 9901 shows it went on
        // after the lock was freed.
        Map<String, List<Map<String, Object>>> deleted = (Map<String, List<Map<String, Object>>>) run.get().get("deleted");
        assertEquals(9901L, deleted.get("bos_datamutex").get(0).get("id"));
    }
}
