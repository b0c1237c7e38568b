/*
 * Runs each ifm_accountfrozen operation (save, submit, audit, unaudit, autothaw) once through
 * AccountFrozenFixtures.run. run takes two leading status strings, a JSON list of bills that uses
 * the @a1, @a2 and @f100 references, an operation key and a comma-separated list of ids. Every
 * test first asserts success and passes errors(result) as the failure message, so a refusal shows
 * its validator text. It then reads the stored bills and records back with bill and record. amount
 * renders numbers without trailing zeros, so 150.00 compares as "150". Most runs prepend the
 * shared bill F100, an audited 200 amount freeze on @a1.
 */
package kd.tmc.ifm.accountfrozen;

import static kd.tmc.ifm.accountfrozen.AccountFrozenFixtures.F100;
import static kd.tmc.ifm.accountfrozen.AccountFrozenFixtures.amount;
import static kd.tmc.ifm.accountfrozen.AccountFrozenFixtures.bill;
import static kd.tmc.ifm.accountfrozen.AccountFrozenFixtures.errors;
import static kd.tmc.ifm.accountfrozen.AccountFrozenFixtures.record;
import static kd.tmc.ifm.accountfrozen.AccountFrozenFixtures.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostStore;

/** One run of each ifm_accountfrozen job through the engine as the registration joins it. */
class InnerAccountFrozenJobTest {

    @Test
    void saveSetsStatusAndTheLatestTotalAsOfTheApplyDate() {
        // F100 200 less the thaw F98 50 (audited before F100) counts, the thaw F99 applied after the new
        // bills' date does not; F97 leaves IA2 with nothing frozen, so IA2 may still be account-frozen.
        OperationResult result = run("normal", "normal", F100 + """
                , {"id": 97, "billstatus": "C", "account": @a2, "frozentype": "amountthaw",
                   "totalfrozenamount": 0.00, "applydate": "2026-12-01", "auditdate": "2026-12-01 09:00:00"}
                , {"id": 98, "billstatus": "C", "account": @a1, "frozentype": "amountthaw", "frozenamount": 50.00,
                   "totalfrozenamount": 150.00, "applydate": "2026-12-01", "auditdate": "2026-12-01 09:00:00"}
                , {"id": 99, "billstatus": "C", "account": @a1, "frozentype": "amountthaw", "frozenamount": 150.00,
                   "totalfrozenamount": 0.00, "applydate": "2026-12-20", "auditdate": "2026-12-02 09:00:00"}
                , {"id": 101, "billstatus": "A", "account": @a1, "frozentype": "amountfrozen", "frozenamount": 300.00, "applydate": "2026-12-05"}
                , {"id": 102, "billstatus": "A", "account": @a2, "frozentype": "accountfrozen", "applydate": "2026-12-05"}
                , {"id": 103, "billstatus": "A", "account": @a1, "frozentype": "amountthaw", "frozenamount": 100.00,
                   "amtfrozenbill": @f100, "applydate": "2026-12-05"}""", "save", "101, 102, 103");
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("freezing", bill(101).getString("frozenstatus"));
        // The total is 150, not 450, so saving amount freeze 101 does not add its own 300.
        assertEquals("150", amount(bill(101), "totalfrozenamount"));
        assertEquals("0", amount(bill(102), "totalfrozenamount"));
        // An amount thaw gets "thawing" instead of "freezing", and its own 100 is not subtracted
        // either; 103 carries the same 150 as 101.
        assertEquals("thawing", bill(103).getString("frozenstatus"));
        assertEquals("150", amount(bill(103), "totalfrozenamount"));
    }

    /**
     * Bill 101 arrives with totalfrozenamount 0.00, so the asserted 200 must come from submit
     * rewriting it from F100's total. Submit also moves billstatus from A to B.
     */
    @Test
    void submitSetsStatusAndTotal() {
        OperationResult result = run("normal", "normal", F100 + """
                , {"id": 101, "billno": "F101", "billstatus": "A", "account": @a1, "frozentype": "amountfrozen", "frozenamount": 300.00,
                   "totalfrozenamount": 0.00, "applydate": "2026-12-05"}""", "submit", "101");
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("B", bill(101).getString("billstatus"));
        assertEquals("freezing", bill(101).getString("frozenstatus"));
        assertEquals("200", amount(bill(101), "totalfrozenamount"));
    }

