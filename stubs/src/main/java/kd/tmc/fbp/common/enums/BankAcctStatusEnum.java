/* Stand-in for the outside library's BankAcctStatusEnum (status of a bank account, bd_accountbanks.acctstatus). */
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    NORMAL("normal"),
    FREEZE("freeze");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
