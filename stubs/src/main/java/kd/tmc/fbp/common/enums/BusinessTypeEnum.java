/* Stand-in for the outside library's BusinessTypeEnum (business type of an account acceptance bill). */
package kd.tmc.fbp.common.enums;

public enum BusinessTypeEnum {
    OPEN("open"),
    CHANGE("change"),
    CLOSE("close");

    private final String value;

    BusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
