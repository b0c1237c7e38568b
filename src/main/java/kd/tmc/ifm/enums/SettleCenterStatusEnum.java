/*
 * Settle-center status of a source bill (settlestatus): submitted or hidden.
 */
package kd.tmc.ifm.enums;

/**
 * 结算中心状态（上游单据的 settlestatus）。
 */
public enum SettleCenterStatusEnum {

    SUBMIT("submit"),
    HIDE("hide");

    private final String value;

    SettleCenterStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
