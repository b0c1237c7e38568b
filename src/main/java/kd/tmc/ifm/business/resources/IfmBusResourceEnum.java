/*
 * Defines the localized validation and label messages of the tmc-ifm-business project as enum
 * constants, each holding a bridge built from its default Chinese text and its resource key.
 * Callers pick a constant and call loadKDString, either for the plain text or with arguments
 * formatted into its %s or %1$s placeholders. Each key matches its constant's name, so the enum
 * name also serves as the resource ID.
 */
package kd.tmc.ifm.business.resources;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum IfmBusResourceEnum {

    /**
     * Constants are grouped by the validator or helper that uses them; several texts carry %s or
     * positional %1$s, %2$s placeholders that only the varargs loadKDString fills.
     */
    TransHandleBillPayValidator_11(new LangBridge("结算方式为“汇票类”的单据，不允许“提交银企”。",
            "TransHandleBillPayValidator_11")),
    TransHandleBillCancelPayValidator_5(new LangBridge("付款交易处理单存在关联单据不能取消付款，请先处理下游的开票登记单“%s”。",
            "TransHandleBillCancelPayValidator_5")),

    TransHandleBillConfirmPayValidator_3(new LangBridge("付款交易处理单已存在关联的内部交易明细“%s”，请检查。",
            "TransHandleBillConfirmPayValidator_3")),
    TransHandleBillConfirmPayValidator_4(new LangBridge("需匹配交易明细才允许确认付款。",
            "TransHandleBillConfirmPayValidator_4")),
    TransHandleBillSubmitValidator_4(new LangBridge("境外/跨境支付且手续费非独立流水，手续费账户应和付款账号相同，请检查。",
            "TransHandleBillSubmitValidator_4")),
    TransHandleBillSubmitValidator_5(new LangBridge("境外/跨境支付且手续费非独立流水，手续费币种应和付款币种相同，请检查。",
            "TransHandleBillSubmitValidator_5")),

    TransHandleBillSaveValidator_6(new LangBridge("付款金额不能等于0。",
            "TransHandleBillSaveValidator_6")),

    ExtIntObjectSaveValidator_0(new LangBridge("上次结息日必须小于或等于启用日期。",
            "ExtIntObjectSaveValidator_0")),
    ExtIntObjectSaveValidator_1(new LangBridge("保存失败，已存在科目[%1$s]关联核算项目[%2$s]的计息对象[%3$s]，请检查。",
            "ExtIntObjectSaveValidator_1")),
    ExtIntObjectSaveValidator_2(new LangBridge("请选择科目[%s]的核算项目类型。",
            "ExtIntObjectSaveValidator_2")),
    ExtIntObjectSaveValidator_3(new LangBridge("科目[%s]的核算项目类型分录只能选择一个。",
            "ExtIntObjectSaveValidator_3")),
    ExtIntObjectSaveValidator_4(new LangBridge("请选择科目[%1$s]的核算项目类型[%2$s]的明细。",
            "ExtIntObjectSaveValidator_4")),

    InnerAcctDeleteValidator_0(new LangBridge("内部账户[%s]已经初始化。",
            "InnerAcctDeleteValidator_0")),
    InnerAcctDeleteValidator_1(new LangBridge("内部账户“%1$s”下已存在“内部交易明细”（编号：%2$s）。",
            "InnerAcctDeleteValidator_1")),

    RecTransRevokeValidator_4(new LangBridge("操作失败，请先前往“出纳（资金结算）>智能收付”选择关联内部交易明细“%s”操作“取消生单/取消标记已确认”。",
            "RecTransRevokeValidator_4")),
    AbstractTransBillCancelPayValidator_3(new LangBridge("“取消付款”失败，请先前往“出纳（资金结算）>智能收付”选择关联内部交易明细“%s”操作“取消生单/取消标记已确认”。",
            "AbstractTransBillCancelPayValidator_3")),

    InnerDetailBusHelper_0(new LangBridge("%s（付款）",
            "InnerDetailBusHelper_0")),
    InnerDetailBusHelper_1(new LangBridge("%s（收款）",
            "InnerDetailBusHelper_1")),

    LDPValidate_NAME(new LangBridge("请填写产品名称。",
            "LDPValidate_NAME")),
    LDPValidate_SERVICE_CATEGORY(new LangBridge("请填写金融服务项目。",
            "LDPValidate_SERVICE_CATEGORY")),
    LDPValidate_CURRENCY(new LangBridge("请填写币别。",
            "LDPValidate_CURRENCY")),
    LDPValidate_RATETYPE(new LangBridge("请填写利率类型。",
            "LDPValidate_RATETYPE")),
    LDPValidate_BASIS(new LangBridge("请填写利率转换天数。",
            "LDPValidate_BASIS")),
    LDPValidate_CENTER(new LangBridge("请填写结算中心。",
            "LDPValidate_CENTER")),
    LDPValidate_PRODUCTPRICE(new LangBridge("请填写利率挂牌价格。",
            "LDPValidate_PRODUCTPRICE")),
    LDPValidate_REFERRATE(new LangBridge("请填写参考利率。",
            "LDPValidate_REFERRATE")),
    LDPValidate_RATE_FLOAT_POINTS(new LangBridge("请填写浮动点数。",
            "LDPValidate_RATE_FLOAT_POINTS")),
    LDPValidate_RATESIGNBP(new LangBridge("请填写利率浮动标志。",
            "LDPValidate_RATESIGNBP"));

    /**
     * Each constant builds its own LangBridge, so the bridge never changes after enum
     * initialization.
     */
    IfmBusResourceEnum(LangBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Returns the text exactly as the bridge loads it, so any placeholder such as %s stays literal
     * in the result.
     */
    public String loadKDString() {
        return bridge.loadKDString();
    }

    /**
     * Formats the loaded text with String.format. For example, InnerAcctDeleteValidator_1 with
     * arguments "A01" and "D9" fills %1$s and %2$s in order. Passing fewer arguments than the text
     * needs makes String.format throw MissingFormatArgumentException, and extra arguments are
     * ignored.
     */
    public String loadKDString(Object... args) {
        return String.format(bridge.loadKDString(), args);
    }

    /**
     * Binds every message to the fixed project name, so the constants only supply the description
     * and the key.
     */
    private static class LangBridge extends MultiLangEnumBridge {

        /**
         * Project name passed as the third argument of MultiLangEnumBridge for every constant.
         */
        private static final String TMC_IFM_BUSPLUGIN = "tmc-ifm-business";

        public LangBridge(String description, String resourceID) {
            super(description, resourceID, TMC_IFM_BUSPLUGIN);
        }
    }

    /**
     * Set only in the enum constructor and read by both loadKDString methods.
     */
    private LangBridge bridge;
}
