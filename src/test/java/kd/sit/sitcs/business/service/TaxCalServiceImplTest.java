/*
 * Drives TaxCalService through HostRunner on a tax-calculation scenario and asserts on what a run
 * hands back: the call's "result", the rows listed per entity under "created", "changed" and
 * "deleted", and any "published" messages. scenario re-reads the scenario file on each call, so
 * every test edits its own copy. call then turns the scenario's message body into the single
 * argument of a direct service call, optionally with generated data rows. rows and items flatten
 * the output into sorted strings, so expectations can be compared with toString. The
 * releaseOpResource test needs two runs in order, because its second run brings no data and counts
 * what the first one saved.
 */
package kd.sit.sitcs.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostRunner;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * Tax-import tasks (message path), TaxCalService.calculate with and without pre-validation, taxCalValid and
 * releaseOpResource, on a local-calculation unit (30, task 501), a tax-import unit (31, task 502) and a unit
 * without task (32); file 3002's raw data pushed under key K2 is already locked.
 */
class TaxCalServiceImplTest {

    /**
     * Parses a fresh copy of the file on each call, so one test's edits never reach another test.
     * The operate key is what later lookups are keyed on: the termination flag in the cache
     * ("OP-4" + "cancelcalTerminate") and the operatekey column of mutex rows.
     */
    static JSONObject scenario(String operateKey) throws Exception {
        JSONObject s = JSON.parseObject(new String(Files.readAllBytes(Paths.get(TaxCalServiceImplTest.class
                .getResource("/scenarios/taxcal-import.json").toURI())), StandardCharsets.UTF_8));
        s.getJSONObject("message").getJSONObject("body").put("operateKey", operateKey);
        return s;
    }

    /** The scenario's message body (with these rows "key:file:unit") sent as a call of TaxCalService.method. */
    static Map<String, Object> call(JSONObject s, String method, String... rows) throws Exception {
        // params is the body object itself, not a copy, so edits a test made to the body before
        // calling carry into the call (e.g. "validate": true). Removing the message leaves the run
        // driven by the call alone.
        JSONObject params = s.getJSONObject("message").getJSONObject("body");
        s.remove("message");
        // With no rows given, the body keeps the data array from the scenario file.
        if (rows.length > 0) {
            JSONArray data = new JSONArray();
            for (String row : rows) {
                // "C5:3005:31" gives srcDataKey C5, taxFile 3005 and taxUnit 31. File and unit are
                // spliced in unquoted so they parse as numbers. Every generated row carries the
                // same single item: category 100, item 201, value 9000.
                String[] p = row.split(":");
                data.add(JSON.parseObject("{\"srcDataKey\": \"" + p[0] + "\", \"taxFile\": " + p[1] + ", \"taxUnit\": " + p[2]
                        + ", \"items\": [{\"taxCategory\": 100, \"taxItem\": 201, \"dataDirect\": \"1\", \"itemValue\": \"9000\"}]}"));
            }
            params.put("data", data);
        }
        JSONObject call = new JSONObject();
        call.put("service", "TaxCalService");
        call.put("method", method);
        // The body becomes the only element of args, matching a service method that takes one
        // parameter object.
        call.put("args", new JSONArray(new ArrayList<Object>(Collections.singletonList(params))));
        s.put("call", call);
        return HostRunner.run(s);
    }

    /**
     * part is "created", "changed" or "deleted". An entity the run did not touch yields an empty
     * list, so size checks give 0 instead of failing on null.
     */
    static List<Map<String, Object>> rows(Map<String, Object> out, String part, String entity) {
        return (List<Map<String, Object>>) ((Map<String, Object>) out.get(part)).getOrDefault(entity, Collections.emptyList());
    }

