// Stand-in for the platform's language enum; the current one comes from -Dhost.lang (default zh_CN).
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return valueOf(System.getProperty("host.lang", "zh_CN"));
    }
}
