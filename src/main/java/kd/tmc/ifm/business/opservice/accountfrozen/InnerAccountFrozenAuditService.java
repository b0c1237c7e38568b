/*
 * Runs the audit of inner-account freeze bills. Each bill's freeze status is set by its freeze
 * type. Whole-account freeze or thaw also rewrites the status of the inner account record and of
 * every bank account record with the same number. Amount freeze or thaw moves the bill's own
 * running total by its amount. After the loop, amount-thaw bills that point at a source freeze
 * bill lower that bill's unthawed amount and add a thaw row to it, and the helper refreshes the
 * latest total frozen amounts. beforeCommit then recalculates each account's valid balance from
 * its earliest apply date in the batch.
 */
package kd.tmc.ifm.business.opservice.accountfrozen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerAccountFrozenStatusEnum;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.helper.InnerAccountBalanceHelper;
import kd.tmc.ifm.helper.InnerAcctFrozenHelper;

/**
 * @Description 内部户资金冻结审核服务
 */
public class InnerAccountFrozenAuditService extends AbstractTmcBizOppService {

    /**
     * Used to load both ifm_inneracct and bd_accountbanks, so both entity types need an acctstatus
     * property for the status writes below.
     */
    private static final String SELECT_PROPERTIES = "id,acctstatus";

    private static final String ACCT_STATUS = "acctstatus";

    public InnerAccountFrozenAuditService() {
    }

    /**
     * @return java.util.List<java.lang.String>
     * @Description 获取字段
     */
    @Override
    public List<String> getSelector() {
        // Bill properties the operation loads before process runs; process and its helpers read
        // account.number, totalfrozenamount and amtfrozenbill from these.
        List<String> selector = new ArrayList<>();
        selector.add("frozenenddate");
        selector.add("account");
        selector.add("account.number");
        selector.add("account.acctstatus");
        selector.add("settlecenter");
        selector.add("applydate");
        selector.add("auditdate");
        selector.add("frozentype");
        selector.add("frozenamount");
        selector.add("totalfrozenamount");
        selector.add("frozenstatus");
        selector.add("amtfrozenbill");
        selector.add("billno");
        selector.add("frozenreason");
        return selector;
    }

