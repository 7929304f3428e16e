// Stand-in for the sibling module's base context of tax data requests. The head (source type, operation,
// country, pay date, app, period, fix params) survives caching; temp params, extra params, business data
// and the request's failure are per request (transient).
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.sit.sitbp.common.entity.TaxPeriodEntity;

public class TaxDataBaseContext<R> implements Serializable {
    private static final long serialVersionUID = 1L;
    private String srcType;
    private String operateType;
    private String operateKey;
    private String langCode;
    private String appId;
    private Date payDate;
    private Long country;
    private TaxPeriodEntity taxPeriod;
    private final Map<String, Object> fixParams = new HashMap<>();
    private transient Map<String, Object> tempParams;
    private transient Map<String, Object> extraParams;
    private transient Map<String, R> bizData;
    private transient List<String> messages;
    private transient boolean failed;
    private transient boolean changed;

    public String getSrcType() {
        return srcType;
    }

    public void setSrcType(String srcType) {
        this.srcType = srcType;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    public TaxPeriodEntity getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(TaxPeriodEntity taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public Object getFixParam(String key) {
        return fixParams.get(key);
    }

    public void addFixParam(String key, Object value) {
        fixParams.put(key, value);
    }

    public Object removeFixParam(String key) {
        return fixParams.remove(key);
    }

    private Map<String, Object> temp() {
        if (tempParams == null) {
            tempParams = new HashMap<>();
        }
        return tempParams;
    }

    public Object getTempParam(String key) {
        return temp().get(key);
    }

    public void addTempParam(String key, Object value) {
        temp().put(key, value);
    }

    public Object removeTempParam(String key) {
        return temp().remove(key);
    }

    public Object computeTempParamIfAbsent(String key, Function<String, ?> fn) {
        return temp().computeIfAbsent(key, fn);
    }

    /** Request parameters no config declares; null when there are none. */
    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    void addExtraParam(String key, Object value) {
        if (extraParams == null) {
            extraParams = new HashMap<>();
        }
        extraParams.put(key, value);
    }

    /** Marks the whole request failed with the message. */
    public void requestFail(String msg) {
        failed = true;
        if (messages == null) {
            messages = new ArrayList<>();
        }
        messages.add(msg);
    }

    public boolean isSuccess() {
        return !failed;
    }

    /** The request's messages; null when there are none. */
    public List<String> getMessage() {
        return messages;
    }

    public boolean isChanged() {
        return changed;
    }

    /** Marks the context changed, so the adapter caches it again. */
    public void changed() {
        changed = true;
    }

    /** Called by the adapter once a cached context is read back. */
    void afterRecovery() {
    }

    public Map<String, R> bizData() {
        if (bizData == null) {
            bizData = new LinkedHashMap<>();
        }
        return bizData;
    }

    public R bizDataOf(String key) {
        return bizData().get(key);
    }

    public void addBizData(String key, R data) {
        bizData().put(key, data);
    }

    public R computeBizDataIfAbsent(String key, Function<String, R> fn) {
        return bizData().computeIfAbsent(key, fn);
    }

    public Map<String, R> computeBizDataIfAbsent(int cap) {
        return bizData();
    }

    /** Response map {success, message (messages joined by ";"), data}. */
    public Map<String, Object> toMap(boolean success) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("success", success);
        map.put("message", messages == null ? null : String.join(";", messages));
        map.put("data", resultData());
        return map;
    }

    /** The data part of the response: the business data by key. */
    protected Object resultData() {
        return new LinkedHashMap<>(bizData());
    }
}
