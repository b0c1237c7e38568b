/*
 * Status of an inner account: normal or frozen.
 */
package kd.tmc.ifm.enums;

/**
 * 内部账户状态：正常、冻结。
 */
public enum InnerAcctStatusEnum {

    NORMAL("normal"),
    FROZEN("frozen");

    private final String value;

    InnerAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Both checks return false for null or unknown values, so a value can be neither normal nor
     * frozen.
     */
    public static boolean isNormal(String value) {
        return NORMAL.value.equals(value);
    }

    public static boolean isFrozen(String value) {
        return FROZEN.value.equals(value);
    }
}