    /** "key=success message" per result item of a toMap result, in key order. */
    static Map<String, String> items(Object data) {
        // The TreeMap sorts by key, so toString is stable. A null message shows as "null", e.g.
        // "true null".
        Map<String, String> items = new TreeMap<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) data) {
            items.put((String) item.get("srcDataKey"), item.get("success") + " " + item.get("message"));
        }
        return items;
    }

    @Test
    void importUnitsAreSavedWithoutFormulasAndAnsweredStatus2BesideLocalStatus3() throws Exception {
        // Runs the message path rather than a direct call; the answer is read from the body of the
        // first published message.
        Map<String, Object> out = HostRunner.run(scenario("OP-1"));
        List<Map<String, Object>> published = (List<Map<String, Object>>) out.get("published");
        Map<String, Object> status = new TreeMap<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) ((Map<String, Object>) published.get(0).get("body")).get("data")) {
            status.put((String) item.get("srcDataKey"), item.get("status") + " " + item.get("success"));
        }
        // K1 belongs to local unit 30 and is answered with status 3. K5 and K6 belong to import
        // unit 31 and are answered with status 2.
        assertEquals("{K1=3 true, K5=2 true, K6=2 true}", status.toString());
        Map<Object, List<Object>> items = new TreeMap<>();
        // Collects "item=value" pairs per tax file from the created tax data rows.
        for (Map<String, Object> row : rows(out, "created", "itc_taxdata")) {
            List<Object> values = new ArrayList<>();
            for (Map<String, Object> item : (List<Map<String, Object>>) row.get("entryentity")) {
                values.add(item.get("taxitem") + "=" + item.get("calvalue"));
            }
            items.put(row.get("taxfile"), values);
        }
        // the local unit's formula adds item 202; the imported raw data is only merged
        assertEquals("{3001=[201=12000.00, 202=7000.00], 3005=[201=8000.00], 3006=[201=6000.00]}", items.toString());
        // One raw data basic row is created for each of the three keys.
        assertEquals(3, rows(out, "created", "itc_taxrawdatabasic").size());
    }

    @Test
    void aCategoryIsAddedToATaskBesideAnotherWithoutEnabledItems() throws Exception {
        JSONObject s = scenario("OP-7");
        JSONObject data = s.getJSONObject("data");
        // Category 110 will receive the posted data. Category 120 is only attached to the import
        // task, with an expression and no enabled item.
        data.getJSONArray("sitbs_taxcategory").addAll(JSON.parseArray("[{\"id\": 110, \"number\": \"0102\", \"name\": \"劳务报酬所得\","
                + " \"taxpayertype\": 60, \"country\": 1001, \"enable\": \"1\", \"status\": \"C\"}, {\"id\": 120, \"number\": \"0103\","
                + " \"name\": \"稿酬所得\", \"taxpayertype\": 60, \"country\": 1001, \"enable\": \"1\", \"status\": \"C\"}]"));
        // Item 204 is enabled only under category 110, so category 120 stays without an enabled
        // item.
        data.getJSONArray("sitbs_taxitem").add(JSON.parseObject("{\"id\": 204, \"status\": \"C\", \"enable\": \"1\", \"country\": 1001,"
                + " \"taxcategories\": [110], \"dataround\": 1, \"datatype\": 3, \"dataprecision\": 2, \"currency\": 1, \"name\": \"劳务收入\"}"));
        // the import task's category 120, without data yet, has no enabled tax item
        data.put("sitbs_nettaxalgo", JSON.parseArray("[{\"id\": 703, \"taxcategory\": 120, \"expression\": \"TI_206\"}]"));
        // Index 1 of both itc_taxtask and itc_taxtasksnapshot is the import task's entry, as the
        // comment above states.
        data.getJSONArray("itc_taxtask").getJSONObject(1).getJSONArray("taxtaskcatgentry").add(JSON.parseObject("{\"taxcategory\": 120}"));
        data.getJSONArray("itc_taxtasksnapshot").getJSONObject(1).getJSONArray("taxtasksnapent")
                .add(JSON.parseObject("{\"taxcategory\": 120, \"expression\": \"TI_206\"}"));
        // A single row for file 3005 on import unit 31 that posts 800 to item 204 of category 110.
        s.getJSONObject("message").getJSONObject("body").put("data", JSON.parseArray("[{\"srcDataKey\": \"K12\", \"taxFile\": 3005,"
                + " \"taxUnit\": 31, \"items\": [{\"taxCategory\": 110, \"taxItem\": 204, \"dataDirect\": \"1\", \"itemValue\": \"800\"}]}]"));
        Map<String, Object> out = HostRunner.run(s);
        Map<String, Object> item = ((List<Map<String, Object>>) ((Map<String, Object>) ((List<Map<String, Object>>) out.get("published"))
                .get(0).get("body")).get("data")).get(0);
        assertEquals("2 true", item.get("status") + " " + item.get("success")); // not failed by adding category 110
    }

    @Test
    void calculateRunsTheCalculationAndReturnsTheResultMap() throws Exception {
        // Both rows are on import unit 31, file 3005 and 3006.
        Map<String, Object> out = call(scenario("OP-2"), "calculate", "C5:3005:31", "C6:3006:31");
        Map<String, Object> result = (Map<String, Object>) out.get("result");
        assertEquals(true, result.get("success"));
        assertEquals("[C5, C6]", items(result.get("data")).keySet().toString());
        assertTrue(items(result.get("data")).values().stream().allMatch(v -> v.startsWith("true")));
        // One raw data basic row per calculated key, C5 and C6.
        assertEquals(2, rows(out, "created", "itc_taxrawdatabasic").size());
    }

    @Test
    void validationReportsPassingAndFailingKeysAndSavesNoTaxData() throws Exception {
        JSONObject s = scenario("OP-3");
        s.getJSONObject("message").getJSONObject("body").put("validate", true);
        // V1 is on local unit 30 and V5 on import unit 31; both pass. K2's raw data is locked, and
        // unit 32 of V7 has no task, so both fail with the messages expected below.
        Map<String, Object> out = call(s, "calculate", "V1:3001:30", "K2:3002:30", "V5:3005:31", "V7:3007:32");
        Map<String, Object> result = (Map<String, Object>) out.get("result");
        assertEquals("{K2=false 源数据已锁定, V1=true null, V5=true null, V7=false 纳税单位32对应的个税任务不存在。}",
                items(result.get("data")).toString());
        // Validation alone writes none of the four result entities.
        for (String entity : new String[]{"itc_taxdata", "itc_taxrawdatabasic", "itc_taxrawdata", "itc_taxcalreport"}) {
            assertEquals(0, rows(out, "created", entity).size(), entity);
        }
    }

    @Test
    void calculateIsRefusedOnceTheOperationWasTerminated() throws Exception {
        JSONObject s = scenario("OP-4");
        // Region "sitcs" holds the flag under operate key + "cancelcalTerminate" with value "1".
        // The calculation then answers status 400 with empty data.
        s.put("cache", JSON.parseObject("{\"sitcs\": {\"OP-4cancelcalTerminate\": \"1\"}}"));
        // No rows are given, so the body keeps the scenario file's data.
        Map<String, Object> result = (Map<String, Object>) call(s, "calculate").get("result");
        assertEquals("{data=[], message=计算已终止, status=400, success=false}", new TreeMap<>(result).toString());
    }

    @Test
    void taxCalValidReturnsTheValidatedContextAndReleasesTheRunsMutex() throws Exception {
        JSONObject s = scenario("OP-5");
        // Both mutex rows share batch B-1 but carry different operate keys (OP-5 and OP-9). Only
        // row 91, the one under this run's key, is expected to go.
        s.getJSONObject("data").put("sitbs_taxcalmutex", JSON.parseArray("[{\"id\": 91, \"taxfile\": 3001, \"taxtask\": 501,"
                + " \"operatekey\": \"OP-5\", \"lockbatchkey\": \"B-1\"}, {\"id\": 92, \"taxfile\": 3005, \"taxtask\": 502,"
                + " \"operatekey\": \"OP-9\", \"lockbatchkey\": \"B-1\"}]"));
        Map<String, Object> out = call(s, "taxCalValid", "V1:3001:30", "K2:3002:30");
        BaseResult<TaxCalContext> result = (BaseResult<TaxCalContext>) out.get("result");
        assertTrue(result.isSuccess());
        // bizFailMsg is keyed by failing srcDataKey; only the locked K2 fails.
        assertEquals("[K2]", result.getData().bizFailMsg().keySet().toString());
        assertEquals(91L, ((Number) rows(out, "deleted", "sitbs_taxcalmutex").get(0).get("id")).longValue());
        assertEquals(1, rows(out, "deleted", "sitbs_taxcalmutex").size());
    }

    @Test
    void releaseOpResourceRecountsTheTaskFromTheSavedTaxData() throws Exception {
        // First run: saves tax data for R1 on file 3001 of task 501.
        call(scenario("OP-6"), "calculate", "R1:3001:30");
        // The second scenario carries no data, so the recount reads what the first run saved.
        JSONObject s = new JSONObject();
        s.put("call", JSON.parseObject("{\"service\": \"TaxCalService\", \"method\": \"releaseOpResource\", "
                + "\"args\": [{\"operateType\": \"calculate\", \"operateKey\": \"OP-6\", \"srcType\": \"1\"}]}"));
        Map<String, Object> out = HostRunner.run(s);
        assertEquals("{operateKey=OP-6, operateType=calculate, success=true}", new TreeMap<>((Map<String, Object>) out.get("result")).toString());
        Map<String, Object> task = rows(out, "changed", "itc_taxtask").get(0);
        List<Map<String, Object>> cats = (List<Map<String, Object>>) task.get("taxtaskcatgentry");
        List<Map<String, Object>> units = (List<Map<String, Object>>) task.get("taxtaskunitentry");
        // Task 501 holds one person with a tax record, one data row in its category entry and one
        // file in its unit entry.
        assertEquals("501 1 true 1 1", task.get("id") + " " + task.get("taxpersoncount") + " " + task.get("isexisttaxrecord")
                + " " + cats.get(0).get("taxdatanum") + " " + units.get(0).get("taxfilenum"));
        // With an empty operate key the answer is only success=true, without operateKey or
        // operateType echoed back.
        s.put("call", JSON.parseObject("{\"service\": \"TaxCalService\", \"method\": \"releaseOpResource\", \"args\": [{\"operateKey\": \"\"}]}"));
        assertEquals("{success=true}", HostRunner.run(s).get("result").toString());
    }
}
