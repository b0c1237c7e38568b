/* Stand-in for the outside library's TmcOperateServiceHelper: runs an operation through the host's engine. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;

public class TmcOperateServiceHelper {
    private TmcOperateServiceHelper() {
    }

    public static OperationResult execOperate(String operateKey, String entity, Object[] ids, OperateOption option) {
        return OperationEngine.execute(entity, operateKey, ids, option);
    }

    public static OperationResult execOperateNoWorkFlow(String operateKey, String entity, Object[] idsOrBills,
                                                        OperateOption option, boolean ignoreWarning) {
        return OperationEngine.execute(entity, operateKey, idsOrBills, option);
    }
}
