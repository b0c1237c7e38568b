/* Stand-in for the outside library's base of validators. The host's operation engine sets the operation, then
 * calls validate on the bills; a bill with an error message drops out of the operation, warnings are reported. */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private final List<OperationResult.Info> messages = new ArrayList<>();

    /** Host side: the operation this validator runs in. */
    public void initialize(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    /** Host side: the messages given so far. */
    public List<OperationResult.Info> getMessages() {
        return messages;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return new ValidateContext(option);
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new OperationResult.Info(dataEntity.getDataEntity().getPkValue(), level, message));
    }
}
