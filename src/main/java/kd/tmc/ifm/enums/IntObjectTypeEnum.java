/*
 * Business type of an interest object; only the bank-account type is named.
 */
package kd.tmc.ifm.enums;

/**
 * 计息对象类型
 */
public enum IntObjectTypeEnum {

    BANKACCT("bankacct");

    private final String value;

    IntObjectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
