/*
 * Business status of a bill taken by the business-deal center; only the undealt value is named.
 */
package kd.tmc.ifm.enums;

/**
 * 业务中心接单状态（businessstatus）：未处理的单据在提单时标记上游单据。
 * 处理中（"B"）与已退单（"D"）由审核、退单服务直接写入。
 */
public enum BizDealStatusEnum {

    UNDEAL("A");

    private final String value;

    BizDealStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isUndeal(String value) {
        return UNDEAL.value.equals(value);
    }
}
