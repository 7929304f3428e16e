// Stand-in for the sibling module's parameter data types (ParamConfig data type names).
package kd.sit.sitbp.common.util.datatype;

public enum DataTypeEnum {
    STRING, BOOLEAN, DATE, LONG
}
