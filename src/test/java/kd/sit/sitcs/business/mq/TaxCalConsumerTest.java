/*
 * Feeds the local-calculation scenario through HostRunner and checks the aftertaxcal reply, the
 * saved itc_taxdata items, accumulator results and the calculation report. Each test loads a fresh
 * copy of the JSON resource, edits its message body or data tables, and gives it its own
 * operateKey. The static helpers are also used by the other tax tests of this package.
 */
package kd.sit.sitcs.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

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
import com.alibaba.fastjson.JSONObject;

import host.HostRunner;

/** Local-calculation tax run from the TaxCalConsumer message to the aftertaxcal reply and the saved tax data. */
class TaxCalConsumerTest {

    /** The scenario with its own operateKey (a context cached by an earlier run of the class stays in the cache). */
    static JSONObject scenario(String operateKey) throws Exception {
        // The resource is parsed again on each call, so edits made by one test never reach
        // another.
        JSONObject s = JSON.parseObject(new String(Files.readAllBytes(Paths.get(TaxCalConsumerTest.class
                .getResource("/scenarios/taxcal-local.json").toURI())), StandardCharsets.UTF_8));
        body(s).put("operateKey", operateKey);
        return s;
    }

    static JSONObject body(JSONObject scenario) {
        // Returns the body object itself, so puts and removes change the scenario that is run.
        return scenario.getJSONObject("message").getJSONObject("body");
    }

