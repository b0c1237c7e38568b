/*
 * Reuses the shared fixture with one or two deals to check two handler rules. The first is how
 * auditing loan deal 102 swaps loan bill 12's guarantee contract 90 for the deal's 91, and how
 * unaudit restores it. The second is that bills without a bank check flag are still accepted but
 * get no cashier bill.
 */
package kd.tmc.ifm.bizdeal;

import static kd.tmc.ifm.bizdeal.BizDealCenterJobsTest.fixture;
import static kd.tmc.ifm.bizdeal.BizDealCenterJobsTest.sourcesOf;
import static kd.tmc.ifm.bizdeal.BizDealCenterJobsTest.str;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostStore;
import kd.bos.host.OperationEngine;
import kd.bos.host.Runner;

/** The rules the business-deal handlers rest on: guarantee versions, bank check flags. */
class BizDealHandlerRulesTest {

    /**
     * Returns one value per gm_guaranteeuse row, sorted, so the checks see exactly which contracts
     * are in use.
     */
    private static List<Long> guarantees(String field) {
        return HostStore.all("gm_guaranteeuse").stream().map(u -> u.getLong(field)).sorted().collect(Collectors.toList());
    }

    /**
     * Returns the first guarantee contract on loan bill 12; the fixture gives it a single entry.
     */
    private static long loanGuarantee() {
        return HostStore.get("ifm_loanbill", 12L).getDynamicObjectCollection("entry_gcontract").get(0).getLong("gcontract.id");
    }

    /**
     * The extra row records contract 90 as used by loan 12 for 300. After the audit, only contract
     * 91 is in use and one fcs_changehistory row exists for bizid 12. Unaudit puts 90 back and
     * removes that history.
     */
    @Test
    void loanApplyKeepsTheOldGuaranteesBeforeTakingTheDealsAndUnauditRestoresThem() {
        String used = "\"gm_guaranteeuse\": [{\"id\": 95, \"gcontract\": 90, \"bizbillid\": 12, \"gamount\": 300.00}],";
        assertTrue(Runner.run(fixture("audit", used, 102)).isSuccess());
        assertEquals(91L, loanGuarantee());
        assertEquals(List.of(91L), guarantees("gcontract"));
        assertEquals(1, HostStore.all("fcs_changehistory").size());
        assertEquals(12L, HostStore.all("fcs_changehistory").get(0).getLong("bizid"));

        assertTrue(OperationEngine.execute("ifm_bizdealbill", "unaudit", new Object[]{102L}, null).isSuccess());
        assertEquals(90L, loanGuarantee());
        assertEquals(List.of(90L), guarantees("gcontract"));
        assertTrue(HostStore.all("fcs_changehistory").isEmpty());
    }

    @Test
    void billsWithoutBankCheckFlagAreAcceptedButGetNoCashierBill() {
        // isrelcash false removes loan 12's bank check flag. The second replace matches interest
        // bill 15 up to the pay text pasted through %2$s and changes its transtype to "agentpay".
        String json = fixture("audit", "", 102, 104)
                .replace("\"isrelcash\": true", "\"isrelcash\": false")
                .replace("{\"id\": 15, \"settlestatus\": \"1\", \"sourcebillid\": 12, \"actpayamt\": 30.00, \"transtype\": \"innerdeduction\"",
                        "{\"id\": 15, \"settlestatus\": \"1\", \"sourcebillid\": 12, \"actpayamt\": 30.00, \"transtype\": \"agentpay\"");
        assertTrue(Runner.run(json).isSuccess());
        assertEquals("accept", str("ifm_loanbill", 12, "settlestatus"));
        assertEquals("accept", str("ifm_interestbill", 15, "settlestatus"));
        assertTrue(HostStore.all("ifm_rectransbill").isEmpty());
        // Only interest bill 15 still gets an inner settlement bill; loan 12 gets no
        // ifm_rectransbill.
        assertEquals(List.of(15L), sourcesOf("ifm_transhandlebill"));
        assertNull(str("ifm_interestbill", 15, "bankcheckflag"));
        assertTrue(HostStore.all("cas_recbill").isEmpty());
        assertTrue(HostStore.all("cas_paybill").isEmpty());
    }
}
