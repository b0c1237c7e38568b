/*
 * Runs four checks in sequence over a batch of account-freeze bills of mixed types: account
 * freezes, amount freezes, and amount thaws. Each check selects the bills of one type, checks them
 * with one batched query, and adds an error to each failing bill. It returns the passing bills of
 * that type followed by every bill of the other types unchanged, so a later check never sees a
 * bill an earlier one rejected. Thaw bills are resolved to their amount-freeze bill through
 * getAmtFrozenBillId, which accepts either a raw id or a loaded object.
 */
package kd.tmc.ifm.business.validator.accountfrozen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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

public class InnerAccountFrozenSaveOrSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Fields loaded onto each data entity before validate runs; the checks below read account,
     * frozentype, frozenamount and amtfrozenbill from this set.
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
        selector.add("unthawamt");
        selector.add("amtfrozenbill");
        return selector;
    }

    /**
     * Each of the first three checks feeds its survivors into the next.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        List<ExtendedDataEntity> dataEntityList = checkExistUnThawAccountForAccountFrozenType(Arrays.stream(dataEntities).collect(Collectors.toList()));
        dataEntityList = checkExistUnThawAccountForAmtFrozenType(dataEntityList);
        dataEntityList = checkExistProcessThawBillForAmtThawType(dataEntityList);
        checkAmountThawAmountForAmtThawType(dataEntityList);
    }

    /**
     * 校验是否已存在冻结中的账户
     */
    private List<ExtendedDataEntity> checkExistUnThawAccountForAccountFrozenType(List<ExtendedDataEntity> extendedDataEntityList) {
        // Uses the enum's isAccountFrozen predicate to pick account-freeze bills; the
        // complementary filter below uses the same predicate negated, so every bill lands in
        // exactly one list.
        List<ExtendedDataEntity> accountFrozenEntityList = extendedDataEntityList.stream().filter(extendedData ->
                InnerAccountFrozenTypeEnum.isAccountFrozen(extendedData.getDataEntity().getString("frozentype"))).collect(Collectors.toList());

        // Returns the input list itself when no account-freeze bill is present, which skips the
        // database query.
        if (EmptyUtil.isEmpty(accountFrozenEntityList)) {
            return extendedDataEntityList;
        }
        List<ExtendedDataEntity> noneAccountFrozenEntityList = extendedDataEntityList.stream().filter(extendedData ->
                !InnerAccountFrozenTypeEnum.isAccountFrozen(extendedData.getDataEntity().getString("frozentype"))).collect(Collectors.toList());

        List<Long> accountIds = accountFrozenEntityList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(entity -> entity.getLong("account.id")).collect(Collectors.toList());
        // One query for the whole batch returns only those accounts whose current status is
        // FROZEN, turning the status check into a set lookup.
        DynamicObjectCollection accountDyColl = QueryServiceHelper.query("ifm_inneracct", "id",
                new QFilter[]{new QFilter("id", "in", accountIds), new QFilter("acctstatus", "=", InnerAcctStatusEnum.FROZEN.getValue())});
        Set<Long> frozenAccountIdSet = accountDyColl.stream().map(dynamicObj -> dynamicObj.getLong("id")).collect(Collectors.toSet());
        // An account with an entry in this map is treated as already carrying an amount freeze,
        // whatever the amount is.
        Map<Long, BigDecimal> accountTotalFrozenAmtMap = InnerAcctFrozenHelper.loadTotalFrozenAmountByInnerAccountIds(accountIds);
        List<ExtendedDataEntity> successList = new ArrayList<>(accountFrozenEntityList.size());
        for (ExtendedDataEntity extendedDataEntity : accountFrozenEntityList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long curAccountId = dataEntity.getLong("account.id");
            // Rejects an account freeze when the account is already frozen or has an amount
            // freeze. Example: account 5 has an entry in accountTotalFrozenAmtMap, so its
            // account-freeze bill fails even though its status is normal.
            if (frozenAccountIdSet.contains(curAccountId) || accountTotalFrozenAmtMap.containsKey(curAccountId)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("不能对已冻结或金额冻结的账户冻结。",
                        "InnerAccountFrozenSaveValidator_8", "tmc-ifm-business"));
                continue;
            }
            successList.add(extendedDataEntity);
        }
        // Passing account-freeze bills come first and bills of other types follow, so this list
        // keeps every bill except the rejected ones.
        successList.addAll(noneAccountFrozenEntityList);
        return successList;
    }


    /**
     * 校验金额冻结的账户状态是否为正常
     */
    private List<ExtendedDataEntity> checkExistUnThawAccountForAmtFrozenType(List<ExtendedDataEntity> extendedDataEntityList) {
        // Selects bills by an exact match on the AMOUNT_FROZEN value, while the other checks use
        // enum predicates.
        List<ExtendedDataEntity> amountFrozenEntityList = extendedDataEntityList.stream().filter(extendedData ->
                InnerAccountFrozenTypeEnum.AMOUNT_FROZEN.getValue().equals(extendedData.getDataEntity().getString("frozentype"))).collect(Collectors.toList());

        if (EmptyUtil.isEmpty(amountFrozenEntityList)) {
            return extendedDataEntityList;
        }
        List<ExtendedDataEntity> otherTypeEntityList = extendedDataEntityList.stream().filter(extendedData ->
                !InnerAccountFrozenTypeEnum.AMOUNT_FROZEN.getValue().equals(extendedData.getDataEntity().getString("frozentype"))).collect(Collectors.toList());
        List<Long> accountIds = amountFrozenEntityList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(entity -> entity.getLong("account.id")).collect(Collectors.toList());
        // The filter uses not equal to NORMAL, so any non-normal status puts the account in the
        // rejection set, not only FROZEN.
        DynamicObjectCollection accountDyColl = QueryServiceHelper.query("ifm_inneracct", "id",
                new QFilter[]{new QFilter("id", "in", accountIds), new QFilter("acctstatus", "<>", InnerAcctStatusEnum.NORMAL.getValue())});
        Set<Long> frozenAccountIdSet = accountDyColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        List<ExtendedDataEntity> successList = new ArrayList<>(amountFrozenEntityList.size());
        for (ExtendedDataEntity extendedDataEntity : amountFrozenEntityList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long curAccountId = dataEntity.getLong("account.id");
            // Example: account 9 has a status other than NORMAL, so it is returned by the query
            // and its amount-freeze bill is rejected.
            if (frozenAccountIdSet.contains(curAccountId)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("不能对已冻结账户金额冻结。",
                        "InnerAccountFrozenSaveValidator_9", "tmc-ifm-business"));
                continue;
            }
            successList.add(extendedDataEntity);
        }
        successList.addAll(otherTypeEntityList);
        return successList;
    }


    /**
     * 校验是否已存在在途的金额解冻单
     */
    private List<ExtendedDataEntity> checkExistProcessThawBillForAmtThawType(List<ExtendedDataEntity> extendedDataEntityList) {
        List<ExtendedDataEntity> amountThawEntityList = extendedDataEntityList.stream().filter(extendedData ->
                InnerAccountFrozenTypeEnum.AMOUNT_THAW.getValue().equals(extendedData.getDataEntity().getString("frozentype"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(amountThawEntityList)) {
            return extendedDataEntityList;
        }

        List<ExtendedDataEntity> otherTypeEntityList = extendedDataEntityList.stream().filter(extendedData ->
                !InnerAccountFrozenTypeEnum.AMOUNT_THAW.getValue().equals(extendedData.getDataEntity().getString("frozentype"))).collect(Collectors.toList());

        // Collects the referenced amount-freeze bill ids and drops the ones EmptyUtil treats as
        // empty.
        List<Long> amountFrozenBillIds = amountThawEntityList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(entity -> getAmtFrozenBillId(entity))
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        // Finds thaw bills that are not yet audited and that point at any of the referenced freeze
        // bills. These are the thaw bills still in progress.
        QFilter qFilter = new QFilter("amtfrozenbill", "in", amountFrozenBillIds)
                .and("billstatus", "<>", BillStatusEnum.AUDIT.getValue())
                .and("frozentype", "=", InnerAccountFrozenTypeEnum.AMOUNT_THAW.getValue());

        DynamicObjectCollection accountThawDyColl = QueryServiceHelper.query("ifm_accountfrozen", String.join(",", "id", "amtfrozenbill.id"),
                qFilter.toArray());
        Map<Long, Set<Long>> amountFrozenBillId2ThawBillMap = new HashMap<>(amountFrozenBillIds.size());
        for (DynamicObject billDy : accountThawDyColl) {
            Long amountFrozenBillId = billDy.getLong("amtfrozenbill.id");
            // Groups the in-progress thaw bill ids by the freeze bill they thaw, so one freeze
            // bill can map to several thaw bills.
            Set<Long> billIdSet = amountFrozenBillId2ThawBillMap.computeIfAbsent(amountFrozenBillId, key -> new HashSet<>(2, 1f));
            billIdSet.add(billDy.getLong("id"));
        }

        List<ExtendedDataEntity> successList = new ArrayList<>(amountThawEntityList.size());
        for (ExtendedDataEntity extendedDataEntity : amountThawEntityList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long curBillId = dataEntity.getLong("id");
            Long curAmountFrozenBillId = getAmtFrozenBillId(dataEntity);
            // 如果冻结单编号在途的解冻单列表中，判断是否本身，否则校验不通过
            if (amountFrozenBillId2ThawBillMap.containsKey(curAmountFrozenBillId)) {
                Set<Long> billIdSet = amountFrozenBillId2ThawBillMap.get(curAmountFrozenBillId);
                // A thaw bill passes only if it is the sole in-progress thaw of its freeze bill.
                // Example: freeze bill 100 maps to {7}; thaw bill 7 passes on resubmit. Thaw bill
                // 8 fails, and so does 7 if the set is {7, 8}.
                if (!billIdSet.contains(curBillId) || billIdSet.size() > 1) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("选定金额冻结单据有在途的解冻单据，请先完成后再做解冻。",
                            "InnerAccountFrozenSaveValidator_11", "tmc-ifm-business"));
                    continue;
                }
            }
            successList.add(extendedDataEntity);
        }
        successList.addAll(otherTypeEntityList);
        return successList;
    }

    /**
     * 校验金额解冻单解冻金额不得超过可解冻金额
     */
    private List<ExtendedDataEntity> checkAmountThawAmountForAmtThawType(List<ExtendedDataEntity> extendedDataEntityList) {
        List<ExtendedDataEntity> amountThawEntityList = extendedDataEntityList.stream().filter(extendedData ->
                InnerAccountFrozenTypeEnum.isAmountThaw(extendedData.getDataEntity().getString("frozentype"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(amountThawEntityList)) {
            return extendedDataEntityList;
        }
        List<ExtendedDataEntity> otherTypeEntityList = extendedDataEntityList.stream().filter(extendedData ->
                !InnerAccountFrozenTypeEnum.isAmountThaw(extendedData.getDataEntity().getString("frozentype"))).collect(Collectors.toList());

        // Uses the same id extraction as the previous check, but this check also handles the case
        // where no usable id remains.
        List<Long> amountFrozenBillIds = amountThawEntityList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(entity -> getAmtFrozenBillId(entity))
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        // When no thaw bill in the batch names a freeze bill, every thaw bill gets the "required"
        // error. Only the other-type bills are returned.
        if (EmptyUtil.isEmpty(amountFrozenBillIds)) {
            amountThawEntityList.forEach(thawEntity->{
                addErrorMessage(thawEntity, ResManager.loadKDString("金额冻结单据编号必填。",
                        "InnerAccountFrozenSaveValidator_12", "tmc-ifm-business"));
            });
            return otherTypeEntityList;
        }
        // Loads the remaining thawable amount, unthawamt, of each referenced freeze bill in one
        // query.
        DynamicObjectCollection amountFrozenBills = QueryServiceHelper.query("ifm_accountfrozen",
                String.join(",", "id", "unthawamt"),
                new QFilter("id", "in", amountFrozenBillIds).toArray());
        Map<Long, BigDecimal> amountFrozenBillId2UnthawAmountMap = new HashMap<>(amountFrozenBills.size());
        for (DynamicObject amountFrozenBill : amountFrozenBills) {
            Long billId = amountFrozenBill.getLong("id");
            BigDecimal unthawAmount = amountFrozenBill.getBigDecimal("unthawamt");
            amountFrozenBillId2UnthawAmountMap.put(billId, unthawAmount);
        }

        List<ExtendedDataEntity> successList = new ArrayList<>(amountThawEntityList.size());
        for (ExtendedDataEntity extendedDataEntity : amountThawEntityList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long curAmountFrozenBillId = getAmtFrozenBillId(dataEntity);
            BigDecimal currentThawAmount = dataEntity.getBigDecimal("frozenamount");
            // A referenced id with no matching row means the freeze bill does not exist. This also
            // catches a single thaw bill with an empty reference when others in the batch have
            // one.
            if (!amountFrozenBillId2UnthawAmountMap.containsKey(curAmountFrozenBillId)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("金额冻结单据编号不存在。",
                        "InnerAccountFrozenSaveValidator_13", "tmc-ifm-business"));
                continue;
            }
            BigDecimal unthawAmount = amountFrozenBillId2UnthawAmountMap.get(curAmountFrozenBillId);
            // The thaw amount may equal the remaining amount but not exceed it. Example: unthawamt
            // 500 and frozenamount 600 give the error "cannot exceed 500.00"; frozenamount 500
            // passes.
            if (currentThawAmount.compareTo(unthawAmount) > 0) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("不能超过可解冻金额%1$s，请修改。",
                        "InnerAccountFrozenSaveValidator_10", "tmc-ifm-business"), unthawAmount.setScale(2).toPlainString()));
                continue;
            }
            successList.add(extendedDataEntity);
        }
        successList.addAll(otherTypeEntityList);
        return successList;
    }

    /**
     * Returns the id of the referenced amount-freeze bill, or 0L when the field is empty.
     */
    private Long getAmtFrozenBillId(DynamicObject dataEntity) {
        Object amtFrozenBill = dataEntity.get("amtfrozenbill");
        if (EmptyUtil.isEmpty(amtFrozenBill)) {
            return 0L;
        }
        // The field may hold a bare Long id instead of a loaded object, so both forms are handled.
        if (amtFrozenBill instanceof Long) {
            return (Long) amtFrozenBill;
        }
        return ((DynamicObject) amtFrozenBill).getLong("id");
    }

}
