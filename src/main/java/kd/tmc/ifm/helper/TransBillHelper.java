/*
 * Steps of the transaction handling bill once paid: deduction bill and row pay status, the check flag
 * given to the cashier, the pay acceptance bill set paid, and whether the bill is a passive pay.
 */
package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransSourceTypeEnum;

/**
 * 结算处理单帮助类
 */
public class TransBillHelper {

    /**
     * 扣款单推送的结算处理单付款后，回写扣款单对应分录（无分录id时全部分录）的付款状态，分录全部已付时扣款单已付
     */
    public static void writeDeDuctionPayAccStatus(DynamicObject transBill) {
        // Only bills whose source is a deduction bill are written back; any other source is
        // ignored.
        if (!TransSourceTypeEnum.isIfmDeduction(transBill.getString("sourcebilltype"))) {
            return;
        }
        // The source bill id is taken as the deduction bill's id; a deduction bill that is gone
        // leaves nothing to update.
        DynamicObject deduction = BusinessDataServiceHelper.loadSingle(transBill.getLong("sourcebillid"), TransSourceTypeEnum.IFM_DEDUCTION.getValue());
        if (deduction == null) {
            return;
        }
        // An entry id of 0 means the handling bill was not made for one row, so every row of the
        // deduction bill is marked paid.
        long entryId = transBill.getLong("sourcebillentryid");
        DynamicObjectCollection entries = deduction.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            if (entryId == 0L || entryId == entry.getLong("id")) {
                entry.set("e_paystatus", TransBillPaidStatusEnum.PAID.getValue());
                entry.set("e_paydate", transBill.getDate("paydate"));
                // The row keeps the handling bill's check flag and pay date, and its return
                // message is cleared because the payment went through.
                entry.set("e_bankcheckflag", transBill.getString("bankcheckflag"));
                entry.set("e_returnmsg", null);
            }
        }
        // The check covers all rows, including ones paid earlier; paystatus is set only when every
        // row is paid and is left unchanged otherwise.
        boolean allPaid = entries.stream().allMatch(entry -> TransBillPaidStatusEnum.isPaid(entry.getString("e_paystatus")));
        if (allPaid) {
            deduction.set("paystatus", TransBillPaidStatusEnum.PAID.getValue());
        }
        // One save writes both the row changes and the header status.
        SaveServiceHelper.save(new DynamicObject[]{deduction});
    }

    /**
     * 回写出纳付款单的对账标识：单据对账标识为空时（银行类结算）取银企返回的对账标识，加上前缀
     */
    public static String getBankCheckFlagToCas(DynamicObject transBill, String bankCheckFlag, String prefix) {
        // A non-empty flag passed in wins; otherwise the bill's own beibankcheckflag is used.
        String checkFlag = EmptyUtil.isNoEmpty(bankCheckFlag) ? bankCheckFlag : transBill.getString("beibankcheckflag");
        // A null or empty flag is returned unchanged, without the prefix.
        if (EmptyUtil.isEmpty(checkFlag)) {
            return checkFlag;
        }
        // A null prefix counts as empty. Example: flag "ABC" with prefix "X" gives "XABC".
        return (prefix == null ? "" : prefix) + checkFlag;
    }

    /**
     * 结算处理单付款后同步付款受理单为已付款，返回付款受理单
     */
    public static DynamicObject syncAcceptanceBill(DynamicObject transBill) {
        // The source bill id is taken as the id of a pay acceptance bill.
        DynamicObject acceptBill = BusinessDataServiceHelper.loadSingle(transBill.getLong("sourcebillid"), TransSourceTypeEnum.IFM_PAYACCEPTANCEBILL.getValue());
        acceptBill.set("bizstatus", PayAcceptBizStatusEnum.PAID.getValue());
        acceptBill.set("paydate", transBill.getDate("paydate"));
        // Pay date and check flag are copied from the handling bill so both bills show the same
        // payment.
        acceptBill.set("bankcheckflag", transBill.getString("bankcheckflag"));
        SaveServiceHelper.save(new DynamicObject[]{acceptBill});
        return acceptBill;
    }

    /**
     * 被动付款：银行已扣款，由银行交易明细生成扣款单再推送的结算处理单
     */
    public static boolean isTranPassivePay(DynamicObject transBill) {
        // A handling bill whose source is not a deduction bill is never a passive pay.
        if (!TransSourceTypeEnum.isIfmDeduction(transBill.getString("sourcebilltype"))) {
            return false;
        }
        // Only the deduction bill's own source type is read.
        DynamicObject deduction = QueryServiceHelper.queryOne(TransSourceTypeEnum.IFM_DEDUCTION.getValue(), "sourcebilltype",
                new QFilter[]{new QFilter("id", "=", transBill.getLong("sourcebillid"))});
        // A missing deduction bill gives false; only one made from a bank transaction detail
        // counts as passive.
        return deduction != null && "bei_transdetail".equals(deduction.getString("sourcebilltype"));
    }
}
