/*
 * The tests save interest objects, their batches and bank-account batches through
 * ValidatorTestSupport.run; the first test then also calls OperationEngine.execute directly, once
 * with a changed object from the store and once with a bare id and an OperateOption. Refusals and
 * warnings come back as "id: message" lines, and a bill with only warnings ("(W)") still counts as
 * passed.
 */
package kd.tmc.ifm.validator;

import static kd.tmc.ifm.validator.ValidatorTestSupport.messages;
import static kd.tmc.ifm.validator.ValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostStore;
import kd.bos.host.OperationEngine;

/** The saves of the interest object, of its batch and of the bank-account batch, through the engine. */
class IntObjectValidatorsTest {

    /**
     * Reference rate 51 is in currency 1 and 52 in currency 2, so choosing 52 for an account in
     * currency 1 gives the currency-mismatch messages.
     */
    private static final String BASE = """
            "bd_currency": [{"id": 1, "name": "人民币"}, {"id": 2, "name": "美元"}],
            "ifm_referrate": [{"id": 51, "currency": @bd_currency:1}, {"id": 52, "currency": @bd_currency:2}],""";

    @Test
    void intObjectSaveRefusesBoundAccountsDatesRateCurrencyClosedInterestAndBadRateRows() {
        // 601 passes with a last interest date before its start, a matching rate currency and
        // complete rate rows. 602's last date is after its start, 603 picks rate 52, 604's BA32
        // belongs to an inner account with interest off, and 605's rows lack the rate, the
        // reference rate and the effective date in turn. 606, not in the store, is refused because
        // stored objects already use BA31. 607, itself stored, is only warned: batch 700 has used
        // it, and its last date moves later.
        OperationResult result = run("{\"data\": {" + BASE + """
                "ifm_inneracct": [{"id": 1, "interest": true}, {"id": 2, "interest": false}],
                "bd_accountbanks": [{"id": 31, "number": "BA31", "inneracct": @ifm_inneracct:1, "currency": [{"fbasedataid": @bd_currency:1}]},
                  {"id": 32, "number": "BA32", "inneracct": @ifm_inneracct:2, "currency": [{"fbasedataid": @bd_currency:1}]}],
                "ifm_intobject": [{"id": 601, "intobject": @bd_accountbanks:31, "startintdate": "2026-01-10", "lastintdate": "2026-01-09",
                    "referrate": @ifm_referrate:51, "entryentity": [{"effectdate": "2026-01-10", "interestway": "fixed", "rate": 1.5},
                    {"effectdate": "2026-03-01", "interestway": "float", "referrate": @ifm_referrate:51}]},
                  {"id": 602, "intobject": @bd_accountbanks:31, "startintdate": "2026-01-10", "lastintdate": "2026-01-12"},
                  {"id": 603, "intobject": @bd_accountbanks:31, @dates, "referrate": @ifm_referrate:52},
                  {"id": 604, "intobjects": [{"fbasedataid": @bd_accountbanks:32}], @dates},
                  {"id": 605, "intobject": @bd_accountbanks:31, @dates,
                    "entryentity": [{"effectdate": "2026-01-10", "interestway": "fixed"}, {"effectdate": "2026-01-10", "interestway": "float"},
                    {"interestway": "fixed", "rate": 1.2}]},
                  {"id": 607, "intobject": @bd_accountbanks:31, "startintdate": "2026-01-10", "lastintdate": "2026-01-08"},
                  {"id": 608, "intobject": @bd_accountbanks:31, "startintdate": "2026-01-10"}],
                "ifm_intbill_batch_current": [{"id": 700, "entry": [{"intobject": @ifm_intobject:607}]}]},
                 "operation": {"entity": "ifm_intobject", "key": "save", "ids": [601, 602, 603, 604, 605, 608],
                   "bills": [{"id": 606, "intobject": @bd_accountbanks:31, @dates}, {"id": 607, "intobject": @bd_accountbanks:31, @dates}]}}""");
        assertEquals("""
                602: 上次结息日必须小于或等于启用日期。
                603: 内部存款利率的币种和内部银行账户的币种不一致。
                604: 内部账户是否计息已关闭，不能绑定内部计息对象。
                605: 请填写利率信息第1行的“利率(%)”。
                605: 请填写利率信息第2行的“参考利率”。
                605: 请填写利率信息第3行的“生效日期”。
                606: 内部账户[BA31]已关联计息对象。
                607: (W) 计息对象已参与计息，修改的上次结息日可能存在断息。""", messages(result));
        // Passing ids list those of "ids" first, then the bills.
        assertEquals(List.of(601L, 608L, 607L), result.getSuccessPkIds());

        // Moving the last interest date of the stored 607 earlier turns the warning from the 断息
        // form to the 重息 form.
        DynamicObject later = HostStore.get("ifm_intobject", 607);
        later.set("lastintdate", java.sql.Date.valueOf("2026-01-01"));
        result = OperationEngine.execute("ifm_intobject", "save", new Object[]{later}, null);
        assertEquals("607: (W) 计息对象已参与计息，修改的上次结息日可能存在重息。", messages(result));
        // With no last interest date the save gives no message at all.
        later.set("lastintdate", null);
        assertEquals("", messages(OperationEngine.execute("ifm_intobject", "save", new Object[]{later}, null)));

        // Setting _skip_check_lastintdate to "Y" lets 602, refused above for a last date after its
        // start, save with no message; the engine also takes the bare id 602L in place of an
        // object.
        OperateOption skip = OperateOption.create();
        skip.setVariableValue("_skip_check_lastintdate", "Y");
        assertEquals("", messages(OperationEngine.execute("ifm_intobject", "save", new Object[]{602L}, skip)));
    }