    /**
     * Audit adds the bill's own amount: 101's stored 200 plus its 300 gives 500. Bill 108 is still
     * open (A), on the same account and with a later apply date. It is not in the operation's ids,
     * yet it is raised from 200 to 500 as well.
     */
    @Test
    void auditFreezesAccountAndRaisesTotal() {
        OperationResult result = run("normal", "normal", F100 + """
                , {"id": 101, "billstatus": "B", "account": @a1, "frozentype": "amountfrozen", "frozenamount": 300.00,
                   "totalfrozenamount": 200.00, "applydate": "2026-12-05"}
                , {"id": 102, "billstatus": "B", "account": @a2, "frozentype": "accountfrozen",
                   "totalfrozenamount": 0.00, "applydate": "2026-12-05"}
                , {"id": 108, "billstatus": "A", "account": @a1, "frozentype": "accountfrozen",
                   "totalfrozenamount": 200.00, "applydate": "2026-12-07"}""", "audit", "101, 102");
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("frozen", bill(101).getString("frozenstatus"));
        assertEquals("500", amount(bill(101), "totalfrozenamount"));
        assertEquals("500", amount(bill(108), "totalfrozenamount"));
        assertEquals("frozen", bill(102).getString("frozenstatus"));
        // The account freeze 102 on @a2 sets inner account 2 to "frozen" and bank account 12 to
        // "freeze", while bank account 11 keeps "normal".
        assertEquals("frozen", record("ifm_inneracct", 2).getString("acctstatus"));
        assertEquals("freeze", record("bd_accountbanks", 12).getString("acctstatus"));
        assertEquals("normal", record("bd_accountbanks", 11).getString("acctstatus"));
        // balance 1200 on 2026-12-10 less the 500 frozen; the row before the apply date is left alone
        assertEquals("700", amount(record("ifm_inneracctbalance", 23), "validbalance"));
        assertNull(record("ifm_inneracctbalance", 21).get("validbalance"));
    }

    @Test
    void unauditReversesThawAndAccountFreeze() {
        OperationResult result = run("normal", "frozen", """
                {"id": 100, "billstatus": "C", "account": @a1, "frozentype": "amountfrozen", "frozenamount": 200.00,
                 "totalfrozenamount": 200.00, "unthawamt": 50.00, "frozenstatus": "frozen", "applydate": "2026-12-01",
                 "auditdate": "2026-12-01 10:00:00", "autothawbillid": 103, "thawentry": [{"id": 500, "thaw_billid": 103}]}
                , {"id": 103, "billstatus": "C", "account": @a1, "frozentype": "amountthaw", "frozenamount": 150.00,
                   "totalfrozenamount": 50.00, "amtfrozenbill": @f100, "autothawbillid": 100, "frozenstatus": "thawed",
                   "applydate": "2026-12-06", "auditdate": "2026-12-06 10:00:00"}
                , {"id": 102, "billstatus": "C", "account": @a2, "frozentype": "accountfrozen", "totalfrozenamount": 0.00,
                   "frozenstatus": "frozen", "applydate": "2026-12-05", "auditdate": "2026-12-05 10:00:00"}
                , {"id": 108, "billstatus": "A", "account": @a1, "frozentype": "accountfrozen",
                   "totalfrozenamount": 50.00, "applydate": "2026-12-07"}""", "unaudit", "103, 102");
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("A", bill(103).getString("billstatus"));
        assertEquals("thawing", bill(103).getString("frozenstatus"));
        assertEquals("200", amount(bill(103), "totalfrozenamount"));
        assertEquals("200", amount(bill(108), "totalfrozenamount"));
        assertEquals("200", amount(bill(100), "unthawamt"));
        assertTrue(bill(100).getDynamicObjectCollection("thawentry").isEmpty());
        assertEquals(0L, bill(100).getLong("autothawbillid"));
        assertEquals("freezing", bill(102).getString("frozenstatus"));
        assertEquals("normal", record("ifm_inneracct", 2).getString("acctstatus"));
        assertEquals("normal", record("bd_accountbanks", 12).getString("acctstatus"));
    }

