/*
 * Keeps the dated balance rows of inner accounts (ifm_inneracctbalance: inneracct, bizdate, balance,
 * validbalance). A row holds the account's balance on its business date; its valid balance is that
 * balance less the account's total frozen amount as of the same date. The balance as of a date is
 * the balance of the newest row dated on or before it.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 内部账户余额帮助类
 */
public class InnerAccountBalanceHelper {

    /**
     * 内部账户余额表（按业务日期记录余额及有效余额）
     */
    private static final String ENTITY_INNERACCT_BALANCE = "ifm_inneracctbalance";

    private InnerAccountBalanceHelper() {
    }

    /**
     * @param innerAcctId 内部账户ID
     * @param bizDate     业务日期
     * @return 业务日期当天及之前最新的账户余额，无余额记录时为0
     */
    public static BigDecimal getInnerAcctCurBalance(long innerAcctId, Date bizDate) {
        QFilter qFilter = new QFilter("inneracct", "=", innerAcctId);
        if (bizDate != null) {
            qFilter.and("bizdate", "<=", bizDate);
        }
        DynamicObjectCollection balances = QueryServiceHelper.query(ENTITY_INNERACCT_BALANCE, "id,balance",
                qFilter.toArray(), "bizdate desc", 1);
        if (EmptyUtil.isEmpty(balances) || balances.get(0).getBigDecimal("balance") == null) {
            return BigDecimal.ZERO;
        }
        return balances.get(0).getBigDecimal("balance");
    }

    /**
     * 从最小业务日期起重算内部账户的有效余额：有效余额 = 余额 - 当日总冻结金额
     *
     * @param innerAcctId 内部账户ID
     * @param minBizDate  最小业务日期
     */
    public static void updateValidBalanceByInnerAcctIdAndMinBizDate(Long innerAcctId, Date minBizDate) {
        QFilter qFilter = new QFilter("inneracct", "=", innerAcctId);
        if (minBizDate != null) {
            qFilter.and("bizdate", ">=", minBizDate);
        }
        DynamicObject[] balances = BusinessDataServiceHelper.load(ENTITY_INNERACCT_BALANCE,
                "id,bizdate,balance,validbalance", qFilter.toArray());
        if (EmptyUtil.isEmpty(balances)) {
            return;
        }
        for (DynamicObject balance : balances) {
            BigDecimal amount = balance.getBigDecimal("balance");
            BigDecimal totalFrozenAmt = InnerAcctFrozenHelper.getLastestTotalFrozenAmountByInnerAcctId(innerAcctId,
                    balance.getDate("bizdate"));
            balance.set("validbalance", (amount == null ? BigDecimal.ZERO : amount).subtract(totalFrozenAmt));
        }
        SaveServiceHelper.save(balances);
    }
}
