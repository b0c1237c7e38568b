/*
 * Audits repayment bills and runs the follow-up work for the loans they repay. For each loan entry
 * flagged e_ispayinst, process looks for the interest bill whose sourcebillid is the loan bill and
 * whose repaymentid is the repayment. It then generates batch interest bills from that interest
 * bill. beforeCommit confirms each repayment through the businessconfirm operation and writes back
 * to the loan, then pushes the eligible bills on to transaction handling. getSelector adds the
 * fields these steps load.
 */
package kd.tmc.ifm.business.opservice.repaymentbill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.BizDealHelper;
import kd.tmc.ifm.helper.IfmLoanWriteBackHelper;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;

public class IfmRepaymentAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> select = super.getSelector();
        select.add("loans");
        select.add("e_ispayinst");
        select.add("e_loanbill");
        select.add("datasource");
        select.add("bankcheckflag");
        select.add("isrelcash");
        select.add("eassrcid");
        return select;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject repay : dynamicObjects) {
            DynamicObjectCollection loans = repay.getDynamicObjectCollection("loans");
            for (DynamicObject entry : loans) {
                boolean isPayInst = entry.getBoolean("e_ispayinst");
                if (isPayInst) {
                    // An entry flagged e_ispayinst is expected to have an e_loanbill, because its
                    // pk is read without a check.
                    QFilter instFilter = new QFilter("sourcebillid", "=", entry.getDynamicObject("e_loanbill").getPkValue()).and(new QFilter("repaymentid", "=", repay.getPkValue()));
                    List<Object> intBillIdList = QueryServiceHelper.queryPrimaryKeys("ifm_interestbill", instFilter.toArray(), null, -1);
                    // Entries with no matching interest bill are skipped, and when several match,
                    // only the first id is used.
                    if (EmptyUtil.isEmpty(intBillIdList)) continue;
                    DynamicObject intBill = BusinessDataServiceHelper.loadSingle(intBillIdList.get(0), "ifm_interestbill");
                    BizDealHelper.genBatchIntBill(intBill.getLong("id"), "1", repay.getString("datasource"));
                }
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {

        for (DynamicObject repayBill : dataEntities) {
            // Confirmation runs one bill at a time with a one-element id array, and each bill's
            // loan write-back runs right after its confirmation.
            TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_repaymentbill",
                new Object[] {repayBill.getLong("id")}, OperateOption.create());
            //借款回写
            IfmLoanWriteBackHelper.writeBack(repayBill);
        }

        // Pushing starts only after every bill has been confirmed and written back.
        pushPayInfo(dataEntities);
    }

    /**
     * 推送付款信息
     */
    private void pushPayInfo(DynamicObject[] dataEntities) {

        // Only bills accepted by isCanPush2IfmBill are pushed, and nothing happens when none
        // qualify.
        List<Object> autoPushBillIds = Arrays.stream(dataEntities).filter(BizDealHelper::isCanPush2IfmBill)
            .map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(autoPushBillIds)) {
            // The push2transhandle operation runs synchronously first; the pay info push that
            // follows is asynchronous and uses the same ids.
            TmcOperateServiceHelper.execOperate("push2transhandle", "ifm_repaymentbill",
                autoPushBillIds.toArray(), OperateOption.create());

            // 异步推送付款信息
            IfmConsistencyServiceHelper.asyncPushRecPayInfo(ConsistencySceneEnum.REPAYMENT_AUTOPUSHPAY, autoPushBillIds);
        }
    }

}
