/*
 * Runs before current-interest bills are unaudited, undoing the audit steps. For each bill whose
 * biz type counts as current interest, it first reverses the automatic write-off and then writes
 * the interest day back to the interest object. Afterwards, receipt-and-payment info for those
 * same bills is deleted asynchronously.
 */
package kd.tmc.ifm.business.opservice.interest;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;

/**
 * @Description 活期结息单反审核前事件
 **/

public class CurrentIntBillUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("intobject");
        selector.add("settlecenter");
        selector.add("begindate");
        selector.add("biztype");
        selector.add("writeoffstatus");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);

        for (DynamicObject currentIntBill : dataEntities) {
            // Here the reversal comes before the write-back, the opposite order to the audit
            // service, which writes back first and then writes off.
            if (CurrentBizTypeEnum.isCurrentInt(
                    currentIntBill.getString("biztype"))) {
                // 自动反核销
                SettleIntWriteOffHelper.autoUnWriteOff(currentIntBill);
                // 回写结息日
                SettleIntWriteOffHelper.writeBackIntObjectIntDay(currentIntBill);
            }
        }

        // 异步删除一收一付信息
        deleteRecInfo(dataEntities);
    }

    private void deleteRecInfo(DynamicObject[] dataEntities) {
        // Uses the same biz-type test as the loop, so deletion covers only current-interest bills;
        // the array may be empty.
        DynamicObject[] currentIntBills = Arrays.stream(dataEntities)
                .filter(v -> CurrentBizTypeEnum.isCurrentInt(v.getString("biztype")))
                .toArray(DynamicObject[]::new);
        IfmConsistencyServiceHelper.asyncDelRecPayInfo(ConsistencySceneEnum.CUNRRENTINT_DELETEREC, currentIntBills, false);
    }
}
