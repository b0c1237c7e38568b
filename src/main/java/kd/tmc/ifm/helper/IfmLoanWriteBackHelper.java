/*
 * Write-backs of the loan jobs; the audit and the unaudit make the same call.
 * writeBackContract runs in the op service's process, before the new status of the operation's loan
 * bills is stored, so the audited loan bills cannot be summed there (several bills of one contract
 * may be in the same operation): it takes the loan bill's drawn amount into the contract's drawn
 * amount when the bill is not yet audited (its audit) and out of it when it is (its unaudit).
 * writeBack runs in beforeCommit, once the repayments' new status is stored, so each loan bill's
 * repaid amount is recomputed from the audited repayments as they stand.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.ifm.enums.BillStatusEnum;

/**
 * @Description 贷款回写：借据回写贷款合同的已提款金额，还款单回写借据的已还、未还金额
 **/
public class IfmLoanWriteBackHelper {

    /**
     * 回写合同：审核的借据计入合同的已提款金额，反审核的借据从中扣回
     */
    public static void writeBackContract(DynamicObject loanBill) {
        DynamicObject loan = QueryServiceHelper.queryOne("ifm_loanbill", "loancontractbill,billstatus,drawamount",
                new QFilter("id", "=", loanBill.getLong("id")).toArray());
        long contractId = loan == null ? 0L : loan.getLong("loancontractbill");
        DynamicObject contract = contractId == 0L ? null
                : BusinessDataServiceHelper.loadSingle(contractId, "ifm_loancontractbill", "drawamount");
        if (contract == null) {
            return;
        }
        BigDecimal loanAmount = nvl(loan.getBigDecimal("drawamount"));
        // 借据的新状态尚未保存：未审核的正在审核，已审核的正在反审核
        if (BillStatusEnum.AUDIT.getValue().equals(loan.getString("billstatus"))) {
            loanAmount = loanAmount.negate();
        }
        contract.set("drawamount", nvl(contract.getBigDecimal("drawamount")).add(loanAmount));
        SaveServiceHelper.update(contract);
    }

    /**
     * 借款回写：还款单各分录借据的已还金额 = 已审核还款单中该借据的还款金额之和，未还金额 = 提款金额 - 已还金额
     */
    public static void writeBack(DynamicObject repayBill) {
        for (DynamicObject entry : repayBill.getDynamicObjectCollection("loans")) {
            long loanId = entry.getLong("e_loanbill.id");
            DynamicObject loan = loanId == 0L ? null
                    : BusinessDataServiceHelper.loadSingle(loanId, "ifm_loanbill", "drawamount,repayamount,notrepayamount");
            if (loan == null) {
                continue;
            }
            QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                    .and("loans.e_loanbill", "=", loanId);
            DynamicObject[] repayBills = BusinessDataServiceHelper.load("ifm_repaymentbill", "loans", filter.toArray());
            BigDecimal repayAmount = BigDecimal.ZERO;
            for (DynamicObject audited : repayBills) {
                for (DynamicObject row : audited.getDynamicObjectCollection("loans")) {
                    if (row.getLong("e_loanbill.id") == loanId) {
                        repayAmount = repayAmount.add(nvl(row.getBigDecimal("e_repayamount")));
                    }
                }
            }
            loan.set("repayamount", repayAmount);
            loan.set("notrepayamount", nvl(loan.getBigDecimal("drawamount")).subtract(repayAmount));
            SaveServiceHelper.update(loan);
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
