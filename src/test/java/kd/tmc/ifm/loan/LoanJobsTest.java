/*
 * Checks that loan bill and repayment bill audits write their amounts back, create the dependent
 * bills, and that unaudit undoes both. Each test seeds the store and audits through Runner, then
 * unaudits through OperationEngine.execute on the same store. The unaudit therefore sees exactly
 * what the audit produced, including generated bills and flags. Amounts are compared through
 * assertAmount, so the scale of a decimal does not matter.
 */
package kd.tmc.ifm.loan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostStore;
import kd.bos.host.OperationEngine;
import kd.bos.host.Runner;

/** Loan and repayment audit/unaudit through the engine as the registration joins them. */
class LoanJobsTest {

    private static BigDecimal amount(String entity, long id, String field) {
        // Reads a decimal field of one stored row, looked up by entity and id.
        return HostStore.get(entity, id).getBigDecimal(field);
    }

    private static void assertAmount(String expected, String entity, long id, String field) {
        // Uses compareTo rather than equals, so an expected "620" matches a stored 620.00. A
        // failure message such as "ifm_loancontractbill1.drawamount" names the row and field.
        assertEquals(0, new BigDecimal(expected).compareTo(amount(entity, id, field)), entity + id + "." + field);
    }

    @Test
    void loanAuditDrawsOnTheContractAndPushesTheReceiptUnauditTakesItBack() {
        // Points every loan bill at contract 1, so each audited loan's drawamount is added to that
        // contract.
        String ref = "\"loancontractbill\": {\"entity\": \"ifm_loancontractbill\", \"id\": 1}";
        // Loan 12 is already audited (C) and is left out of the audit ids; it is only unaudited
        // later.
        assertTrue(Runner.run("""
                {"data": {"ifm_loancontractbill": [{"id": 1, "drawamount": 50.00}],
                 "ifm_loanbill": [
                  {"id": 10, "billstatus": "B", %1$s, "drawamount": 300.00, "isrelcash": true, "bankcheckflag": "",
                   "transtype": "innerfundcollection", "bizdate": "2026-03-01", "actpayamt": 300.00},
                  {"id": 11, "billstatus": "B", %1$s, "drawamount": 200.00, "isrelcash": false, "bankcheckflag": ""},
                  {"id": 12, "billstatus": "C", %1$s, "drawamount": 50.00},
                  {"id": 13, "billstatus": "B", %1$s, "drawamount": 70.00, "isrelcash": true, "eassrcid": "E1", "bankcheckflag": ""}]},
                 "operation": {"entity": "ifm_loanbill", "key": "audit", "ids": [10, 11, 13]}}
                """.formatted(ref)).isSuccess());
        // 50 already on the contract, plus 300 + 200 + 70 from loans 10, 11 and 13. Every audited
        // loan adds to the contract, whether or not it is cash-related or upgraded.
        assertAmount("620", "ifm_loancontractbill", 1, "drawamount");
        // only the cash-related, not upgraded loan gets a receipt transaction bill, and takes its flag
        List<DynamicObject> recTrans = HostStore.all("ifm_rectransbill");
        assertEquals(1, recTrans.size());
        assertEquals(10L, recTrans.get(0).getLong("sourcebillid"));
        // Loan 10 had an empty flag, so the flag on the receipt bill must have been generated
        // during the audit and copied back to the loan.
        assertTrue(recTrans.get(0).getString("bankcheckflag").length() > 0);
        assertEquals(recTrans.get(0).getString("bankcheckflag"), HostStore.get("ifm_loanbill", 10L).getString("bankcheckflag"));
        assertEquals("", HostStore.get("ifm_loanbill", 13L).getString("bankcheckflag"));

        // Unaudits 10 together with 12, which the test audited only by seeding it in status C.
        assertTrue(OperationEngine.execute("ifm_loanbill", "unaudit", new Object[]{10L, 12L}, null).isSuccess());
        // 620 − 300 (loan 10) − 50 (loan 12) = 270.
        assertAmount("270", "ifm_loancontractbill", 1, "drawamount");
        assertEquals("A", HostStore.get("ifm_loanbill", 12L).getString("billstatus"));
    }

