/*
 * Business type of the current-interest bills: interest settlement or pre-accrual.
 */
package kd.tmc.ifm.enums;

/**
 * 活期计息业务类型：活期结息、活期预提（结息单/预提单的 biztype）。
 */
public enum CurrentBizTypeEnum {

    CURRENTINT("currentint"),
    PREINT("preint");

    private final String value;

    CurrentBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCurrentInt(String value) {
        return CURRENTINT.value.equals(value);
    }

    public static boolean isPreInt(String value) {
        return PREINT.value.equals(value);
    }
}
