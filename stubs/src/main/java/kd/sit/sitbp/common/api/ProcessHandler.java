// Stand-in for the sibling module's progress handler of multi-thread tasks.
package kd.sit.sitbp.common.api;

public interface ProcessHandler {
    /** Reports no progress. */
    ProcessHandler DEFAULT = new ProcessHandler() {
    };
}
