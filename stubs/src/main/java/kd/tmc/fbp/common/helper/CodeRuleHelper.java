/* Stand-in for the outside library's CodeRuleHelper: a new bill number, the entity's name and a fresh sequence. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class CodeRuleHelper {
    private CodeRuleHelper() {
    }

    public static String generateNumber(String entity, DynamicObject bill, Object org, Object option) {
        return entity.toUpperCase() + "-" + DB.genLongId(entity);
    }
}
