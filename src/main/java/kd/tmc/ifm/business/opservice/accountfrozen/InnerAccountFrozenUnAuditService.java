/*
 * When a frozen bill is unaudited, its status goes back to freezing or thawing and the effects
 * tied to its type are undone. Account-level types set the inner account and any bank accounts
 * with the same number back to their earlier status. Amount-level types take the bill's own amount
 * back out of its total frozen amount. After the loop, amount-thaw bills are unwound from the
 * amount-frozen bill they point to, and the helper refreshes the latest bill totals. beforeCommit
 * recomputes the valid balance once per inner account, and afterProcess clears auto-thaw links for
 * thaw bills.
 */
package kd.tmc.ifm.business.opservice.accountfrozen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * 反审核更新单据状态为冻结中或解冻中
 */
public class InnerAccountFrozenUnAuditService extends AbstractTmcBizOppService{
    /**
     * Only id and status are loaded for the inner account and the bank accounts, since status is
     * the only field changed.
     */
    private static final String SELECT_PROPERTIES = "id,acctstatus";
    private static final String ACCT_STATUS = "acctstatus";

    public InnerAccountFrozenUnAuditService() {

    }

    /**
     * Extends the submit selector with account.number, account.acctstatus, autothawbillid and
     * amtfrozenbill.id, which the bank-account sync, afterProcess and the amount-thaw unwinding
     * read.
     */
    @Override
    public List<String> getSelector() {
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
        selector.add("autothawbillid");
        selector.add("amtfrozenbill.id");
        return selector;
    }

    public void process(DynamicObject[] dataEntitys) throws KDException {
        for (DynamicObject dataEntity : dataEntitys) {
            String frozenType = dataEntity.getString("frozentype");
            DynamicObject frozenAccountDo = dataEntity.getDynamicObject("account");
            BigDecimal frozenAmount = dataEntity.getBigDecimal("frozenamount");
            Long accountId = frozenAccountDo.getLong("id");
            String accountNumber = frozenAccountDo.getString("number");
            InnerAccountFrozenTypeEnum frozenTypeEnum = InnerAccountFrozenTypeEnum.getByValue(frozenType);
            switch (frozenTypeEnum) {
                case ACCOUNT_FROZEN:
                    dataEntity.set("frozenstatus", InnerAccountFrozenStatusEnum.FREEZING.getValue());
                    syncInnerAcctStatusForUnAudit(accountId, frozenType);
                    syncAccountBanksAcctStatusForUnAudit(accountNumber,frozenTypeEnum);
                    break;
                case ACCOUNT_THAW:
                    dataEntity.set("frozenstatus", InnerAccountFrozenStatusEnum.THAWING.getValue());
                    syncInnerAcctStatusForUnAudit(accountId, frozenType);
                    syncAccountBanksAcctStatusForUnAudit(accountNumber,frozenTypeEnum);
                    break;
                case AMOUNT_FROZEN:
                    dataEntity.set("frozenstatus", InnerAccountFrozenStatusEnum.FREEZING.getValue());
                    // Takes this bill's amount out of its stored total: a total of 500 with a
                    // frozen amount of 200 becomes 300.
                    BigDecimal totalFrozenAmount = dataEntity.getBigDecimal("totalfrozenamount").subtract(frozenAmount);
                    dataEntity.set("totalfrozenamount", totalFrozenAmount);
                    break;
                case AMOUNT_THAW:
                    dataEntity.set("frozenstatus", InnerAccountFrozenStatusEnum.THAWING.getValue());
                    // Thaw works the other way: a total of 300 with a thaw amount of 200 becomes
                    // 500 again.
                    totalFrozenAmount = dataEntity.getBigDecimal("totalfrozenamount").add(frozenAmount);
                    dataEntity.set("totalfrozenamount", totalFrozenAmount);
                    break;
            }
        }
        // 回退金额冻结单的未解冻金额并清除对应的解冻分录
        this.clearAmtFrozenBillThawInfo(dataEntitys);
        // 更新单据总冻结金额为最新单据总冻结金额
        InnerAcctFrozenHelper.updateInnerAcctLasestBillTotalFrozenAmt(dataEntitys, false);
    }

    /**
     * The inner account is always loaded by id. Undoing a freeze sets it to normal and undoing a
     * thaw sets it to frozen, and only these two types trigger a save.
     */
    private void syncInnerAcctStatusForUnAudit(Long accountId,String frozenType) {
        DynamicObject[] innerAccts = BusinessDataServiceHelper.load("ifm_inneracct", SELECT_PROPERTIES,
                new QFilter[]{new QFilter("id", "=", accountId)});
        if(InnerAccountFrozenTypeEnum.ACCOUNT_FROZEN.getValue().equals(frozenType)){
            for (DynamicObject innerAcct : innerAccts) {
                innerAcct.set(ACCT_STATUS, InnerAcctStatusEnum.NORMAL.getValue());
            }
            SaveServiceHelper.save(innerAccts);
        }else if(InnerAccountFrozenTypeEnum.ACCOUNT_THAW.getValue().equals(frozenType)){
            for (DynamicObject innerAcct : innerAccts) {
                innerAcct.set(ACCT_STATUS, InnerAcctStatusEnum.FROZEN.getValue());
            }
            SaveServiceHelper.save(innerAccts);
        }

    }

