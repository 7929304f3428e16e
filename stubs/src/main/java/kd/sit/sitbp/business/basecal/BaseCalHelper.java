// Stand-in for the social-insurance base-calculation helper: formula versions in engine form, and the
// success/failure counts of the base-calculation record (hcsi_basecalrec).
package kd.sit.sitbp.business.basecal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.BaseCalFormulaEntity;
import kd.sdk.sit.hcsi.common.BaseCalParam;

public class BaseCalHelper {
    private static final Log LOG = LogFactory.getLog(BaseCalHelper.class);

    /**
     * Fills the entity from a sitbs_sinsurformula row: executeexp is the expression yielding
     * resultitemuniquecode; dependentcalitem (with dependentcalitemforfunc and dependentcalitemfordg) is JSON
     * {"FI":["12"],"II":["5"]}; dependentfunc is JSON [{"name":"f","params":["x"],"body":"x * 2"}].
     */
    public static void assembleCalFormulaVO(DynamicObject formulaDy, BaseCalFormulaEntity formulaEntity, BaseCalParam param) {
        String code = formulaDy.getString("resultitemuniquecode");
        formulaEntity.setCalFormula(new FormulaVO(formulaDy.getString("name"), code, formulaDy.getString("executeexp")));
        List<FunctionVO> functions = new ArrayList<>();
        String fns = formulaDy.getString("dependentfunc");
        if (fns != null && !fns.trim().isEmpty()) {
            for (Object o : JSON.parseArray(fns)) {
                JSONObject f = (JSONObject) o;
                JSONArray ps = f.getJSONArray("params");
                functions.add(new FunctionVO(f.getString("name"), ps == null ? new ArrayList<>() : ps.toJavaList(String.class), f.getString("body")));
            }
        }
        formulaEntity.setFunctionVOList(functions);
        Map<String, Set<String>> deps = new HashMap<>();
        for (String field : new String[]{"dependentcalitem", "dependentcalitemforfunc", "dependentcalitemfordg"}) {
            String json = formulaDy.getString(field);
            if (json != null && !json.trim().isEmpty()) {
                for (Map.Entry<String, Object> e : JSON.parseObject(json).entrySet()) {
                    deps.computeIfAbsent(e.getKey(), k -> new HashSet<>()).addAll(((JSONArray) e.getValue()).toJavaList(String.class));
                }
            }
        }
        formulaEntity.setDependentMap(deps);
        Map<String, CalItemVO> items = new HashMap<>();
        items.put(code, new CalItemVO(code));
        formulaEntity.setUniqueCodeCalItemMap(items);
    }

    /** Adds one slice's counts to the record's successcount and failcount (slices of one record run in parallel). */
    public static synchronized void updateCalRecord(Long recordId, int successCount, int failCount) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_basecalrec");
        DynamicObject record = helper.loadSingle(recordId);
        if (record == null) {
            LOG.error("base calculation record {} not found", recordId);
            return;
        }
        record.set("successcount", record.getInt("successcount") + successCount);
        record.set("failcount", record.getInt("failcount") + failCount);
        helper.updateOne(record);
    }
}
