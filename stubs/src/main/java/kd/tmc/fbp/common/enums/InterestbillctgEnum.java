/* Stand-in for the outside library's InterestbillctgEnum: the category of an interest bill. */
package kd.tmc.fbp.common.enums;

public enum InterestbillctgEnum {
    PAYINTERST("payinterst"),
    PAYPRINANDINTE("payprinandinte"),
    PREPAYINT("prepayint");

    private final String value;

    InterestbillctgEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPayinterst(String value) {
        return PAYINTERST.value.equals(value);
    }

    public static boolean isPayprinandinte(String value) {
        return PAYPRINANDINTE.value.equals(value);
    }

    public static boolean isPrePayint(String value) {
        return PREPAYINT.value.equals(value);
    }
}
