// Stand-in for the sibling module's exchange rate result: rate and quote type.
package kd.sit.sitbp.common.exchangerate;

import java.io.Serializable;
import java.math.BigDecimal;

public class ExchangeRateInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final BigDecimal exchangeRate;
    /** True: amount / rate (indirect quote); false: amount x rate. */
    private final Boolean quoteType;

    public ExchangeRateInfo(BigDecimal exchangeRate, Boolean quoteType) {
        this.exchangeRate = exchangeRate;
        this.quoteType = quoteType;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public Boolean getQuoteType() {
        return quoteType;
    }
}
