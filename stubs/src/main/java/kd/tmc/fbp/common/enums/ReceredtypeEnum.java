/* Stand-in for the outside library's ReceredtypeEnum (receipt record type of a bank transaction). */
package kd.tmc.fbp.common.enums;

public enum ReceredtypeEnum {
    ACCOUNTED("accounted");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
