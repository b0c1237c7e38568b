/*
 * Output of the business-deal apply handlers: the loan, repayment and interest bills given a bank
 * check flag, and those flags; the deal center audit pushes the bills' receipt and payment info
 * before commit.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务中心接单责任链的输出参数：处理器生成了银企对账标识的单据，接单提交前据此异步推送收付款信息。
 */
public class BizDealApplyOutParam {

    // 借据
    private final List<Long> loanBillList = new ArrayList<>();
    // 还款单
    private final List<Long> repayBillList = new ArrayList<>();
    // 结息单
    private final List<Long> intBillList = new ArrayList<>();
    // 代付单银企对账标识
    private final List<String> payBankCheckFlags = new ArrayList<>();

    public List<Long> getLoanBillList() {
        return loanBillList;
    }

    public List<Long> getRepayBillList() {
        return repayBillList;
    }

    public List<Long> getIntBillList() {
        return intBillList;
    }

    public List<String> getPayBankCheckFlags() {
        return payBankCheckFlags;
    }
}
