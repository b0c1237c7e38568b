/*
 * Interest way of a rate row; only the fixed rate is named.
 */
package kd.tmc.ifm.enums;

/**
 * 计息方式
 */
public enum InterestWayEnum {

    FIXED("fixed");

    private final String value;

    InterestWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否固定利率计息
     */
    public static boolean isFixed(String value) {
        return FIXED.getValue().equals(value);
    }
}
