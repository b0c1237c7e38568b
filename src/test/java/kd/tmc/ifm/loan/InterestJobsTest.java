/*
 * Runs the interest bill's audit, unaudit and push-to-transaction-handling operations, and checks
 * the rows they leave behind. Runner seeds HostStore from a JSON data block and runs one
 * operation, and each assertion then reads rows back from HostStore. A bill counts as pushed when
 * an ifm_transhandlebill row carries its id as sourcebillid, which is what pushedSources collects.
 * The validator test first seeds and runs through Runner, then calls OperationEngine.execute
 * directly, so that second call works on the store the first one left.
 */
package kd.tmc.ifm.loan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.HostStore;
import kd.bos.host.OperationEngine;
import kd.bos.host.Runner;

/** Interest bill audit/unaudit and the push to the transaction handling bill, through the engine. */
class InterestJobsTest {

    /**
     * Marks a bill as cash-related with a paid amount and nothing matched yet; it is spliced in as
     * %1$s, so every bill that takes it carries the same payment fields.
     */
    private static final String PAY = "\"isrelcash\": true, \"actpayamt\": 1.00, \"matchamountpay\": 0.00";

    private static List<Long> pushedSources() {
        // The ids are sorted so the assertions do not depend on the order in which the engine
        // writes the pushed rows.
        return HostStore.all("ifm_transhandlebill").stream().map(b -> b.getLong("sourcebillid")).sorted().toList();
    }

    @Test
    void auditPushesOnlyTheQualifyingBills() {
        // Category and loan number for a principal-and-interest bill, spliced in as %2$s; it ties
        // bills 72, 73 and 76 to loan L20.
        String ppi = "\"instbillctg\": \"payprinandinte\", \"loanbillno\": \"L20\"";
        // Only 70 and 72 are expected to qualify. The rest are excluded as follows: 71 by its
        // category, 73 because its repayment entry combines interest, 74 by isrelcash false, 75 by
        // its eassrcid and 76 by its own combineinst flag.
        OperationResult result = Runner.run("""
                {"data": {"ifm_loanbill": [{"id": 20, "billno": "L20"}],
                 "ifm_repaymentbill": [{"id": 30, "loans": [{"e_loanbill": {"entity": "ifm_loanbill", "id": 20}, "e_combineinst": false}]},
                  {"id": 33, "loans": [{"e_loanbill": {"entity": "ifm_loanbill", "id": 20}, "e_combineinst": true}]}],
                 "ifm_interestbill": [
                  {"id": 70, "billstatus": "B", "instbillctg": "payinterst", %1$s},
                  {"id": 71, "billstatus": "B", "instbillctg": "prepayint", %1$s},
                  {"id": 72, "billstatus": "B", %2$s, "combineinst": false, "repaymentid": 30, %1$s},
                  {"id": 73, "billstatus": "B", %2$s, "combineinst": false, "repaymentid": 33, %1$s},
                  {"id": 74, "billstatus": "B", "instbillctg": "payinterst", "isrelcash": false},
                  {"id": 75, "billstatus": "B", "instbillctg": "payinterst", "eassrcid": "E75", %1$s},
                  {"id": 76, "billstatus": "B", %2$s, "combineinst": true, "repaymentid": 30, %1$s}]},
                 "operation": {"entity": "ifm_interestbill", "key": "audit", "ids": [70, 71, 72, 73, 74, 75, 76]}}
                """.formatted(PAY, ppi));
        assertTrue(result.isSuccess());
        // The five skipped bills do not make the audit fail; they are simply not pushed.
        assertEquals(List.of(70L, 72L), pushedSources());
        // the pushed bills get their payment info in the cashier application
        assertEquals(List.of(70L, 72L), HostStore.all("cas_paybill").stream().map(b -> b.getLong("sourcebillid")).toList());
    }

    @Test
    void unauditDeletesThePaymentInfo() {
        // Pay bill 95 is linked to bill 70 through host_link, while 96 points at bill 72, which is
        // not being unaudited.
        assertTrue(Runner.run("""
                {"data": {"ifm_interestbill": [{"id": 70, "billstatus": "C"}, {"id": 71, "billstatus": "C"}],
                 "cas_paybill": [{"id": 95, "sourcebillid": 70}, {"id": 96, "sourcebillid": 72}],
                 "host_link": [{"sourceentity": "ifm_interestbill", "sourceid": 70, "targetentity": "cas_paybill", "targetid": 95}]},
                 "operation": {"entity": "ifm_interestbill", "key": "unaudit", "ids": [70, 71]}}
                """).isSuccess());
        assertNull(HostStore.get("cas_paybill", 95L));
        // Only 96 is left, so only the pay bill that belongs to an unaudited bill is deleted.
        assertEquals(1, HostStore.all("cas_paybill").size());
        // Bill 71 has no pay bill, but the unaudit still takes it back from C to A.
        assertEquals("A", HostStore.get("ifm_interestbill", 71L).getString("billstatus"));
    }

    @Test
    void pushValidatorRefusesNoCashInitialUpgradedAndAlreadyPushedBills() {
        // Bills 80 to 83 each break one push rule: no cash flow, initial bill, upgraded data
        // (eassrcid), or an existing linked TH90. Bill 84 breaks none.
        OperationResult result = Runner.run("""
                {"data": {"ifm_interestbill": [
                  {"id": 80, "isrelcash": false}, {"id": 81, "isinit": true, %1$s}, {"id": 82, "eassrcid": "E82", %1$s},
                  {"id": 83, %1$s}, {"id": 84, %1$s}],
                 "ifm_transhandlebill": [{"id": 90, "billno": "TH90", "sourcebillid": 83}],
                 "host_link": [{"sourceentity": "ifm_interestbill", "sourceid": 83, "targetentity": "ifm_transhandlebill", "targetid": 90}]},
                 "operation": {"entity": "ifm_interestbill", "key": "push2transhandle", "ids": [80, 81, 82, 83, 84]}}
                """.formatted(PAY));
        // Expects one Error-level info per refused bill, in id order. Bill 84 is absent because it
        // is pushed.
        assertEquals(List.of(
                new OperationResult.Info(80L, ErrorLevel.Error, "单据不产生现金流，不允许生成付款交易处理单。"),
                new OperationResult.Info(81L, ErrorLevel.Error, "初始化单据不允许生成付款交易处理单。"),
                new OperationResult.Info(82L, ErrorLevel.Error, "升级过来的数据不能生成付款交易处理单。"),
                new OperationResult.Info(83L, ErrorLevel.Error, "已存在下游付款交易处理单据:TH90。")),
                // the upgraded-data message opens with a product name, left out here
                result.getInfos().stream().map(i -> new OperationResult.Info(i.pkValue(), i.level(),
                        i.message().replaceFirst("^[A-Z]+", ""))).toList());
        // 83 comes from the seeded TH90 row and 84 from the row the push just created.
        assertEquals(List.of(83L, 84L), pushedSources());
        // the pay bill pushed for 84 is numbered, and pushing 84 again names it
        String payBillNo = HostStore.all("ifm_transhandlebill").get(1).getString("billno");
        // Index 1 of the unsorted store list is taken to be the row created after the seeded TH90.
        assertNotNull(payBillNo);
        // A second push of 84 now fails the already-pushed rule, and the message carries the
        // generated number of the new bill.
        assertEquals("已存在下游付款交易处理单据:" + payBillNo + "。", OperationEngine.execute("ifm_interestbill",
                "push2transhandle", new Object[]{84L}, null).getInfos().get(0).message());
    }
}