    /**
     * @param dataEntities 待处理业务数据集合
     * @throws KDException 异常处理
     * @Description 处理业务数据集合
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Bills are handled one by one; the cross-bill work (freeze bill sync and total refresh)
        // runs only once the whole loop has finished.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject innerAcct = dataEntity.getDynamicObject("account");
            String frozenType = dataEntity.getString("frozentype");
            BigDecimal frozenAmount = dataEntity.getBigDecimal("frozenamount");
            // The inner account number is used to find bank account records by their
            // bankaccountnumber, not by id.
            String accountNumber = innerAcct.getString("number");
            Long accountId = innerAcct.getLong("id");
            // Only the four known types change anything; the default branch leaves the bill as it
            // is.
            switch (InnerAccountFrozenTypeEnum.getByValue(frozenType)) {
                case ACCOUNT_FROZEN:
                    // For a whole-account freeze the bill becomes FROZEN, then the inner account
                    // is updated, then the matching bank accounts in their own transaction.
                    dataEntity.set("frozenstatus", InnerAccountFrozenStatusEnum.FROZEN.getValue());

                    // 根据账号ID，冻结内部账户
                    syncInnerAcctStatusForAudit(accountId, frozenType);

                    // 根据账号，冻结对应银行账户
                    syncAccountBanksAcctStatusForAudit(accountNumber, frozenType);
                    break;
                case ACCOUNT_THAW:
                    dataEntity.set("frozenstatus", InnerAccountFrozenStatusEnum.THAWED.getValue());

                    // 根据账号ID，解冻内部账户
                    syncInnerAcctStatusForAudit(accountId, frozenType);

                    // 根据账号，解冻对应银行账户
                    syncAccountBanksAcctStatusForAudit(accountNumber, frozenType);
                    break;
                // Amount freeze adds this bill's amount to its running total, e.g. total 1000 plus
                // frozen 200 gives 1200.
                case AMOUNT_FROZEN:
                    dataEntity.set("frozenstatus", InnerAccountFrozenStatusEnum.FROZEN.getValue());
                    BigDecimal totalFrozenAmount = dataEntity.getBigDecimal("totalfrozenamount").add(frozenAmount);
                    dataEntity.set("totalfrozenamount", totalFrozenAmount);
                    break;
                // Amount thaw subtracts instead, e.g. 1200 minus 200 gives 1000; the bill becomes
                // THAWED.
                case AMOUNT_THAW:
                    dataEntity.set("frozenstatus", InnerAccountFrozenStatusEnum.THAWED.getValue());
                    totalFrozenAmount = dataEntity.getBigDecimal("totalfrozenamount").subtract(frozenAmount);
                    dataEntity.set("totalfrozenamount", totalFrozenAmount);
                    break;
                default:
                    break;
            }
        }
        // Runs after the loop so the helper sees the totals already adjusted above; only
        // amount-thaw bills are picked up by the sync.
        syncAmtFrozenBillThawInfo(dataEntities);
        InnerAcctFrozenHelper.updateInnerAcctLasestBillTotalFrozenAmt(dataEntities, true);
    }

    /**
     * @param accountId  账号ID
     * @param frozenType 冻结类型
     * @Description 同步冻结内部账户状态
     */
    private void syncInnerAcctStatusForAudit(Long accountId, String frozenType) {
        // Loads by id, so at most one record is returned; if none is found the array is empty.
        DynamicObject[] innerAccts = BusinessDataServiceHelper.load("ifm_inneracct", SELECT_PROPERTIES,
                new QFilter[]{new QFilter("id", "=", accountId)});

        // Only whole-account freeze or thaw change and save the record; for any other type the
        // loaded record is left unsaved.
        if (InnerAccountFrozenTypeEnum.isAccountFrozen(frozenType)) {
            for (DynamicObject innerAcct : innerAccts) {
                innerAcct.set(ACCT_STATUS, InnerAcctStatusEnum.FROZEN.getValue());
            }
            SaveServiceHelper.save(innerAccts);
        } else if (InnerAccountFrozenTypeEnum.isAccountThaw(frozenType)) {
            for (DynamicObject innerAcct : innerAccts) {
                innerAcct.set(ACCT_STATUS, InnerAcctStatusEnum.NORMAL.getValue());
            }
            SaveServiceHelper.save(innerAccts);
        }
    }

    /**
     * @param bankAccountNumber 银行账号
     * @param frozenType        冻结类型
     * @Description 同步冻结内部账户对应的银行账户状态
     */
    private void syncAccountBanksAcctStatusForAudit(String bankAccountNumber, String frozenType) {
        // Several bank account records can share one number, and each of them is updated.
        DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", SELECT_PROPERTIES,
                new QFilter[]{new QFilter("bankaccountnumber", "=", bankAccountNumber)});

