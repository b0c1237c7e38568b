/* Stand-in for the outside library's TmcParameterHelper: an application's parameters, read from the host_appparam
 * records {appid, orgid, key, value} of the store (a fixture loads them). A parameter with no record is off. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcParameterHelper {

    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        QFilter filter = new QFilter("appid", "=", appId).and("orgid", "=", orgId).and("key", "=", key);
        DynamicObject param = QueryServiceHelper.queryOne("host_appparam", "value", filter.toArray());
        return param != null && param.getBoolean("value");
    }
}
