/*
 * Freeze status of an inner-account freeze bill: freezing, frozen, thawing, thawed.
 */
package kd.tmc.ifm.enums;

/**
 * 内部账户资金冻结单冻结状态：冻结中、已冻结、解冻中、已解冻。
 */
public enum InnerAccountFrozenStatusEnum {

    FREEZING("freezing"),
    FROZEN("frozen"),
    THAWING("thawing"),
    THAWED("thawed");

    private final String value;

    InnerAccountFrozenStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