        if (InnerAccountFrozenTypeEnum.isAccountFrozen(frozenType)) {
            for (DynamicObject accountBank : accountBanks) {
                accountBank.set(ACCT_STATUS, BankAcctStatusEnum.FREEZE.getValue());
            }
        } else if (InnerAccountFrozenTypeEnum.isAccountThaw(frozenType)) {
            for (DynamicObject accountBank : accountBanks) {
                accountBank.set(ACCT_STATUS, BankAcctStatusEnum.NORMAL.getValue());
            }
        }
        // The save runs in a new transaction of its own, separate from the audit's transaction,
        // and the handle is closed by try-with-resources.
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(accountBanks);
        }
    }

    /**
     * @param dataEntities 待处理业务数据
     * @Description 审核操作-事务提交前，按内部账户最早业务日期更新有效余额
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Maps each inner account id to the earliest apply date among the audited bills.
        Map<Long, Date> innerAcctMinDateMap = new HashMap<>(8);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject innerAcct = dataEntity.getDynamicObject("account");
            Long innerAcctId = innerAcct.getLong("id");
            Date applyDate = dataEntity.getDate("applydate");
            // merge keeps the earlier date, e.g. bills dated the 3rd and the 1st for one account
            // leave the 1st.
            innerAcctMinDateMap.merge(innerAcctId, applyDate,
                    (existing, newDate) -> existing.after(newDate) ? newDate : existing);
        }

        // One valid-balance update per account, starting from its earliest date, rather than one
        // per bill.
        for (Map.Entry<Long, Date> entry : innerAcctMinDateMap.entrySet()) {
            InnerAccountBalanceHelper.updateValidBalanceByInnerAcctIdAndMinBizDate(entry.getKey(), entry.getValue());
        }
    }

    /**
     * @param dataEntities 内部户资金冻结单据
     * @Description 同步金额冻结单据明细信息
     * 1.更新未解冻金额
     * 2.添加解冻单据明细行
     */
    private void syncAmtFrozenBillThawInfo(DynamicObject[] dataEntities) {
        // Keeps only amount-thaw bills that point at a source amount-freeze bill.
        List<DynamicObject> amtThawTypeBills = Arrays.stream(dataEntities)
                .filter(bill -> InnerAccountFrozenTypeEnum.isAmountThaw(bill.getString("frozentype")))
                .filter(bill -> EmptyUtil.isNoEmpty(getAmtFrozenBillId(bill)))
                .collect(Collectors.toList());

        if (EmptyUtil.isEmpty(amtThawTypeBills)) return;
        // Distinct ids, so a freeze bill thawed by several bills in this batch is loaded only
        // once.
        List<Long> amtFrozenBillIds = amtThawTypeBills.stream().map(bill -> getAmtFrozenBillId(bill))
                .distinct().collect(Collectors.toList());
        // Loads the full ifm_accountfrozen type so the thaw entry collection and unthawamt are
        // available.
        DynamicObject[] amtFrozenBillDyArray = BusinessDataServiceHelper
                .load(amtFrozenBillIds.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("ifm_accountfrozen"));

        Map<Long, DynamicObject> amtFrozenBillMap = Arrays.stream(amtFrozenBillDyArray)
                .collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));

        // Several thaw bills for one freeze bill update the same loaded object, e.g. unthawed 500
        // with thaws of 200 and 100 ends at 200 with two new thaw rows.
        for (DynamicObject dataEntity : amtThawTypeBills) {
            Long curAmtFrozenBillId = getAmtFrozenBillId(dataEntity);
            // A freeze bill that could not be loaded is skipped.
            if (!amtFrozenBillMap.containsKey(curAmtFrozenBillId)) continue;
            DynamicObject amtFrozenBill = amtFrozenBillMap.get(curAmtFrozenBillId);
            // 未解冻金额扣减本次解冻金额
            BigDecimal unthawAmount = amtFrozenBill.getBigDecimal("unthawamt");
            BigDecimal curFrozenAmt = dataEntity.getBigDecimal("frozenamount");
            unthawAmount = unthawAmount.subtract(curFrozenAmt);
            amtFrozenBill.set("unthawamt", unthawAmount);
            DynamicObjectCollection thawEntry = amtFrozenBill.getDynamicObjectCollection("thawentry");
            DynamicObject newEntryRow = thawEntry.addNew();
            // Each new thaw row stores the id of the thaw bill being audited.
            newEntryRow.set("thaw_billid", dataEntity.getLong("id"));
        }
        // All touched freeze bills are saved together in one call after every change is applied.
        SaveServiceHelper.save(amtFrozenBillDyArray);
    }

    /**
     * amtfrozenbill may hold a bare Long id or a referenced object; empty gives 0L, and otherwise
     * the id is taken from the object.
     */
    private Long getAmtFrozenBillId(DynamicObject dataEntity) {
        Object amtFrozenBill = dataEntity.get("amtfrozenbill");
        if (EmptyUtil.isEmpty(amtFrozenBill)) {
            return 0L;
        } else if (amtFrozenBill instanceof Long) {
            return (Long) amtFrozenBill;
        }
        return ((DynamicObject) amtFrozenBill).getLong("id");
    }
}
