/*
 * Tests SocialCalculator on expressions whose operands are item ids looked up in a value map:
 * results come strictly left to right, and an unknown id is refused.
 */
package kd.sit.sitcs.business.sinsur.cal.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SocialCalculatorTest {
    /**
     * Item 1 = 10, item 2 = 20, item 3 = 0.5.
     */
    private static final Map<Long, BigDecimal> VALUES = new HashMap<>();

    static {
        VALUES.put(1L, new BigDecimal("10"));
        VALUES.put(2L, new BigDecimal("20"));
        VALUES.put(3L, new BigDecimal("0.5"));
    }

    @Test
    void evaluatesStrictlyLeftToRight() {
        SocialCalculator calculator = new SocialCalculator(VALUES);
        // Left to right: (10 + 20) * 0.5 = 15, not 10 + 20 * 0.5 = 20.
        assertTrue(calculator.interpret("1 + 2 * 3"));
        assertEquals(0, new BigDecimal("15").compareTo(calculator.conversion()));
        SocialCalculator division = new SocialCalculator(VALUES);
        // (20 - 10) / 0.5 = 20.
        assertTrue(division.interpret("2-1/3"));
        assertEquals(0, new BigDecimal("20").compareTo(division.conversion()));
    }

    @Test
    void missingOperandIsRefused() {
        // Item 9 has no value, so interpret answers false on either side of the operator.
        assertFalse(new SocialCalculator(VALUES).interpret("1*9"));
        assertFalse(new SocialCalculator(VALUES).interpret("9+1"));
    }
}
