// Stand-in for the sibling module's key/value pair.
package kd.sit.sitbp.common.model;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final A key;
    private final B value;

    public Pair(A key, B value) {
        this.key = key;
        this.value = value;
    }

    public B getValue() {
        return value;
    }
}
