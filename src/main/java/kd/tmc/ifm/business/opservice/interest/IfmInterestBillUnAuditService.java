/*
 * Runs when interest bills are unaudited. process cancels each bill's business confirmation with
 * its own cancelconfirm call. beforeCommit then asynchronously deletes the receipt-and-payment
 * info for the whole batch.
 */
package kd.tmc.ifm.business.opservice.interest;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;

/**
 * @Description 结息单反审核之前事件
 **/
public class IfmInterestBillUnAuditService extends AbstractTmcBizOppService {

    public void process(DynamicObject[] dataEntities) throws KDException {
        OperateOption op = OperateOption.create();
        // Passes on the caller's repaymentFlag, defaulting to the string false when none is set;
        // the audit side sets it to true.
        op.setVariableValue("repaymentFlag", getOperationVariable().getOrDefault("repaymentFlag", "false"));
        for (DynamicObject interestBill : dataEntities) {
            TmcOperateServiceHelper.execOperate("cancelconfirm", "ifm_interestbill",
                    new Object[]{interestBill.getLong("id")}, op);
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        IfmConsistencyServiceHelper.asyncDelRecPayInfo(ConsistencySceneEnum.INTEREST_DELETEPAY, dataEntities, true);
    }
}
