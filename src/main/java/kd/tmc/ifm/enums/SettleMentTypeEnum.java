/*
 * Settlement type category: bank or business, the two checked together.
 */
package kd.tmc.ifm.enums;

/**
 * 结算方式类别
 */
public enum SettleMentTypeEnum {

    BANK("bank"),
    BUSINESS("business");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 银行或商业类结算
     */
    public static boolean isBankOrBusiness(String value) {
        return BANK.getValue().equals(value) || BUSINESS.getValue().equals(value);
    }
}
