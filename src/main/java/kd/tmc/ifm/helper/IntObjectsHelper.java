/*
 * The account ids an interest object is bound to: its multi-select accounts, or else its single
 * account.
 */
package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 计息对象帮助类
 */
public class IntObjectsHelper {

    /**
     * 计息对象选择的账户id：多选账户（intobjects）有值时取其全部账户，否则取单选账户（intobject）。
     */
    public static List<Long> getIntObjectIds(DynamicObject intObject) {
        // The list is mutable and may be empty when no account is bound.
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection intObjs = intObject.getDynamicObjectCollection("intobjects");
        // When the multi-select field has any rows, the single account is ignored even if it is
        // filled.
        if (EmptyUtil.isNoEmpty(intObjs)) {
            for (DynamicObject row : intObjs) {
                long id = row.getLong("fbasedataid.id");
                // Rows without an account (id 0) are skipped, so the list can be shorter than the
                // collection.
                if (id != 0L) {
                    ids.add(id);
                }
            }
        } else {
            // Used only when the multi-select field is empty; an empty single account yields an
            // empty list.
            long id = intObject.getLong("intobject.id");
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }
}
