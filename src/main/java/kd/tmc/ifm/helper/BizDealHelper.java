/*
 * Shared steps of the loan, repayment and interest jobs and of the business-deal handlers: the inner
 * settlement pay bill (ifm_transhandlebill) made from a bill, the batch interest bill
 * (ifm_intbill_batch_loan) made from an interest bill, the auto-push rule, and the reversals that the
 * unaudit services run. Both made bills are pushed by the host's conversion (registered push keys
 * pushinnersettlepay and genbatchintbill), so they carry the bill they come from in
 * sourcebilltype/sourcebillid and are linked to it.
 */
package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.SettleCenterStatusEnum;

/**
 * @Description 资金接单/融资业务处理帮助类
 **/
public class BizDealHelper {

    private static final Log logger = LogFactory.getLog(BizDealHelper.class);

    /**
     * Target entity of pushInnerSettlePayBill; deleteInnerSettlePayRec takes its target entity as
     * a parameter instead.
     */
    private static final String PAY_ENTITY = "ifm_transhandlebill";

    /**
     * Interest bill entity, used as the source type when genBatchIntBill pushes and as the
     * sourcebilltype filter in deleteBatchIntBill, so the batch bills made from interest bills are
     * exactly the ones that deletion finds.
     */
    private static final String INTEREST_ENTITY = "ifm_interestbill";

    /**
     * 生成内部结算代付单：单据下推一张结算处理单（经其保存操作保存并建立关联），
     * 并把结算处理单的对账标识回写到单据上（同时保存）。
     */
    public static void pushInnerSettlePayBill(DynamicObject bill) {
        // The entity name and id serve both as the push source and as the
        // sourcebilltype/sourcebillid keys that pushOne uses to find the pushed bill.
        String srcEntity = bill.getDataEntityType().getName();
        long srcId = bill.getLong("id");
        // 经结算处理单的保存操作保存，自动付款的单据在此生成对账标识
        DynamicObject payBill = pushOne("pushinnersettlepay", srcEntity, srcId, PAY_ENTITY, "bankcheckflag");
        String bankCheckFlag = payBill.getString("bankcheckflag");
        // Set on the caller's object so later steps holding the same bill see the flag without
        // reloading it.
        bill.set("bankcheckflag", bankCheckFlag);
        // The flag is written through a separate copy loaded with only bankcheckflag, so the
        // caller's bill object itself is not saved here.
        DynamicObject srcFlag = BusinessDataServiceHelper.loadSingle(srcId, srcEntity, "bankcheckflag");
        srcFlag.set("bankcheckflag", bankCheckFlag);
        SaveServiceHelper.update(srcFlag);
        logger.info("pushInnerSettlePayBill {} -> {}", srcId, payBill.getPkValue());
    }

    /**
     * 自动计息：由计息单生成一张贷款批量计息单（同名字段取计息单的值），记下计息方式和数据来源。
     *
     * @param intBillId 计息单主键
     * @param calcType  计息方式（调用方均传 "1"：自动计息）
     * @param dataSource 数据来源（如 "cfm"）
     */
    public static void genBatchIntBill(long intBillId, String calcType, String dataSource) {
        // A missing interest bill returns quietly, so no push is run and no batch bill is made.
        if (BusinessDataServiceHelper.loadSingle(intBillId, INTEREST_ENTITY) == null) {
            return;
        }
        // Only calctype and datasource are loaded on the pushed bill, which is enough for the two
        // sets and the update below.
        DynamicObject batchBill = pushOne("genbatchintbill", INTEREST_ENTITY, intBillId, "ifm_intbill_batch_loan",
                "calctype,datasource");
        batchBill.set("calctype", calcType);
        batchBill.set("datasource", dataSource);
        // This second save runs after the push has already saved the batch bill, so calctype and
        // datasource are overwritten with the caller's values.
        SaveServiceHelper.update(batchBill);
    }

    /**
     * 是否自动推送：关联资金且非升级数据
     */
    public static boolean isCanPush2IfmBill(DynamicObject bill) {
        // Both conditions must hold: a bill with isrelcash true but a non-empty eassrcid is not
        // pushed.
        return bill.getBoolean("isrelcash") && EmptyUtil.isEmpty(bill.getString("eassrcid"));
    }

