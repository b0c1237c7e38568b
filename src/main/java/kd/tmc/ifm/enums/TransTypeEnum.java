/*
 * Transaction types of the transaction bills, with the groups the jobs check: transfer, agent and
 * linkage pay, release, and the types paid as soon as they are saved.
 */
package kd.tmc.ifm.enums;

/**
 * 交易类型
 */
public enum TransTypeEnum {

    INNER_FUND_TRANSFER("innertransfer"),
    AGENT_PAY("agentpay"),
    LINKAGE_PAY("linkagepay"),
    RELEASE("release"),
    INNER_DEDUCTION("innerdeduction"),
    INNER_FUND_COLLECTION("innerfundcollection");

    private final String value;

    TransTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 内部转账
     */
    public static boolean isInnerFundTransfer(String value) {
        return INNER_FUND_TRANSFER.getValue().equals(value);
    }

    /**
     * 保存即自动付款的交易类型：内部转账、内部扣款、放款
     */
    public static boolean isAutoPayType(String value) {
        return isInnerFundTransfer(value) || INNER_DEDUCTION.getValue().equals(value) || isRelease(value);
    }

    /**
     * 放款
     */
    public static boolean isRelease(String value) {
        return RELEASE.getValue().equals(value);
    }

    /**
     * 代理付款
     */
    public static boolean isAgentPay(String value) {
        return AGENT_PAY.getValue().equals(value);
    }

    /**
     * 联动付款
     */
    public static boolean isLinkagePAY(String value) {
        return LINKAGE_PAY.getValue().equals(value);
    }
}
