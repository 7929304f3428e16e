package kd.sit.sitcs.business.service.sitbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.HostRunner;

class SitBsServiceImplTest {

    private static Map<String, Object> run(String scenario) throws Exception {
        // Single quotes become double quotes before parsing, so a scenario text must not hold an
        // apostrophe inside a value.
        return HostRunner.run(JSON.parseObject(scenario.replace('\'', '"')));
    }

    private static List<?> rows(Map<String, Object> out, String kind) {
        // An entity absent from the section yields an empty list.
        Object rows = ((Map<?, ?>) out.get(kind)).get("sitbs_taxcalmutex");
        return rows == null ? Collections.emptyList() : (List<?>) rows;
    }

    @Test
    void lockTakesFreeFilesOnlyAndReleaseDeletesTheBatch() throws Exception {
        // Args: file ids, operate key, batch key, task 501 and a flag. Both files are free, so the
        // result is the empty set of refused files and two mutex rows are created.
        Map<String, Object> first = run("{call:{service:'sitCsSitBsService',method:'lockTaxCalData',"
                + "args:[[3001,3002],'OP-1','B-1',501,false]}}");
        assertEquals(Collections.emptySet(), first.get("result"));
        assertEquals(2, rows(first, "created").size());

        // Batch B-2 asks for 3001, which B-1 already holds, and for the free 3004.
        Map<String, Object> second = run("{call:{service:'sitCsSitBsService',method:'lockTaxCalData',"
                + "args:[[3001,3004],'OP-1','B-2',501,false]}}");
        // The refused file 3001 comes back as a Long, and only 3004 is locked.
        assertEquals(Collections.singleton(3001L), second.get("result"));
        assertEquals(1, rows(second, "created").size());
        assertEquals(3004L, ((Map<?, ?>) rows(second, "created").get(0)).get("taxfile"));

        // Releasing by operate key and batch B-1 deletes B-1's two rows; B-2's row on 3004 is not
        // counted.
        Map<String, Object> release = run("{call:{service:'sitCsSitBsService',method:'releaseMutexByDataFlags',"
                + "args:[null,'OP-1','B-1']}}");
        assertEquals(2, rows(release, "deleted").size());
    }

    @Test
    void queryTaxPeriodFindsThePeriodHoldingThePayDate() throws Exception {
        // Period 71 spans 2026-11-01 to 2026-11-30 and belongs to program 81 of country 1000001.
        String data = "{data:{sitbs_taxperiod:[{id:71,number:'2026-11',startdate:'2026-11-01',enddate:'2026-11-30',taxperiodprg:81}],"
                + "sitbs_taxperiodprg:[{id:81,country:1000001}]},";
        Object period = run(data + "call:{service:'sitCsSitBsService',method:'queryTaxPeriod',args:[1000001,'2026-11-15']}}").get("result");
        assertEquals(71L, JSON.parseObject(JSON.toJSONString(period)).getLongValue("id"));
        // No stored period holds 2026-12-15, so the answer is null.
        assertNull(run("{call:{service:'sitCsSitBsService',method:'queryTaxPeriod',args:[1000001,'2026-12-15']}}").get("result"));
    }
}
