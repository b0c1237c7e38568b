/*
 * Blocks bills that still have an unfinished distributed transaction, unless the operation
 * variable "ignoreTxValidation" is the string "true". The non-empty primary keys of all entities
 * are turned into strings and checked in one batch call to TxCheckUtil.loadUnfinishedTx. Each
 * entity whose "id" is among the returned keys gets an error message.
 */
package kd.tmc.ifm.business.validator.common;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class UnfinishedTxValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        Map<String, String> variables = getOption().getVariables();
        // Only the exact value "true" skips the check; a missing or different value still runs it.
        if (EmptyUtil.equals(variables.get("ignoreTxValidation"), "true")) {
            return;
        }

        // Entities with an empty primary key are dropped here, so they can never be flagged.
        List<String> ids = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getPkValue())
                .filter(EmptyUtil::isNoEmpty)
                .map(Object::toString)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(ids)) {
            return;
        }

        List<String> lockedBizIds = TxCheckUtil.loadUnfinishedTx(ids);
        if (EmptyUtil.isEmpty(lockedBizIds)) {
            return;
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // The match uses the "id" field read as a string, the same string form the lookup keys
            // were built in.
            if (lockedBizIds.contains(bill.getString("id"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据在分布式事务处理中，请稍后重试", "TransHandleBillBackValidator_1", "tmc-ifm-business"));
            }
        }

    }

}
