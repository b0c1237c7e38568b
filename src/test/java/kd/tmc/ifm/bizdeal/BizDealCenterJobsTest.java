/*
 * Runs the ifm_bizdealbill save, audit, chargeback and unaudit operations over one JSON fixture.
 * The fixture holds a deal for each apply type and that deal's source bill. Runner.run loads the
 * data and runs the operation. The helpers then read HostStore to check the statuses written to
 * source bills, the generated contract, settlement and cashier bills, the link rows and the
 * recorded service calls. The unaudit test first loads and audits through Runner.run, then calls
 * OperationEngine.execute on the data already in the store.
 */
package kd.tmc.ifm.bizdeal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostStore;
import kd.bos.host.OperationEngine;
import kd.bos.host.Runner;

/** The business-deal center jobs (save, audit, chargeback, unaudit) through the engine as the registration joins them. */
class BizDealCenterJobsTest {

    /** One deal of every apply type (101..107) with its source bill, and one of a type no handler takes (108). */
    static String fixture(String key, String extraData, long... ids) {
        // Each row gives the deal id, its applitype and its source bill id. Interest bill 14 is no
        // deal's source: it is tied to repayment 13 through repaymentid. Row 104 points at
        // interest bill 15 instead.
        String[][] deals = {{"101", "fin_apply", "11"}, {"102", "loan_apply", "12"}, {"103", "repay_apply", "13"},
                {"104", "int_apply", "15"}, {"105", "extend_apply", "16"}, {"106", "contract_change_apply", "17"},
                {"107", "loan_change_apply", "18"}, {"108", "other_apply", "11"}};
        // In the block, the first %s takes d[0], %1$s reuses it, and the next two plain %s take
        // d[1] and d[2]. For example, row 103 renders as id 103, billno "D103", applitype
        // "repay_apply", sourcebillid 13. Every deal has creditor org 1, amount 800, the opinion
        // "资料不全" and guarantee contract 91 for 600.
        String dealRows = java.util.Arrays.stream(deals).map(d -> """
                {"id": %s, "billno": "D%1$s", "businessstatus": "A", "applitype": "%s", "sourcebillid": %s,
                 "creditor": {"entity": "bos_org", "id": 1}, "amount": 800.00, "dealopinion": "资料不全",
                 "entry_gcontract": [{"gcontract": {"entity": "gm_guaranteecontract", "id": 91}, "gamount": 600.00}]}"""
                .formatted(d[0], d[1], d[2])).collect(Collectors.joining(","));
        // The same pay fields go into the repayment and both interest bills through %2$s, so
        // editing them changes all three.
        String pay = "\"transtype\": \"innerdeduction\", \"matchamountpay\": 0.00";
        // extraData is pasted right before "bos_org", so it must be empty or end with a comma, as
        // the link and guarantee strings do. Arrays.toString renders the ids as "[101, 102]",
        // which is also valid JSON.
        return """
                {"userid": 1, "data": {%s
                 "bos_org": [{"id": 1}], "gm_guaranteecontract": [{"id": 90}, {"id": 91}],
                 "cfm_loan_apply": [{"id": 11, "businessstatus": "1"}],
                 "ifm_loanbill": [{"id": 12, "billno": "L12", "settlestatus": "1", "isrelcash": true, "transtype": "release",
                   "entry_gcontract": [{"gcontract": {"entity": "gm_guaranteecontract", "id": 90}, "gamount": 300.00}]}],
                 "ifm_repaymentbill": [{"id": 13, "billno": "R13", "settlestatus": "1", "actpayamt": 500.00, %2$s,
                   "loans": [{"e_loanbill": {"entity": "ifm_loanbill", "id": 12}, "e_ispayinst": true}]}],
                 "ifm_interestbill": [{"id": 14, "settlestatus": "1", "repaymentid": 13, "sourcebillid": 12, "actpayamt": 20.00, %2$s},
                   {"id": 15, "settlestatus": "1", "sourcebillid": 12, "actpayamt": 30.00, %2$s}],
                 "ifm_contractextendbill": [{"id": 16, "settlestatus": "1"}],
                 "cfm_contract_apply": [{"id": 17, "bizstatus": "1"}],
                 "cfm_apply_loanbill": [{"id": 18, "bizstatus": "1", "settlestatus": "1"}],
                 "ifm_bizdealbill": [%3$s]},
                 "operation": {"entity": "ifm_bizdealbill", "key": "%4$s", "ids": %5$s}}
                """.formatted(extraData, pay, dealRows, key, java.util.Arrays.toString(ids));
    }

    /**
     * Returns the field as a string from the stored record; it looks the record up directly and
     * does no null check first.
     */
    static String str(String entity, long id, String field) {
        return HostStore.get(entity, id).getString(field);
    }

