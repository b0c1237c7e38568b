/*
 * Each test joins the shared account data to its own bills, runs one operation through
 * ValidatorTestSupport.run and checks both the "id: message" lines, which follow the order of the
 * operation's ids, and the ids that passed. The delete test runs one data set twice to show which
 * checks the isaccountaccept variable turns off.
 */
package kd.tmc.ifm.validator;

import static kd.tmc.ifm.validator.ValidatorTestSupport.messages;
import static kd.tmc.ifm.validator.ValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostStore;

/** Account acceptance submit/unaudit and inner account preclose/delete, through the engine. */
class AccountValidatorsTest {

    /**
     * A fragment of the "data" object that ends in a comma, so another array must follow it. Bank
     * accounts 21, 22 and 24 have a number and status and point at inner accounts 1, 2 and 4; 26
     * and 27 point at 6 and 7; inner accounts 3, 5 and 8 have no bank account.
     */
    private static final String ACCTS = """
            "ifm_inneracct": [{"id": 1, "number": "IA1", "acctstatus": "normal"}, {"id": 2, "number": "IA2", "acctstatus": "frozen"},
              {"id": 3, "number": "IA3", "acctstatus": "normal"}, {"id": 4, "number": "IA4", "acctstatus": "normal"}, {"id": 5, "number": "IA5"},
              {"id": 6, "number": "IA6"}, {"id": 7, "number": "IA7"}, {"id": 8, "number": "IA8"}],
            "bd_accountbanks": [{"id": 21, "number": "BA21", "acctstatus": "normal", "inneracct": @ifm_inneracct:1},
              {"id": 22, "number": "BA22", "acctstatus": "normal", "inneracct": @ifm_inneracct:2},
              {"id": 24, "number": "BA24", "acctstatus": "freeze", "inneracct": @ifm_inneracct:4},
              {"id": 26, "inneracct": @ifm_inneracct:6}, {"id": 27, "inneracct": @ifm_inneracct:7}],""";

    @Test
    void acceptanceSubmitRunsTheCloseCheckOnCloseBillsOnly() {
        // Close bills 101 and 102 are checked, and 102 fails on the frozen BA24; open bill 103
        // names the same account and still passes.
        OperationResult result = run("{\"data\": {" + ACCTS + """
                "ifm_accountacceptancebill": [{"id": 101, "businesstype": "close", "accountbank": @am_accountbank:21},
                  {"id": 102, "businesstype": "close", "accountbank": @am_accountbank:24},
                  {"id": 103, "businesstype": "open", "accountbank": @am_accountbank:24}]},
                 "operation": {"entity": "ifm_accountacceptancebill", "key": "submit", "ids": [101, 102, 103]}}""");
        assertEquals("102: 银行账户“BA24”不是正常状态，不能销户。", messages(result));
        assertEquals(List.of(101L, 103L), result.getSuccessPkIds());
    }

    /**
     * The replaceAll applies to the text block alone and turns each token such as L201>1 into a
     * host_link row from acceptance bill 201 to inner account 1.
     */
    @Test
    void acceptanceUnauditRefusesInitializedOrReferencedOpenedAccountsAndOlderChanges() {
        // 201 reaches inner account 1, whose init row has isinit false, and passes. 202, 203 and
        // 204 reach 2 (initialized), 3 (named by a frozen bill) and 4 (named through bank account
        // 24 in an interest object's intobjects rows). Of change bills 205 and 206, which share
        // bizid 1, only 205, with the later history record, passes. 207 has no history row and
        // fails too, and close bill 208 is not checked.
        OperationResult result = run("{\"data\": {" + ACCTS + """
                "ifm_accountacceptancebill": [{"id": 201, "businesstype": "open", "accountbank": @am_accountbank:21},
                  {"id": 202, "businesstype": "open"}, {"id": 203, "businesstype": "open"}, {"id": 204, "businesstype": "open"},
                  {"id": 205, "businesstype": "change", "accountbank": @am_accountbank:21},
                  {"id": 206, "businesstype": "change", "accountbank": @am_accountbank:21},
                  {"id": 207, "businesstype": "change", "accountbank": @am_accountbank:22}, {"id": 208, "businesstype": "close"}],
                "host_link": [L201>1, L202>2, L203>3, L204>4],
                "ifm_inneraccountinit": [{"id": 300, "inneraccount": @ifm_inneracct:2, "isinit": true},
                  {"id": 301, "inneraccount": @ifm_inneracct:1, "isinit": false}],
                "ifm_accountfrozen": [{"id": 400, "account": @ifm_inneracct:3}],
                "ifm_transdetail": [{"id": 450, "accountbank": @bd_accountbanks:21}],
                "ifm_intobject": [{"id": 500, "intobjects": [{"fbasedataid": @bd_accountbanks:24}]}],
                "fcs_changehistory": [{"id": 601, "bizid": 1, "applyid": 205, "createtime": "2026-01-02 10:00:00"},
                  {"id": 602, "bizid": 1, "applyid": 206, "createtime": "2026-01-01 10:00:00"}]},
                 "operation": {"entity": "ifm_accountacceptancebill", "key": "unaudit", "ids": [201, 202, 203, 204, 205, 206, 207, 208]}}""".replaceAll("L(\\d+)>(\\d+)",
                "{\"sourceentity\": \"ifm_accountacceptancebill\", \"sourceid\": $1, \"targetentity\": \"ifm_inneracct\", \"targetid\": $2}"));
        assertEquals("""
                202: 已经初始化
                203: “ifm_accountfrozen”已引用该账户
                204: “ifm_intobject”已引用该账户
                206: 非最后一笔变更，不允许反审核。
                207: 非最后一笔变更，不允许反审核。""", messages(result));
        assertEquals(List.of(201L, 205L, 208L), result.getSuccessPkIds());
    }

