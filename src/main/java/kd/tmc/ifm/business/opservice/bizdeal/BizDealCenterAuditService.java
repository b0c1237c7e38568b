/*
 * Marks each business-deal bill as in process and passes it through a fixed chain of seven
 * handlers. Every handler shares one handle parameter, and its output object is read again after
 * processing. beforeCommit takes the generated loan bills, repayment bills and interest bills from
 * that output object and sends each non-empty list to the consistency helper for asynchronous
 * pushing. process must therefore run before beforeCommit, because beforeCommit only reads what
 * was gathered during processing.
 */
package kd.tmc.ifm.business.opservice.bizdeal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandlerChain;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.opservice.bizdeal.audit.BizDealApplyOutParam;
import kd.tmc.ifm.business.opservice.bizdeal.audit.ContractChangeApplyBizDealHandler;
import kd.tmc.ifm.business.opservice.bizdeal.audit.ExtendApplyBizDealHandler;
import kd.tmc.ifm.business.opservice.bizdeal.audit.FinApplyBizDealHandler;
import kd.tmc.ifm.business.opservice.bizdeal.audit.IntApplyBizDealHandler;
import kd.tmc.ifm.business.opservice.bizdeal.audit.LoanApplyBizDealHandler;
import kd.tmc.ifm.business.opservice.bizdeal.audit.LoanBillChangeApplyBizDealHandler;
import kd.tmc.ifm.business.opservice.bizdeal.audit.RepayApplyBizDealHandler;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;

/****
 * 业务中心审核
 *
 */
public class BizDealCenterAuditService extends AbstractTmcBizOppService {

    // 责任链处理参数
    protected final BusinessHandleParam handleParam = new BusinessHandleParam(null, new BizDealApplyOutParam());
    /**
     * Built once in the constructor and reused for every bill that process receives.
     */
    private BusinessHandlerChain handlerChain = null;

    public BizDealCenterAuditService() {
        //使用责任链模式实现
        handlerChain = new BusinessHandlerChain().setHandleParam(handleParam);
        // Handlers are added in this fixed order. The chain was given handleParam just above, so
        // every handler works with the same output object that beforeCommit later casts and reads.
        handlerChain.addHandler(new FinApplyBizDealHandler())
                .addHandler(new ExtendApplyBizDealHandler())
                .addHandler(new LoanApplyBizDealHandler())
                .addHandler(new RepayApplyBizDealHandler())
                .addHandler(new IntApplyBizDealHandler())
                .addHandler(new ContractChangeApplyBizDealHandler())
                .addHandler(new LoanBillChangeApplyBizDealHandler());
    }

    /**
     * 字段处理器
     *
     * @return
     */
    @Override
    public List<String> getSelector() {
        // Extends the parent's field list, so the fields read by process and by the chain's
        // handlers must be listed here.
        List<String> selector = super.getSelector();
        selector.add("businessstatus");
        selector.add("applitype");
        selector.add("sourcebillno");
        selector.add("sourcebillid");
        selector.add("iscallint");
        selector.add("creditor");
        selector.add("contractbillno");
        selector.add("contractamt");
        selector.add("amount");
        selector.add("iscycleloan");
        selector.add("repayaccount");
        selector.add("accountbank");
        selector.add("actinterest");
        //关联担保合同字段
        selector.add("gcontract");
        selector.add("gratio");
        selector.add("gamount");
        selector.add("gexchrate");
        selector.add("gcomment");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        // Each bill is set to "B" before its chain runs, so the handlers already see the
        // in-process status.
        for (DynamicObject bizDealBill : dataEntities) {
            //标记业务处理中的状态
            bizDealBill.set("businessstatus", "B");
            //业务处理器（融资/展期/放款/还款/结息/借款合同变更/借据变更）
            handlerChain.doProcess(bizDealBill);
        }

    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The parent's pre-commit work runs first, and the three pushes follow it.
        super.beforeCommit(dataEntities);
        // The cast holds because the field initializer always builds handleParam with a
        // BizDealApplyOutParam.
        BizDealApplyOutParam outParam = (BizDealApplyOutParam) handleParam.getOutParam();
        //异步推送生成的借据
        if (EmptyUtil.isNoEmpty(outParam.getLoanBillList())){
            // The helper receives a new ArrayList copy of the collected list rather than the
            // out-param's own collection. An empty list is skipped.
            IfmConsistencyServiceHelper.asyncPushRecPayInfo(ConsistencySceneEnum.LOANBILL_AUTOPUSH, new ArrayList<>(outParam.getLoanBillList()));
        }
        //异步推送还款单
        if (EmptyUtil.isNoEmpty(outParam.getRepayBillList())){
            IfmConsistencyServiceHelper.asyncPushRecPayInfo(ConsistencySceneEnum.REPAYMENT_AUTOPUSHPAY, new ArrayList<>(outParam.getRepayBillList()));
        }
        //异步推送结息单
        if (EmptyUtil.isNoEmpty(outParam.getIntBillList())){
            IfmConsistencyServiceHelper.asyncPushRecPayInfo(ConsistencySceneEnum.INTBILL_ASYNCPUSHPAY, new ArrayList<>(outParam.getIntBillList()));
        }
    }
}
