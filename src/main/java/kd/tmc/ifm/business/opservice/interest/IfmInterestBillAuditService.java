/*
 * Runs when interest bills are audited. Before commit, each bill is business-confirmed by its own
 * businessconfirm call, with repaymentFlag set to true. The bills that qualify for auto push are
 * then pushed in one push2transhandle call, and receipt-and-payment info is generated for them
 * asynchronously. A bill qualifies when it is linked to cash, has no eassrcid and is not pre-paid
 * interest. It must also be either a pay-interest bill or a pay-principal-and-interest bill with
 * combined interest off on both the bill and its repayment loan entry.
 */
package kd.tmc.ifm.business.opservice.interest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;

/**
 * @Description 结息单审核后插件
 **/
public class IfmInterestBillAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Loads the fields the push checks read, including loanbillno, repaymentid and combineinst
        // for the repayment lookup.
        List<String> selector = super.getSelector();
        selector.add("creditortype");
        selector.add("settlestatus");
        selector.add("instbillctg");
        selector.add("sourcebillid");
        selector.add("loanbillno");
        selector.add("combineinst");
        selector.add("repaymentid");
        selector.add("isrelcash");
        selector.add("eassrcid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);

        OperateOption option = OperateOption.create();
        // The same option, with repaymentFlag true, is shared by every confirm call in the loop.
        option.setVariableValue("repaymentFlag", "true");
        for (DynamicObject interestBill : dataEntities) {
            TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_interestbill",
                    new Object[]{interestBill.getLong("id")}, option);
        }

        // 推送收付款单
        pushPayInfo(dataEntities);
    }

    private void pushPayInfo(DynamicObject[] dataEntities) {
        List<Object> autoPushBillIds = getAutoPushBillIds(dataEntities);
        if (EmptyUtil.isNoEmpty(autoPushBillIds)) {
            // 推送付款单
            TmcOperateServiceHelper.execOperate("push2transhandle", "ifm_interestbill",
                    autoPushBillIds.toArray(), OperateOption.create());
            // 异步生成一收一付信息
            IfmConsistencyServiceHelper.asyncPushRecPayInfo(ConsistencySceneEnum.INTBILL_ASYNCPUSHPAY, autoPushBillIds);
        }
    }

    private List<Object> getAutoPushBillIds(DynamicObject[] dataEntities) {
        List<Object> autoPushBills = new ArrayList<>();
        for (DynamicObject interestBill : dataEntities) {
            String instBillCtg = interestBill.getString("instbillctg");
            // Pre-paid-interest bills are never auto pushed, whatever their cash link.
            if (InterestbillctgEnum.isPrePayint(instBillCtg)) {
                continue;
            }

            if (isAutoPush(interestBill)) {
                // 只有还本付息单据提交要关注是否组合结息。
                if (InterestbillctgEnum.isPayprinandinte(instBillCtg)) {
                    boolean intCom = interestBill.getBoolean("combineinst");
                    long repaymentId = interestBill.getLong("repaymentid");
                    String loanBillNo = interestBill.getString("loanbillno");
                    DynamicObject loanbill = QueryServiceHelper.queryOne("ifm_loanbill", "id",
                            new QFilter[]{new QFilter("billno", "=", loanBillNo)});
                    // Matches the repayment bill by its id together with a loan entry that points
                    // at the loan bill found by loanbillno.
                    QFilter repayLoanEntryQfiler = new QFilter("loans.e_loanbill.id", "=", loanbill.getLong("id")).and(new QFilter("id", "=", repaymentId));

                    DynamicObject repayInfo = QueryServiceHelper.queryOne("ifm_repaymentbill", "billno,loans,loans.e_loanbill,loans.e_combineinst", repayLoanEntryQfiler.toArray());
                    // A matching repayment must exist, and combined interest must be off on both
                    // sides. For example, combineinst false and e_combineinst false adds the bill;
                    // either one true skips it.
                    if (!intCom && EmptyUtil.isNoEmpty(repayInfo) && !repayInfo.getBoolean("loans.e_combineinst")) {
                        autoPushBills.add(interestBill.getPkValue());
                    }

                } else if (InterestbillctgEnum.isPayinterst(instBillCtg)) {
                    autoPushBills.add(interestBill.getPkValue());
                }
            }
        }

        return autoPushBills;
    }

    private boolean isAutoPush(DynamicObject intBill) {
        // Needs isrelcash true and an empty eassrcid; a bill carrying an eassrcid is never auto
        // pushed.
        return intBill.getBoolean("isrelcash") && EmptyUtil.isEmpty(intBill.getString("eassrcid"));
    }
}
