/*
 * Keeps the total frozen amount of inner accounts. The total lives on the freeze bills
 * (ifm_accountfrozen.totalfrozenamount): an account's total is the one on its latest audited amount
 * freeze or amount thaw bill, latest meaning the newest apply date and then the newest audit date.
 * Bills not yet audited carry the account's latest total, refreshed after every audit or unaudit.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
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

    private static final String ENTITY_ACCOUNTFROZEN = "ifm_accountfrozen";

    private static final String TOTAL_FROZEN_AMOUNT = "totalfrozenamount";

    /**
     * 最新单据排序：申请日期倒序，再按审核日期倒序
     */
    private static final String ORDER_BY_LATEST = "applydate desc, auditdate desc";

    private InnerAcctFrozenHelper() {
    }

    /**
     * @param innerAcctId 内部账户ID
     * @param applyDate   业务日期(申请日期)
     * @return 申请日期当天及之前最新一笔已审核金额冻结/解冻单据的总冻结金额，无单据时为0
     */
    public static BigDecimal getLastestTotalFrozenAmountByInnerAcctId(long innerAcctId, Date applyDate) {
        QFilter qFilter = buildAuditedAmountBillFilter(new Long[]{innerAcctId});
        if (applyDate != null) {
            qFilter.and("applydate", "<=", applyDate);
        }
        DynamicObjectCollection bills = QueryServiceHelper.query(ENTITY_ACCOUNTFROZEN, "id," + TOTAL_FROZEN_AMOUNT,
                qFilter.toArray(), ORDER_BY_LATEST, 1);
        if (EmptyUtil.isEmpty(bills)) {
            return BigDecimal.ZERO;
        }
        return nullToZero(bills.get(0).getBigDecimal(TOTAL_FROZEN_AMOUNT));
    }

    /**
     * @param innerAcctIds 内部账户ID集合
     * @return 仍有金额冻结的内部账户 -> 最新总冻结金额（可修改的Map，无金额冻结的账户不在其中）
     */
    public static Map<Long, BigDecimal> loadTotalFrozenAmountByInnerAccountIds(List<Long> innerAcctIds) {
        Map<Long, BigDecimal> totalFrozenAmtMap = new HashMap<>(8);
        if (EmptyUtil.isEmpty(innerAcctIds)) {
            return totalFrozenAmtMap;
        }
        Map<Long, DynamicObject> latestBillMap = loadLatestAuditedAmountBills(innerAcctIds.toArray(new Long[0]), null);
        for (Map.Entry<Long, DynamicObject> entry : latestBillMap.entrySet()) {
            BigDecimal totalFrozenAmt = nullToZero(entry.getValue().getBigDecimal(TOTAL_FROZEN_AMOUNT));
            if (totalFrozenAmt.compareTo(BigDecimal.ZERO) > 0) {
                totalFrozenAmtMap.put(entry.getKey(), totalFrozenAmt);
            }
        }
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
        Set<Long> curBillIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        Map<Long, List<DynamicObject>> accountBillsMap = Arrays.stream(dataEntities)
                .collect(Collectors.groupingBy(bill -> bill.getLong("account.id"), LinkedHashMap::new, Collectors.toList()));
        Long[] accountIds = accountBillsMap.keySet().toArray(new Long[0]);
        // 已审核的最新单据（不含本次操作的单据：反审核的单据不再是已审核，审核的单据在下面单独比较）
        Map<Long, DynamicObject> storedLatestBillMap = loadLatestAuditedAmountBills(accountIds, curBillIds);

        Map<Long, BigDecimal> latestTotalMap = new HashMap<>(accountIds.length);
        for (Map.Entry<Long, List<DynamicObject>> entry : accountBillsMap.entrySet()) {
            DynamicObject latestBill = storedLatestBillMap.get(entry.getKey());
            if (isAudit) {
                // 本次审核的金额类单据审核日期最新，申请日期不早于已审核最新单据时即为最新单据
                for (DynamicObject bill : entry.getValue()) {
                    if (InnerAccountFrozenTypeEnum.isAmountType(bill.getString("frozentype"))
                            && (latestBill == null || !isBefore(bill.getDate("applydate"), latestBill.getDate("applydate")))) {
                        latestBill = bill;
                    }
                }
            }
            BigDecimal latestTotal = latestBill == null ? BigDecimal.ZERO : nullToZero(latestBill.getBigDecimal(TOTAL_FROZEN_AMOUNT));
            latestTotalMap.put(entry.getKey(), latestTotal);
        }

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
            unAuditBill.set(TOTAL_FROZEN_AMOUNT, latestTotalMap.get(unAuditBill.getLong("account.id")));
        }
        SaveServiceHelper.save(unAuditBills);
    }

    /**
     * 按内部账户取最新一笔已审核金额冻结/解冻单据
     */
    private static Map<Long, DynamicObject> loadLatestAuditedAmountBills(Long[] innerAcctIds, Set<Long> excludeBillIds) {
        DynamicObjectCollection bills = QueryServiceHelper.query(ENTITY_ACCOUNTFROZEN,
                String.join(",", "id", "account", "applydate", TOTAL_FROZEN_AMOUNT),
                buildAuditedAmountBillFilter(innerAcctIds).toArray(), ORDER_BY_LATEST);
        Map<Long, DynamicObject> latestBillMap = new HashMap<>(innerAcctIds.length);
        for (DynamicObject bill : bills) {
            if (excludeBillIds != null && excludeBillIds.contains(bill.getLong("id"))) {
                continue;
            }
            // 按排序第一行即为最新单据
            latestBillMap.putIfAbsent(bill.getLong("account"), bill);
        }
        return latestBillMap;
    }

    private static QFilter buildAuditedAmountBillFilter(Long[] innerAcctIds) {
        return new QFilter("account", "in", innerAcctIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("frozentype", "in", new String[]{InnerAccountFrozenTypeEnum.AMOUNT_FROZEN.getValue(),
                        InnerAccountFrozenTypeEnum.AMOUNT_THAW.getValue()});
    }

    private static boolean isBefore(Date date, Date otherDate) {
        return date != null && otherDate != null && date.before(otherDate);
    }

    private static BigDecimal nullToZero(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
