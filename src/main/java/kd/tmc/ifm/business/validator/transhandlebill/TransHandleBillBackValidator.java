/*
 * Decides whether transaction handling bills may be sent back. A bill is rejected if it is already
 * matched to transaction details, unless it was pushed from a deduction bill that itself came from
 * bei_transdetail. It is also rejected while it sits in an unfinished distributed transaction.
 * Both lookups run once for the whole batch before the loop, so each bill needs no queries of its
 * own.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.TransSourceTypeEnum;

public class TransHandleBillBackValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds matchflag to the base selector because the loop reads it for every bill.
        List<String> list = super.getSelector();
        list.add("matchflag");
        return list;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

        // The ids are turned into strings because the locked-id list is compared as strings inside
        // the loop.
        List<String> billIds = Arrays.stream(dataEntitys).map(o -> String.valueOf(o.getDataEntity().getLong("id"))).collect(Collectors.toList());
        List<String> lockedIds = new ArrayList<>();
        // A batch with no ids skips the transaction lookup, and the empty default list means no
        // bill counts as locked.
        if (billIds != null && billIds.size() > 0) {
            lockedIds = TxCheckUtil.loadUnfinishedTx(billIds);
        }

        Map<Long, DynamicObject> transDetailIfmDeductionBillMap = loadTransDetailIfmDeductionBillMap(dataEntitys);

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            String sourceBillType = data.getString("sourcebilltype");
            Long sourceBillId = data.getLong("sourcebillid");
            // Both parts must hold: the source type is a deduction, and that deduction was found
            // with source bei_transdetail. For example, a bill from deduction 100 whose source is
            // bei_transdetail skips the match check, while one from deduction 101 with any other
            // source must still be unmatched.
            boolean isIfmDeductionPush = TransSourceTypeEnum.isIfmDeduction(sourceBillType) && transDetailIfmDeductionBillMap.containsKey(sourceBillId);
            // 该单据的匹配状态不为未智能匹配时，不能退单
            if (!isIfmDeductionPush && !MatchStatusEnum.UNSMARTMATCH.getValue().equals(data.getString("matchflag")))
                addErrorMessage(dataEntity, ResManager.loadKDString("已匹配交易明细的单据不能退单", "TransHandleBillBackValidator_0", "tmc-ifm-business"));

            // 单据在分布式事务中，不允许操作，需等待后续处理
            if (lockedIds.contains(String.valueOf(data.getLong("id"))))
                addErrorMessage(dataEntity, ResManager.loadKDString("单据在分布式事务处理中，请稍后重试", "TransHandleBillBackValidator_1", "tmc-ifm-business"));
        }
    }

    /**
     * Maps each deduction id to its row, holding only deductions that are sources of bills in this
     * batch and whose own source is bei_transdetail.
     */
    private Map<Long, DynamicObject> loadTransDetailIfmDeductionBillMap(ExtendedDataEntity[] extendedDataEntities) {
        // Empty source ids are dropped and duplicates merged, so bills sharing one deduction cause
        // one lookup of it.
        List<Long> ifmDeductionIds = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .filter(dataEntity -> TransSourceTypeEnum.isIfmDeduction(dataEntity.getString("sourcebilltype")))
                .map(dataEntity -> dataEntity.getLong("sourcebillid"))
                .filter(EmptyUtil::isNoEmpty)
                .distinct()
                .collect(Collectors.toList());
        // Returns early when no bill comes from a deduction, which avoids an IN query with an
        // empty list.
        if (EmptyUtil.isEmpty(ifmDeductionIds)) {
            return new HashMap<>(0);
        }
        DynamicObjectCollection transDetailIfmDeductionBillDyColl = QueryServiceHelper.query("ifm_deduction",
                String.join(",", "id", "sourcebillid", "sourcebilltype"),
                new QFilter[]{
                        new QFilter("id", "in", ifmDeductionIds),
                        new QFilter("sourcebilltype", "=", "bei_transdetail")
                });
        // The merge function keeps the first row for any repeated id, so duplicates never make
        // toMap throw.
        return transDetailIfmDeductionBillDyColl.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> a));
    }

}
