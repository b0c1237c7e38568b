/*
 * Source bill types of a transaction handling bill: pay acceptance bill or deduction bill.
 */
package kd.tmc.ifm.enums;

/**
 * 结算处理单源单类型
 */
public enum TransSourceTypeEnum {

    IFM_PAYACCEPTANCEBILL("ifm_payacceptancebill"),
    IFM_DEDUCTION("ifm_deduction");

    private final String value;

    TransSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isIfmPayacceptancebill(String value) {
        return IFM_PAYACCEPTANCEBILL.getValue().equals(value);
    }

    public static boolean isIfmDeduction(String value) {
        return IFM_DEDUCTION.getValue().equals(value);
    }
}
