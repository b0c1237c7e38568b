/* Stand-in for the outside library's BeBillStatusEnum (status of a bank payment in the bank-enterprise service). */
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TF("TF"),
    OP("OP");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
