/*
 * A localized message of the inner-account validators: the inner account has no bank account.
 */
package kd.tmc.ifm.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 内部金融业务提示信息
 */
public class IfmBizResource {

    public String checkBankAcctNull() {
        return ResManager.loadKDString("内部账户未关联银行账户。", "IfmBizResource_0", "tmc-ifm-business");
    }
}
