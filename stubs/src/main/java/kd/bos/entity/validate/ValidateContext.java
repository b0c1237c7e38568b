/* Stand-in for the host platform's context of a validation run. */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;

public class ValidateContext {
    private final OperateOption option;

    public ValidateContext(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }
}
