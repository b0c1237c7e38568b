/*
 * Apply types of the business-deal center: for each, the source bill entity and the status field and
 * value set on the source bill when a deal is saved.
 */
package kd.tmc.ifm.enums;

/**
 * 业务中心申请类型（applitype）：每种申请对应的上游单据，以及提单时上游单据被标记的状态字段和取值
 * （撤销接单时恢复的提交状态）。
 */
public enum InnerLoanAppliTypeEnum {

    /**
     * The constant names themselves are the stored applitype values, because getValue and all
     * lookups use name(). Renaming a constant changes the value it matches. For example,
     * loan_apply maps to cfm_loanbill, field settlestatus, value submit.
     */
    fin_apply("cfm_loan_apply", "businessstatus", "2"),
    loan_apply("cfm_loanbill", "settlestatus", "submit"),
    repay_apply("cfm_repaymentbill", "settlestatus", "submit"),
    int_apply("cfm_interestbill", "settlestatus", "submit"),
    extend_apply("ifm_contractextendbill", "settlestatus", "submit"),
    /**
     * The status field differs by bill: bizstatus here, businessstatus for fin_apply, settlestatus
     * elsewhere. Callers should ask getField rather than assume a field name.
     */
    contract_change_apply("cfm_contract_apply", "bizstatus", "4"),
    loan_change_apply("cfm_apply_loanbill", "settlestatus", "submit");

    private final String billType;
    private final String field;
    private final String fieldVal;

    InnerLoanAppliTypeEnum(String billType, String field, String fieldVal) {
        this.billType = billType;
        this.field = field;
        this.fieldVal = fieldVal;
    }

    public String getValue() {
        return name();
    }

    /**
     * The lookup compares names exactly and returns null for null or unknown input.
     */
    private static InnerLoanAppliTypeEnum getByValue(String value) {
        for (InnerLoanAppliTypeEnum type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }

    /** 上游单据实体，未知类型返回 null */
    public static String getBillType(String value) {
        // All three getters return null for an unknown type. For example, getBillType("int_apply")
        // gives "cfm_interestbill", while getBillType("x") gives null.
        InnerLoanAppliTypeEnum type = getByValue(value);
        return type == null ? null : type.billType;
    }

    /** 提单时标记的上游单据字段 */
    public static String getField(String value) {
        InnerLoanAppliTypeEnum type = getByValue(value);
        return type == null ? null : type.field;
    }

    /** 提单时标记的上游单据字段取值 */
    public static String getFieldVal(String value) {
        InnerLoanAppliTypeEnum type = getByValue(value);
        return type == null ? null : type.fieldVal;
    }

    /**
     * Each check compares the constant's name with the argument, so a null argument gives false.
     */
    public static boolean isFinApply(String value) {
        return fin_apply.name().equals(value);
    }

    public static boolean isLoanApply(String value) {
        return loan_apply.name().equals(value);
    }

    public static boolean isRepayApply(String value) {
        return repay_apply.name().equals(value);
    }

    public static boolean isIntApply(String value) {
        return int_apply.name().equals(value);
    }

    public static boolean isExtendApply(String value) {
        return extend_apply.name().equals(value);
    }

    public static boolean isContractChangeApply(String value) {
        return contract_change_apply.name().equals(value);
    }

    public static boolean isLoanChangeApply(String value) {
        return loan_change_apply.name().equals(value);
    }
}
