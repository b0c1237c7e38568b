/*
 * When a frozen bill is submitted, its status becomes freezing or thawing according to its type.
 * Its total frozen amount is then refreshed from the helper's latest figure for the same inner
 * account. getSelector names the fields this operation loads, and process reads and writes exactly
 * those fields.
 */
package kd.tmc.ifm.business.opservice.accountfrozen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifm.enums.InnerAccountFrozenStatusEnum;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.helper.InnerAcctFrozenHelper;

/**
 * 提交更新单据状态为冻结中或解冻中
 */
public class InnerAccountFrozenSubmitService extends AbstractTmcBizOppService{

    public InnerAccountFrozenSubmitService() {
    }

    /**
     * Lists every field that process reads or writes, including the account reference needed for
     * its id and the apply date used as the cut-off.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("frozenenddate");
        selector.add("account");
        selector.add("settlecenter");
        selector.add("applydate");
        selector.add("auditdate");
        selector.add("frozentype");
        selector.add("frozenamount");
        selector.add("totalfrozenamount");
        selector.add("frozenstatus");
        return selector;
    }

    /**
     * Both freeze types become freezing and both thaw types become thawing; any other type leaves
     * the status as it was.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            String frozenType = dataEntity.getString("frozentype");
            InnerAccountFrozenTypeEnum frozenTypeEnum = InnerAccountFrozenTypeEnum.getByValue(frozenType);
            switch (frozenTypeEnum) {
                case ACCOUNT_FROZEN:
                case AMOUNT_FROZEN:
                    dataEntity.set("frozenstatus", InnerAccountFrozenStatusEnum.FREEZING.getValue());
                    break;
                case ACCOUNT_THAW:
                case AMOUNT_THAW:
                    dataEntity.set("frozenstatus", InnerAccountFrozenStatusEnum.THAWING.getValue());
                    break;
            }
            // 获取总冻结金额,并设置到单据
            setTotalFronzenAmount(dataEntity);
        }
    }

    /**
     * Overwrites totalfrozenamount with the helper's latest total for this inner account, looked
     * up by the account id as of the bill's apply date; the bill's own amount is not added here.
     */
    private void setTotalFronzenAmount(DynamicObject dataEntity) {
        DynamicObject innerAccount = dataEntity.getDynamicObject("account");
        // 业务日期(申请日期)之前的最新一笔单据的总冻结余额
        BigDecimal totalFrozenAmt = InnerAcctFrozenHelper.getLastestTotalFrozenAmountByInnerAcctId(innerAccount.getLong("id"), dataEntity.getDate("applydate"));
        dataEntity.set("totalfrozenamount", totalFrozenAmt);
    }
}