    /**
     * The sorted list lets assertions ignore the order in which the generated bills were stored.
     */
    static List<Long> sourcesOf(String entity) {
        return HostStore.all(entity).stream().map(b -> b.getLong("sourcebillid")).sorted().collect(Collectors.toList());
    }

    /**
     * The list is unsorted and in store order, so the assertions also fix the order in which the
     * services were called.
     */
    static List<String> serviceCalls() {
        return HostStore.all("host_servicecall").stream().map(c -> c.getString("method") + ":" + c.getLong("billid"))
                .collect(Collectors.toList());
    }

    /**
     * The replaces change deal 107 to status "D" and empty 105's applitype. They have to match the
     * rendered text character for character; if the fixture's spacing changed, they would stop
     * matching without any error and both checks at the end would lose their meaning.
     */
    @Test
    void saveMarksTheSourceBillsOfUndealtDeals() {
        assertTrue(Runner.run(fixture("save", "", 101, 102, 103, 104, 105, 106, 107, 108)
                .replace("\"id\": 107, \"billno\": \"D107\", \"businessstatus\": \"A\"", "\"id\": 107, \"billno\": \"D107\", \"businessstatus\": \"D\"")
                .replace("\"id\": 105, \"billno\": \"D105\", \"businessstatus\": \"A\", \"applitype\": \"extend_apply\"",
                        "\"id\": 105, \"billno\": \"D105\", \"businessstatus\": \"A\", \"applitype\": \"\"")).isSuccess());
        assertEquals("2", str("cfm_loan_apply", 11, "businessstatus"));
        assertEquals("submit", str("ifm_loanbill", 12, "settlestatus"));
        assertEquals("submit", str("ifm_repaymentbill", 13, "settlestatus"));
        // the repayment's interest bill (repaymentid 13) and the interest apply's own bill
        assertEquals("submit", str("ifm_interestbill", 14, "settlestatus"));
        assertEquals("submit", str("ifm_interestbill", 15, "settlestatus"));
        assertEquals("4", str("cfm_contract_apply", 17, "bizstatus"));
        // a returned deal and a deal without apply type mark nothing
        assertEquals("1", str("cfm_apply_loanbill", 18, "settlestatus"));
        assertEquals("1", str("ifm_contractextendbill", 16, "settlestatus"));
    }

    @Test
    void auditMarksDealsInProcessAndRunsTheHandlerOfEachType() {
        // Every deal, including 108 whose type no handler takes, ends in status "B".
        assertTrue(Runner.run(fixture("audit", "", 101, 102, 103, 104, 105, 106, 107, 108)).isSuccess());
        for (long id = 101; id <= 108; id++) {
            assertEquals("B", str("ifm_bizdealbill", id, "businessstatus"));
        }
        // fin: an approved contract linked from the deal, its number and amount on the deal
        DynamicObject contract = HostStore.all("ifm_loancontractbill").get(0);
        assertEquals(contract.getString("billno"), str("ifm_bizdealbill", 101, "contractbillno"));
        // compareTo ignores the scale, so 800.00 and 800 are equal here.
        assertEquals(0, contract.getBigDecimal("amount").compareTo(HostStore.get("ifm_bizdealbill", 101L).getBigDecimal("contractamt")));
        assertEquals("3", str("cfm_loan_apply", 11, "businessstatus"));
        // loan, repayment, interest and extension: accepted by the center, with the deal number
        assertEquals("accept", str("ifm_loanbill", 12, "settlestatus"));
        assertEquals("D103", str("ifm_repaymentbill", 13, "bizdealno"));
        assertEquals("D104", str("ifm_interestbill", 15, "bizdealno"));
        assertEquals(1L, HostStore.get("ifm_contractextendbill", 16L).getLong("settlecenter"));
        assertEquals("yetconfirm", str("ifm_contractextendbill", 16, "confirmstatus"));
        // inner settlement pay bills for the repayment, its interest and the interest apply
        assertEquals(List.of(13L, 14L, 15L), sourcesOf("ifm_transhandlebill"));
        // cashier bills pushed for the bills that got a bank check flag
        assertEquals(List.of(12L), sourcesOf("cas_recbill"));
        // A receipt goes out for loan 12, and pay bills for 13, 14 and 15, the same sources as the
        // inner settlement bills.
        assertEquals(List.of(13L, 14L, 15L), sourcesOf("cas_paybill"));
        // The loan bill carries the same bank check flag as the first ifm_rectransbill.
        assertEquals(HostStore.all("ifm_rectransbill").get(0).getString("bankcheckflag"), str("ifm_loanbill", 12, "bankcheckflag"));
        // contract and loan-bill changes go to the loan application's services
        assertEquals("2", str("cfm_contract_apply", 17, "bizstatus"));
        assertEquals("accept", str("cfm_apply_loanbill", 18, "settlestatus"));
        // Deal 106 calls updateContract on 17 before deal 107 calls writeBackLoanBill on 18.
        assertEquals(List.of("updateContract:17", "writeBackLoanBill:18"), serviceCalls());
    }

