/* Stand-in for the outside library's TmcAppEnum: the treasury applications, by their app id. */
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    FS("fs");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
