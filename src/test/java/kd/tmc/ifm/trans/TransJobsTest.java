/*
 * Runs the settlement handling bill's save, confirmpay, back and bitback operations, and the
 * receipt transaction bill's save, then checks every row they touch. run builds one Runner
 * document from a data fragment, an operation and raw variables. Shared fragments (ACCTS,
 * SAVE_DATA) supply the accounts and organisation that bills reference by id. After a run, the
 * helpers read the store back: details renders ifm_transdetail rows as direction:account:matched
 * bill, journalBillIds lists the sources of cas_bankjournal rows, and errors maps each refused
 * bill's id to its message.
 */
package kd.tmc.ifm.trans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostStore;
import kd.bos.host.Runner;

/**
 * The settlement handling (ifm_transhandlebill) and receipt transaction (ifm_rectransbill) jobs, run through the
 * engine as the registration joins them.
 */
class TransJobsTest {

    /**
     * Ends in a trailing comma so more arrays can be appended. run removes a trailing comma when a
     * fragment ends the data.
     */
    private static final String ACCTS = """
            "ifm_inneracct": [{"id": 1, "number": "IA1"}, {"id": 2, "number": "IA2"}, {"id": 3, "number": "IA3"}],
            "bos_org": [{"id": 1, "number": "ORG1"}],
            """;

    /**
     * The one %s opens the cas_paybill array; filling it with pay bill 80 or with "" decides
     * whether bill 13's acceptance bill has a pay bill behind it. Pay bill 81 shares BCX with bill
     * 11, and bank transaction 60's unconfirmed 30.00 equals bill 12's payment.
     */
    private static final String SAVE_DATA = ACCTS + """
            "ifm_deduction": [{"id": 50, "sourcebilltype": "bei_transdetail", "sourcebillid": 60}],
            "bei_transdetail": [{"id": 60, "unconfirmamount": 30.00}],
            "ifm_payacceptancebill": [{"id": 70, "sourcebilltype": "cas_paybill", "sourcebillid": 80}],
            "cas_paybill": [%s{"id": 81, "billstatus": "C", "bankcheckflag": "BCX"}],
            "ifm_transhandlebill": [
             {"id": 11, "billno": "T11", "billstatus": "A", "transtype": "innertransfer", "paidstatus": "unpaid",
              "payeracctbank": {"entity": "ifm_inneracct", "id": 1}, "payeeacctbank": {"entity": "ifm_inneracct", "id": 2},
              "actpayamt": 100.00, "matchamountpay": 0.00, "bizdate": "2026-03-01", "bankcheckflag": "BCX",
              "scorg": {"entity": "bos_org", "id": 1}},
             {"id": 12, "billno": "T12", "billstatus": "A", "transtype": "agentpay", "paidstatus": "unpaid",
              "sourcebilltype": "ifm_deduction", "sourcebillid": 50, "payeracctbank": {"entity": "ifm_inneracct", "id": 3},
              "actpayamt": 30.00, "matchamountpay": 0.00, "bizdate": "2026-03-02", "acttradedate": "2026-03-03"},
             {"id": 13, "billno": "T13", "billstatus": "A", "transtype": "innertransfer", "paidstatus": "unpaid",
              "sourcebilltype": "ifm_payacceptancebill", "sourcebillid": 70, "paydate": "2026-03-05",
              "payeracctbank": {"entity": "ifm_inneracct", "id": 1}, "actpayamt": 20.00, "matchamountpay": 0.00, "bizdate": "2026-03-04"},
             {"id": 14, "billno": "T14", "billstatus": "C", "transtype": "innertransfer", "paidstatus": "paid", "matchflag": "unsmartmatch",
              "payeracctbank": {"entity": "ifm_inneracct", "id": 1}, "actpayamt": 100.00, "matchamountpay": 40.00, "bizdate": "2026-03-06"},
             {"id": 15, "billno": "T15", "billstatus": "A", "transtype": "agentpay", "paidstatus": "unpaid",
              "actpayamt": 5.00, "matchamountpay": 0.00, "bizdate": "2026-03-07"}]
            """;

