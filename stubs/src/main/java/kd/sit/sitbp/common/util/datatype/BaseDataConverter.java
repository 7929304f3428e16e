// Stand-in for the sibling module's lenient value converter (strings, numbers, dates, booleans).
package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataConverter {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};

    /** String form; null stays null, a number is plain, a DynamicObject gives its id. */
    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        return value.toString();
    }

    /** value as a clazz (Long, Integer, BigDecimal, Boolean, Date, String); null when null or empty. */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> clazz) {
        if (value == null || clazz.isInstance(value)) {
            return (T) value;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getLong("id");
        }
        String s = toString(value).trim();
        if (s.isEmpty() && clazz != String.class) {
            return null;
        }
        Object r;
        if (clazz == String.class) {
            r = s;
        } else if (clazz == Long.class || clazz == long.class) {
            r = value instanceof Number ? ((Number) value).longValue() : new BigDecimal(s).longValue();
        } else if (clazz == Integer.class || clazz == int.class) {
            r = value instanceof Number ? ((Number) value).intValue() : new BigDecimal(s).intValue();
        } else if (clazz == BigDecimal.class) {
            r = new BigDecimal(s);
        } else if (clazz == Boolean.class || clazz == boolean.class) {
            r = "true".equalsIgnoreCase(s) || "1".equals(s);
        } else if (clazz == Date.class) {
            r = value instanceof Number ? new Date(((Number) value).longValue()) : parseDate(s);
        } else {
            throw new IllegalArgumentException("cannot convert " + value + " to " + clazz.getSimpleName());
        }
        return (T) r;
    }

    /** As convert; defaultValue when the result is null or the value cannot be converted. */
    public static <T> T convert(Object value, Class<T> clazz, T defaultValue) {
        try {
            T r = convert(value, clazz);
            return r == null ? defaultValue : r;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    private static Date parseDate(String s) {
        if (s.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        for (String f : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException ignored) {
                // next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }
}
