/*
 * Builds JSON input for the host runner from two inner accounts, their bank accounts and balance
 * rows, plus bills passed in as text, then runs one operation on ifm_accountfrozen. Tests call run
 * first and then read the stored bills and records with bill and record, and check amounts and
 * errors with amount and errors. F100 is a ready bill in the same shorthand.
 */
package kd.tmc.ifm.accountfrozen;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.HostStore;
import kd.bos.host.Runner;

/** Two inner accounts (IA1 balance 1000 then 1200, IA2 balance 500), their bank accounts, and bills in `@aN`/`@fN` shorthand. */
final class AccountFrozenFixtures {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private AccountFrozenFixtures() {
    }

    /** An audited amount freeze of 200 on IA1, applied 2026-12-01. */
    static final String F100 = """
            {"id": 100, "billno": "F100", "billstatus": "C", "account": @a1, "frozentype": "amountfrozen", "frozenamount": 200.00,
             "totalfrozenamount": 200.00, "unthawamt": 200.00, "frozenstatus": "frozen", "applydate": "2026-12-01",
             "auditdate": "2026-12-01 10:00:00", "frozenenddate": "2099-12-31"}""";

    /**
     * acct1Status and acct2Status go to the inner accounts; bills is the text of the frozen-bill
     * array, key the operation and ids the id list.
     */
    static OperationResult run(String acct1Status, String acct2Status, String bills, String key, String ids) {
        // Placeholders are filled in order: IA1 status, IA2 status, bank account 12 status, bills,
        // key, ids. Bank account 11 is always normal.
        String json = """
                {"userid": 1, "data": {
                 "ifm_inneracct": [{"id": 1, "number": "IA1", "acctstatus": "%s"}, {"id": 2, "number": "IA2", "acctstatus": "%s"}],
                 "bd_accountbanks": [{"id": 11, "bankaccountnumber": "IA1", "acctstatus": "normal"},
                                     {"id": 12, "bankaccountnumber": "IA2", "acctstatus": "%s"}],
                 "ifm_inneracctbalance": [{"id": 21, "inneracct": @a1, "bizdate": "2026-12-01", "balance": 1000.00},
                                          {"id": 22, "inneracct": @a2, "bizdate": "2026-12-01", "balance": 500.00},
                                          {"id": 23, "inneracct": @a1, "bizdate": "2026-12-10", "balance": 1200.00}],
                 "ifm_accountfrozen": [%s]},
                 "operation": {"entity": "ifm_accountfrozen", "key": "%s", "ids": [%s]}}"""
                .formatted(acct1Status, acct2Status, "frozen".equals(acct2Status) ? "freeze" : "normal", bills, key, ids)
                .replaceAll("@a(\\d+)", "{\"entity\": \"ifm_inneracct\", \"id\": $1}")
                .replaceAll("@f(\\d+)", "{\"entity\": \"ifm_accountfrozen\", \"id\": $1}");
        // Returns the operation's result; the stored data is then read with bill and record.
        return Runner.run(json);
    }

    /**
     * Reads a frozen bill as stored after run.
     */
    static DynamicObject bill(Object id) {
        return HostStore.get("ifm_accountfrozen", id);
    }

    static DynamicObject record(String entity, Object id) {
        return HostStore.get(entity, id);
    }

    /** The amount as plain text without trailing zeros ("200"), or null. */
    static String amount(DynamicObject object, String field) {
        // Example: 1200.00 gives "1200" and 200.50 gives "200.5"; toPlainString keeps the exponent
        // form of stripTrailingZeros out of the text.
        BigDecimal amount = object.getBigDecimal(field);
        return amount == null ? null : amount.stripTrailingZeros().toPlainString();
    }

    /** "billId: message" per error, one a line. */
    static String errors(OperationResult result) {
        // With no infos the result is an empty string.
        return result.getInfos().stream().map(info -> info.pkValue() + ": " + info.message()).collect(Collectors.joining("\n"));
    }
}
