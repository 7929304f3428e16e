/*
 * Prepares tax calculation formulas for the formula engine: assembleCalFormulaVO fills a formula
 * entity from its chosen sitbs_taxcalformula version and the data grades it depends on, and
 * addAccMemberItemToFormula adds the context's accumulators to the formulas that read them, with
 * their members, proportions, scale and rounding mode.
 */
package kd.sit.sitcs.business.formula;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.sdk.sit.hcsi.common.BaseCalFormulaEntity;
import kd.sdk.sit.itc.common.AccMemberInfo;
import kd.sdk.sit.itc.common.AccumulatorInfo;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitcs.business.service.sitbs.SitBsServiceImpl;

/**
 * Turns tax calculation formula versions into formula-engine form and adds accumulator members to them.
 */
public class TaxCalFormulaServiceHelper {

    /**
     * Fills the entity from a sitbs_taxcalformula row. Its formula fields have the layout of
     * sitbs_sinsurformula, so the social-insurance assembler reads them; dependentdatagrade is a JSON
     * array of sitbs_datagrade ids, whose grades are keyed "<id>DG". The version was already chosen
     * for the task's date range.
     */
    public static void assembleCalFormulaVO(DynamicObject formulaDy, TaxCalFormulaEntity formulaEntity,
            TaxCalContext taxCalContext, DateRange dateRange) {
        BaseCalFormulaEntity parsed = new BaseCalFormulaEntity();
        BaseCalHelper.assembleCalFormulaVO(formulaDy, parsed, null);
        formulaEntity.setCalFormula(parsed.getCalFormula());
        formulaEntity.setFunctionVOList(parsed.getFunctionVOList());
        formulaEntity.setDependentMap(parsed.getDependentMap());
        formulaEntity.setUniqueCodeCalItemMap(parsed.getUniqueCodeCalItemMap());
        Map<String, DataGradeVO> grades = new HashMap<>();
        String gradeIds = formulaDy.getString("dependentdatagrade");
        if (gradeIds != null && !gradeIds.trim().isEmpty()) {
            List<Long> ids = JSON.parseArray(gradeIds, Long.class);
            if (!ids.isEmpty()) {
                grades.putAll(new SitBsServiceImpl().getDataGradeVo(ids.toArray(new Long[0])));
            }
        }
        formulaEntity.setDataGradeVOMap(grades);
    }

    /**
     * For every formula reading accumulators ("AC" ids), adds each loaded accumulator as an item whose
     * add-sum members are its member items (factor = proportion, negated for a subtracting member), and
     * the members' tax items to the formula's "TI" dependencies so their values are resolved. The
     * accumulator's value is rounded to its scale by its rounding mode.
     */
    public static void addAccMemberItemToFormula(TaxCalContext taxCalContext) {
        Map<Long, AccumulatorInfo> accInfoMap = taxCalContext.getAccInfoMap();
        Map<Long, TaxCalFormulaEntity> formulas = taxCalContext.formulaEntityMap();
        if (accInfoMap == null || formulas == null) {
            return;
        }
        for (TaxCalFormulaEntity formula : formulas.values()) {
            Map<String, Set<String>> dependentMap = formula.getDependentMap();
            Set<String> accIds = dependentMap == null ? null : dependentMap.get("AC");
            if (accIds == null) {
                continue;
            }
            for (String accId : accIds) {
                AccumulatorInfo acc = accInfoMap.get(Long.valueOf(accId));
                if (acc == null) {
                    continue;
                }
                Map<String, BigDecimal> members = new LinkedHashMap<>();
                List<AccMemberInfo> memberList = acc.getMemberEntityList();
                for (AccMemberInfo member : memberList == null ? Collections.<AccMemberInfo>emptyList() : memberList) {
                    String code = member.getUniqueCode();
                    BigDecimal proportion = acc.getItemProportionMap().get(code);
                    BigDecimal factor = proportion == null ? BigDecimal.ONE : proportion;
                    members.put(code, Boolean.TRUE.equals(acc.getItemIsAddMap().get(code)) ? factor : factor.negate());
                    if (member.getTaxItemId() != null) {
                        dependentMap.computeIfAbsent("TI", k -> new HashSet<>()).add(String.valueOf(member.getTaxItemId()));
                    }
                    formula.getUniqueCodeCalItemMap().putIfAbsent(code, new CalItemVO(code));
                }
                CalItemVO accItem = new CalItemVO(acc.getUniqueCode());
                accItem.setAddSumMembers(members);
                accItem.setScale(acc.getScale());
                accItem.setRoundingMode(acc.getRoundingMode());
                formula.getUniqueCodeCalItemMap().put(acc.getUniqueCode(), accItem);
            }
        }
    }
}