    @Test
    void chargebackReturnsEachSourceBillWithTheDealsOpinion() {
        String links = "\"host_link\": [{\"sourceentity\": \"cfm_loanbill\", \"sourceid\": 12, \"targetentity\": \"ifm_bizdealbill\", \"targetid\": 102}],";
        // The link from loan bill 12 to deal 102 is the only host_link row, and chargeback removes
        // it. Deal 108 is left out of this run.
        assertTrue(Runner.run(fixture("chargeback", links, 101, 102, 103, 104, 105, 106, 107)).isSuccess());
        for (long id = 101; id <= 107; id++) {
            assertEquals("D", str("ifm_bizdealbill", id, "businessstatus"));
        }
        assertEquals("5", str("cfm_loan_apply", 11, "businessstatus"));
        // The deal's opinion is copied onto the apply bill as its return message.
        assertEquals("资料不全", str("cfm_loan_apply", 11, "bitbackinfo"));
        for (String[] bill : new String[][]{{"ifm_loanbill", "12"}, {"ifm_repaymentbill", "13"}, {"ifm_interestbill", "14"},
                {"ifm_interestbill", "15"}, {"ifm_contractextendbill", "16"}, {"cfm_apply_loanbill", "18"}}) {
            // The entity name is passed as the failure message, so a failing check shows which
            // bill it is.
            assertEquals("bitback", str(bill[0], Long.parseLong(bill[1]), "settlestatus"), bill[0]);
        }
        assertEquals("yetreturn", str("ifm_contractextendbill", 16, "confirmstatus"));
        assertEquals("3", str("cfm_contract_apply", 17, "bizstatus"));
        // Chargeback also sets contract apply 17 back to billstatus "A", besides bizstatus "3".
        assertEquals("A", str("cfm_contract_apply", 17, "billstatus"));
        assertEquals("5", str("cfm_apply_loanbill", 18, "bizstatus"));
        assertTrue(HostStore.all("host_link").isEmpty());
    }

    @Test
    void unauditUndoesTheAuditOfEachType() {
        // The fixture is audited without a prior save, so every source starts at its raw "1"
        // status.
        assertTrue(Runner.run(fixture("audit", "", 101, 102, 103, 104, 105, 106, 107, 108)).isSuccess());
        assertTrue(OperationEngine.execute("ifm_bizdealbill", "unaudit",
                new Object[]{101L, 102L, 103L, 104L, 105L, 106L, 107L, 108L}, null).isSuccess());
        for (long id = 101; id <= 108; id++) {
            assertEquals("A", str("ifm_bizdealbill", id, "businessstatus"));
        }
        assertTrue(HostStore.all("ifm_loancontractbill").isEmpty());
        assertNull(str("ifm_bizdealbill", 101, "contractbillno"));
        // Unaudit sets "2", the value save writes, not the "1" the fixture started with. Settle
        // statuses go back to "submit" in the same way.
        assertEquals("2", str("cfm_loan_apply", 11, "businessstatus"));
        for (String[] bill : new String[][]{{"ifm_loanbill", "12"}, {"ifm_repaymentbill", "13"}, {"ifm_interestbill", "15"},
                {"ifm_contractextendbill", "16"}, {"cfm_apply_loanbill", "18"}}) {
            assertEquals("submit", str(bill[0], Long.parseLong(bill[1]), "settlestatus"), bill[0]);
        }
        // The bank check flag that audit copied onto loan 12 is cleared to null.
        assertNull(str("ifm_loanbill", 12, "bankcheckflag"));
        assertEquals("waitconfirm", str("ifm_contractextendbill", 16, "confirmstatus"));
        assertTrue(HostStore.all("cas_recbill").isEmpty());
        assertTrue(HostStore.all("cas_paybill").isEmpty());
        // Contract apply 17 goes 1, then 2 on audit, then 4, the value save sets, on unaudit.
        assertEquals("4", str("cfm_contract_apply", 17, "bizstatus"));
        // Calls append to the recorded list, so the audit's two calls stay at the front and
        // unaudit adds revertContract:17 and a second writeBackLoanBill:18.
        assertEquals(List.of("updateContract:17", "writeBackLoanBill:18", "revertContract:17", "writeBackLoanBill:18"), serviceCalls());
        // the deal's links to its loan and interest bills are gone
        assertTrue(HostStore.all("host_link").stream().noneMatch(l -> "ifm_bizdealbill".equals(l.getString("sourceentity"))
                && l.getLong("sourceid") != 101L));
    }
}