    /** The single reply: "key=status success message" per item, in key order. */
    static Map<String, String> reply(Map<String, Object> out) {
        List<Map<String, Object>> published = (List<Map<String, Object>>) out.get("published");
        // Exactly one message is expected, and it must be on the aftertaxcal queue; any extra
        // publish fails the test.
        assertEquals(1, published.size());
        assertEquals("kd.swc.hscs.aftertaxcal_queue", published.get(0).get("queue"));
        // A TreeMap keeps the keys sorted, so toString gives "{K1=..., K2=...}" whatever the reply
        // order. A missing message prints as null, as in "3 true null".
        Map<String, String> items = new TreeMap<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) ((Map<String, Object>) published.get(0).get("body")).get("data")) {
            items.put((String) item.get("srcDataKey"), item.get("status") + " " + item.get("success") + " " + item.get("message"));
        }
        return items;
    }

    static List<Map<String, Object>> rows(Map<String, Object> out, String part, String entity) {
        // A missing part entry throws, but a missing entity gives an empty list, so callers can
        // count rows without checking first.
        return (List<Map<String, Object>>) ((Map<String, Object>) out.get(part)).getOrDefault(entity, Collections.emptyList());
    }

    /** Saved itc_taxdata item values by file: "201=..,202=..,203=..". */
    static Map<Object, String> taxData(Map<String, Object> out) {
        // Keyed and sorted by file id. The sb.length check leaves out the comma before the first
        // item. A second row for the same file would replace the first.
        Map<Object, String> values = new TreeMap<>();
        for (Map<String, Object> row : rows(out, "created", "itc_taxdata")) {
            StringBuilder sb = new StringBuilder();
            for (Map<String, Object> item : (List<Map<String, Object>>) row.get("entryentity")) {
                sb.append(sb.length() == 0 ? "" : ",").append(item.get("taxitem")).append('=').append(item.get("calvalue"));
            }
            values.put(row.get("taxfile"), sb.toString());
        }
        return values;
    }

    @Test
    void calculatesEachPersonByTheCategoryFormulasAndRepliesStatus3() throws Exception {
        Map<String, Object> out = HostRunner.run(scenario("OP-1"));
        Map<String, String> reply = reply(out);
        // Three persons succeed with status 3. K4 fails and gets no tax data, which matches the
        // 3/3/0 report and the three raw data rows.
        assertEquals("{K1=3 true null, K2=3 true null, K3=3 true null, K4=0 false 薪资核算失败}", reply.toString());
        // taxable income = income - 5000 (not below 0); tax = 3% of the year's accumulated taxable income less 3% of
        // what was accumulated before (file 3003 had 20000 before)
        assertEquals("{3001=201=12000.00,202=7000.00,203=210.00, 3002=201=4000.00,202=0.00,203=0.00, "
                + "3003=201=15000.00,202=10000.00,203=300.00}", taxData(out).toString());
        // The accumulator of file 3003 holds 20000 from before plus this run's 10000.
        assertEquals(30000, ((Number) rows(out, "changed", "itc_accresult").get(0).get("resultvalue")).intValue());
        assertEquals(3, rows(out, "created", "itc_taxrawdatabasic").size());
        Map<String, Object> report = rows(out, "created", "itc_taxcalreport").get(0);
        assertEquals("3/3/0", report.get("totalcount") + "/" + report.get("successcount") + "/" + report.get("failcount"));
        assertEquals(3, rows(out, "created", "itc_rawdatapush").get(0).get("totalnum"));
        // No mutex row remains among the created rows after the run.
        assertFalse(((Map<String, Object>) out.get("created")).containsKey("sitbs_taxcalmutex"));
    }

    @Test
    void anAmountAccumulatorIsRoundedToTheCurrencyPrecision() throws Exception {
        JSONObject s = scenario("OP-5");
        // Sets the first entry of the first accumulator to 50 percent.
        s.getJSONObject("data").getJSONArray("sitbs_accumulator").getJSONObject(0).getJSONArray("entryentity")
                .getJSONObject(0).put("percentfixval", 50);
        // a file of its own, so the other runs of the class keep theirs
        s.getJSONObject("data").getJSONArray("itc_taxfile").add(JSON.parseObject("{\"id\": 3006, \"boid\": 3006,"
                + " \"number\": \"F3006\", \"taxunit\": 30, \"org\": 40, \"taxstatus\": \"1\", \"employment\": 70}"));
        // A single person with income 17345.67, so the taxable income is 17345.67 - 5000 =
        // 12345.67.
        body(s).put("data", JSON.parseArray("[{\"srcDataKey\": \"K8\", \"taxFile\": 3006, \"taxUnit\": 30, \"items\":"
                + " [{\"taxCategory\": 100, \"taxItem\": 201, \"dataDirect\": \"1\", \"itemValue\": \"17345.67\"}]}]"));
        Map<String, Object> out = HostRunner.run(s);
        // half of the taxable 12345.67 is 6172.835, kept at the currency's two decimals (half up); the tax
        // reads the rounded value: 185.19 + 185.18 (185.19 + 185.19 unrounded)
        assertEquals("{3006=201=17345.67,202=12345.67,203=370.37}", taxData(out).toString());
        // String.valueOf shows the stored value rounded half up to two decimals, 6172.84 rather
        // than 6172.835.
        assertEquals("6172.84", String.valueOf(rows(out, "created", "itc_accresult").get(0).get("resultvalue")));
    }

    @Test
    void anAmountInAnotherCurrencyIsDividedByAnIndirectRateToTheItemsScale() throws Exception {
        JSONObject s = scenario("OP-6");
        body(s).put("currency", 2); // USD, at the rate 9 quoted indirectly: amounts are divided by it
        body(s).put("data", JSON.parseArray("[{\"srcDataKey\": \"K10\", \"taxFile\": 3007, \"taxUnit\": 30, \"items\":"
                + " [{\"taxCategory\": 100, \"taxItem\": 201, \"dataDirect\": \"1\", \"itemValue\": \"1003\"}]}]"));
        // 1003 / 9 = 111.444..., kept to the item's two decimals (not to the scale of 1003)
        assertEquals("{3007=201=111.44,202=0.00,203=0.00}", taxData(HostRunner.run(s)).toString());
    }

    @Test
    void eachCategorysFormulasAreReportedUnderItsOwnRule() throws Exception {
        JSONObject s = scenario("OP-7");
        JSONObject task = s.getJSONObject("data").getJSONArray("itc_taxtask").getJSONObject(0);
        // Adds a second category, 110, with its own rule 6021 and items 204 and 205. The snapshot
        // gives it the expression TI_205.
        task.getJSONArray("taxtaskcatgentry").add(JSON.parseObject("{\"taxcategory\": 110, \"taxdatanum\": 0, \"calrule\": 6021,"
                + " \"calrulebo\": 602, \"taxtaskitemdetail\": [{\"taxitem\": 204}, {\"taxitem\": 205}]}"));
        s.getJSONObject("data").getJSONArray("itc_taxtasksnapshot").getJSONObject(0).getJSONArray("taxtasksnapent")
                .add(JSON.parseObject("{\"taxcategory\": 110, \"expression\": \"TI_205\", \"taxitem\": [204, 205]}"));
        body(s).put("data", JSON.parseArray("[{\"srcDataKey\": \"K11\", \"taxFile\": 3008, \"taxUnit\": 30, \"items\": ["
                + "{\"taxCategory\": 100, \"taxItem\": 201, \"dataDirect\": \"1\", \"itemValue\": \"12000\"},"
                + " {\"taxCategory\": 110, \"taxItem\": 204, \"dataDirect\": \"1\", \"itemValue\": \"1000\"}]}]"));
        Map<String, Object> out = HostRunner.run(s);
        // The item succeeds with status 3 but carries a message, unlike the null message of other
        // successes.
        assertEquals("{K11=3 true 已计算成功，但人员未报送。}", reply(out).toString());
        // Groups each report rule's formulas by rule. Category 100's rule 6011 must list two
        // formulas and 6021 only one, so no formula is reported under the other category's rule.
        Map<Object, List<Object>> formulasOfRule = new TreeMap<>();
        for (Map<String, Object> rule : (List<Map<String, Object>>) rows(out, "created", "itc_taxcalreport").get(0).get("calrptruleent")) {
            for (Map<String, Object> formula : (List<Map<String, Object>>) rule.get("calrptformuladet")) {
                formulasOfRule.computeIfAbsent(rule.get("calrule"), k -> new ArrayList<>()).add(formula.get("calformula"));
            }
        }
        assertEquals("{6011=[4011, 4021], 6021=[4031]}", formulasOfRule.toString());
    }

    @Test
    void aRequestWithoutPayDateFailsEveryItemWithTheConfigMessage() throws Exception {
        JSONObject s = scenario("OP-2");
        body(s).remove("payDate");
        Map<String, Object> out = HostRunner.run(s);
        // Without payDate every calculated item fails with the parameter message, while K4 keeps
        // its own failure.
        assertEquals("{K1=0 false 参数【payDate】不能为空。, K2=0 false 参数【payDate】不能为空。, "
                + "K3=0 false 参数【payDate】不能为空。, K4=0 false 薪资核算失败}", reply(out).toString());
        // No itc_taxdata rows are created when the request fails this way.
        assertNull(((Map<String, Object>) out.get("created")).get("itc_taxdata"));
    }

    @Test
    void rowsSentAsFailedAreAnsweredWithoutCalculation() throws Exception {
        JSONObject s = scenario("OP-3");
        body(s).put("data", JSON.parseArray("[{\"srcDataKey\": \"K5\", \"success\": false, \"message\": \"m5\"},"
                + " {\"srcDataKey\": \"K6\", \"success\": false, \"message\": \"m6\"}]"));
        Map<String, Object> out = HostRunner.run(s);
        // Rows sent as failed get their own message back unchanged, and no row of any entity is
        // created.
        assertEquals("{K5=0 false m5, K6=0 false m6}", reply(out).toString());
        assertEquals(Collections.emptyMap(), out.get("created"));
    }

    @Test
    void anUnknownSourceTypeFailsEveryItem() throws Exception {
        JSONObject s = scenario("OP-4");
        body(s).put("completeParam", false);
        body(s).put("srcType", "9");
        // The fourth data row is removed first, and each of the three remaining items fails with a
        // message naming source type 9.
        body(s).getJSONArray("data").remove(3);
        assertEquals("{K1=0 false 暂不支持9系统接入。, K2=0 false 暂不支持9系统接入。, K3=0 false 暂不支持9系统接入。}",
                reply(HostRunner.run(s)).toString());
    }
}
