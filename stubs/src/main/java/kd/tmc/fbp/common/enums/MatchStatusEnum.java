/* Stand-in for the outside library's MatchStatusEnum (match flag of a settlement bill with a bank transaction). */
package kd.tmc.fbp.common.enums;

public enum MatchStatusEnum {
    UNSMARTMATCH("unsmartmatch"),
    SMARTMATCH("smartmatch");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
