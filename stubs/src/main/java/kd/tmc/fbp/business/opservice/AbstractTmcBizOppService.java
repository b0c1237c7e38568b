/* Stand-in for the outside library's base of operation services. The host's operation engine calls, in order:
 * beforeProcess, then in a transaction process, the standard part of the operation and beforeCommit; after the
 * commit afterProcess; on an exception inside the transaction handlerException. */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {
    private OperateOption option = OperateOption.create();

    /** Host side: the operation this service runs in. */
    public void initialize(OperateOption option) {
        this.option = option;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    protected Map<String, String> getOperationVariable() {
        return option.getVariables();
    }
}
