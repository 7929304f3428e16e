// Stand-in for the sibling module's batch of raw tax data: its currencies, fix params and failed tasks.
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.entity.CurrencyEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;

public class TaxRawDataBatch {
    private final CurrencyEntity currency;
    private final CurrencyEntity rawCurrency;
    private final Map<String, Object> fixParams;
    private final Map<Long, BizMessage> taskFail = new HashMap<>();

    public TaxRawDataBatch(CurrencyEntity currency, CurrencyEntity rawCurrency, Map<String, Object> fixParams) {
        this.currency = currency;
        this.rawCurrency = rawCurrency;
        this.fixParams = fixParams == null ? new HashMap<>() : fixParams;
    }

    public CurrencyEntity getCurrency() {
        return currency;
    }

    public CurrencyEntity getRawCurrency() {
        return rawCurrency;
    }

    public Object getFixParam(String key) {
        return fixParams.get(key);
    }

    /** Fails the task with the message under the CalFailTypeEnum code. */
    public void taskFail(TaxTaskEntity task, String message, String failCode) {
        BizMessage msg = new DefaultBizMessage(Integer.parseInt(failCode), message);
        for (CalFailTypeEnum type : CalFailTypeEnum.values()) {
            if (type.getCode().equals(failCode)) {
                msg = type.of(message);
            }
        }
        taskFail.put(task.getId(), msg);
    }
}
