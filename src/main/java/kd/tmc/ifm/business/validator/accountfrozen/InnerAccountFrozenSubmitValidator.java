/*
 * Runs per-bill submit checks on account-freeze bills one entity at a time, querying the database
 * as needed. Each bill gets the state check in checkForSubmit first and then the date check in
 * checkApplyDate, and both may add errors to the same bill. checkForSubmit first blocks a bill if
 * its account already has another open bill. It then applies a rule that depends on the freeze
 * type: account status for an account freeze or thaw, available balance for an amount freeze, and
 * cumulative frozen amount for an amount thaw.
 */
package kd.tmc.ifm.business.validator.accountfrozen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.helper.InnerAccountBalanceHelper;

public class InnerAccountFrozenSubmitValidator extends AbstractTmcBizOppValidator {
    /**
     * Resource project name shared by every error message in this validator.
     */
    private static final String TMC_IFM_BUSINESS = "tmc-ifm-business";

    /**
     * Unlike the save-or-submit validator, this selector includes latestaccountblance and leaves
     * out unthawamt and amtfrozenbill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("frozenenddate");
        selector.add("account");
        selector.add("account.number");
        selector.add("account.acctstatus");
        selector.add("settlecenter");
        selector.add("applydate");
        selector.add("auditdate");
        selector.add("frozentype");
        selector.add("frozenamount");
        selector.add("totalfrozenamount");
        selector.add("frozenstatus");
        selector.add("latestaccountblance");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkForSubmit(dataEntity);
            checkApplyDate(dataEntity);
        }
    }

    /**
     * 验证数据合法性
     *
     * @param extendedDataEntity
     */
    private void checkApplyDate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject accountFrozen = extendedDataEntity.getDataEntity();
        String frozenType = accountFrozen.getString("frozentype");
        // The date rule applies only to account freezes and amount freezes; thaw bills return at
        // once.
        if (!InnerAccountFrozenTypeEnum.isAccountFrozen(frozenType) && !InnerAccountFrozenTypeEnum.isAmountFrozen(frozenType)) {
            return;
        }
        Date frozenEndDate = accountFrozen.getDate("frozenenddate");
        // An empty end date skips the check. An apply date on the same day as the end date passes,
        // because after() is strict.
        if (EmptyUtil.isNoEmpty(frozenEndDate) && accountFrozen.getDate("applydate").after(frozenEndDate)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("“申请日期”要小于等于“冻结结束日”。",
                    "InnerAccountFrozenSubmitValidator_2", TMC_IFM_BUSINESS));
        }
    }

    /**
     * 提交校验
     *
     * @param extendedDataEntity
     */
    private void checkForSubmit(ExtendedDataEntity extendedDataEntity) {
        DynamicObject accountFrozen = extendedDataEntity.getDataEntity();
        BigDecimal frozenAmount = accountFrozen.getBigDecimal("frozenamount");
        BigDecimal totalFrozenAmount = accountFrozen.getBigDecimal("totalfrozenamount");
        DynamicObject innerAccount = accountFrozen.getDynamicObject("account");
        // A bill with no account gets no state errors here.
        if (EmptyUtil.isEmpty(innerAccount)) {
            return;
        }
        // Any other open bill on the same account stops this bill here, so none of the per-type
        // rules below run.
        if (isExistFrozeningBill(accountFrozen)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前所选“内部账户”已有未审核记录，请先审核。",
                    "InnerAccountFrozenSubmitValidator_3", TMC_IFM_BUSINESS));
            return;
        }

        String acctStatus = innerAccount.getString("acctstatus");
        // 冻结类型校验是否超过可冻结金额
        String frozenType = accountFrozen.getString("frozentype");
        InnerAccountFrozenTypeEnum frozenTypeEnum = InnerAccountFrozenTypeEnum.getByValue(frozenType);
        // Dispatches on the enum looked up from frozentype; types not listed fall to default and
        // add no error.
        switch (frozenTypeEnum) {
            case ACCOUNT_FROZEN:
                if (!InnerAcctStatusEnum.isNormal(acctStatus)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("仅账户状态为正常的“内部账户”才能提交账户冻结。",
                            "InnerAccountFrozenSubmitValidator_8", TMC_IFM_BUSINESS));
                }
                break;
            case ACCOUNT_THAW:
                if (!InnerAcctStatusEnum.isFrozen(acctStatus)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("仅账户状态为冻结的“内部账户”才能提交账户解冻。",
                            "InnerAccountFrozenSubmitValidator_9", TMC_IFM_BUSINESS));
                }
                break;
            case AMOUNT_FROZEN:
                // 判断账户余额-已冻结余额是否足够
                if (frozenAmount.compareTo(BigDecimal.ZERO) == 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“金额”。", "InnerAccountFrozenSubmitValidator_6", TMC_IFM_BUSINESS));
                    return;
                }
                // Reads the account's current balance as of now instead of the latestaccountblance
                // field on the bill.
                BigDecimal latestAccountBlance = InnerAccountBalanceHelper.getInnerAcctCurBalance(innerAccount.getLong("id"), new Date());
                // Available amount is the current balance minus the amount already frozen.
                // Example: balance 1000 and totalfrozenamount 300 give 700; a freeze of 800 fails
                // and 700 passes.
                BigDecimal avaiableAmount = latestAccountBlance.subtract(totalFrozenAmount);
                if (frozenAmount.compareTo(avaiableAmount) > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("“金额”必须小于等于所选账户的可冻结余额。",
                            "InnerAccountFrozenSubmitValidator_4", TMC_IFM_BUSINESS));
                }
                break;
            case AMOUNT_THAW:
                // A thaw may release at most the cumulative frozen amount. Example:
                // totalfrozenamount 300 allows a thaw of up to 300.
                if (frozenAmount.compareTo(totalFrozenAmount) > 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("“金额”必须小于等于累计冻结金额。",
                            "InnerAccountFrozenSaveValidator_1", TMC_IFM_BUSINESS));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否已存在状态“保存”“提交”的账户冻结单
     *
     * @param accountFrozen
     * @return
     */
    private boolean isExistFrozeningBill(DynamicObject accountFrozen) {
        // Requires a non-null account; the caller returns early when there is none.
        DynamicObject frozenAccountDo = accountFrozen.getDynamicObject("account");
        String billNo = accountFrozen.getString("billno");
        Long accountId = frozenAccountDo.getLong("id");
        // Matches SAVE or SUBMIT bills on the same account and excludes this bill by billno, so a
        // bill being resubmitted does not block itself.
        QFilter qFilter = new QFilter("account", "=", accountId)
                .and("billstatus", "in", new String[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()})
                .and("billno", "!=", billNo);
        DynamicObjectCollection frozenBills = QueryServiceHelper.query("ifm_accountfrozen",
                "id", new QFilter[]{qFilter});
        return EmptyUtil.isNoEmpty(frozenBills);
    }
}
