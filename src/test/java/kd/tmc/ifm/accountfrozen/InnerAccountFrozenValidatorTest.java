/*
 * Checks the save, submit and unaudit validators of ifm_accountfrozen, using bills that each break
 * one rule. Each run compares errors(result) as a whole, one "id: message" line per refusal, so
 * both the wording and the order of the lines are fixed by these expectations. OPEN_THAW supplies
 * a saved amount thaw of 100 against F100 that is still in progress, and several cases reuse it
 * through string replaces.
 */
package kd.tmc.ifm.accountfrozen;

import static kd.tmc.ifm.accountfrozen.AccountFrozenFixtures.F100;
import static kd.tmc.ifm.accountfrozen.AccountFrozenFixtures.errors;
import static kd.tmc.ifm.accountfrozen.AccountFrozenFixtures.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** The save/submit and unaudit rules of ifm_accountfrozen, run through the engine; errors read "billId: message". */
class InnerAccountFrozenValidatorTest {

    /** An open (saved) amount thaw 103 of 100 against F100. */
    private static final String OPEN_THAW = """
            , {"id": 103, "billno": "F103", "billstatus": "A", "account": @a1, "frozentype": "amountthaw", "frozenamount": 100.00,
               "totalfrozenamount": 200.00, "amtfrozenbill": @f100, "applydate": "2026-12-05"}""";

    @Test
    void saveRefusesFreezesOnFrozenOrAmountFrozenAccountsAndBadThaws() {
        OperationResult result = run("normal", "frozen", F100 + OPEN_THAW + """
                , {"id": 104, "billno": "F104", "billstatus": "A", "account": @a1, "frozentype": "accountfrozen", "applydate": "2026-12-05"}
                , {"id": 105, "billno": "F105", "billstatus": "A", "account": @a2, "frozentype": "amountfrozen", "frozenamount": 10.00, "applydate": "2026-12-05"}
                , {"id": 106, "billno": "F106", "billstatus": "A", "account": @a2, "frozentype": "accountfrozen", "applydate": "2026-12-05"}
                , {"id": 107, "billno": "F107", "billstatus": "A", "account": @a1, "frozentype": "amountthaw", "frozenamount": 50.00,
                   "amtfrozenbill": @f100, "applydate": "2026-12-05"}
                , {"id": 109, "billno": "F109", "billstatus": "A", "account": @a1, "frozentype": "amountthaw", "frozenamount": 50.00,
                   "amtfrozenbill": @f999, "applydate": "2026-12-05"}""", "save", "104, 105, 106, 107, 109");
        assertFalse(result.isSuccess());
        // The lines are not in id order: 106 comes before 105, because lines with the same message
        // come together.
        assertEquals("""
                104: 不能对已冻结或金额冻结的账户冻结。
                106: 不能对已冻结或金额冻结的账户冻结。
                105: 不能对已冻结账户金额冻结。
                107: 选定金额冻结单据有在途的解冻单据，请先完成后再做解冻。
                109: 金额冻结单据编号不存在。""", errors(result));

        // the open thaw itself may be saved again, but not over the unthawed 200
        result = run("normal", "normal", F100 + OPEN_THAW.replace("100.00", "250.00"), "save", "103");
        // The replace matches only the frozenamount, since the other amount in OPEN_THAW is
        // 200.00. This turns the thaw into 250, over the 200 still unthawed on F100.
        assertEquals("103: 不能超过可解冻金额200.00，请修改。", errors(result));
        // At 100 the same bill saves, so a thaw being saved again is not counted as its own
        // in-flight thaw.
        result = run("normal", "normal", F100 + OPEN_THAW, "save", "103");
        assertTrue(result.isSuccess(), errors(result));
        // Removing the whole "amtfrozenbill" pair, trailing comma included, keeps the JSON valid
        // and triggers the required-field error.
        result = run("normal", "normal", F100 + OPEN_THAW.replace("\"amtfrozenbill\": @f100,", ""), "save", "103");
        assertEquals("103: 金额冻结单据编号必填。", errors(result));
    }

