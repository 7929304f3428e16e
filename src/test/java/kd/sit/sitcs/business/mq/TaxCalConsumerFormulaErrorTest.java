/*
 * Runs the shared local-calculation scenario with edits and checks that a failing formula, or a
 * missing formula version, is reported in the aftertaxcal reply. The scenario, body, reply, tax
 * data and row helpers come from TaxCalConsumerTest.
 */
package kd.sit.sitcs.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.HostRunner;

/** A formula that fails for one person, on rows completed by the salary adapter (completeParam false). */
class TaxCalConsumerFormulaErrorTest {

    @Test
    void aFormulaErrorFailsOnlyThatPerson() throws Exception {
        JSONObject s = TaxCalConsumerTest.scenario("OP-F");
        JSONObject body = TaxCalConsumerTest.body(s);
        body.put("completeParam", false);
        // These fields are removed from the message, so the values the run uses must come from the
        // completed rows.
        for (String key : new String[]{"country", "currency", "payDate", "calTaskNumber", "calTaskName"}) {
            body.remove(key);
        }
        // The data becomes plain keys rather than rows with items. K4 is a key the task has no
        // source data for.
        body.put("data", JSON.parseArray("[\"K1\", \"K2\", \"K3\", \"K4\"]"));
        // divides by zero for the income of 4000 (file 3002, key K2)
        for (Object formula : s.getJSONObject("data").getJSONArray("sitbs_taxcalformula")) {
            if (((JSONObject) formula).getLongValue("boid") == 401) {
                ((JSONObject) formula).put("executeexp", "max(${TI_201} - 5000, 0) + 0 / (${TI_201} - 4000)");
            }
        }
        Map<String, Object> out = HostRunner.run(s);
        Map<String, String> reply = TaxCalConsumerTest.reply(out);
        assertEquals("3 true null", reply.get("K1"));
        assertEquals("3 true null", reply.get("K3"));
        // K2's message starts with the name of the failing item followed by the error text, so
        // only the prefix is checked.
        assertTrue(reply.get("K2").startsWith("0 false 应纳税所得额:"), reply.get("K2"));
        assertEquals("0 false 核算任务中没有源数据K4。", reply.get("K4"));
        // File 3002 gets no tax data, and the other two files keep the values of the normal run.
        assertEquals("{3001=201=12000.00,202=7000.00,203=210.00, 3003=201=15000.00,202=10000.00,203=300.00}",
                TaxCalConsumerTest.taxData(out).toString());
        List<Map<String, Object>> records = TaxCalConsumerTest.rows(out, "created", "itc_taxcalrecord");
        assertEquals("K2 3002 false", records.get(0).get("srcdatakey") + " " + records.get(0).get("taxfile") + " "
                + records.get(0).get("issuccess"));
        // Only the failed person gets a calculation record in this run.
        assertEquals(1, records.size());
    }

    @Test
    void aRuleItemOfAnUnconfiguredFormulaFailsTheTaskByName() throws Exception {
        JSONObject s = TaxCalConsumerTest.scenario("OP-F2");
        // the rule's item 203 names formula 409, of which no version exists
        s.getJSONObject("data").getJSONArray("sitbs_calrule").getJSONObject(1).getJSONArray("calruleitementry")
                .getJSONObject(1).put("formula", 409);
        Map<String, String> reply = TaxCalConsumerTest.reply(HostRunner.run(s));
        // With no version to take a name from, the failure names the formula by its id, 409.
        assertEquals("0 false 编码为TT202611个税任务中无法匹配到有效的计算公式，计算公式名称：409。", reply.get("K1"));
    }
}
