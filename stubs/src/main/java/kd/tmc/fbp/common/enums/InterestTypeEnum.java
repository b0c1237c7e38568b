/* Stand-in for the outside library's InterestTypeEnum (rate type of a loan or deposit product). */
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {
    FIXED("fixed"),
    FLOAT("float");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
