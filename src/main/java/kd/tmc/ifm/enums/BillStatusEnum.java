/*
 * Bill status values: saved, submitted, audited.
 */
package kd.tmc.ifm.enums;

/**
 * 单据状态：与平台单据状态取值一致。
 */
public enum BillStatusEnum {

    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
