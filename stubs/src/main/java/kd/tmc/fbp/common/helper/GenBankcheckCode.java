/* Stand-in for the outside library's GenBankcheckCode: generates a fresh bank check code (the code that pairs a
 * settlement bill with its bank transaction and the cashier's bills), from the store's id sequence. */
package kd.tmc.fbp.common.helper;

import kd.bos.db.DB;

public class GenBankcheckCode {

    public static String genCode() {
        return "BC" + DB.genLongId("bankcheckcode");
    }
}