    @Test
    void onlyNormalAccountsWithAnOpenBankAccountClose() {
        // The empty "x" array absorbs the trailing comma of ACCTS. 1 passes; 2 is frozen, 3 has no
        // bank account and 4's bank account BA24 is frozen.
        OperationResult result = run("{\"data\": {" + ACCTS + """
                "x": []}, "operation": {"entity": "ifm_inneracct", "key": "preclose", "ids": [1, 2, 3, 4]}}""");
        assertEquals("""
                2: 只有正常状态的账户可以销户。
                3: 内部账户未关联银行账户。
                4: 银行账户“BA24”不是正常状态，不能销户。""", messages(result));
        assertEquals(List.of(1L), result.getSuccessPkIds());
    }

    @Test
    void accountsInUseAreNotDeletedAndAcceptanceChecksOnlyDetails() {
        // The %s takes optional operation variables. Details 450 and 451 differ in sourcebilltype:
        // only 450 blocks its account IA2, while 451 leaves IA1 deletable.
        String fixture = "{\"data\": {" + ACCTS + """
                "ifm_inneraccountinit": [{"id": 300, "inneraccount": @ifm_inneracct:3, "isinit": true}],
                "ifm_transdetail": [{"id": 450, "billno": "TD450", "sourcebilltype": "ifm_transhandlebill", "accountbank": @bd_accountbanks:22},
                  {"id": 451, "billno": "TD451", "sourcebilltype": "bd_accountbanks", "accountbank": @bd_accountbanks:21}],
                "ifm_intobject": [{"id": 500, "intobject": @bd_accountbanks:24}],
                "cas_bankjournal": [{"id": 510, "accountbank": @am_accountbank:26}], "cas_paybill": [{"id": 520, "payeracctbank": @bd_accountbanks:27}],
                "ifm_accountfrozen": [{"id": 530, "billstatus": "C", "account": @ifm_inneracct:8}]},
                 "operation": {"entity": "ifm_inneracct", "key": "delete", "ids": [1, 2, 3, 4, 5, 6, 7, 8]%s}}""";
        OperationResult result = run(fixture.formatted(""));
        assertEquals("""
                2: 内部账户“IA2”下已存在“内部交易明细”（编号：TD450）。
                3: 内部账户[IA3]已经初始化。
                4: “ifm_intobject”已引用该账户，不能删除。
                6: “cas_bankjournal”已引用该账户，不能删除。
                7: “cas_paybill”已引用该账户，不能删除。
                8: ifm_accountfrozen still refers to ifm_inneracct 8: it cannot be deleted""", messages(result));
        assertEquals(List.of(1L, 5L), result.getSuccessPkIds());
        // A passing delete is carried out: inner account 1 is gone from the store.
        assertNull(HostStore.get("ifm_inneracct", 1));

        // With isaccountaccept "true", only the transaction-detail check on 2 and the frozen-bill
        // reference on 8 still refuse.
        result = run(fixture.formatted(", \"variables\": {\"isaccountaccept\": \"true\"}"));
        assertEquals("""
                2: 内部账户“IA2”下已存在“内部交易明细”（编号：TD450）。
                8: ifm_accountfrozen still refers to ifm_inneracct 8: it cannot be deleted""", messages(result));
    }
}
