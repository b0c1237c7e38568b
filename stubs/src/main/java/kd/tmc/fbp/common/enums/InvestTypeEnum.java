/* Stand-in for the outside library's InvestTypeEnum: the investment type of a deposit variety. */
package kd.tmc.fbp.common.enums;

public enum InvestTypeEnum {
    FIXED("fixed");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isFixed(String value) {
        return FIXED.value.equals(value);
    }
}
