/*
 * Runs audit, unaudit and submit on current-interest bills and accrued bills (ifm_preintbill_bank)
 * through Runner.run and OperationEngine.execute. The checks cover each interest object's
 * lastintdate, the write-off status and amount of the accrued bills, the settlement and receipt
 * bills pushed on audit, and the infos and success ids of the submit validators. obj and preInt
 * build the JSON fragments and compact text these checks compare.
 */
package kd.tmc.ifm.loan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.HostStore;
import kd.bos.host.OperationEngine;
import kd.bos.host.Runner;

/** Current-interest bill audit/unaudit and the on-way validators of current-interest and accrued bills. */
class CurrentIntJobsTest {

    /**
     * Returns the fields without braces, so the fragment sits inside a bill object next to its
     * other fields.
     */
    private static String obj(long id) {
        return "\"biztype\": \"currentint\", \"intobject\": {\"entity\": \"ifm_intobject\", \"id\": " + id + "}";
    }

    /**
     * stripTrailingZeros and toPlainString turn 40.00 into "40" and 0.00 into "0", giving text
     * such as "part_writeoff 20".
     */
    private static String preInt(DynamicObject bill) {
        return bill.getString("writeoffstatus") + " " + bill.getBigDecimal("writeoffamt").stripTrailingZeros().toPlainString();
    }

    /**
     * Keeps the first ten characters, the yyyy-MM-dd date; this assumes the stored value is at
     * least that long.
     */
    private static String lastIntDate(long id) {
        return HostStore.get("ifm_intobject", id).getString("lastintdate").substring(0, 10);
    }

    @Test
    void auditWritesBackWritesOffAndPushesInnerAccountBillsUnauditReverses() {
        String pre = "\"billstatus\": \"C\", \"writeoffstatus\": \"no_writeoff\", \"actualinstamt\": 40.00, " + obj(100);
        assertTrue(Runner.run("""
                {"data": {"host_appparam": [{"appid": "fs", "orgid": 1, "key": "fs001", "value": true}],
                 "bos_org": [{"id": 1}, {"id": 2}], "ifm_intobject": [{"id": 100}, {"id": 101}, {"id": 102}],
                 "ifm_currentintbill": [
                  {"id": 110, "billstatus": "B", %1$s, "intsource": "inneracct", "org": {"entity": "bos_org", "id": 1},
                   "begindate": "2026-01-01", "enddate": "2026-03-31", "actualinstamt": 100.00, "actpayamt": 100.00, "matchamountpay": 0.00},
                  {"id": 111, "billstatus": "B", %2$s, "intsource": "bankacct", "org": {"entity": "bos_org", "id": 1},
                   "begindate": "2026-01-01", "enddate": "2026-03-31", "actualinstamt": 30.00},
                  {"id": 112, "billstatus": "B", "biztype": "preint", "intsource": "inneracct", "intobject": {"entity": "ifm_intobject", "id": 102},
                   "begindate": "2026-04-01", "enddate": "2026-04-30"},
                  {"id": 113, "billstatus": "B", %3$s, "intsource": "inneracct", "org": {"entity": "bos_org", "id": 2},
                   "begindate": "2026-01-01", "enddate": "2026-02-28", "actpayamt": 8.00, "matchamountpay": 0.00},
                  {"id": 114, "billstatus": "C", %1$s, "begindate": "2025-10-01", "enddate": "2025-12-31"}],
                 "ifm_preintbill_bank": [
                  {"id": 120, %4$s, "begindate": "2026-01-01", "enddate": "2026-01-31"},
                  {"id": 121, %4$s, "begindate": "2026-02-01", "enddate": "2026-02-28"},
                  {"id": 122, %4$s, "begindate": "2026-03-01", "enddate": "2026-03-31"},
                  {"id": 123, %4$s, "begindate": "2026-03-01", "enddate": "2026-04-30"},
                  {"id": 124, "billstatus": "C", "writeoffstatus": "part_writeoff", "actualinstamt": 50.00, "writeoffamt": 10.00, %2$s,
                   "begindate": "2026-01-01", "enddate": "2026-01-31"}]},
                 "operation": {"entity": "ifm_currentintbill", "key": "audit", "ids": [110, 111, 112, 113]}}
                """.formatted(obj(100), obj(101), obj(102), pre)).isSuccess());
        assertEquals("2026-03-31", lastIntDate(100));
        // Object 102 takes 113's end date 2026-02-28 and not 112's 2026-04-30, so the "preint"
        // bill does not move lastintdate.
        assertEquals("2026-02-28", lastIntDate(102));
        // 100.00 written off in date order; 123 ends after the period; 124 already had 10.00
        assertEquals(List.of("all_writeoff 40", "all_writeoff 40", "part_writeoff 20", "part_writeoff 40"),
                HostStore.all("ifm_preintbill_bank").stream().filter(b -> b.getLong("id") != 123L).map(CurrentIntJobsTest::preInt).toList());
        // From 110's 100, accruals 120 and 121 take 40 each and 122 takes the remaining 20. Bill
        // 124 on object 101 adds 111's 30 to its 10, which makes 40 of 50.
        assertEquals("no_writeoff", HostStore.get("ifm_preintbill_bank", 123L).getString("writeoffstatus"));
        // inner-account bills are pushed; receipt info only where the org's fs001 is on
        assertEquals(List.of(110L, 113L), HostStore.all("ifm_transhandlebill").stream().map(b -> b.getLong("sourcebillid")).toList());
        // Bill 113 belongs to org 2, which has no fs001 parameter, and 111 is a bank-account bill,
        // so it is pushed neither bill.
        assertEquals(List.of(110L), HostStore.all("cas_recbill").stream().map(b -> b.getLong("sourcebillid")).toList());

        // Object 100 goes back to 2025-12-31, the end date of bill 114, which stays audited.
        // Object 101 has no other bill and goes back to 111's begin date. The write-offs return to
        // their prior states, and 124 keeps its original 10.
        assertTrue(OperationEngine.execute("ifm_currentintbill", "unaudit", new Object[]{110L, 111L}, null).isSuccess());
        assertEquals("2025-12-31", lastIntDate(100));
        assertEquals("2026-01-01", lastIntDate(101));
        assertEquals(List.of("no_writeoff 0", "no_writeoff 0", "no_writeoff 0", "part_writeoff 10"),
                HostStore.all("ifm_preintbill_bank").stream().filter(b -> b.getLong("id") != 123L).map(CurrentIntJobsTest::preInt).toList());
        assertTrue(HostStore.all("cas_recbill").isEmpty());
    }

