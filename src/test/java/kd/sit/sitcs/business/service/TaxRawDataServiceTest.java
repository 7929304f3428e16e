/*
 * Queries and updates the raw tax data that one local calculation left behind, through
 * TaxCalService calls. The @BeforeAll run saves that data once, and each test then sends a
 * call-only scenario against the saved rows. The call helper fixes country 1001 and srcType "1",
 * so tests pass only their own request fields. updateSrcDataStatus changes srcstatus on K1 and K2,
 * which the other tests do not read back.
 */
package kd.sit.sitcs.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.HostRunner;

/**
 * Raw tax data status, values and status update, and tax file matching, called on TaxCalService on the
 * raw data a local calculation wrote (K1-K3 calculated, K4 failed before calculation).
 */
class TaxRawDataServiceTest {

    @BeforeAll
    static void calculate() throws Exception {
        HostRunner.run(JSON.parseObject(new String(Files.readAllBytes(Paths.get(TaxRawDataServiceTest.class
                .getResource("/scenarios/taxcal-local.json").toURI())), StandardCharsets.UTF_8)));
    }

    /** Calls the method with the request (country and srcType added); returns {result, changed, ...}. */
    private static Map<String, Object> call(String method, String request) throws Exception {
        // request is spliced in as raw JSON members. It must not start with a comma and must be
        // valid JSON on its own.
        return HostRunner.run(JSON.parseObject("{\"call\": {\"service\": \"TaxCalService\", \"method\": \"" + method
                + "\", \"args\": [{\"country\": 1001, \"srcType\": \"1\", " + request + "}]}}"));
    }

    private static Map<String, Object> result(Map<String, Object> out) {
        return (Map<String, Object>) out.get("result");
    }

    @Test
    void getDataStatusAnswersTheBizStatusAndBackForKeysWithoutRawData() throws Exception {
        // K1 and K3 were calculated and answer 2. K4 failed before calculation and answers 6.
        Map<String, Object> res = result(call("getDataStatus", "\"payDate\": \"2026-11-15\", \"data\": [\"K1\", \"K3\", \"K4\"]"));
        Map<String, Object> status = new TreeMap<>();
        ((Map<String, Map<String, Object>>) res.get("data")).forEach((k, v) -> status.put(k, v.get("dataStatus")));
        assertEquals("{K1=2, K3=2, K4=6}", status.toString());
    }

    @Test
    void getDataValueAnswersCurrencyAndTheCalculatedReturnItems() throws Exception {
        // Asks for K1 only; data is a list with one entry per key.
        Map<String, Object> res = result(call("getDataValue", "\"payDate\": \"2026-11-15\", \"data\": [\"K1\"]"));
        Map<String, Object> k1 = ((List<Map<String, Object>>) res.get("data")).get(0);
        StringBuilder items = new StringBuilder(k1.get("currency") + ":");
        for (Map<String, Object> item : (List<Map<String, Object>>) k1.get("items")) {
            items.append(' ').append(item.get("taxCategoryId")).append('/').append(item.get("taxItemId")).append('=').append(item.get("itemValue"));
        }
        // Currency id 1, then items 202 and 203 of category 100; the posted item 201 is not among
        // the returned items.
        assertEquals("1: 100/202=7000.00 100/203=210.00", items.toString());
    }

    @Test
    void updateSrcDataStatusSavesTheSourceStatusOnTheRawDataBasics() throws Exception {
        // Status "1" for K1 and K2 changes both raw data basic rows.
        List<Map<String, Object>> rows = changed(call("updateSrcDataStatus", "\"status\": \"1\", \"data\": [\"K1\", \"K2\"]"));
        Map<Object, Object> srcStatus = new TreeMap<>();
        rows.forEach(r -> srcStatus.put(r.get("rawdatakey"), r.get("srcstatus")));
        assertEquals("{K1=1, K2=1}", srcStatus.toString());
        // Each updated row also gets its task fetch date.
        assertNotNull(rows.get(0).get("caltaskgetdate"));
        // status "0" changes only rows of tax-import tasks; these are of a local-calculation task
        assertNull(changed(call("updateSrcDataStatus", "\"status\": \"0\", \"data\": [\"K1\"]")));
    }

    @Test
    void matchCalTaxFilesAnswersEachRowsFileOrAFailure() throws Exception {
        // K9 points at file 3999, which does not exist.
        Map<String, Object> res = result(call("matchCalTaxFiles",
                "\"data\": [{\"srcDataKey\": \"K1\", \"taxFile\": 3001}, {\"srcDataKey\": \"K9\", \"taxFile\": 3999}]"));
        List<Map<String, Object>> data = (List<Map<String, Object>>) res.get("data");
        // A matched row is answered with the file's number, its unit 30 and its organisation 40.
        assertEquals("3001 F3001 30 40", data.get(0).get("taxFile") + " " + data.get(0).get("taxFileNumber") + " "
                + data.get(0).get("taxUnit") + " " + data.get(0).get("taxOrg"));
        // The unmatched row keeps its key and is marked failed with the expected message.
        assertEquals("K9 false 个税档案ID无效。", data.get(1).get("srcDataKey") + " " + data.get(1).get("success") + " " + data.get(1).get("message"));
    }

    private static List<Map<String, Object>> changed(Map<String, Object> out) {
        // Gives null, not an empty list, when the run changed no raw data basic row; the
        // assertNull above relies on this.
        return (List<Map<String, Object>>) ((Map<String, Object>) out.get("changed")).get("itc_taxrawdatabasic");
    }
}