    @Test
    void transHandleBillSave() {
        // Saves all five bills with no variables; bills 14 and 15 cover an already-paid bill and
        // an agent payment with no source.
        OperationResult result = run(SAVE_DATA.formatted("{\"id\": 80, \"billstatus\": \"C\"}, "),
                "ifm_transhandlebill", "save", "[11, 12, 13, 14, 15]", "");
        // The result's message is shown if the save fails.
        assertTrue(result.isSuccess(), result.getMessage());
        // auto-paid inner transfer: paid, audited, its details matched with the cashier's pay bill of its check flag
        DynamicObject t11 = get("ifm_transhandlebill", 11);
        assertEquals("paid", t11.getString("paidstatus"));
        assertEquals("C", t11.getString("billstatus"));
        // The pay side on account 1 is matched to pay bill 81 through the shared BCX flag. The
        // receive side on account 2 has no match.
        assertEquals(List.of("pay:1:81", "rec:2:null"), details(11));
        // passive pay (deduction of a bank transaction): paid at its trade date, flagged, matched, bank row written off
        DynamicObject t12 = get("ifm_transhandlebill", 12);
        assertEquals("paid", t12.getString("paidstatus"));
        // The pay date comes from acttradedate, not from bizdate.
        assertEquals("2026-03-03", String.format("%tF", t12.getDate("paydate")));
        // The bill had no flag, so this one was generated during the save.
        assertTrue(t12.getString("bankcheckflag").startsWith("BC"));
        assertEquals("smartmatch", t12.getString("matchflag"));
        // The intelligent-pay row is looked up by the bank transaction's id 60, and its entry
        // points back to bill 12.
        DynamicObject intelPay = get("bei_intelpay", 60);
        assertEquals("accounted", intelPay.getString("receredtype"));
        assertEquals(12L, intelPay.getDynamicObjectCollection("recedbillentry").get(0).getLong("e_recedbillid"));
        // the pay bill behind the acceptance bill is paid with the bill's flag and pay date
        DynamicObject payBill = get("cas_paybill", 80);
        // Pay bill 80 moves from C to D and takes bill 13's flag and pay date.
        assertEquals("D", payBill.getString("billstatus"));
        assertEquals(get("ifm_transhandlebill", 13).getString("bankcheckflag"), payBill.getString("bankcheckflag"));
        assertEquals("2026-03-05", String.format("%tF", payBill.getDate("paydate")));
        // inner transfers and the passive payment are booked, each at its book date
        assertEquals(List.of(11L, 12L, 13L), journalBillIds());
        // Bill 11 had no bookdate, so it takes its business date.
        assertEquals("2026-03-01", String.format("%tF", t11.getDate("bookdate")));
        // already paid: only the book date and the unmatched amount
        DynamicObject t14 = get("ifm_transhandlebill", 14);
        assertEquals("2026-03-06", String.format("%tF", t14.getDate("bookdate")));
        // unmatchamountpay equals the full actpayamt of 100, even though 40 was seeded as matched.
        assertEquals(0, new BigDecimal("100").compareTo(t14.getBigDecimal("unmatchamountpay")));
        assertEquals(List.of(), details(14));
        // An agent payment with no source bill is not auto-paid.
        assertEquals("unpaid", get("ifm_transhandlebill", 15).getString("paidstatus"));
        // Only bill 11 gets a voucher whitelist row.
        assertEquals(List.of(11L), HostStore.all("fbp_voucherwhitelist").stream().map(r -> r.getLong("billid")).collect(Collectors.toList()));
    }

    @Test
    void saveFailingAfterBookingCancelsJournals() {
        // the acceptance bill's pay bill is missing: the sync fails after the journals were booked
        OperationResult result = run(SAVE_DATA.formatted(""), "ifm_transhandlebill", "save", "[11, 13]", "");
        assertFalse(result.isSuccess());
        // The failure also undoes bill 11's journal, status and details, even though 11 itself has
        // no fault.
        assertEquals(List.of(), journalBillIds());
        assertEquals("unpaid", get("ifm_transhandlebill", 11).getString("paidstatus"));
        assertEquals(List.of(), details(11));
    }

