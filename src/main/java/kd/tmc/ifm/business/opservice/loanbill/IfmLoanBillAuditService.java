/*
 * Runs when loan bills are audited. process writes each bill back to its contract. beforeCommit
 * then business-confirms each bill and, where BizDealHelper allows, pushes a rectrans bill for it.
 * When a rectrans bill with the loan id as its source is found, its bankcheckflag is copied onto
 * the loan bill and the id is remembered. After the loop, receipt-and-payment info is generated
 * asynchronously for all remembered ids in one call.
 */
package kd.tmc.ifm.business.opservice.loanbill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.BizDealHelper;
import kd.tmc.ifm.helper.IfmLoanWriteBackHelper;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;

/**
 * @Description 融资方-贷款审核后事件
 **/

public class IfmLoanBillAuditService extends AbstractTmcBizOppService {

    /**
     * Holds the ids of loan bills whose rectrans bill was found during beforeCommit; as a set,
     * each id is kept once.
     */
    private Set<Long> loanPush2CasSet = new HashSet<>(16);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bankcheckflag");
        selector.add("settleintmode");
        selector.add("isrelcash");
        selector.add("eassrcid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject loanBill : dataEntities) {
            // 回写合同
            IfmLoanWriteBackHelper.writeBackContract(loanBill);
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        for (DynamicObject loanBill : dataEntities) {

            TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_loanbill",
                    new Object[]{loanBill.getLong("id")}, OperateOption.create());


            // Runs right after this bill's confirm call, before the next bill is handled.
            push2RectransBill(loanBill);
        }
        doAutoPushCasBill();
    }

    /**
     * 对已生成流水交易信息的贷款单异步生成收付款信息
     */
    private void doAutoPushCasBill() {

        // No async request is sent when no rectrans bill was found for any bill.
        if (EmptyUtil.isNoEmpty(loanPush2CasSet)) {
            IfmConsistencyServiceHelper.asyncPushRecPayInfo(ConsistencySceneEnum.LOANBILL_AUTOPUSH, new ArrayList<>(loanPush2CasSet));
        }
    }


    /**
     * 满足条件的单据，自动生成一条流水未达账(关联交易信息)
     */
    private void push2RectransBill(DynamicObject loanBill) {
        if (BizDealHelper.isCanPush2IfmBill(loanBill)) {

            // The filter matches the rectrans bill through its sourcebillid; it is used only by
            // the query after the push.
            QFilter[] qFilters = new QFilter("sourcebillid", "=", loanBill.getLong("id")).toArray();

            TmcOperateServiceHelper.execOperate("push2rectransbill", "ifm_loanbill",
                    new Object[]{loanBill.getLong("id")}, OperateOption.create());
            // 查询生成的流水交易信息，回写对账标识
            DynamicObject recTransBill = QueryServiceHelper.queryOne("ifm_rectransbill", "bankcheckflag", qFilters);
            // If no rectrans bill is found, the loan bill keeps its bankcheckflag and gets no
            // receipt-and-payment info.
            if (EmptyUtil.isNoEmpty(recTransBill)) {
                // bankcheckflag is in the selector, so this field is loaded on the bill being
                // changed here.
                loanBill.set("bankcheckflag", recTransBill.getString("bankcheckflag"));
                SaveServiceHelper.update(loanBill);
                loanPush2CasSet.add(loanBill.getLong("id"));
            }
        }
    }
}
