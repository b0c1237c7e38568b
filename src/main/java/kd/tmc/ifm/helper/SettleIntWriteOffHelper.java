/*
 * Work of the current-interest (ifm_currentintbill) audit and unaudit on the interest object and on the
 * accrued interest bills (ifm_preintbill_bank). Both run once the bill's new status is stored.
 * The write-off spends the bill's actual interest on the audited accrued bills of the same interest
 * object and business type that lie inside the bill's period, earliest first; each accrued bill records
 * what each current-interest bill wrote off in its writeoffentry rows, so the unaudit takes back
 * exactly that.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.ifm.enums.BillStatusEnum;

/**
 * @Description 活期结息：回写计息对象上次结息日，自动核销/反核销预提单
 **/
public class SettleIntWriteOffHelper {

    /**
     * The accrued interest bill entity; only bills of this entity are written off and
     * un-written-off here.
     */
    private static final String PREINT_ENTITY = "ifm_preintbill_bank";

    /**
     * Stored in writeoffstatus by setWriteOff when nothing is written off; autoWriteOff only picks
     * bills in this status or the partial one.
     */
    private static final String NO_WRITEOFF = "no_writeoff";

    private static final String PART_WRITEOFF = "part_writeoff";

    /**
     * Stored by setWriteOff once the written-off sum reaches or passes the bill's actual interest;
     * bills in this status are left out of later write-offs.
     */
    private static final String ALL_WRITEOFF = "all_writeoff";

    /**
     * 回写结息日：计息对象的上次结息日取其最近一张已审核结息单的结息截止日；
     * 已无已审核结息单时（反审核最后一张）取计息对象当前上次结息日与该单起息日中较早者，
     * 一次反审核多张时即回到其中最早的起息日，与单据顺序无关。
     */
    public static void writeBackIntObjectIntDay(DynamicObject currentIntBill) {
        // Only the interest object's id is read from the passed bill here, and begindate and
        // biztype further down.
        long intObjectId = currentIntBill.getLong("intobject.id");
        DynamicObject intObject = BusinessDataServiceHelper.loadSingle(intObjectId, "ifm_intobject", "lastintdate");
        // An interest object that can no longer be loaded leaves nothing to write back.
        if (intObject == null) {
            return;
        }
        // The bill's new status is already stored, so on audit the bill itself can be the latest
        // audited bill, and on unaudit it is excluded.
        QFilter filter = new QFilter("intobject", "=", intObjectId)
                .and("biztype", "=", currentIntBill.getString("biztype"))
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Descending end date with a limit of one gives the single latest audited bill of this
        // object and business type.
        DynamicObjectCollection lastBills = QueryServiceHelper.query("ifm_currentintbill", "id,enddate",
                filter.toArray(), "enddate desc", 1);
        Date beginDate = currentIntBill.getDate("begindate");
        Date curLastIntDate = intObject.getDate("lastintdate");
        // Example: unauditing bills starting 01-01 and 02-01 with no audited bill left: whichever
        // runs first, the date ends at 01-01. A null current date falls back to the bill's begin
        // date.
        Date lastIntDate = !lastBills.isEmpty() ? lastBills.get(0).getDate("enddate")
                : curLastIntDate != null && curLastIntDate.before(beginDate) ? curLastIntDate : beginDate;
        intObject.set("lastintdate", lastIntDate);
        SaveServiceHelper.update(intObject);
    }

