/* Stand-in for the outside library's VoucherHelper: the voucher white list, kept in the store as fbp_voucherwhitelist
 * records {billtype, opkey, billid, orgid}, one per bill (added, or removed when isAdd is false). */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VoucherHelper {

    public static void voucherWhiteListOpe(String entity, String opKey, List<Long> billIds, Map<Long, Long> billToOrg, boolean isAdd) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("fbp_voucherwhitelist", new QFilter[]{new QFilter("billtype", "=", entity),
                new QFilter("opkey", "=", opKey), new QFilter("billid", "in", billIds)});
        if (!isAdd) {
            return;
        }
        for (Long billId : billIds) {
            DynamicObject row = TmcDataServiceHelper.newDynamicObject("fbp_voucherwhitelist");
            row.set("billtype", entity);
            row.set("opkey", opKey);
            row.set("billid", billId);
            row.set("orgid", billToOrg.get(billId));
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
