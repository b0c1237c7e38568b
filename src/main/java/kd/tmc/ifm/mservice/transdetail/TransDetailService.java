/*
 * Makes the transaction details (ifm_transdetail) of a bill: a pay row for its payer account and a
 * receipt row for its payee account, and saves them.
 */
package kd.tmc.ifm.mservice.transdetail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易明细服务：生成单据在账户上的收付交易明细（ifm_transdetail）
 */
public class TransDetailService {

    /**
     * Entity of the rows built here; TransDetailHelper and BankBillSyncStatusHelper load and match
     * rows of it.
     */
    public static final String ENTITY_TRANSDETAIL = "ifm_transdetail";
    /**
     * Direction values are compared by TransDetailHelper.getTransDetails to split details into pay
     * and receipt.
     */
    public static final String DIRECTION_PAY = "pay";
    public static final String DIRECTION_REC = "rec";

    /**
     * 生成并保存单据的交易明细
     */
    public static DynamicObject[] createTransDetail(DynamicObject bill) {
        // The returned array has the same rows and order as the saved list.
        List<DynamicObject> transDetails = createTransDetails(bill);
        saveTransDetail(transDetails);
        return transDetails.toArray(new DynamicObject[0]);
    }

    /**
     * 生成单据的交易明细（未保存，已分配id）：付款账户一条付款明细，收款账户一条收款明细
     */
    public static List<DynamicObject> createTransDetails(DynamicObject bill) {
        // Capacity two: at most one pay row and one receipt row.
        List<DynamicObject> transDetails = new ArrayList<>(2);
        // The entity name picks the amount field and is stored as each row's source bill type.
        String billType = bill.getDataEntityType().getName();
        // 收款交易处理单记实收金额，结算处理单记实付金额
        String amountField = "ifm_rectransbill".equals(billType) ? "actrecamt" : "actpayamt";
        // With no payer account there is no pay row, and with no payee account no receipt row, so
        // the list can be empty.
        DynamicObject payerAcct = bill.getDynamicObject("payeracctbank");
        if (EmptyUtil.isNoEmpty(payerAcct)) {
            transDetails.add(buildTransDetail(bill, billType, payerAcct, DIRECTION_PAY, amountField));
        }
        DynamicObject payeeAcct = bill.getDynamicObject("payeeacctbank");
        if (EmptyUtil.isNoEmpty(payeeAcct)) {
            transDetails.add(buildTransDetail(bill, billType, payeeAcct, DIRECTION_REC, amountField));
        }
        // When both rows exist, the pay row comes first and the receipt row second.
        return transDetails;
    }

    /**
     * A null or empty list saves nothing.
     */
    public static void saveTransDetail(List<DynamicObject> transDetails) {
        if (EmptyUtil.isNoEmpty(transDetails)) {
            SaveServiceHelper.save(transDetails.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject buildTransDetail(DynamicObject bill, String billType, DynamicObject account, String direction, String amountField) {
        DynamicObject transDetail = TmcDataServiceHelper.newDynamicObject(ENTITY_TRANSDETAIL);
        // The id is given before saving so callers of createTransDetails can use the ids of rows
        // not yet saved.
        transDetail.set("id", DB.genLongId(ENTITY_TRANSDETAIL));
        transDetail.set("accountbank", account);
        transDetail.set("currency", bill.get("currency"));
        transDetail.set("org", bill.get("org"));
        transDetail.set("direction", direction);
        // The amount is the same for the pay and the receipt row; direction alone tells them
        // apart.
        transDetail.set("amount", bill.getBigDecimal(amountField));
        transDetail.set("bizdate", bill.getDate("bizdate"));
        // 付款单据取付款日期，无付款日期时取业务日期
        transDetail.set("transdate", EmptyUtil.isNoEmpty(bill.getDate("paydate")) ? bill.getDate("paydate") : bill.getDate("bizdate"));
        // The check flag copied here is what matchBillByBankCheckFlag compares with the cashier
        // bills.
        transDetail.set("bankcheckflag", bill.getString("bankcheckflag"));
        transDetail.set("description", bill.getString("description"));
        transDetail.set("sourcebilltype", billType);
        // Source type, id and number let a detail be traced back to the bill that made it.
        transDetail.set("sourcebillid", bill.getLong("id"));
        transDetail.set("sourcebillno", bill.getString("billno"));
        return transDetail;
    }
}
