/*
 * Keeps the total frozen amount of inner accounts. An account's total as of a date is the sum of its
 * audited amount freeze bills less the sum of its audited amount thaw bills (ifm_accountfrozen
 * frozenamount) applied on or before that date; its latest total counts all of them, in any order
 * of apply and audit dates. Bills not yet audited carry the account's latest total
 * (totalfrozenamount), refreshed after every audit or unaudit.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;

/**
 * @Description 内部账户资金冻结帮助类
 */
public class InnerAcctFrozenHelper {

    /**
     * Holds both freeze and thaw bills, told apart by frozentype.
     */
    private static final String ENTITY_ACCOUNTFROZEN = "ifm_accountfrozen";

    /**
     * Field on bills not yet audited that stores the account's latest total frozen amount.
     */
    private static final String TOTAL_FROZEN_AMOUNT = "totalfrozenamount";

    private InnerAcctFrozenHelper() {
    }

    /**
     * @param innerAcctId 内部账户ID
     * @param applyDate   业务日期(申请日期)
     * @return 申请日期当天及之前已审核金额冻结单据减已审核金额解冻单据的总冻结金额，无单据时为0
     */
    public static BigDecimal getLastestTotalFrozenAmountByInnerAcctId(long innerAcctId, Date applyDate) {
        // Single-account call with a date limit and no exclusions; an account with no matching
        // bills is absent from the map, so the result is 0.
        return sumAuditedAmountBills(new Long[]{innerAcctId}, applyDate, null).getOrDefault(innerAcctId, BigDecimal.ZERO);
    }

    /**
     * @param innerAcctIds 内部账户ID集合
     * @return 仍有金额冻结的内部账户 -> 最新总冻结金额（可修改的Map，无金额冻结的账户不在其中）
     */
    public static Map<Long, BigDecimal> loadTotalFrozenAmountByInnerAccountIds(List<Long> innerAcctIds) {
        // A null or empty list returns an empty mutable map without querying.
        if (EmptyUtil.isEmpty(innerAcctIds)) {
            return new HashMap<>(8);
        }
        Map<Long, BigDecimal> totalFrozenAmtMap = sumAuditedAmountBills(innerAcctIds.toArray(new Long[0]), null, null);
        // Removing through values() deletes the entries from the map itself; for example, freezes
        // of 100 with a thaw of 100 net to 0, and that account is dropped.
        totalFrozenAmtMap.values().removeIf(totalFrozenAmt -> totalFrozenAmt.compareTo(BigDecimal.ZERO) <= 0);
        return totalFrozenAmtMap;
    }

    /**
     * 审核/反审核后，将内部账户下未审核单据的总冻结金额更新为账户最新的总冻结金额
     *
     * @param dataEntities 本次审核/反审核的单据（尚未写入审核状态）
     * @param isAudit      true 审核，false 反审核
     */
    public static void updateInnerAcctLasestBillTotalFrozenAmt(DynamicObject[] dataEntities, boolean isAudit) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        // These ids are used twice: to leave the operation's own bills out of the audited sum, and
        // to skip them in the refresh below.
        Set<Long> curBillIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        Long[] accountIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("account.id")).distinct().toArray(Long[]::new);
        // 已审核单据合计（不含本次操作的单据：反审核的单据不再是已审核，审核的单据在下面加上）
        Map<Long, BigDecimal> latestTotalMap = sumAuditedAmountBills(accountIds, null, curBillIds);
        for (DynamicObject bill : dataEntities) {
            if (isAudit && InnerAccountFrozenTypeEnum.isAmountType(bill.getString("frozentype"))) {
                // Only on audit are the operation's amount bills added back with their sign; for
                // example, an audited sum of 300 with a thaw of 50 being audited gives 250. On
                // unaudit they stay excluded.
                latestTotalMap.merge(bill.getLong("account.id"), signedFrozenAmount(bill), BigDecimal::add);
            }
        }

        // Bills that are not audited on the same accounts are the ones carrying the cached total.
        QFilter unAuditFilter = new QFilter("account", "in", accountIds)
                .and("billstatus", "<>", BillStatusEnum.AUDIT.getValue());
        // 本次操作的单据由调用方保存，这里只更新其他未审核单据
        DynamicObject[] unAuditBills = Arrays.stream(BusinessDataServiceHelper.load(ENTITY_ACCOUNTFROZEN,
                        "id,account," + TOTAL_FROZEN_AMOUNT, unAuditFilter.toArray()))
                .filter(bill -> !curBillIds.contains(bill.getLong("id")))
                .toArray(DynamicObject[]::new);
        if (EmptyUtil.isEmpty(unAuditBills)) {
            return;
        }
        for (DynamicObject unAuditBill : unAuditBills) {
            // An account that has no audited amount bills left gets 0, not its old cached value.
            unAuditBill.set(TOTAL_FROZEN_AMOUNT, latestTotalMap.getOrDefault(unAuditBill.getLong("account.id"), BigDecimal.ZERO));
        }
        SaveServiceHelper.save(unAuditBills);
    }

    /**
     * 按内部账户汇总申请日期当天及之前（为空时不限）已审核金额冻结/解冻单据的冻结金额，解冻为负
     */
    private static Map<Long, BigDecimal> sumAuditedAmountBills(Long[] innerAcctIds, Date applyDate, Set<Long> excludeBillIds) {
        QFilter qFilter = buildAuditedAmountBillFilter(innerAcctIds);
        if (applyDate != null) {
            // With no date given, bills of any apply date are counted, which gives the latest
            // total.
            qFilter.and("applydate", "<=", applyDate);
        }
        DynamicObjectCollection bills = QueryServiceHelper.query(ENTITY_ACCOUNTFROZEN,
                "id,account,frozentype,frozenamount", qFilter.toArray());
        Map<Long, BigDecimal> totalMap = new HashMap<>(innerAcctIds.length);
        // Sums per account with sign; for example, freezes of 100 and 50 and a thaw of 30 give
        // 120.
        for (DynamicObject bill : bills) {
            // A null exclusion set means no bill is left out.
            if (excludeBillIds == null || !excludeBillIds.contains(bill.getLong("id"))) {
                totalMap.merge(bill.getLong("account"), signedFrozenAmount(bill), BigDecimal::add);
            }
        }
        return totalMap;
    }

    private static BigDecimal signedFrozenAmount(DynamicObject bill) {
        // A null frozen amount counts as 0; thaw bills are negated and every other type is added
        // as it stands.
        BigDecimal frozenAmount = nullToZero(bill.getBigDecimal("frozenamount"));
        return InnerAccountFrozenTypeEnum.isAmountThaw(bill.getString("frozentype")) ? frozenAmount.negate() : frozenAmount;
    }

    private static QFilter buildAuditedAmountBillFilter(Long[] innerAcctIds) {
        // Only audited bills of the two amount types are counted, so other freeze types never
        // affect the total.
        return new QFilter("account", "in", innerAcctIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("frozentype", "in", new String[]{InnerAccountFrozenTypeEnum.AMOUNT_FROZEN.getValue(),
                        InnerAccountFrozenTypeEnum.AMOUNT_THAW.getValue()});
    }

    private static BigDecimal nullToZero(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
