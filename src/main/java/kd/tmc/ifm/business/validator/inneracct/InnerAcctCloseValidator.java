/*
 * Checks inner accounts before they are closed, one record at a time. getSelector adds the status
 * field so validate can read it. validate rejects any account whose status is not normal and
 * requires a linked bank account. For the pre-close and close operations it also applies the bank
 * account close rules and adds each returned message as an error.
 */
package kd.tmc.ifm.business.validator.inneracct;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.BankAcctCloseHelper;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.resource.IfmBizResource;

/**
 * description: 内部账户销户校验器
 * 限制条件：
 *      1.账户必须为正常状态才能销户。
 *      2.内部账户必须关联银行账户，预销户或销户时按银行账户的销户规则校验。
 *
 */
public class InnerAcctCloseValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds acctstatus to the loaded fields so that the status check in validate has a value to
        // read.
        List<String> selector = super.getSelector();
        selector.add("acctstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        IfmBizResource ifmBizResource = new IfmBizResource();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject innerAcct = data.getDataEntity();
            if (!InnerAcctStatusEnum.isNormal(innerAcct.getString("acctstatus"))) {
                this.addErrorMessage(data, ResManager.loadKDString("只有正常状态的账户可以销户。", "InnerAcctPreCloseValidator_1", "tmc-ifm-business"));
            } else {
                // Looks up the bank account whose inneracct points at this inner account; when
                // none matches the result is null and is reported as a missing bank account.
                DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle("am_accountbank", "id,currency,company", new QFilter("inneracct.id", "=", innerAcct.getLong("id")).toArray());
                if (bankAcct == null) {
                    this.addErrorMessage(data, ifmBizResource.checkBankAcctNull());
                } else {
                    String operateKey = this.getOperateKey();
                    // Any other operation key stops after the bank account existence check, so
                    // only pre-close and close get the bank account close rules.
                    if ("preclose".equals(operateKey) || "closeacc".equals(operateKey)) {
                        List<String> errorMsgList = BankAcctCloseHelper.bankAcctCloseCheck(bankAcct,"");
                        if (errorMsgList != null && errorMsgList.size() > 0) {
                            for (String errorMsg : errorMsgList) {
                                this.addErrorMessage(data, errorMsg);
                            }
                        }
                    }
                }
            }
        }
    }
}
