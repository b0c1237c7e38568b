/*
 * Shared steps of the transaction handling and receipt transaction jobs: the booking date taken from
 * the journal or the settlement app parameter, the fee defaults, and the write-back to the cashier's
 * pay bills (and their matched transaction details) when a bill is sent back.
 */
package kd.tmc.ifm.business.opservice.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

/**
 * 结算处理单业务帮助类
 */
public class TransBillBusHelper {

    /**
     * 应用参数：确认付款时记账日期是否更新为付款日期
     */
    public static final String PARAM_UPDATE_BOOKDATE = "isupdatebookdate";

    /**
     * 日记账记账后，以出纳返回的记账日期作为单据的记账日期
     */
    public static void setBookDateFromJour(DynamicObject[] transBills, Map<Long, Date> billToBookDate) {
        // A null or empty map returns at once and leaves every bill's bookdate as it was.
        if (EmptyUtil.isEmpty(billToBookDate)) {
            return;
        }
        // Each bill is looked up by its id. Bills missing from the map keep their current
        // bookdate. For example, with a map of {101 → d}, bill 101 gets d and bill 102 is
        // untouched.
        for (DynamicObject transBill : transBills) {
            Date bookDate = billToBookDate.get(transBill.getLong("id"));
            if (bookDate != null) {
                transBill.set("bookdate", bookDate);
            }
        }
    }

    /**
     * 各结算组织是否按付款日期更新记账日期（结算应用参数），无参数为否
     */
    public static Map<Long, Boolean> getOrgIsUpdateBookDates(Set<Long> orgIds) {
        // orgIds must not be null. Because it is a Set, each org is looked up once and gets
        // exactly one entry.
        Map<Long, Boolean> orgIsUpdateMap = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Each org reads the boolean parameter under the settlement (FS) app id.
            orgIsUpdateMap.put(orgId, TmcParameterHelper.getAppBoolParameter(TmcAppEnum.FS.getId(), orgId, PARAM_UPDATE_BOOKDATE));
        }
        return orgIsUpdateMap;
    }

    /**
     * 手续费信息默认值：手续费为0，币别同单据币别，付费账户为付款账户；收付款银行不同为跨行支付
     */
    public static void setTransFee(DynamicObject transBill) {
        // Only a null fee becomes zero; any fee already present, including zero, is kept.
        if (transBill.getBigDecimal("fee") == null) {
            transBill.set("fee", BigDecimal.ZERO);
        }
        // The fee currency and fee account are filled only when empty, so values the user entered
        // survive.
        if (EmptyUtil.isEmpty(transBill.get("feecurrency"))) {
            transBill.set("feecurrency", transBill.get("currency"));
        }
        if (EmptyUtil.isEmpty(transBill.get("feeactbank"))) {
            transBill.set("feeactbank", transBill.get("payeracctbank"));
        }
        // A bank id of 0 means no bank is set on that side.
        long payerBankId = transBill.getLong("payerbank.id");
        long payeeBankId = transBill.getLong("payeebank.id");
        // iscrosspay is written only when both banks are known. For example, payer 5 and payee 7
        // give true, 5 and 5 give false, and a 0 on either side leaves the field unchanged.
        if (payerBankId != 0L && payeeBankId != 0L) {
            transBill.set("iscrosspay", payerBankId != payeeBankId);
        }
    }

    /**
     * 退单后回写出纳付款单：付款单回到已审核并清空付款信息，取消与交易明细的勾对，记录退单原因
     */
    public static void writeBackToCas(DynamicObject firstTransBill, List<Long> casPayIds) {
        // A null or empty id list loads and saves nothing.
        if (EmptyUtil.isEmpty(casPayIds)) {
            return;
        }
        // Only the listed fields are loaded, and these are the fields changed and saved below.
        DynamicObject[] casPayBills = BusinessDataServiceHelper.load(BankBillSyncStatusHelper.ENTITY_CAS_PAYBILL,
                "billstatus,paydate,bankcheckflag,matchflag,bankreturnmsg", new QFilter[]{new QFilter("id", "in", casPayIds)});
        for (DynamicObject casPayBill : casPayBills) {
            casPayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            casPayBill.set("paydate", null);
            casPayBill.set("bankcheckflag", null);
            casPayBill.set("matchflag", MatchStatusEnum.UNSMARTMATCH.getValue());
            // Every pay bill gets the same return message, taken from the reason field of
            // firstTransBill.
            casPayBill.set("bankreturnmsg", firstTransBill.getString("reason"));
        }
        // The pay bills are saved first, in a save separate from the transaction details below.
        SaveServiceHelper.save(casPayBills);
        // This finds the transaction details whose match points at one of these cashier pay bills.
        // Clearing the type and setting the id to 0 breaks that link.
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(TransDetailService.ENTITY_TRANSDETAIL, "matchflag,matchbilltype,matchbillid",
                new QFilter[]{new QFilter("matchbilltype", "=", BankBillSyncStatusHelper.ENTITY_CAS_PAYBILL), new QFilter("matchbillid", "in", casPayIds)});
        for (DynamicObject transDetail : transDetails) {
            transDetail.set("matchflag", MatchStatusEnum.UNSMARTMATCH.getValue());
            transDetail.set("matchbilltype", null);
            transDetail.set("matchbillid", 0L);
        }
        SaveServiceHelper.save(transDetails);
    }
}
