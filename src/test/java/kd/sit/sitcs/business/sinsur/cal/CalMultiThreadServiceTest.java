/*
 * Runs the social insurance calculation once from sinsur-cal.json in @BeforeAll and checks the
 * saved bills, the generation details, the record counts, the released mutex and the published
 * message. Five file versions cover two successes and three failures: a welfare type already
 * calculated in another task, a missing base row and no effective standard version. rows indexes a
 * run section by a chosen field, and items reads each bill entry from the column its storage type
 * selects.
 */
package kd.sit.sitcs.business.sinsur.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.io.ByteStreams;

import host.HostRunner;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/** Message to BatchSocialCalConsumer -> calculation -> save queue -> hcsi_calperson bills and record counts. */
class CalMultiThreadServiceTest {
    private static Map<String, Object> out;

    @BeforeAll
    static void runJob() throws Exception {
        try (InputStream in = CalMultiThreadServiceTest.class.getResourceAsStream("/scenarios/sinsur-cal.json")) {
            // ordered: the item configurations are calculated in the order the scenario lists them
            out = HostRunner.run(JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8), Feature.OrderedField));
        }
    }

    /** Rows of the run by the value of field. */
    private static Map<Long, Map<?, ?>> rows(String kind, String entity, String field) {
        // A later row with the same field value replaces the earlier one.
        Map<Long, Map<?, ?>> byKey = new HashMap<>();
        for (Object row : (List<?>) ((Map<?, ?>) out.get(kind)).get(entity)) {
            byKey.put((Long) ((Map<?, ?>) row).get(field), (Map<?, ?>) row);
        }
        return byKey;
    }

    /** Item id -> stored value of a bill. */
    private static Map<Long, String> items(Map<?, ?> bill) {
        Map<Long, String> values = new TreeMap<>();
        for (Object e : (List<?>) bill.get("entryentity")) {
            Map<?, ?> entry = (Map<?, ?>) e;
            // Entries stored as "number" keep their value in numvalue; all others use amountvalue.
            BigDecimal v = (BigDecimal) entry.get("number".equals(entry.get("storagetype")) ? "numvalue" : "amountvalue");
            values.put((Long) entry.get("insuranceitem"), v.stripTrailingZeros().toPlainString());
        }
        return values;
    }

    private static Object failReason(long fileVersionId) {
        // Failure reasons live on the generation detail rows, keyed by file version.
        return rows("created", "hcsi_sinsurgendetail", "sinsurfilev").get(fileVersionId).get("failreason");
    }

    @Test
    void messageSavesOneBillPerFileAndCountsTheRecord() {
        Map<Long, Map<?, ?>> bills = rows("created", "hcsi_calperson", "sinsurfilev");
        // All five file versions get a bill, failed ones included.
        assertEquals(5, bills.size());
        // 1106 top, 1105 bottom, 1104 employee base, 1103 company base (clamped), 1102 rate, 1101 = 1103 * 1102
        assertEquals("{1101=4800, 1102=0.16, 1103=30000, 1104=8000, 1105=5000, 1106=30000}", items(bills.get(1011L)).toString());
        // File version 1012: employee base 4000 with company base 5000, the bottom value; 5000 *
        // 0.16 = 800.
        assertEquals("{1101=800, 1102=0.16, 1103=5000, 1104=4000, 1105=5000, 1106=30000}", items(bills.get(1012L)).toString());
        // "2" marks a calculated bill and "1" a failed one.
        assertEquals("2", bills.get(1011L).get("calstatus"));
        // no effective standard version: failed, not counted as a success
        assertEquals("1", bills.get(1015L).get("calstatus"));
        assertEquals(SocialCalErrorEnum.FILE_INSURED_STANDARD_NOT_EXISTS_ERROR.getI18nParamString(), failReason(1015L));
        Map<?, ?> record = rows("changed", "hcsi_sinsurgenrecord", "id").get(801L);
        // Two calculated and three failed versions; the generation status becomes 1.
        assertEquals("2/3/1", record.get("successcount") + "/" + record.get("failcount") + "/" + record.get("genstatus"));
        // The run's data mutex 9201 is deleted when it ends.
        assertEquals(9201L, ((Map<?, ?>) ((List<?>) ((Map<?, ?>) out.get("deleted")).get("bos_datamutex")).get(0)).get("id"));
        // Exactly one message is published.
        assertEquals(1, ((List<?>) out.get("published")).size());
    }

    @Test
    void fileWithoutBaseRowFails() {
        assertEquals("1", rows("created", "hcsi_calperson", "sinsurfilev").get(1014L).get("calstatus"));
        assertEquals(SocialCalErrorEnum.SINSURBASE_NOT_EXIST.getI18nParamString(), failReason(1014L));
    }

    @Test
    void welfareTypeCalculatedInAnotherTaskFails() {
        Map<?, ?> bill = rows("created", "hcsi_calperson", "sinsurfilev").get(1013L);
        assertEquals("1", bill.get("calstatus"));
        // A failed bill can be saved without entries.
        assertTrue(((List<?>) bill.get("entryentity")).isEmpty());
        String reason = (String) failReason(1013L);
        // The reason names the welfare type and ends with the WELFARE_TYPE_HAS_CAL text filled
        // with an empty parameter.
        assertTrue(reason.contains("Pension") && reason.endsWith(SocialCalErrorEnum.WELFARE_TYPE_HAS_CAL.getI18nParamStringByParams("")), reason);
    }
}
