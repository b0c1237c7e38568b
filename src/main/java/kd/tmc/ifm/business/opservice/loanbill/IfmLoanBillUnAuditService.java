/*
 * Runs before loan bills are unaudited. For each bill, process writes back the contract and then
 * runs cancelconfirm on that bill alone. After all bills are handled, receipt-and-payment info is
 * deleted asynchronously for the whole batch.
 */
package kd.tmc.ifm.business.opservice.loanbill;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.helper.IfmLoanWriteBackHelper;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;

/**
 * @Description 融资方-贷款反审核之前事件
 **/
public class IfmLoanBillUnAuditService extends AbstractTmcBizOppService {

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject loanBill : dataEntities) {
            // 回写合同
            IfmLoanWriteBackHelper.writeBackContract(loanBill);

            TmcOperateServiceHelper.execOperate("cancelconfirm", "ifm_loanbill",
                    new Object[]{loanBill.getLong("id")}, OperateOption.create());


        }
        // Runs once for the whole array, after every bill's confirmation has been cancelled.
        IfmConsistencyServiceHelper.asyncDelRecPayInfo(ConsistencySceneEnum.LOANBILL_DELETEREC, dataEntities, false);
    }
}
