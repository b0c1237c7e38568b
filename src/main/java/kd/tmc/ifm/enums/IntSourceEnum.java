/*
 * Interest source of a current-interest bill; only the inner-account source is named.
 */
package kd.tmc.ifm.enums;

/**
 * 计息来源：内部账户、银行账户（活期结息单的 intsource）。
 */
public enum IntSourceEnum {

    INNERACCT("inneracct");

    private final String value;

    IntSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isInnerAcct(String value) {
        return INNERACCT.value.equals(value);
    }
}