    /**
     * 130's April overlaps bill 132, audited and not written off, which ends on 04-10, so 130 gets
     * an error. Bill 131 gets only a warning, from 133 still in process. Bill 134 covers April but
     * is all_writeoff, and 135 ends on 04-01, 131's begin date itself.
     */
    @Test
    void onWayValidatorsWarnOfUnauditedBillsAndRefuseOverlappingPeriods() {
        String apr = "\"begindate\": \"2026-04-01\", \"enddate\": \"2026-04-30\"";
        OperationResult result = Runner.run("""
                {"data": {"ifm_currentintbill": [
                  {"id": 130, "billstatus": "A", %1$s, %4$s},
                  {"id": 131, "billstatus": "A", %2$s, %4$s},
                  {"id": 132, "billstatus": "C", %1$s, "begindate": "2026-03-15", "enddate": "2026-04-10", "writeoffstatus": "no_writeoff"},
                  {"id": 133, "billstatus": "B", %2$s, "begindate": "2026-06-01", "enddate": "2026-06-30"},
                  {"id": 134, "billstatus": "C", %2$s, %4$s, "writeoffstatus": "all_writeoff"},
                  {"id": 135, "billstatus": "C", %2$s, "begindate": "2026-03-01", "enddate": "2026-04-01", "writeoffstatus": "no_writeoff"},
                  {"id": 136, "billstatus": "A", "biztype": "other", %4$s}]},
                 "operation": {"entity": "ifm_currentintbill", "key": "submit", "ids": [136, 130, 131]}}
                """.formatted(obj(100), obj(101), obj(102), apr));
        assertEquals(List.of(new OperationResult.Info(130L, ErrorLevel.Error, "结息单起息日发生了变化，请在单据页面确认后提交。"),
                new OperationResult.Info(131L, ErrorLevel.Warning, "当前计息对象存在流程中的利息记录，请先处理。")), result.getInfos());
        // A warning does not block, so 131 succeeds next to 136, whose "other" biztype draws no
        // message; 130 is dropped.
        assertEquals(List.of(136L, 131L), result.getSuccessPkIds());

        result = Runner.run("""
                {"data": {"ifm_currentintbill": [{"id": 131, "billstatus": "B", %1$s, %3$s}],
                 "ifm_preintbill_bank": [
                  {"id": 140, "billstatus": "A", %1$s, %3$s},
                  {"id": 141, "billstatus": "C", %1$s, "begindate": "2026-04-15", "enddate": "2026-05-15", "writeoffstatus": "part_writeoff"},
                  {"id": 142, "billstatus": "A", %2$s, %3$s},
                  {"id": 143, "billstatus": "C", %2$s, "begindate": "2026-04-10", "enddate": "2026-04-20", "writeoffstatus": "all_writeoff"},
                  {"id": 144, "billstatus": "C", "biztype": "preint", "intobject": {"entity": "ifm_intobject", "id": 101},
                   "begindate": "2026-04-10", "enddate": "2026-04-20", "writeoffstatus": "no_writeoff"},
                  {"id": 145, "billstatus": "A", "biztype": "other", %3$s}]},
                 "operation": {"entity": "ifm_preintbill_bank", "key": "submit", "ids": [145, 140, 142]}}
                """.formatted(obj(100), obj(101), apr));
        // For 140, the warning comes from the in-process current-interest bill 131 and the error
        // from 141, part written off and starting on 04-15. The expected list fixes the warning
        // before the error. Bill 142 draws nothing: 143 is all_writeoff and 144 has biztype
        // "preint".
        assertEquals(List.of(new OperationResult.Info(140L, ErrorLevel.Warning, "当前计息对象存在流程中的利息记录，请先处理。"),
                new OperationResult.Info(140L, ErrorLevel.Error, "预提单起息日发生了变化，请在单据页面确认后提交。")), result.getInfos());
        assertEquals(List.of(145L, 142L), result.getSuccessPkIds());
    }

    @Test
    void unauditOfAllBillsOfAnObjectGoesBackToTheEarliestBeginDateInEitherOrder() {
        // Both orders of unaudit must leave object 5 at 2026-01-01, the earlier begin date, not at
        // 170's begin or end date from a partial step. The ids string is the failure message.
        for (String ids : List.of("170, 171", "171, 170")) {
            assertTrue(Runner.run("""
                    {"data": {"ifm_intobject": [{"id": 5, "lastintdate": "2026-07-01"}], "ifm_currentintbill": [
                      {"id": 170, "billstatus": "C", %1$s, "begindate": "2026-01-01", "enddate": "2026-04-01"},
                      {"id": 171, "billstatus": "C", %1$s, "begindate": "2026-04-01", "enddate": "2026-07-01"}]},
                     "operation": {"entity": "ifm_currentintbill", "key": "unaudit", "ids": [%2$s]}}
                    """.formatted(obj(5), ids)).isSuccess());
            assertEquals("2026-01-01", lastIntDate(5), ids);
        }
    }
}
