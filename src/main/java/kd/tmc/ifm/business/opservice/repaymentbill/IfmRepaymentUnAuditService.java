/*
 * Reverses the repayment audit. beforeProcess resets each linked interest bill's settlestatus and
 * bankcheckflag and deletes its inner settlement pay records. It also remembers the interest bill
 * id for each repayment and loan pair. process then cancels confirmation and deletes batch
 * interest bills using those remembered ids, so beforeProcess must run first. beforeCommit redoes
 * the loan write-back and asynchronously removes the pushed receipt and payment info.
 */
package kd.tmc.ifm.business.opservice.repaymentbill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.helper.BizDealHelper;
import kd.tmc.ifm.helper.IfmLoanWriteBackHelper;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;

public class IfmRepaymentUnAuditService extends AbstractTmcBizOppService {

    /**
     * Keyed by repayment id and loan pk joined with an underscore; for example repayment 100 and
     * loan 200 give "100_200", mapped to the interest bill id. It is filled in beforeProcess and
     * read in process.
     */
    private Map<String,Long> repayLoanIntIds = new HashMap<>();


    @Override
    public List<String> getSelector() {
        List<String> select = super.getSelector();
        select.add("loans");
        select.add("e_ispayinst");
        select.add("e_loanbill");
        select.add("datasource");
        select.add("bankcheckflag");
        return select;
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject repay = dataEntity.getDataEntity();
            DynamicObjectCollection loans = repay.getDynamicObjectCollection("loans");
            for (DynamicObject entry : loans) {
                boolean isPayInst = entry.getBoolean("e_ispayinst");
                if (isPayInst) {
                    Object loanPkValue = entry.getDynamicObject("e_loanbill").getPkValue();
                    // Uses the same sourcebillid and repaymentid match that the audit side uses to
                    // find the interest bill.
                    QFilter intFilter = new QFilter("sourcebillid", "=", loanPkValue)
                        .and(new QFilter("repaymentid", "=", repay.getPkValue()));
                    DynamicObject intBill = BizDealHelper.updateSrcBillInfo("cfm_interestbill", "settlestatus,bankcheckflag", intFilter);
                    String repayIdLoanIdCombineString = repay.getLong("id") + "_" + loanPkValue;
                    // If two entries produce the same key, the later interest bill id replaces the
                    // earlier one.
                    repayLoanIntIds.put(repayIdLoanIdCombineString,intBill.getLong("id"));
                    BizDealHelper.deleteInnerSettlePayRec(intBill, "ifm_transhandlebill");
                }
            }
        }
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject repayBill : dynamicObjects) {
            // cancelconfirm runs before the batch interest bills of the same repayment are
            // deleted.
            TmcOperateServiceHelper.execOperate("cancelconfirm", "ifm_repaymentbill",
                new Object[] {repayBill.getLong("id")}, OperateOption.create());
            BizDealHelper.deleteBatchIntBill(repayBill, "ifm_intbill_batch_loan",repayLoanIntIds);
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {

        for (DynamicObject repayBill : dataEntities) {
            //借款回写
            IfmLoanWriteBackHelper.writeBack(repayBill);
        }
        //异步删除推送来款信息
        IfmConsistencyServiceHelper.asyncDelRecPayInfo(ConsistencySceneEnum.REPAYMENT_DELETEPAY, dataEntities, true);
    }
}
