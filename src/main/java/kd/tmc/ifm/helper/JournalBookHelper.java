/*
 * Booking in the cashier's journal (cas_bankjournal): the journal entry of a receipt or transaction
 * handling bill, booking a list of entries in its own transaction, and cancelling a bill's entries.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.bean.JournalInfo;

/**
 * 日记账记账帮助类：结算单据在出纳日记账（cas_bankjournal）中的记账与取消记账
 */
public class JournalBookHelper {

    private static final Log logger = LogFactory.getLog(JournalBookHelper.class);

    /**
     * Public so that callers and cancelJournal refer to the same journal entity.
     */
    public static final String ENTITY_JOURNAL = "cas_bankjournal";

    /**
     * 单据的日记账信息：收款交易处理单记收款账户的收入，结算处理单记付款账户的支出；无账户或金额时返回null
     */
    public static JournalInfo createJournalInfo(DynamicObject bill) {
        String billType = bill.getDataEntityType().getName();
        // Any entity other than the receipt transaction bill is handled as a pay-side bill,
        // reading its payer account and actual pay amount.
        boolean isReceipt = "ifm_rectransbill".equals(billType);
        DynamicObject account = bill.getDynamicObject(isReceipt ? "payeeacctbank" : "payeracctbank");
        BigDecimal amount = bill.getBigDecimal(isReceipt ? "actrecamt" : "actpayamt");
        // A missing account or amount yields null, which ifmBokJournalInvoke skips.
        if (EmptyUtil.isEmpty(account) || EmptyUtil.isEmpty(amount)) {
            return null;
        }
        JournalInfo journalInfo = new JournalInfo();
        journalInfo.setSourceBillType(billType);
        journalInfo.setSourceBillId(bill.getLong("id"));
        journalInfo.setSourceBillNo(bill.getString("billno"));
        journalInfo.setAccount(account);
        journalInfo.setCurrency(bill.get("currency"));
        journalInfo.setOrg(bill.get("org"));
        journalInfo.setReceipt(isReceipt);
        journalInfo.setAmount(amount);
        journalInfo.setBizDate(bill.getDate("bizdate"));
        journalInfo.setBookDate(bill.getDate("bookdate"));
        journalInfo.setBankCheckFlag(bill.getString("bankcheckflag"));
        journalInfo.setDescription(bill.getString("description"));
        return journalInfo;
    }

    /**
     * 调用出纳记账：生成日记账，返回单据id与记账日期。出纳记账为独立事务，业务回滚时需调用cancelJournal取消。
     */
    public static Map<Long, Date> ifmBokJournalInvoke(List<JournalInfo> journalInfos) {
        // Keyed by source bill id, so if two infos share a bill, the later one's book date is
        // kept.
        Map<Long, Date> billToBookDate = new HashMap<>(journalInfos.size());
        List<DynamicObject> journals = new ArrayList<>(journalInfos.size());
        for (JournalInfo journalInfo : journalInfos) {
            if (journalInfo == null) {
                continue;
            }
            // 记账日期为空时取业务日期，再为空取当前日期
            Date bookDate = journalInfo.getBookDate() != null ? journalInfo.getBookDate()
                    : (journalInfo.getBizDate() != null ? journalInfo.getBizDate() : DateUtils.getCurrentDate());
            // For example, a bill with no book date but with a business date is booked on its
            // business date.
            DynamicObject journal = TmcDataServiceHelper.newDynamicObject(ENTITY_JOURNAL);
            journal.set("sourcebilltype", journalInfo.getSourceBillType());
            journal.set("sourcebillid", journalInfo.getSourceBillId());
            journal.set("sourcebillno", journalInfo.getSourceBillNo());
            journal.set("accountbank", journalInfo.getAccount());
            journal.set("currency", journalInfo.getCurrency());
            journal.set("org", journalInfo.getOrg());
            // A receipt goes to the debit side with credit 0; a payment goes to credit with debit
            // 0.
            journal.set("debitamount", journalInfo.isReceipt() ? journalInfo.getAmount() : BigDecimal.ZERO);
            journal.set("creditamount", journalInfo.isReceipt() ? BigDecimal.ZERO : journalInfo.getAmount());
            journal.set("bizdate", journalInfo.getBizDate());
            journal.set("bookdate", bookDate);
            journal.set("bankcheckflag", journalInfo.getBankCheckFlag());
            journal.set("description", journalInfo.getDescription());
            journals.add(journal);
            // The returned date is the one actually stored, including any fallback, so callers can
            // write it back to their bills.
            billToBookDate.put(journalInfo.getSourceBillId(), bookDate);
        }
        // When every info is null, no transaction is opened and the map comes back empty.
        if (!journals.isEmpty()) {
            // The new transaction commits the journals on their own, so a later rollback of the
            // caller's work does not remove them; cancelJournal is the way to undo them.
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
            }
            logger.info("出纳流水记账完成，单据：{}", billToBookDate.keySet());
        }
        return billToBookDate;
    }

    /**
     * 取消单据已记账的日记账
     */
    public static void cancelJournal(String entityName, List<Long> billIds) {
        // A null or empty id list does nothing and logs nothing.
        if (EmptyUtil.isEmpty(billIds)) {
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            // Deletes, in its own transaction, every journal whose source type is this entity and
            // whose source id is any of the bills, as ifmBokJournalInvoke stored them.
            DeleteServiceHelper.delete(ENTITY_JOURNAL, new QFilter[]{new QFilter("sourcebilltype", "=", entityName),
                    new QFilter("sourcebillid", "in", billIds)});
        }
        logger.info("取消出纳流水记账，单据：{}", billIds);
    }
}