    /**
     * 自动核销：以结息单的实际利息依次核销计息区间内的预提单
     */
    public static void autoWriteOff(DynamicObject currentIntBill) {
        // The bill is read again by id, so the stored interest and period are used rather than the
        // values on the passed object.
        long billId = currentIntBill.getLong("id");
        DynamicObject bill = QueryServiceHelper.queryOne("ifm_currentintbill",
                "intobject,biztype,begindate,enddate,actualinstamt", new QFilter("id", "=", billId).toArray());
        // remain is the interest still to spend; null actual interest spends nothing.
        BigDecimal remain = nvl(bill.getBigDecimal("actualinstamt"));
        // Only audited accrued bills not yet fully written off, with a period fully inside the
        // settlement bill's period, are candidates.
        QFilter filter = new QFilter("intobject", "=", bill.getLong("intobject"))
                .and("biztype", "=", bill.getString("biztype"))
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("writeoffstatus", "in", Arrays.asList(NO_WRITEOFF, PART_WRITEOFF))
                .and("begindate", ">=", bill.getDate("begindate"))
                .and("enddate", "<=", bill.getDate("enddate"));
        // Sorted by begin date ascending, so earlier accrued bills are filled first.
        DynamicObject[] preIntBills = BusinessDataServiceHelper.load(PREINT_ENTITY,
                "actualinstamt,writeoffamt,writeoffstatus,writeoffentry", filter.toArray(), "begindate");
        for (DynamicObject preIntBill : preIntBills) {
            BigDecimal writeOffAmt = nvl(preIntBill.getBigDecimal("writeoffamt"));
            // The amount is the smaller of what is left to spend and what the accrued bill still
            // lacks. Example: remain 100, bill A actual 60 with 20 written off gives 40; then bill
            // B actual 80 with 0 gives min(60, 80) = 60.
            BigDecimal amount = remain.min(nvl(preIntBill.getBigDecimal("actualinstamt")).subtract(writeOffAmt));
            // Skips once remain reaches zero, and skips bills whose written-off sum already meets
            // or passes their interest.
            if (amount.signum() <= 0) {
                continue;
            }
            remain = remain.subtract(amount);
            // The new row records this settlement bill and its amount, which is exactly what
            // autoUnWriteOff later subtracts; it is stored by the update in setWriteOff.
            DynamicObject row = preIntBill.getDynamicObjectCollection("writeoffentry").addNew();
            row.set("e_intbill", billId);
            row.set("e_writeoffamt", amount);
            setWriteOff(preIntBill, writeOffAmt.add(amount));
        }
    }

    /**
     * 自动反核销：撤回该结息单对各预提单的核销
     */
    public static void autoUnWriteOff(DynamicObject currentIntBill) {
        // Nothing else about the settlement bill is needed: the amounts to take back are read from
        // the accrued bills' own rows.
        long billId = currentIntBill.getLong("id");
        // Every accrued bill holding at least one row from this settlement bill is loaded,
        // whatever its status.
        DynamicObject[] preIntBills = BusinessDataServiceHelper.load(PREINT_ENTITY,
                "actualinstamt,writeoffamt,writeoffstatus,writeoffentry",
                new QFilter("writeoffentry.e_intbill", "=", billId).toArray());
        for (DynamicObject preIntBill : preIntBills) {
            BigDecimal writeOffAmt = nvl(preIntBill.getBigDecimal("writeoffamt"));
            DynamicObjectCollection rows = preIntBill.getDynamicObjectCollection("writeoffentry");
            // All rows of this bill are summed, so more than one row per settlement bill is taken
            // back in full. Example: writeoffamt 100 with a row of 40 leaves 60.
            for (DynamicObject row : rows) {
                if (row.getLong("e_intbill") == billId) {
                    writeOffAmt = writeOffAmt.subtract(nvl(row.getBigDecimal("e_writeoffamt")));
                }
            }
            // Rows are removed only after their amounts have been read in the loop above.
            rows.removeIf(row -> row.getLong("e_intbill") == billId);
            setWriteOff(preIntBill, writeOffAmt);
        }
    }

    /**
     * Derives the write-off status from the new sum and stores both with the bill. Example with
     * actual interest 100: 0 gives no_writeoff, 40 part_writeoff, 100 or 120 all_writeoff.
     */
    private static void setWriteOff(DynamicObject preIntBill, BigDecimal writeOffAmt) {
        BigDecimal amount = nvl(preIntBill.getBigDecimal("actualinstamt"));
        // A sum of zero or below is no write-off; an actual interest of zero makes any positive
        // sum a full write-off.
        String status = writeOffAmt.signum() <= 0 ? NO_WRITEOFF
                : writeOffAmt.compareTo(amount) >= 0 ? ALL_WRITEOFF : PART_WRITEOFF;
        preIntBill.set("writeoffamt", writeOffAmt);
        preIntBill.set("writeoffstatus", status);
        SaveServiceHelper.update(preIntBill);
    }

    /**
     * Treats a missing amount as zero so min, subtract and compareTo above never receive null.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
