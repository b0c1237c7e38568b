/*
 * Business status of a pay acceptance bill: paid or refused.
 */
package kd.tmc.ifm.enums;

/**
 * 付款受理单业务状态
 */
public enum PayAcceptBizStatusEnum {

    PAID("paid"),
    REFUSED("refused");

    private final String value;

    PayAcceptBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
