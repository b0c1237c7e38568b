/*
 * Checks account acceptance bills of the close business type by running the bank-account close
 * checks against their bank account. validate first gathers every referenced bank account id and
 * loads those accounts in one cached query. Then, for each close bill, it maps the current
 * operation to the matching close operation key and turns every returned message into an error on
 * that bill.
 */
package kd.tmc.ifm.business.validator.accountacceptance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BusinessTypeEnum;
import kd.tmc.fbp.common.helper.BankAcctCloseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 账户受理单提交校验
 */
public class AccountAcceptSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list so that the business type and bank account are loaded on
     * each bill before validate reads them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("businesstype");
        selector.add("accountbank");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Sized to the batch; it stays empty when no bill has a bank account, so the lookups below
        // return null.
        Map<Object, DynamicObject> acctBankMaps = new HashMap<>(dataEntities.length);
        // Only bills with a bank account contribute, and the set removes duplicates, so each
        // account is loaded once.
        Set<Long> acctIds = Arrays.stream(dataEntities)
                .filter(o -> EmptyUtil.isNoEmpty(o.getDataEntity().getDynamicObject("accountbank")))
                .map(o -> o.getDataEntity().getDynamicObject("accountbank").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(acctIds)) {
            // A single batch load for the whole batch, limited to the id, currency and company
            // fields.
            acctBankMaps = TmcDataServiceHelper.loadFromCache("am_accountbank", "id,currency,company", new QFilter("id", "in", acctIds).toArray());
        }
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject data = entity.getDataEntity();
            // Bills of any other business type are not checked here.
            if (BusinessTypeEnum.CLOSE.getValue().equals(data.getString("businesstype"))) {
                DynamicObject accountBank = data.getDynamicObject("accountbank");
                // Replaces the bill's reference with the loaded copy. If the bill has no account,
                // or the account is missing from the map, the bill is skipped.
                accountBank = EmptyUtil.isEmpty(accountBank) ? null : acctBankMaps.get(accountBank.getLong("id"));
                if (!EmptyUtil.isEmpty(accountBank)) {
                    // 将当前操作转换为闭户校验使用的操作：提交对应闭户办理，审核对应闭户复核
                    String operateKey = getOperateKey();
                    // Operation keys other than submit and audit are passed to the close check
                    // unchanged.
                    if ("submit".equals(operateKey)) {
                        operateKey = "handle";
                    } else if ("audit".equals(operateKey)) {
                        operateKey = "closereview";
                    }
                    List<String> errorMsgList = BankAcctCloseHelper.bankAcctCloseCheck(accountBank, operateKey);
                    // A null or empty result means the close check raised nothing for this bill.
                    if (errorMsgList != null && errorMsgList.size() > 0) {
                        for (String errorMsg : errorMsgList) {
                            addErrorMessage(entity, errorMsg);
                        }
                    }
                }
            }
        }
    }

}