    /**
     * Bills 200 and 201 end on 2026-12-10 and 2026-12-12, and each gets a new thaw bill. Bill 202
     * ends 2099-12-31 and gets none: its autothawbillid stays 0 and its unthawamt stays 100.
     */
    @Test
    void autoThawThawsExpiredFreezesByAuditedThawBills() {
        OperationResult result = run("normal", "frozen", """
                {"id": 200, "billstatus": "C", "account": @a2, "frozentype": "accountfrozen", "totalfrozenamount": 0.00,
                 "frozenstatus": "frozen", "applydate": "2026-12-01", "auditdate": "2026-12-01 10:00:00", "frozenenddate": "2026-12-10"}
                , {"id": 201, "billstatus": "C", "account": @a1, "frozentype": "amountfrozen", "frozenamount": 200.00,
                   "totalfrozenamount": 300.00, "unthawamt": 200.00, "frozenstatus": "frozen", "applydate": "2026-12-03",
                   "auditdate": "2026-12-03 10:00:00", "frozenenddate": "2026-12-12"}
                , {"id": 202, "billstatus": "C", "account": @a1, "frozentype": "amountfrozen", "frozenamount": 100.00,
                   "totalfrozenamount": 100.00, "unthawamt": 100.00, "frozenstatus": "frozen", "applydate": "2026-12-01",
                   "auditdate": "2026-12-01 10:00:00", "frozenenddate": "2099-12-31"}""", "autothaw", "200, 201, 202");
        assertTrue(result.isSuccess(), errors(result));
        // The new thaw bills are picked as those with an id above 202, the largest fixture id, so
        // this check relies on new ids being assigned above it.
        List<DynamicObject> thawBills = HostStore.all("ifm_accountfrozen").stream()
                .filter(bill -> bill.getLong("id") > 202).collect(Collectors.toList());
        assertEquals(2, thawBills.size());
        for (DynamicObject thawBill : thawBills) {
            assertEquals("C", thawBill.getString("billstatus"));
            assertEquals("thawed", thawBill.getString("frozenstatus"));
            // The link runs both ways: the thaw bill's autothawbillid names the frozen bill, and
            // that bill's autothawbillid names the thaw bill back.
            assertEquals(thawBill.getLong("id"), bill(thawBill.getLong("autothawbillid")).getLong("autothawbillid"));
        }
        DynamicObject amountThaw = bill(bill(201).getLong("autothawbillid"));
        assertEquals("amountthaw", amountThaw.getString("frozentype"));
        // 201's total of 300 less its 200 thawed leaves 100 on the amount thaw.
        assertEquals("100", amount(amountThaw, "totalfrozenamount"));
        assertEquals("0", amount(bill(201), "unthawamt"));
        assertEquals(amountThaw.getLong("id"), bill(201).getDynamicObjectCollection("thawentry").get(0).getLong("thaw_billid"));
        // The account freeze 200 is released by an "accountthaw" bill, which brings inner account
        // 2 and bank account 12 back to "normal".
        assertEquals("accountthaw", bill(bill(200).getLong("autothawbillid")).getString("frozentype"));
        assertEquals("normal", record("ifm_inneracct", 2).getString("acctstatus"));
        assertEquals("normal", record("bd_accountbanks", 12).getString("acctstatus"));
        assertEquals(0L, bill(202).getLong("autothawbillid"));
        assertEquals("100", amount(bill(202), "unthawamt"));
    }

    @Test
    void autoThawOfTwoFreezesOfOneAccountFreesTheWholeBalance() {
        // the thaw of F601 takes F601's apply date, earlier than F602 and its thaw
        OperationResult result = run("normal", "normal", """
                {"id": 601, "billstatus": "C", "account": @a1, "frozentype": "amountfrozen", "frozenamount": 100.00,
                 "totalfrozenamount": 100.00, "unthawamt": 100.00, "frozenstatus": "frozen", "applydate": "2026-12-01",
                 "auditdate": "2026-12-01 10:00:00", "frozenenddate": "2026-12-10"}
                , {"id": 602, "billstatus": "C", "account": @a1, "frozentype": "amountfrozen", "frozenamount": 200.00,
                   "totalfrozenamount": 300.00, "unthawamt": 200.00, "frozenstatus": "frozen", "applydate": "2026-12-03",
                   "auditdate": "2026-12-03 10:00:00", "frozenenddate": "2026-12-10"}""", "autothaw", "601, 602");
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("0", amount(bill(601), "unthawamt"));
        assertEquals("0", amount(bill(602), "unthawamt"));
        assertEquals("1000", amount(record("ifm_inneracctbalance", 21), "validbalance"));
        // Row 23 shows 1200, the balance that the audit test reduces by its 500 frozen, so after
        // this run nothing stays subtracted from it.
        assertEquals("1200", amount(record("ifm_inneracctbalance", 23), "validbalance"));
    }
}
