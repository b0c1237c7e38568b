/* Stand-in for the outside library's GuaranteeUseHelper (the guarantee application's record of which bills use
 * which guarantee contracts): a plain working replacement over the host store, called members only.
 * A bill's guarantee contracts are its entry_gcontract rows (gcontract, gratio, gamount, gexchrate, gcomment);
 * each saved use is one gm_guaranteeuse record {gcontract, bizentity, bizbillid, gamount}; a guarantee contract
 * (gm_guaranteecontract) keeps in usedamount the sum of its uses. */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GuaranteeUseHelper {
    private static final String USE = "gm_guaranteeuse";
    private static final String GCONTRACT = "gm_guaranteecontract";
    private static final String ENTRY = "entry_gcontract";
    private static final String[] ENTRY_FIELDS = {"gcontract", "gratio", "gamount", "gexchrate", "gcomment"};

    private GuaranteeUseHelper() {
    }

    /** The guarantee contracts used by the bills that the bills' field refers to. */
    public static Set<Long> collectGuaranteeContractIds(DynamicObject[] bills, String field) {
        Set<Long> bizBillIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            bizBillIds.add(bill.getLong(field + ".id"));
        }
        return usedContracts(bizBillIds);
    }

    /** Recomputes each guarantee contract's used amount from the uses recorded now. */
    public static void updateGuaranteeContractByIds(Set<Long> gContractIds) {
        for (Long gContractId : gContractIds) {
            DynamicObject gContract = BusinessDataServiceHelper.loadSingle(gContractId, GCONTRACT);
            if (gContract == null) {
                continue;
            }
            BigDecimal used = BigDecimal.ZERO;
            for (DynamicObject use : QueryServiceHelper.query(USE, "gamount",
                    new QFilter[]{new QFilter("gcontract", "=", gContractId)})) {
                BigDecimal amount = use.getBigDecimal("gamount");
                used = amount == null ? used : used.add(amount);
            }
            gContract.set("usedamount", used);
            SaveServiceHelper.update(gContract);
        }
    }

    /** Drops the uses of the bills and frees the guarantee contracts they used. */
    public static void cancelGuaranteeUse(List<Long> bizBillIds) {
        Set<Long> gContractIds = usedContracts(new HashSet<>(bizBillIds));
        DeleteServiceHelper.delete(USE, new QFilter[]{new QFilter("bizbillid", "in", bizBillIds)});
        updateGuaranteeContractByIds(gContractIds);
    }

    /** Appends the source's guarantee contract rows to the target's. */
    public static void copyGContractInfo(DynamicObject target, DynamicObject source) {
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(ENTRY);
        for (DynamicObject sourceRow : source.getDynamicObjectCollection(ENTRY)) {
            DynamicObject row = targetRows.addNew();
            for (String field : ENTRY_FIELDS) {
                row.set(field, sourceRow.get(field));
            }
        }
    }

    /** Records the bills' uses as their guarantee contract rows stand, replacing the uses saved before. */
    public static void saveGuaranteeUse(DynamicObject[] bills, String[] otherParams) {
        Set<Long> bizBillIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            bizBillIds.add(bill.getLong("id"));
        }
        Set<Long> gContractIds = usedContracts(bizBillIds);
        DeleteServiceHelper.delete(USE, new QFilter[]{new QFilter("bizbillid", "in", bizBillIds)});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                DynamicObject use = new DynamicObject(USE);
                use.set("gcontract", row.getLong("gcontract.id"));
                use.set("bizentity", bill.getDataEntityType().getName());
                use.set("bizbillid", bill.getLong("id"));
                use.set("gamount", row.getBigDecimal("gamount"));
                SaveServiceHelper.save(new DynamicObject[]{use});
                gContractIds.add(row.getLong("gcontract.id"));
            }
        }
        updateGuaranteeContractByIds(gContractIds);
    }

    private static Set<Long> usedContracts(Set<Long> bizBillIds) {
        Set<Long> gContractIds = new HashSet<>();
        for (DynamicObject use : QueryServiceHelper.query(USE, "gcontract",
                new QFilter[]{new QFilter("bizbillid", "in", bizBillIds)})) {
            gContractIds.add(use.getLong("gcontract"));
        }
        return gContractIds;
    }
}
