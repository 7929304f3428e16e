// Stand-in for the SDK's accumulator DTO: an sitbs_accumulator row fixed against a pay month.
package kd.sdk.sit.itc.common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AccumulatorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String uniqueCode;
    private Long dataTypeId;
    private Long dataRoundId;
    private int dataPrecisionId;
    private String periodType;
    private String startDateType;
    private Date startDate;
    private String startMonth;
    private Integer startDay;
    private String bsedStrategy;
    private String accDimension;
    private String updateStrategy;
    private Long taxCategoriesId;
    private RoundingMode roundingMode;
    private String reAddPloyPlugin;
    private Integer scale;
    private List<AccMemberInfo> memberEntityList;
    private Map<String, Boolean> itemIsAddMap;
    private Map<String, BigDecimal> itemProportionMap;
    private Date cycleStartDate;
    private Date cycleEndDate;
    private String instanceNum;
    private boolean bsed = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUniqueCode() { return uniqueCode; }
    public void setUniqueCode(String s) { uniqueCode = s; }
    public void setDataTypeId(Long id) { dataTypeId = id; }
    public void setDataRoundId(Long id) { dataRoundId = id; }
    public void setDataPrecisionId(int id) { dataPrecisionId = id; }
    /** "1" year, "2" quarter, "3" month, "4" custom. */
    public String getPeriodType() { return periodType; }
    public void setPeriodType(String s) { periodType = s; }
    public void setStartDateType(String s) { startDateType = s; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date d) { startDate = d; }
    /** 1-based month. */
    public String getStartMonth() { return startMonth; }
    public void setStartMonth(String s) { startMonth = s; }
    public Integer getStartDay() { return startDay; }
    public void setStartDay(Integer d) { startDay = d; }
    public void setBsedStrategy(String s) { bsedStrategy = s; }
    public void setAccDimension(String s) { accDimension = s; }
    public void setUpdateStrategy(String s) { updateStrategy = s; }
    public void setTaxCategoriesId(Long id) { taxCategoriesId = id; }
    public RoundingMode getRoundingMode() { return roundingMode; }
    public void setRoundingMode(RoundingMode m) { roundingMode = m; }
    public void setReAddPloyPlugin(String s) { reAddPloyPlugin = s; }
    /** Decimals of the accumulator's value; null when its data type sets none. */
    public Integer getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    public List<AccMemberInfo> getMemberEntityList() { return memberEntityList; }
    public void setMemberEntityList(List<AccMemberInfo> l) { memberEntityList = l; }
    /** Member unique code -> added (true) or subtracted. */
    public Map<String, Boolean> getItemIsAddMap() { return itemIsAddMap; }
    public void setItemIsAddMap(Map<String, Boolean> m) { itemIsAddMap = m; }
    /** Member unique code -> ratio (percentage / 100). */
    public Map<String, BigDecimal> getItemProportionMap() { return itemProportionMap; }
    public void setItemProportionMap(Map<String, BigDecimal> m) { itemProportionMap = m; }
    public Date getCycleStartDate() { return cycleStartDate; }
    public void setCycleStartDate(Date d) { cycleStartDate = d; }
    public Date getCycleEndDate() { return cycleEndDate; }
    public void setCycleEndDate(Date d) { cycleEndDate = d; }
    /** Identifies the accumulation cycle instance: "yyyyMMdd-yyyyMMdd" of the cycle dates. */
    public void setInstanceNum(String s) { instanceNum = s; }
    /** False when the cycle does not contain the base date (the accumulator is then left out). */
    public boolean isBsed() { return bsed; }
    public void setBsed(boolean b) { bsed = b; }
}
