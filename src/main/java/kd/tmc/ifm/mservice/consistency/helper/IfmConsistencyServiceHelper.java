/*
 * Keeps the cashier's receipt and payment bills in step with this application's bills. Each scene
 * names the bill entity it is about and whether the cashier bill is a receipt (cas_recbill) or a
 * payment (cas_paybill). asyncPushRecPayInfo pushes one cashier bill per named bill through the
 * registered push operation; asyncDelRecPayInfo deletes the cashier bills linked to the given bills
 * and drops those links. Both run their work through ThreadPools.
 */
package kd.tmc.ifm.mservice.consistency.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 一收一付一致性服务
 */
public class IfmConsistencyServiceHelper {

    /**
     * Logs scene, entity and ids from inside the pool tasks.
     */
    private static final Log logger = LogFactory.getLog(IfmConsistencyServiceHelper.class);

    /**
     * Target entity for receipt scenes and for deletes called with isPay false.
     */
    private static final String CAS_RECBILL = "cas_recbill";
    private static final String CAS_PAYBILL = "cas_paybill";

    /**
     * 异步生成收付款单
     */
    public static void asyncPushRecPayInfo(ConsistencySceneEnum scene, List<Object> billIds) {
        // A null or empty id list starts no task.
        if (EmptyUtil.isEmpty(billIds)) {
            return;
        }
        String entity = getBillEntity(scene);
        boolean isPay = isPayScene(scene);
        // Pay scenes run the push-to-payment operation and every other scene runs the
        // push-to-receipt one, on the scene's own bill entity.
        String opKey = isPay ? "push2caspaybill" : "push2casrecbill";
        // The ids are copied into an array before the task starts, so the task does not read the
        // caller's list when it runs the operation.
        Object[] ids = billIds.toArray();
        ThreadPools.executeOnceIncludeRequestContext("ifm-pushRecPayInfo", () -> {
            logger.info("pushRecPayInfo scene:{} entity:{} ids:{}", scene, entity, billIds);
            TmcOperateServiceHelper.execOperate(opKey, entity, ids, OperateOption.create());
        });
    }

    /**
     * 异步删除关联的收付款单
     */
    public static void asyncDelRecPayInfo(ConsistencySceneEnum scene, DynamicObject[] bills, boolean isPay) {
        // A null or empty array starts no task.
        if (EmptyUtil.isEmpty(bills)) {
            return;
        }
        String entity = getBillEntity(scene);
        // The cashier entity comes from the caller's isPay, not from the scene.
        String casEntity = isPay ? CAS_PAYBILL : CAS_RECBILL;
        // Ids are read from the bills before the task is queued, so the task only needs the ids.
        List<Long> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
        }
        ThreadPools.executeOnceIncludeRequestContext("ifm-delRecPayInfo", () -> {
            List<Long> casIds = new ArrayList<>();
            for (Long billId : billIds) {
                // Linked target bills are looked up one source bill at a time and come back
                // grouped by target entity.
                Map<String, HashSet<Long>> targetMap = BFTrackerServiceHelper.findTargetBills(entity, new Long[]{billId});
                // Only targets of the chosen cashier entity are handled; a bill with none is
                // skipped.
                HashSet<Long> targetIds = targetMap.get(casEntity);
                if (targetIds == null) {
                    continue;
                }
                for (Long casId : targetIds) {
                    // Each source-to-cashier link is dropped here, and the cashier ids are
                    // collected for one delete after the loop.
                    TmcBotpHelper.deleteRation(casEntity, billId, casId);
                    casIds.add(casId);
                }
            }
            logger.info("delRecPayInfo scene:{} entity:{} ids:{}", scene, casEntity, casIds);
            // The delete runs once for all collected ids and only when there is at least one.
            if (EmptyUtil.isNoEmpty(casIds)) {
                TmcOperateServiceHelper.execOperate("delete", casEntity, casIds.toArray(), OperateOption.create());
            }
        });
    }

    /**
     * 场景对应的本方单据
     */
    private static String getBillEntity(ConsistencySceneEnum scene) {
        // Scenes not listed fall through to the current-interest bill.
        switch (scene) {
            case LOANBILL_AUTOPUSH:
            case LOANBILL_DELETEREC:
                return "ifm_loanbill";
            case REPAYMENT_AUTOPUSHPAY:
            case REPAYMENT_DELETEPAY:
                return "ifm_repaymentbill";
            case INTBILL_ASYNCPUSHPAY:
            case INTEREST_DELETEPAY:
                return "ifm_interestbill";
            default:
                return "ifm_currentintbill";
        }
    }

    /**
     * 借据、活期结息对应收款单，还款、贷款结息对应付款单
     */
    private static boolean isPayScene(ConsistencySceneEnum scene) {
        // Only these two scenes are pay scenes; every other scene, delete scenes included, pushes
        // a receipt.
        return scene == ConsistencySceneEnum.REPAYMENT_AUTOPUSHPAY || scene == ConsistencySceneEnum.INTBILL_ASYNCPUSHPAY;
    }
}