    @Test
    void repaymentAuditGeneratesBatchInterestWritesLoansBackAndPushesUnauditUndoesIt() {
        // Entry reference to loan 20, which repayments 30, 31 and 32 all repay.
        String loan20 = "\"e_loanbill\": {\"entity\": \"ifm_loanbill\", \"id\": 20}";
        // Audits repayments 30 and 31. Repayment 32 is already audited and stays part of loan 20's
        // write-back. Transaction bill 50 is linked to interest bill 40 so that the unaudit can
        // remove it.
        assertTrue(Runner.run("""
                {"data": {"ifm_loanbill": [{"id": 20, "billstatus": "C", "drawamount": 1000.00}, {"id": 21, "billstatus": "C", "drawamount": 500.00}],
                 "ifm_repaymentbill": [
                  {"id": 30, "billstatus": "B", "datasource": "ifm", "isrelcash": true, "transtype": "innerdeduction", "actpayamt": 500.00,
                   "matchamountpay": 0.00, "loans": [{%1$s, "e_ispayinst": true, "e_repayamount": 400.00},
                   {"e_loanbill": {"entity": "ifm_loanbill", "id": 21}, "e_ispayinst": false, "e_repayamount": 100.00}]},
                  {"id": 31, "billstatus": "B", "datasource": "cfm", "loans": [{%1$s, "e_ispayinst": true, "e_repayamount": 100.00}]},
                  {"id": 32, "billstatus": "C", "loans": [{%1$s, "e_repayamount": 50.00}]}],
                 "ifm_interestbill": [{"id": 40, "sourcebillid": 20, "repaymentid": 30, "settlestatus": "accept", "bankcheckflag": "BC40"},
                  {"id": 41, "sourcebillid": 20, "repaymentid": 31}, {"id": 42, "sourcebillid": 21, "repaymentid": 30}],
                 "ifm_transhandlebill": [{"id": 50, "sourcebillid": 40}],
                 "host_link": [{"sourceentity": "ifm_interestbill", "sourceid": 40, "targetentity": "ifm_transhandlebill", "targetid": 50}]},
                 "operation": {"entity": "ifm_repaymentbill", "key": "audit", "ids": [30, 31]}}
                """.formatted(loan20)).isSuccess());
        // one batch interest bill per interest-paying entry (42's entry does not pay interest)
        List<DynamicObject> batches = HostStore.all("ifm_intbill_batch_loan");
        // Interest bills 40 and 41 get batch bills; 42 does not, because its loan is repaid on a
        // non-interest entry.
        assertEquals(List.of(40L, 41L), batches.stream().map(b -> b.getLong("sourcebillid")).toList());
        // Each batch bill takes the datasource of its repayment: 30 is ifm and 31 is cfm.
        assertEquals(List.of("ifm", "cfm"), batches.stream().map(b -> b.getString("datasource")).toList());
        // 400 from repayment 30, 100 from 31 and 50 from the already audited 32 give 550. Unrepaid
        // is 1000 − 550 = 450, and for loan 21 it is 500 − 100 = 400.
        assertAmount("550", "ifm_loanbill", 20, "repayamount");
        assertAmount("450", "ifm_loanbill", 20, "notrepayamount");
        assertAmount("400", "ifm_loanbill", 21, "notrepayamount");
        // the pay bill: only the cash-related repayment, saved through its save plug-in
        List<DynamicObject> payBills = HostStore.all("ifm_transhandlebill");
        // Index 0 is the seeded bill 50 and index 1 is the new one. Repayment 31 sets no
        // isrelcash, so it does not push.
        assertEquals(2, payBills.size());
        assertEquals(30L, payBills.get(1).getLong("sourcebillid"));
        assertEquals("paid", payBills.get(1).getString("paidstatus"));

        assertTrue(OperationEngine.execute("ifm_repaymentbill", "unaudit", new Object[]{30L, 31L}, null).isSuccess());
        // Unaudit deletes the batch bills of both repayments.
        assertTrue(HostStore.all("ifm_intbill_batch_loan").isEmpty());
        // Only repayment 32's 50 is left on loan 20, and loan 21 is back at its full 500.
        assertAmount("50", "ifm_loanbill", 20, "repayamount");
        assertAmount("500", "ifm_loanbill", 21, "notrepayamount");
        DynamicObject interest = HostStore.get("ifm_interestbill", 40L);
        // Interest bill 40 goes from accept back to submit and loses its check flag, and its
        // linked transaction bill 50 is deleted.
        assertEquals("submit", interest.getString("settlestatus"));
        assertNull(interest.getString("bankcheckflag"));
        assertNull(HostStore.get("ifm_transhandlebill", 50L));
    }
}
