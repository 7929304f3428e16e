// Stand-in for the sibling module's constant interface SITBaseConstants (no constant is read by this module).
package kd.sit.sitbp.common.constants;

public interface SITBaseConstants {
}