    @Test
    void transHandleBillConfirmPay() {
        // Org 1's isupdatebookdate parameter is on, bill 23 is listed as having an unfinished
        // distributed transaction, and settlement type 5 is a bank settlement used by bill 21.
        OperationResult result = run(ACCTS + """
                "host_appparam": [{"appid": "fs", "orgid": 1, "key": "isupdatebookdate", "value": true}],
                "host_unfinishedtx": [{"billid": 23}],
                "bd_settlementtype": [{"id": 5, "settlementtype": "bank"}],
                "ifm_deduction": [{"id": 50, "entryentity": [{"id": 51, "e_paystatus": "unpaid"}, {"id": 52, "e_paystatus": "unpaid"}]}],
                "ifm_payacceptancebill": [{"id": 70, "bizstatus": "accepted", "sourcebilltype": "cas_paybill", "sourcebillid": 80}],
                "cas_paybill": [{"id": 80, "billstatus": "C"}],
                "ifm_transhandlebill": [
                 {"id": 21, "billno": "T21", "transtype": "agentpay", "paidstatus": "paying", "settletype": {"entity": "bd_settlementtype", "id": 5},
                  "beibankcheckflag": "BEI21", "sourcebilltype": "ifm_payacceptancebill", "sourcebillid": 70, "scorg": {"entity": "bos_org", "id": 1},
                  "payeracctbank": {"entity": "ifm_inneracct", "id": 1}, "actpayamt": 50.00, "bizdate": "2026-04-01", "acttradedate": "2026-04-03"},
                 {"id": 22, "billno": "T22", "transtype": "linkagepay", "paidstatus": "paying", "sourcebilltype": "ifm_deduction",
                  "sourcebillid": 50, "sourcebillentryid": 51, "payeracctbank": {"entity": "ifm_inneracct", "id": 2},
                  "actpayamt": 10.00, "bizdate": "2026-04-02", "bookdate": "2026-04-01"},
                 {"id": 23, "billno": "T23", "transtype": "agentpay", "paidstatus": "paying", "bizdate": "2026-04-02"},
                 {"id": 24, "billno": "T24", "transtype": "innertransfer", "paidstatus": "paying",
                  "payeracctbank": {"entity": "ifm_inneracct", "id": 1}, "actpayamt": 8.00, "bizdate": "2026-04-04"}]
                """, "ifm_transhandlebill", "confirmpay", "[21, 22, 23, 24]", "");
        // Only bill 23 is refused; the other three are still confirmed.
        assertEquals(Map.of(23L, "单据在分布式事务处理中，请稍后重试"), errors(result));
        assertEquals("paying", get("ifm_transhandlebill", 23).getString("paidstatus"));
        // bank settlement: no generated flag, the bank's flag goes to the pay bill; org parameter moves the book date
        DynamicObject t21 = get("ifm_transhandlebill", 21);
        assertEquals("paid", t21.getString("paidstatus"));
        // With bank settlement no flag is generated; the bank's beibankcheckflag goes to the pay
        // bill instead.
        assertNull(t21.getString("bankcheckflag"));
        // Because the org parameter is on, the book date follows acttradedate rather than bizdate.
        assertEquals("2026-04-03", String.format("%tF", t21.getDate("bookdate")));
        assertEquals("paid", get("ifm_payacceptancebill", 70).getString("bizstatus"));
        assertEquals("BEI21", get("cas_paybill", 80).getString("bankcheckflag"));
        // Bill 21's single pay detail is matched to pay bill 80, which sits behind acceptance bill
        // 70.
        assertEquals(List.of("pay:1:80"), details(21));
        // deduction entry written back; the other entry keeps its status
        DynamicObject t22 = get("ifm_transhandlebill", 22);
        // Bill 22 has no acttradedate, so it is paid at its bizdate, and its preset bookdate is
        // kept.
        assertEquals("2026-04-02", String.format("%tF", t22.getDate("paydate")));
        assertEquals("2026-04-01", String.format("%tF", t22.getDate("bookdate")));
        List<String> entryStatus = get("ifm_deduction", 50).getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("e_paystatus")).collect(Collectors.toList());
        // Only entry 51, named by sourcebillentryid, is marked paid.
        assertEquals(List.of("paid", "unpaid"), entryStatus);
        // agent and linkage payments are booked, the inner transfer is not
        assertEquals(List.of(21L, 22L), journalBillIds());
        assertEquals(List.of("pay:1:null"), details(24));
        // The inner transfer gets a generated flag and an unmatched pay detail on account 1.
        assertTrue(get("ifm_transhandlebill", 24).getString("bankcheckflag").startsWith("BC"));
    }

    @Test
    void unfinishedTxCheckSkippedWhenAsked() {
        String data = """
                "host_unfinishedtx": [{"billid": 23}],
                "ifm_transhandlebill": [{"id": 23, "transtype": "innertransfer", "paidstatus": "paying", "bizdate": "2026-04-02"}]
                """;
        // The variable is passed as the string "true"; with it, the unfinished-transaction check
        // no longer refuses bill 23.
        assertTrue(run(data, "ifm_transhandlebill", "confirmpay", "[23]", "\"ignoreTxValidation\": \"true\"").isSuccess());
        assertEquals("paid", get("ifm_transhandlebill", 23).getString("paidstatus"));
    }

    @Test
    void transHandleBillBack() {
        // Bill 31 is matched and bill 34 has an unfinished transaction. Bill 32 comes from
        // acceptance bill 70, and bill 33 from entry 51 of a deduction of a bank transaction.
        OperationResult result = run("""
                "host_unfinishedtx": [{"billid": 34}],
                "ifm_deduction": [{"id": 50, "paystatus": "paid", "sourcebilltype": "bei_transdetail",
                                   "entryentity": [{"id": 51, "e_paystatus": "paid"}, {"id": 52, "e_paystatus": "paid"}]}],
                "ifm_payacceptancebill": [{"id": 70, "billstatus": "C", "bizstatus": "paid", "sourcebilltype": "cas_paybill", "sourcebillid": 80}],
                "cas_paybill": [{"id": 80, "billstatus": "D", "bankcheckflag": "BC9", "matchflag": "smartmatch"}],
                "ifm_transdetail": [{"id": 900, "direction": "pay", "matchflag": "smartmatch", "matchbilltype": "cas_paybill", "matchbillid": 80}],
                "ifm_transhandlebill": [
                 {"id": 31, "matchflag": "smartmatch"},
                 {"id": 32, "matchflag": "unsmartmatch", "reason": "账号错误", "backdate": "2026-05-01",
                  "sourcebilltype": "ifm_payacceptancebill", "sourcebillid": 70},
                 {"id": 33, "matchflag": "smartmatch", "matchamountpay": 30.00, "actpayamt": 30.00, "beibankcheckflag": "B33",
                  "reason": "退票", "sourcebilltype": "ifm_deduction", "sourcebillid": 50, "sourcebillentryid": 51},
                 {"id": 34, "matchflag": "unsmartmatch"}]
                """, "ifm_transhandlebill", "back", "[31, 32, 33, 34]", "");
        // Bills 31 and 34 are refused; 32 and 33 are sent back.
        assertEquals(Map.of(31L, "已匹配交易明细的单据不能退单", 34L, "单据在分布式事务处理中，请稍后重试"), errors(result));
        DynamicObject acceptBill = get("ifm_payacceptancebill", 70);
        // The acceptance bill is refused, returned to status A, and takes bill 32's reason.
        assertEquals("refused", acceptBill.getString("bizstatus"));
        assertEquals("A", acceptBill.getString("billstatus"));
        assertEquals("账号错误", acceptBill.getString("reason"));
        DynamicObject payBill = get("cas_paybill", 80);
        // Pay bill 80 goes from D back to C and loses its flag, and transaction detail 900, which
        // was matched to it, becomes unmatched.
        assertEquals("C", payBill.getString("billstatus"));
        assertNull(payBill.getString("bankcheckflag"));
        assertEquals("unsmartmatch", get("ifm_transdetail", 900).getString("matchflag"));
        // deduction of a bank transaction: paid back, the bill unmatched
        DynamicObject deduction = get("ifm_deduction", 50);
        DynamicObject entry = deduction.getDynamicObjectCollection("entryentity").get(0);
        // Only entry 51 is reset and given bill 33's reason as its return message; entry 52 stays
        // paid.
        assertEquals("unpaid", entry.getString("e_paystatus"));
        assertEquals("退票", entry.getString("e_returnmsg"));
        assertEquals("paid", deduction.getDynamicObjectCollection("entryentity").get(1).getString("e_paystatus"));
        DynamicObject t33 = get("ifm_transhandlebill", 33);
        assertEquals("unsmartmatch", t33.getString("matchflag"));
        assertNull(t33.getString("beibankcheckflag"));
        // After the unmatch, the whole 30 paid becomes unmatched again.
        assertEquals(0, new BigDecimal("30").compareTo(t33.getBigDecimal("unmatchamountpay")));
    }

    @Test
    void transHandleBillBitBack() {
        // Bill 46 is the only one that meets every rule. 41 is not audited, 42 has status TS, 43
        // is already paid, 44 was already bit back, and 45 already has an opinion.
        String data = """
                "ifm_transhandlebill": [
                 {"id": 41, "billno": "T41", "billstatus": "B", "bankpaystatus": "TF", "paidstatus": "paying"},
                 {"id": 42, "billno": "T42", "billstatus": "C", "bankpaystatus": "TS", "paidstatus": "paying"},
                 {"id": 43, "billno": "T43", "billstatus": "C", "bankpaystatus": "TF", "paidstatus": "paid"},
                 {"id": 44, "billno": "T44", "billstatus": "C", "bankpaystatus": "OP", "paidstatus": "paying", "isbitback": true},
                 {"id": 45, "billno": "T45", "billstatus": "C", "bankpaystatus": "TF", "paidstatus": "paying", "bitbackopinion": "x"},
                 {"id": 46, "billno": "T46", "billstatus": "C", "bankpaystatus": "OP", "paidstatus": "paying", "isbitback": false}]
                """;
        // isbitback "1" marks the call as started from the bank payment bill.
        OperationResult result = run(data, "ifm_transhandlebill", "bitback", "[41, 42, 43, 44, 45, 46]", "\"isbitback\": \"1\"");
        // The operation reports success with five bills refused; only 46 is among the succeeded
        // ids.
        assertTrue(result.isSuccess());
        assertEquals(List.of(46L), result.getSuccessPkIds());
        Map<Object, String> errors = errors(result);
        assertEquals(5, errors.size());
        // The messages are checked by fragment, because they also carry each bill's number.
        assertTrue(errors.get(41L).contains("不是已审核"));
        assertTrue(errors.get(42L).contains("不是交易失败或准备提交"));
        assertTrue(errors.get(43L).contains("不是付款处理中"));
        assertTrue(errors.get(44L).contains("不允许重复打回"));
        assertTrue(errors.get(45L).contains("[T45]已存在打回意见"));
        // not started from the bank payment bill: every bill is refused
        result = run(data, "ifm_transhandlebill", "bitback", "[46]", "");
        assertFalse(result.isSuccess());
        assertEquals(Map.of(46L, "请通过银行付款单操作打回。"), errors(result));
    }

    @Test
    void recTransSave() {
        // Bill 51 comes from a fund collection and has an empty flag. Bill 52 carries BCR, the
        // same flag as receipt bill 90, and has a preset bookdate.
        OperationResult result = run(ACCTS + """
                "cas_recbill": [{"id": 90, "billstatus": "C", "bankcheckflag": "BCR"}],
                "ifm_rectransbill": [
                 {"id": 51, "billno": "R51", "transtype": "agentpay", "sourcebilltype": "fca_transupbill", "bankcheckflag": "",
                  "payeeacctbank": {"entity": "ifm_inneracct", "id": 1}, "actrecamt": 300.00, "bizdate": "2026-06-01",
                  "scorg": {"entity": "bos_org", "id": 1}},
                 {"id": 52, "billno": "R52", "transtype": "innerdeduction", "bankcheckflag": "BCR",
                  "payeracctbank": {"entity": "ifm_inneracct", "id": 2}, "payeeacctbank": {"entity": "ifm_inneracct", "id": 1},
                  "actrecamt": 40.00, "bizdate": "2026-06-02", "bookdate": "2026-06-05"}]
                """, "ifm_rectransbill", "save", "[51, 52]", "");
        assertTrue(result.isSuccess(), result.getMessage());
        // from a fund collection: inner fund collection, flagged, paid, booked at its business date
        DynamicObject r51 = get("ifm_rectransbill", 51);
        // The save rewrites the agentpay type to innerfundcollection.
        assertEquals("innerfundcollection", r51.getString("transtype"));
        assertTrue(r51.getString("bankcheckflag").startsWith("BC"));
        assertEquals("paid", r51.getString("paidstatus"));
        assertEquals("2026-06-01", String.format("%tF", r51.getDate("bookdate")));
        // Only 51 is booked; the inner deduction 52 gets no journal.
        assertEquals(List.of(51L), journalBillIds());
        assertEquals(List.of("rec:1:null"), details(51));
        // inner deduction: its receipt detail is matched with the cashier's receipt bill of the same flag
        DynamicObject r52 = get("ifm_rectransbill", 52);
        assertEquals("BCR", r52.getString("bankcheckflag"));
        assertEquals("2026-06-05", String.format("%tF", r52.getDate("bookdate")));
        // The receive side on account 1 is matched to receipt bill 90 through BCR; the pay side on
        // account 2 stays unmatched.
        assertEquals(List.of("pay:2:null", "rec:1:90"), details(52));
    }

    private static OperationResult run(String data, String entity, String key, String ids, String variables) {
        // Strips the data and drops at most one trailing comma, so fragments ending with ACCTS's
        // comma still give valid JSON. variables is spliced raw inside braces, so callers pass
        // "\"key\": \"value\"" pairs or "".
        String json = "{\"data\": {" + data.strip().replaceAll(",$", "") + "}, \"operation\": {\"entity\": \"" + entity
                + "\", \"key\": \"" + key + "\", \"ids\": " + ids + ", \"variables\": {" + variables + "}}}";
        return Runner.run(json);
    }

    private static DynamicObject get(String entity, long id) {
        return HostStore.get(entity, id);
    }

    private static Map<Object, String> errors(OperationResult result) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two infos for one
        // bill make the test fail here.
        return result.getInfos().stream().collect(Collectors.toMap(OperationResult.Info::pkValue, OperationResult.Info::message));
    }

    /** The bill's transaction details as direction:account:matched bill. */
    private static List<String> details(long billId) {
        // Keeps the rows whose sourcebillid is the bill, in store order. A matchbillid of 0 is
        // rendered as "null", so an unmatched receive row on account 2 reads "rec:2:null".
        return HostStore.all("ifm_transdetail").stream().filter(d -> d.getLong("sourcebillid") == billId)
                .map(d -> d.getString("direction") + ":" + d.getLong("accountbank.id") + ":"
                        + (d.getLong("matchbillid") == 0L ? "null" : d.getLong("matchbillid")))
                .collect(Collectors.toList());
    }

    private static List<Long> journalBillIds() {
        // Ids are kept in store order and not sorted, so the assertions also check the order in
        // which bills were booked.
        return HostStore.all("cas_bankjournal").stream().map(j -> j.getLong("sourcebillid")).collect(Collectors.toList());
    }
}