    @Test
    void batchSaveRefusesMixedCurrenciesRateCurrencyRepeatedOrBoundAccountsMissingRowsAndDates() {
        // 701 passes although its second row has no account, so rows without one are skipped. 702
        // mixes accounts in currencies 1 and 2, and 703 repeats IA1. 704 holds IA4, marked
        // isdrawobject, and IA2, used by interest object 600. 705 has no rows, and 706 picks rate
        // 52 and a last date after its start. Missing dates or rate in 702 to 705 bring no
        // message.
        OperationResult result = run("{\"data\": {" + BASE + """
                "ifm_inneracct": [{"id": 1, "number": "IA1", "currency": [{"fbasedataid": @bd_currency:1}]},
                  {"id": 2, "number": "IA2", "currency": [{"fbasedataid": @bd_currency:1}]},
                  {"id": 3, "number": "IA3", "currency": [{"fbasedataid": @bd_currency:2}]},
                  {"id": 4, "number": "IA4", "isdrawobject": true, "currency": [{"fbasedataid": @bd_currency:1}]}],
                "ifm_intobject": [{"id": 600, "intobject": @ifm_inneracct:2}],
                "ifm_intobjectbatch": [{"id": 701, "referrate": @ifm_referrate:51, @dates,
                    "entryentity": [{"intobject": @ifm_inneracct:1}, {"name": "no account"}]},
                  {"id": 702, "entryentity": [{"intobject": @ifm_inneracct:1}, {"intobject": @ifm_inneracct:3}]},
                  {"id": 703, "entryentity": [{"intobject": @ifm_inneracct:1}, {"intobject": @ifm_inneracct:1}]},
                  {"id": 704, "entryentity": [{"intobject": @ifm_inneracct:4}, {"intobject": @ifm_inneracct:2}]}, {"id": 705},
                  {"id": 706, "referrate": @ifm_referrate:52, "startintdate": "2026-01-10", "lastintdate": "2026-01-11",
                    "entryentity": [{"intobject": @ifm_inneracct:1}]}]},
                 "operation": {"entity": "ifm_intobjectbatch", "key": "save", "ids": [701, 702, 703, 704, 705, 706]}}""");
        // 704 reports IA2 before IA4, although its rows give IA4 first.
        assertEquals("""
                702: 主体信息中的内部银行账户币种不一致。
                703: 内部账户选择重复，请检查。
                704: 内部账户[IA2]已关联计息对象。
                704: 内部账户[IA4]已关联计息对象。
                705: 请填写主体信息。
                706: 内部存款利率的币种和内部银行账户的币种不一致。
                706: 上次结息日必须小于或等于启用日期""", messages(result));
        assertEquals(List.of(701L), result.getSuccessPkIds());
    }

