/* Stand-in for the host platform's BusinessDataServiceHelper: loads bills from the in-memory store as copies
 * (whole records; the named fields are declared as the loaded properties). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityType;
import kd.bos.host.HostStore;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return HostStore.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return selected(HostStore.get(entity, pk), fields);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] bills = load(entity, fields, filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> bills = Query.records(entity, filters, orderBy);
        bills.forEach(bill -> selected(bill, fields));
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, EntityType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = HostStore.get(type.getName(), pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    private static DynamicObject selected(DynamicObject bill, String fields) {
        if (bill != null) {
            bill.getDataEntityType().select(fields);
        }
        return bill;
    }
}
