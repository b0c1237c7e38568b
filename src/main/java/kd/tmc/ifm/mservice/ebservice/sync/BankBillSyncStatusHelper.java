/*
 * Syncs the cashier's pay bill (cas_paybill) with the pay result of a transaction handling bill: paid,
 * with its pay date and check flag and matched to the bill's transaction details, or back to audited.
 */
package kd.tmc.ifm.mservice.ebservice.sync;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetailInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

/**
 * 付款单支付状态同步：结算处理单付款后，同步出纳付款单（cas_paybill）的付款状态
 */
public class BankBillSyncStatusHelper {

    /**
     * Logs each pay bill synced and its handling bill.
     */
    private static final Log logger = LogFactory.getLog(BankBillSyncStatusHelper.class);

    /**
     * Pay bill entity loaded, matched to transaction details and written by these methods.
     */
    public static final String ENTITY_CAS_PAYBILL = "cas_paybill";
    /**
     * 出纳付款单已付款状态
     */
    public static final String CAS_PAYBILL_PAID = "D";

    /**
     * 构造付款单的同步信息，付款日期默认当前日期
     */
    public static SyncStatusInfo getSyncStatusInfo(long transBillId, Long payBillId, String checkCode) {
        // A null pay bill id is treated like a missing bill; the loaded bill serves only this
        // check and is not kept.
        DynamicObject payBill = payBillId == null ? null : BusinessDataServiceHelper.loadSingle(payBillId, ENTITY_CAS_PAYBILL);
        if (payBill == null) {
            // The message carries the missing id, which may be null.
            throw new KDBizException(ResManager.loadKDString("同步付款状态的付款单[%s]不存在。", "BankBillSyncStatusHelper_0", "tmc-ifm-business", payBillId));
        }
        // The result holds one detail for the given pay bill and check code.
        SyncStatusInfo syncStatusInfo = new SyncStatusInfo();
        syncStatusInfo.setTransBillId(transBillId);
        SyncStatusDetailInfo detailInfo = new SyncStatusDetailInfo();
        detailInfo.setPayBillId(payBillId);
        detailInfo.setBankCheckFlag(checkCode);
        // The pay date is set to the current date.
        detailInfo.setPayDate(DateUtils.getCurrentDate());
        syncStatusInfo.getDetailList().add(detailInfo);
        return syncStatusInfo;
    }

    /**
     * 同步付款单：付款成功为已付款，否则回到已审核；付款单与本次交易明细记录勾对
     */
    public static void syncPaymentBill(SyncStatusInfo syncStatusInfo, DynamicObject payBill, List<Long> transDetailIds, boolean isPaySuccess) {
        // Each detail is synced and saved on its own.
        for (SyncStatusDetailInfo detailInfo : syncStatusInfo.getDetailList()) {
            // A pay bill passed in is used as is instead of being loaded by the detail's id.
            DynamicObject casPayBill = payBill != null ? payBill : BusinessDataServiceHelper.loadSingle(detailInfo.getPayBillId(), ENTITY_CAS_PAYBILL);
            // On success the pay bill gets the paid status; otherwise it goes back to the audited
            // status.
            casPayBill.set("billstatus", isPaySuccess ? CAS_PAYBILL_PAID : BillStatusEnum.AUDIT.getValue());
            casPayBill.set("paydate", isPaySuccess ? detailInfo.getPayDate() : null);
            // On failure, pay date and check flag are cleared so nothing of the failed payment
            // stays on the bill.
            casPayBill.set("bankcheckflag", isPaySuccess ? detailInfo.getBankCheckFlag() : null);
            // Matching happens only on success with at least one transaction detail; a failed
            // payment leaves transaction details untouched.
            if (isPaySuccess && EmptyUtil.isNoEmpty(transDetailIds)) {
                DynamicObject[] transDetails = BusinessDataServiceHelper.load(TransDetailService.ENTITY_TRANSDETAIL, "matchflag,matchbilltype,matchbillid",
                        new QFilter[]{new QFilter("id", "in", transDetailIds)});
                for (DynamicObject transDetail : transDetails) {
                    // Every listed detail is matched to this one pay bill, whatever its direction.
                    transDetail.set("matchflag", MatchStatusEnum.SMARTMATCH.getValue());
                    transDetail.set("matchbilltype", ENTITY_CAS_PAYBILL);
                    transDetail.set("matchbillid", casPayBill.getLong("id"));
                }
                // The details are saved before the pay bill gets its own match flag.
                SaveServiceHelper.save(transDetails);
                casPayBill.set("matchflag", MatchStatusEnum.SMARTMATCH.getValue());
            }
            SaveServiceHelper.save(new DynamicObject[]{casPayBill});
            logger.info("同步付款单[{}]付款状态，结算处理单：{}", casPayBill.getLong("id"), syncStatusInfo.getTransBillId());
        }
    }
}