    @Test
    void bankBatchSaveChecksRequiredFieldsByInterestWayThenCurrenciesAccountsAndDates() {
        // The "$1" and "$2" put into the row by formatted become the regex groups of the
        // replaceAll below, so R41_1 becomes a row for bank account 41 in currency 1 named "A".
        String row = "{\"intobject\": @bd_accountbanks:%s, \"currency\": @bd_currency:%s, \"name\": \"A\"}";
        // Only interest objects of biztype "bankacct" bind an account: 900 blocks BA43 in 808,
        // while 901 leaves BA42 free for 801. 803's row lacks a name, 804 a fixed rate and 805 a
        // reference rate. 806 mixes currencies and gets no rate-currency message, which 807, with
        // one currency-1 row against rate 52, does get. 808 repeats BA41, uses BA43 and has a last
        // date after its start.
        OperationResult result = run("{\"data\": {" + BASE + """
                "bd_accountbanks": [{"id": 41, "number": "BA41"}, {"id": 42, "number": "BA42"}, {"id": 43, "number": "BA43"}],
                "ifm_bankacctintobject": [{"id": 900, "intobject": @bd_accountbanks:43, "currency": @bd_currency:1, "biztype": "bankacct"},
                  {"id": 901, "intobject": @bd_accountbanks:42, "currency": @bd_currency:1, "biztype": "other"}],
                "ifm_bankintobjectbatch": [{"id": 801, "interestway": "fixed", "rate": 1.5, "entryentity": [R41_1, R42_1]},
                  {"id": 802, "interestway": "fixed", "rate": 1.5},
                  {"id": 803, "interestway": "fixed", "rate": 1.5, "entryentity": [{"intobject": @bd_accountbanks:41, "currency": @bd_currency:1}]},
                  {"id": 804, "interestway": "fixed", "entryentity": [R41_1]}, {"id": 805, "interestway": "float", "entryentity": [R41_1]},
                  {"id": 806, "interestway": "float", "referrate": @ifm_referrate:52, "entryentity": [R41_1, R42_2]},
                  {"id": 807, "interestway": "float", "referrate": @ifm_referrate:52, "entryentity": [R41_1]},
                  {"id": 808, "interestway": "fixed", "rate": 1.5, "startintdate": "2026-01-10", "lastintdate": "2026-01-11",
                    "entryentity": [R41_1, R41_1, R43_1]}]},
                 "operation": {"entity": "ifm_bankintobjectbatch", "key": "save", "ids": [801, 802, 803, 804, 805, 806, 807, 808]}}"""
                .replaceAll("R(\\d+)_(\\d+)", row.formatted("$1", "$2")));
        assertEquals("""
                802: 请填写主体信息。
                803: 请按要求填写主体信息。
                804: 请填写“活期利率(%)”。
                805: 请填写“参考利率”。
                806: 主体信息中的银行账户币种不一致。
                807: 參考利率的币种和银行账户的币种不一致。
                808: 银行账户选择重复，请检查。
                808: 银行账户[BA43]已关联币种为[人民币]的计息对象。
                808: 上次结息日必须小于或等于启用日期""", messages(result));
        assertEquals(List.of(801L), result.getSuccessPkIds());
    }
}
