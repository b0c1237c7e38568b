/*
 * Decides which inner-account freeze and thaw bills may be un-audited, adding an error message to
 * each one that may not. validate runs four checks in a fixed chain, and each check returns only
 * the bills it passed. A rejected bill therefore never reaches the later checks and gets at most
 * one message. The first check compares the bill type with the account status. Later checks query
 * audited or referencing ifm_accountfrozen bills, or the helper's frozen-amount totals, to block
 * un-audits that later data depends on.
 */
package kd.tmc.ifm.business.validator.accountfrozen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.helper.InnerAcctFrozenHelper;

/**
 * @Description 内部账户冻结信息，反审核校验器
 **/
public class InnerAccountFrozenUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Resource project passed to ResManager.loadKDString with every message key, so all messages
     * of this validator resolve from one resource bundle.
     */
    private static final String TMC_IFM_BUSINESS = "tmc-ifm-business";
    /**
     * 需要查询的字段
     */
    private static final String SELECT_PROPERTIES = "id,acctstatus";


    /**
     * Fields loaded onto each data entity before validate runs; account.acctstatus feeds the
     * status check, while frozentype, applydate and amtfrozenbill.id feed the query-based checks.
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
        selector.add("amtfrozenbill.id");
        return selector;
    }


    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // Sized to the input length because at most every entity survives the first check.
        List<ExtendedDataEntity> extendedDataEntityList = new ArrayList<>(extendedDataEntities.length);

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            // Entities failing the status check already carry an error and are kept out of every
            // later check.
            if (checkInnerAcctStatusForUnAudit(dataEntity)) {
                extendedDataEntityList.add(dataEntity);
            }
        }

        // Account freeze or thaw bills are blocked when the account has accumulated frozen
        // amounts; bills of other types pass through untouched.
        extendedDataEntityList = this.checkAccountFrozenUnAuditForAccumulatedFrozenAmount(extendedDataEntityList);

        // Amount freeze bills already referenced by an amount thaw bill are dropped here.
        extendedDataEntityList = this.checkIfAmountFrozenBillReferencedByThawBill(extendedDataEntityList);

        // The returned list is not needed because the last check only has to record its error
        // messages.
        this.checkIfAccountAndFrozenTypeHasLatesDate(extendedDataEntityList);

    }


    /**
     * 校验反审核时内部账户状态与冻结类型是否匹配
     * @param extendedDataEntity
     * @return 校验通过返回true
     */
    private boolean checkInnerAcctStatusForUnAudit(ExtendedDataEntity extendedDataEntity) {
        DynamicObject accountFrozen = extendedDataEntity.getDataEntity();
        String frozenType = accountFrozen.getString("frozentype");
        DynamicObject innerAccount = accountFrozen.getDynamicObject("account");
        String acctStatus = innerAccount.getString("acctstatus");

        // * 账户冻结（申请单） & 账户状态为正常 => 不允许
        if (InnerAccountFrozenTypeEnum.isAccountFrozen(frozenType) &&
                InnerAcctStatusEnum.isNormal(acctStatus)) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("账户状态为正常的“内部账户”不允许反审核。",
                            "InnerAccountFrozenUnAuditValidator_0", TMC_IFM_BUSINESS));
            return false;
        }

        // * 账户解冻（申请单） & 账户状态为冻结 => 不允许
        if (InnerAccountFrozenTypeEnum.isAccountThaw(frozenType) &&
                InnerAcctStatusEnum.isFrozen(acctStatus)) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("账户状态为冻结的“内部账户”不允许反审核。",
                            "InnerAccountFrozenUnAuditValidator_1", TMC_IFM_BUSINESS));
            return false;
        }

        // * 金额冻结、解冻 & 账户状态为冻结 => 不允许
        if (!InnerAccountFrozenTypeEnum.isAccountFrozen(frozenType) &&
                InnerAcctStatusEnum.isFrozen(acctStatus)) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("账户状态为冻结的“内部账户”，不允许反审核账户解冻、" +
                            "金额冻结、金额解冻的单据。",
                            "InnerAccountFrozenUnAuditValidator_5", TMC_IFM_BUSINESS));
            return false;
        }
        // Passes every other combination, for example an account freeze bill on an account whose
        // status is frozen.
        return true;
    }

    /**
     * 检查账户冻结单据反审核时，不能低版本反审核
     * @param extendedDataEntityList
     */
    private List<ExtendedDataEntity> checkIfAccountAndFrozenTypeHasLatesDate(
            List<ExtendedDataEntity> extendedDataEntityList) {

        // The early return matters because min(...).get() below would throw NoSuchElementException
        // on an empty stream.
        if (EmptyUtil.isEmpty(extendedDataEntityList)) {
            return extendedDataEntityList;
        }

        List<Long> accountIds = extendedDataEntityList.stream()
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("account.id"))
                .distinct()
                .collect(Collectors.toList());
        Set<String> frozenTypeSet = extendedDataEntityList.stream()
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getString("frozentype"))
                .collect(Collectors.toSet());
        // Earliest apply date among the input bills; audited bills applied before it cannot be
        // newer than any input bill, so the query can skip them.
        Date minDate = extendedDataEntityList.stream()
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getDate("applydate"))
                .min(Date::compareTo).get();
        // Only audited bills of the same accounts and types can outrank an input bill.
        QFilter qFilter = new QFilter("account", "in", accountIds)
                .and("frozentype", "in", frozenTypeSet)
                .and("applydate", ">=", minDate)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Sorted newest first by apply date, with audit date breaking ties, so the first row seen
        // for a key is the newest bill.
        DynamicObjectCollection accountFrozenDyColl = QueryServiceHelper.query(
                "ifm_accountfrozen", String.join(",",
                        "id", "account.id", "frozentype", "applydate", "amtfrozenbill.id"),
                qFilter.toArray(),
                "applydate desc, auditdate desc");
        // 初始化账户&冻结类型 对应的最大单据id
        Map<String, Long> accountAndTypeToMaxBillIdMap = new HashMap<>(16);

        for (DynamicObject billDy : accountFrozenDyColl) {
            Long accountId = billDy.getLong("account.id");
            String frozenType = billDy.getString("frozentype");
            Long billId = billDy.getLong("id");
            // Key has the form accountId_frozentype, so each account and type pair competes
            // separately.
            String key = accountId + "_" + frozenType;
            // 如果是金额解冻类型，需要关联金额冻结单据Id
            if (InnerAccountFrozenTypeEnum.isAmountThaw(frozenType)) {
                Long amtFrozenBillId = billDy.getLong("amtfrozenbill.id");
                key = key + "_" + amtFrozenBillId;
            }
            // putIfAbsent keeps the first row per key, which the sort order makes the newest bill.
            accountAndTypeToMaxBillIdMap.putIfAbsent(key, billId);
        }

        List<ExtendedDataEntity> successList = new ArrayList<>(extendedDataEntityList.size());

        // 检查传入的单据是否存在较新版本
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntityList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long curBillId = dataEntity.getLong("id");
            Long curAccountId = dataEntity.getLong("account.id");
            String curFrozenType = dataEntity.getString("frozentype");
            // Built exactly like the query-side key so the lookup matches.
            String key = curAccountId + "_" + curFrozenType;

            // 如果是金额解冻类型，需要关联金额冻结单据Id
            if (InnerAccountFrozenTypeEnum.isAmountThaw(curFrozenType)) {
                Long curAmtFrozenBillId = dataEntity.getLong("amtfrozenbill.id");
                key = key + "_" + curAmtFrozenBillId;
            }

            // 找到当前需要操作的account和frozenType情况下申请日期最大的单据id
            Long maxBillId = accountAndTypeToMaxBillIdMap.get(key);

            // 如果最新单据不是当前单据，说明当前单子有较新版本存在
            // 不允许操作
            if (maxBillId != null && !maxBillId.equals(curBillId)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("反审核请操作申请日期最大的单据。",
                                "InnerAccountFrozenUnAuditValidator_2", TMC_IFM_BUSINESS));
                continue;
            }
            successList.add(extendedDataEntity);
        }
        // 返回成功list
        return successList;
    }

    /**
     * 对于已经发生金额解冻的，金额冻结单不能反审核
     * @param extendedDataEntityList
     * @return
     */
    private List<ExtendedDataEntity> checkIfAmountFrozenBillReferencedByThawBill(
            List<ExtendedDataEntity> extendedDataEntityList) {
        // Nothing left from earlier checks means nothing to query.
        if (EmptyUtil.isEmpty(extendedDataEntityList)) {
            return extendedDataEntityList;
        }

        // Only amount freeze and amount thaw bills are checked; if there are none, the list
        // returns unchanged.
        List<ExtendedDataEntity> amountFrozenOrThawEntityList = extendedDataEntityList.stream()
                .filter(extendedData -> InnerAccountFrozenTypeEnum.isAmountType(
                        extendedData.getDataEntity().getString("frozentype")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(amountFrozenOrThawEntityList)) {
            return extendedDataEntityList;
        }

        // Bills of other types bypass this check and are appended after the amount bills, so list
        // order is not preserved.
        List<ExtendedDataEntity> otherTypeEntityList = extendedDataEntityList.stream()
                .filter(extendedData -> !InnerAccountFrozenTypeEnum.isAmountType(
                        extendedData.getDataEntity().getString("frozentype")))
                .collect(Collectors.toList());

        List<Long> billIds = amountFrozenOrThawEntityList.stream()
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());

        // Finds amount thaw bills, in any bill status, whose amtfrozenbill points at one of the
        // input bill ids.
        QFilter qFilter = new QFilter("amtfrozenbill.id", "in", billIds)
                .and("frozentype", "=", InnerAccountFrozenTypeEnum.AMOUNT_THAW.getValue());
        DynamicObjectCollection accountThawDyColl = QueryServiceHelper.query(
                "ifm_accountfrozen", String.join(",", "id", "amtfrozenbill.id"),
                qFilter.toArray());
        Set<Long> referencedBillIds = new HashSet<>();
        for (DynamicObject billDy : accountThawDyColl) {
            Long amountFrozenBillId = billDy.getLong("amtfrozenbill.id");
            // Thaw rows without a referenced bill are skipped so no null enters the set.
            if (amountFrozenBillId != null) {
                referencedBillIds.add(amountFrozenBillId);
            }
        }

        List<ExtendedDataEntity> successList = new ArrayList<>(amountFrozenOrThawEntityList.size());

        for (ExtendedDataEntity extendedDataEntity : amountFrozenOrThawEntityList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            Long curBillId = dataEntity.getLong("id");

            // Any referencing thaw bill at all blocks the un-audit; its status is not considered.
            if (referencedBillIds.contains(curBillId)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("该金额已发生解冻，不能反审核。",
                                "InnerAccountFrozenUnAuditValidator_3", TMC_IFM_BUSINESS));

            } else {
                successList.add(extendedDataEntity);
            }

        }
        // Non-amount bills rejoin the list unchanged.
        successList.addAll(otherTypeEntityList);
        return successList;
    }

    /**
     * 校验账户冻结和账户解冻反审核时，已发生金额冻结的不能反审核
     *
     * @param extendedDataEntityList
     */
    private List<ExtendedDataEntity> checkAccountFrozenUnAuditForAccumulatedFrozenAmount(
            List<ExtendedDataEntity> extendedDataEntityList) {
        // An empty input gives an empty filter result, so the method returns the input as is
        // without querying.
        List<ExtendedDataEntity> accountFrozenThawEntityList = extendedDataEntityList.stream()
                .filter(extendedData -> InnerAccountFrozenTypeEnum.isAccountType(
                        extendedData.getDataEntity().getString("frozentype")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(accountFrozenThawEntityList)) {
            return extendedDataEntityList;
        }

        List<ExtendedDataEntity> otherTypeEntityList = extendedDataEntityList.stream()
                .filter(extendedData -> !InnerAccountFrozenTypeEnum.isAccountType(
                        extendedData.getDataEntity().getString("frozentype")))
                .collect(Collectors.toList());

        // Distinct account ids keep the helper's lookup free of duplicates.
        List<Long> accountIds = accountFrozenThawEntityList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity -> dataEntity.getLong("account.id"))
                .distinct().collect(Collectors.toList());
        // 账户id及累计冻结金额Map
        Map<Long, BigDecimal> accountTotalFrozenAmtMap =
                InnerAcctFrozenHelper.loadTotalFrozenAmountByInnerAccountIds(accountIds);

        List<ExtendedDataEntity> successList = new ArrayList<>(accountFrozenThawEntityList.size());

        for (ExtendedDataEntity extendedDataEntity : accountFrozenThawEntityList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            Long curAccountId = dataEntity.getLong("account.id");

            // Any account listed in the total map makes its account freeze or thaw bill fail.
            if (accountTotalFrozenAmtMap.containsKey(curAccountId)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("账户已发生金额冻结，不能反审核账户冻结或解冻单据。",
                                "InnerAccountFrozenUnAuditValidator_4", TMC_IFM_BUSINESS));

            } else {
                successList.add(extendedDataEntity);
            }

        }
        // Amount-type bills rejoin after the account-type survivors, ready for the amount-thaw
        // reference check.
        successList.addAll(otherTypeEntityList);
        return successList;
    }

}