    /**
     * Bill 101 asks for 1000.01 against the 1000 available and is refused, while the follow-up run
     * at exactly 1000.00 passes, so the limit is inclusive.
     */
    @Test
    void submitChecksOpenBillsBalanceTotalsStatusAndDates() {
        // IA1: balance 1200 less 200 frozen leaves 1000; IA2 is normal, so an account thaw is refused
        OperationResult result = run("normal", "normal", F100 + """
                , {"id": 101, "billno": "F101", "billstatus": "A", "account": @a1, "frozentype": "amountfrozen", "frozenamount": 1000.01,
                   "totalfrozenamount": 200.00, "applydate": "2026-12-05"}
                , {"id": 112, "billno": "F112", "billstatus": "A", "account": @a2, "frozentype": "accountthaw",
                   "totalfrozenamount": 0.00, "applydate": "2026-12-05"}""", "submit", "101, 112");
        assertEquals("""
                101: “金额”必须小于等于所选账户的可冻结余额。
                112: 仅账户状态为冻结的“内部账户”才能提交账户解冻。""", errors(result));
        result = run("normal", "normal", F100 + """
                , {"id": 101, "billno": "F101", "billstatus": "A", "account": @a1, "frozentype": "amountfrozen", "frozenamount": 1000.00,
                   "totalfrozenamount": 200.00, "applydate": "2026-12-05"}""", "submit", "101");
        assertTrue(result.isSuccess(), errors(result));

        // a second open bill on IA1; an empty amount and an end date before the apply date on IA2
        result = run("normal", "normal", F100 + OPEN_THAW + """
                , {"id": 101, "billno": "F101", "billstatus": "A", "account": @a1, "frozentype": "amountfrozen", "frozenamount": 10.00,
                   "totalfrozenamount": 200.00, "applydate": "2026-12-05"}
                , {"id": 114, "billno": "F114", "billstatus": "A", "account": @a2, "frozentype": "amountfrozen", "frozenamount": 0.00,
                   "totalfrozenamount": 0.00, "applydate": "2026-12-20", "frozenenddate": "2026-12-10"}""", "submit", "101, 114");
        // Bill 101 is refused because OPEN_THAW 103 is another open bill on @a1. Bill 114 collects
        // two errors at once: an amount of 0.00 counts as empty, and its end date 2026-12-10
        // precedes its apply date 2026-12-20.
        assertEquals("""
                101: 当前所选“内部账户”已有未审核记录，请先审核。
                114: 请填写“金额”。
                114: “申请日期”要小于等于“冻结结束日”。""", errors(result));

        // a thaw over the account's total frozen amount
        result = run("normal", "frozen", F100 + OPEN_THAW.replace("200.00", "50.00"), "submit", "103");
        // The replace lowers OPEN_THAW's totalfrozenamount from 200 to 50, so its 100 thaw now
        // exceeds the account's accumulated frozen amount.
        assertEquals("103: “金额”必须小于等于累计冻结金额。", errors(result));
    }

    @Test
    void unauditRefusesWhereLaterDataDependsOnTheBill() {
        String bills = F100 + """
                , {"id": 103, "billno": "F103", "billstatus": "C", "account": @a1, "frozentype": "amountthaw", "frozenamount": 50.00,
                   "totalfrozenamount": 150.00, "amtfrozenbill": @f100, "applydate": "2026-12-06", "auditdate": "2026-12-06 10:00:00"}
                , {"id": 102, "billno": "F102", "billstatus": "C", "account": @a2, "frozentype": "accountfrozen",
                   "applydate": "2026-12-01", "auditdate": "2026-12-01 10:00:00"}
                , {"id": 109, "billno": "F109", "billstatus": "C", "account": @a1, "frozentype": "accountfrozen",
                   "applydate": "2026-12-07", "auditdate": "2026-12-07 10:00:00"}
                , {"id": 110, "billno": "F110", "billstatus": "C", "account": @a2, "frozentype": "amountfrozen", "frozenamount": 50.00,
                   "totalfrozenamount": 50.00, "applydate": "2026-12-02", "auditdate": "2026-12-02 10:00:00"}
                , {"id": 111, "billno": "F111", "billstatus": "C", "account": @a2, "frozentype": "amountfrozen", "frozenamount": 50.00,
                   "totalfrozenamount": 100.00, "applydate": "2026-12-03", "auditdate": "2026-12-03 10:00:00"}
                , {"id": 116, "billno": "F116", "billstatus": "C", "account": @a2, "frozentype": "accountthaw",
                   "applydate": "2026-12-04", "auditdate": "2026-12-04 10:00:00"}""";
        OperationResult result = run("normal", "normal", bills, "unaudit", "100, 102, 110");
        assertEquals("""
                102: 账户状态为正常的“内部账户”不允许反审核。
                100: 该金额已发生解冻，不能反审核。
                110: 反审核请操作申请日期最大的单据。""", errors(result));

        result = run("frozen", "frozen", bills, "unaudit", "109, 116, 111");
        assertEquals("""
                116: 账户状态为冻结的“内部账户”不允许反审核。
                111: 账户状态为冻结的“内部账户”，不允许反审核账户解冻、金额冻结、金额解冻的单据。
                109: 账户已发生金额冻结，不能反审核账户冻结或解冻单据。""", errors(result));
    }
}
