/*
 * Type of an inner-account freeze bill: account freeze or thaw, amount freeze or thaw, with lookups
 * by value and the account-level and amount-level groupings.
 */
package kd.tmc.ifm.enums;

/**
 * 内部账户资金冻结类型：账户冻结、账户解冻、金额冻结、金额解冻。
 */
public enum InnerAccountFrozenTypeEnum {

    /**
     * There are four values in two pairs: freeze and thaw at account level, and freeze and thaw at
     * amount level.
     */
    ACCOUNT_FROZEN("accountfrozen"),
    ACCOUNT_THAW("accountthaw"),
    AMOUNT_FROZEN("amountfrozen"),
    AMOUNT_THAW("amountthaw");

    private final String value;

    InnerAccountFrozenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按取值获取冻结类型，未知取值返回null
     */
    public static InnerAccountFrozenTypeEnum getByValue(String value) {
        // The scan is linear and case-sensitive. Because every constant's value is non-null, a
        // null argument simply finds no match and returns null.
        for (InnerAccountFrozenTypeEnum frozenType : values()) {
            if (frozenType.value.equals(value)) {
                return frozenType;
            }
        }
        return null;
    }

    /**
     * Each check calls equals on the constant's value, so a null argument gives false rather than
     * an exception.
     */
    public static boolean isAccountFrozen(String value) {
        return ACCOUNT_FROZEN.value.equals(value);
    }

    public static boolean isAccountThaw(String value) {
        return ACCOUNT_THAW.value.equals(value);
    }

    public static boolean isAmountFrozen(String value) {
        return AMOUNT_FROZEN.value.equals(value);
    }

    public static boolean isAmountThaw(String value) {
        return AMOUNT_THAW.value.equals(value);
    }

    /**
     * 账户冻结或账户解冻
     */
    public static boolean isAccountType(String value) {
        // Every one of the four values falls in exactly one group, account type or amount type;
        // null or unknown values fall in neither.
        return isAccountFrozen(value) || isAccountThaw(value);
    }

    /**
     * 金额冻结或金额解冻
     */
    public static boolean isAmountType(String value) {
        return isAmountFrozen(value) || isAmountThaw(value);
    }
}