    /**
     * Bank accounts are matched on bankaccountnumber against the inner account's number; when none
     * match, nothing is loaded or saved.
     */
    private void syncAccountBanksAcctStatusForUnAudit(String bankAccountNumber,InnerAccountFrozenTypeEnum frozenType) {
        DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", SELECT_PROPERTIES, new QFilter[]{new QFilter("bankaccountnumber", "=", bankAccountNumber)});
        if (EmptyUtil.isEmpty(accountBanks)){
            return;
        }
        String acctStatus = null;
        switch (frozenType) {
            case ACCOUNT_FROZEN:
                acctStatus = BankAcctStatusEnum.NORMAL.getValue();
                break;
                case ACCOUNT_THAW:
                    acctStatus = BankAcctStatusEnum.FREEZE.getValue();
                    break;
        }
        // acctStatus stays null for amount-level types, so those types change no bank account.
        if(acctStatus != null) {
            for (DynamicObject accountBank : accountBanks) {
                accountBank.set(ACCT_STATUS, acctStatus);
            }
            // The save runs in its own new transaction instead of the operation's transaction.
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(accountBanks);
            }
        }
    }

    /**
     * Collects the earliest apply date per inner account so the balance helper runs once for each
     * account. For example, if two bills on one account have apply dates D1 and D2 with D1 after
     * D2, only D2 is passed for that account.
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        Map<Long, Date> innerAcctMinDateMap = new HashMap<>();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject innerAcct = dataEntity.getDynamicObject("account");
            Long innerAcctId = innerAcct.getLong("id");
            Date applyDate = dataEntity.getDate("applydate");
            // The merge function returns newDate only when the existing date is after it, so the
            // earlier date of each pair wins.
            innerAcctMinDateMap.merge(innerAcctId, applyDate, (existing, newDate) ->
                    existing.after(newDate) ? newDate : existing
            );
        }
        for (Map.Entry<Long, Date> entry : innerAcctMinDateMap.entrySet()) {
            InnerAccountBalanceHelper.updateValidBalanceByInnerAcctIdAndMinBizDate(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Only the two thaw types clear the auto-thaw link; the switch needs no break because the call
     * is the last statement of the only case group.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            String frozenType = dataEntity.getString("frozentype");
            InnerAccountFrozenTypeEnum frozenTypeEnum = InnerAccountFrozenTypeEnum.getByValue(frozenType);
            switch (frozenTypeEnum) {
                case ACCOUNT_THAW:
                case AMOUNT_THAW:
                    // 清除自动解冻单据ID
                    this.clearAutoThawBillid(dataEntity);
            }
        }
    }
    /**
     * A missing or non-positive id means no linked bill. Otherwise that ifm_accountfrozen bill is
     * loaded, its own autothawbillid is cleared, and it is written back with update.
     */
    private void clearAutoThawBillid(DynamicObject dataEntity) {
        Long autothawBillid = (Long) dataEntity.get("autothawbillid");
        if (autothawBillid == null || autothawBillid <= 0) {
            return;
        }
        DynamicObject frozenAccount = BusinessDataServiceHelper.loadSingle(autothawBillid, "ifm_accountfrozen");
        if (frozenAccount != null) {
            frozenAccount.set("autothawbillid", null);
            SaveServiceHelper.update(new DynamicObject[]{frozenAccount});
        }
    }

    /**
     * Adds each thaw amount back to the unthawed amount of its source frozen bill and removes the
     * thaw entry rows that point to this bill.
     */
    private void clearAmtFrozenBillThawInfo(DynamicObject[] dataEntitys) {
        List<DynamicObject> amtThawTypeBills = Arrays.stream(dataEntitys)
                .filter(dataEntity -> InnerAccountFrozenTypeEnum.isAmountThaw(dataEntity.getString("frozentype")))
                .filter(dataEntity -> EmptyUtil.isNoEmpty(dataEntity.getLong("amtfrozenbill.id")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(amtThawTypeBills)) {
            return;
        }
        // Ids are made distinct, so several thaw bills against one frozen bill share one loaded
        // object and their amounts add up. For example, an unthawamt of 100 with thaw bills of 30
        // and 50 becomes 180.
        List<Long> amtFrozenBillIds = amtThawTypeBills.stream().map(dataEntity -> dataEntity.getLong("amtfrozenbill.id"))
                .filter(EmptyUtil::isNoEmpty).distinct().collect(Collectors.toList());
        DynamicObject[] amtFrozenBillDyColl = BusinessDataServiceHelper.load(
                amtFrozenBillIds.toArray(new Long[0]),
                MetadataServiceHelper.getDataEntityType("ifm_accountfrozen")
        );
        Map<Long, DynamicObject> amtFrozenBillMap = Arrays.stream(amtFrozenBillDyColl).collect(
                Collectors.toMap(dataEntity -> dataEntity.getLong("id"), Function.identity()));
        for (DynamicObject dataEntity : amtThawTypeBills) {
            Long curAmtFrozenBillId = dataEntity.getLong("amtfrozenbill.id");
            // A thaw bill whose frozen bill was not found in the load is skipped.
            if (!amtFrozenBillMap.containsKey(curAmtFrozenBillId)) {
                continue;
            }
            DynamicObject amtFrozenBill = amtFrozenBillMap.get(curAmtFrozenBillId);
            BigDecimal unthawAmount = amtFrozenBill.getBigDecimal("unthawamt");
            BigDecimal curFrozenAmt = dataEntity.getBigDecimal("frozenamount");
            unthawAmount = unthawAmount.add(curFrozenAmt);
            amtFrozenBill.set("unthawamt", unthawAmount);
            DynamicObjectCollection thawEntry = amtFrozenBill.getDynamicObjectCollection("thawentry");
            // Removes only the rows whose thaw_billid equals this thaw bill's id; rows for other
            // thaw bills stay.
            thawEntry.removeIf(entryRow -> Objects.equals(dataEntity.getLong("id"), entryRow.getLong("thaw_billid")));
        }
        // Saves every loaded frozen bill in one call after all of them have been adjusted.
        SaveServiceHelper.save(amtFrozenBillDyColl);
    }

}