    /**
     * 源单恢复为结算中心已提交并清空对账标识，保存后返回（未找到时返回 null）
     */
    public static DynamicObject updateSrcBillInfo(String entity, String fields, QFilter filter) {
        // Only the fields named by the caller are loaded; the first bill matching the filter is
        // the one reset.
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(entity, fields, filter.toArray());
        if (srcBill == null) {
            return null;
        }
        srcBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
        // Clears the flag that pushInnerSettlePayBill wrote onto the source bill.
        srcBill.set("bankcheckflag", null);
        SaveServiceHelper.update(srcBill);
        return srcBill;
    }

    /**
     * 删除单据下游的结算处理单及其关联关系
     */
    public static void deleteInnerSettlePayRec(DynamicObject bill, String payEntity) {
        long srcId = bill.getLong("id");
        // Looks up the direct downstream bills of this one bill, limited to payEntity; the result
        // is keyed by source id, then by target entity.
        Map<Long, Map<String, Set<Long>>> targetMap = TmcBotpHelper.getDirtTargetBillIdMap(
                bill.getDataEntityType().getName(), Collections.singletonList(srcId), null, Collections.singleton(payEntity));
        Map<String, Set<Long>> targets = targetMap.get(srcId);
        // Either level of the map may be absent; both cases count as having no pay bills and
        // return below.
        Set<Long> payBillIds = targets == null ? null : targets.get(payEntity);
        if (EmptyUtil.isEmpty(payBillIds)) {
            return;
        }
        // Each source-to-pay-bill link is removed before the pay bills are deleted through their
        // delete operation in a single call.
        for (Long payBillId : payBillIds) {
            TmcBotpHelper.deleteRation(payEntity, srcId, payBillId);
        }
        TmcOperateServiceHelper.execOperate("delete", payEntity, payBillIds.toArray(), OperateOption.create());
        logger.info("deleteInnerSettlePayRec {} -> {}", srcId, payBillIds);
    }

    /**
     * 删除还款单各借据的计息单生成的批量计息单
     *
     * @param repayLoanIntIds 键为 还款单id_借据id，值为计息单id
     */
    public static void deleteBatchIntBill(DynamicObject repay, String batchEntity, Map<String, Long> repayLoanIntIds) {
        // Keys look like "repayId_loanId"; for repay id 12 the prefix is "12_", which matches
        // "12_34" but not "123_4" because the underscore follows the full id.
        String keyPrefix = repay.getLong("id") + "_";
        List<Long> intBillIds = new ArrayList<>();
        repayLoanIntIds.forEach((key, intBillId) -> {
            if (key.startsWith(keyPrefix)) {
                intBillIds.add(intBillId);
            }
        });
        // Returning here avoids building an IN filter over an empty list.
        if (intBillIds.isEmpty()) {
            return;
        }
        // Batch bills made by genBatchIntBill carry the interest bill entity and id as their
        // source, so this filter selects the ones made from this repayment's interest bills.
        QFilter filter = new QFilter("sourcebilltype", "=", INTEREST_ENTITY).and("sourcebillid", "in", intBillIds);
        DeleteServiceHelper.delete(batchEntity, filter.toArray());
    }

    /**
     * 单据经下推操作生成一张目标单，返回新生成的目标单（下推失败时抛出异常）
     */
    private static DynamicObject pushOne(String pushKey, String srcEntity, long srcId, String targetEntity, String fields) {
        // Runs the push operation on the single source bill; any failure message from the
        // operation becomes the thrown exception's message.
        OperationResult result = TmcOperateServiceHelper.execOperate(pushKey, srcEntity, new Object[]{srcId},
                OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        QFilter filter = new QFilter("sourcebillid", "=", srcId).and("sourcebilltype", "=", srcEntity);
        // Pushed bills are found by their source fields and sorted by id descending, so when
        // several bills come from the same source, the highest-id one is returned.
        DynamicObject[] targets = BusinessDataServiceHelper.load(targetEntity, fields, filter.toArray(), "id desc");
        return targets[0];
    }
}
