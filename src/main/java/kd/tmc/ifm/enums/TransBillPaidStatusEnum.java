/*
 * Pay status of a transaction handling bill and of deduction bills and rows: unpaid, paying, paid.
 */
package kd.tmc.ifm.enums;

/**
 * 结算处理单付款状态
 */
public enum TransBillPaidStatusEnum {

    UNPAID("unpaid"),
    PAYING("paying"),
    PAID("paid");

    private final String value;

    TransBillPaidStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPaid(String value) {
        return PAID.getValue().equals(value);
    }
}
