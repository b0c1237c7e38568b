/* Stand-in for the outside library's ConsistencySceneEnum: the scenes in which one application keeps another's
 * receipt and payment bills in step with its own bills. */
package kd.tmc.fbp.common.enums;

public enum ConsistencySceneEnum {
    LOANBILL_AUTOPUSH,
    REPAYMENT_AUTOPUSHPAY,
    INTBILL_ASYNCPUSHPAY,
    CURRENTINST_AUTOPUSH,
    INTEREST_DELETEPAY,
    REPAYMENT_DELETEPAY,
    LOANBILL_DELETEREC,
    CUNRRENTINT_DELETEREC
}
