/*
 * Receipt status of a receipt transaction bill; only paid is named.
 */
package kd.tmc.ifm.enums;

/**
 * 收款交易处理单收款状态
 */
public enum RecTransPayStatusEnum {

    PAID("paid");

    private final String value;

    RecTransPayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
