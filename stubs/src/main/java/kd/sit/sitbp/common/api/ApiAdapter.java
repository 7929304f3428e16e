// Stand-in for the sibling module's API adapter type (P = API param, R = result); no member is called.
package kd.sit.sitbp.common.api;

public interface ApiAdapter<P, R> {
}
