/*
 * Runs when current-interest bills are audited. Before commit, each bill whose biz type counts as
 * current interest first gets its interest day written back to its interest object, and is then
 * written off automatically. Bills whose interest source is an inner account are collected. After
 * the loop, they are pushed and saved in one batch. For those whose org has the fs001 parameter
 * on, receipt-and-payment info is generated asynchronously.
 */
package kd.tmc.ifm.business.opservice.interest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.enums.IntSourceEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;

/**
 * @Description 活期结息单审核后事件
 **/

public class CurrentIntBillAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the fields the audit steps read, such as biztype, intsource and org, so they are
        // loaded on the bills passed to beforeCommit.
        List<String> selector = super.getSelector();
        selector.add("intobject");
        selector.add("settlecenter");
        selector.add("biztype");
        selector.add("actualinstamt");
        selector.add("org");
        selector.add("intsource");
        return selector;
    }

    /**
     * Does nothing; all audit work for these bills runs in beforeCommit.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);

        List<DynamicObject> autoPushBills = new ArrayList<>();
        for (DynamicObject currentIntBill : dataEntities) {
            // Bills of any other biz type are skipped entirely: no write-back, no write-off, no
            // push.
            if (CurrentBizTypeEnum.isCurrentInt(currentIntBill.getString("biztype"))) {
                // 回写结息日
                SettleIntWriteOffHelper.writeBackIntObjectIntDay(currentIntBill);
                // 进行核销
                SettleIntWriteOffHelper.autoWriteOff(currentIntBill);
                // 是否自动推送
                String intSource = currentIntBill.getString("intsource");
                // Only inner-account bills are pushed; a bill of another source is still written
                // back and written off, but never pushed.
                if (IntSourceEnum.isInnerAcct(intSource)) {
                    autoPushBills.add(currentIntBill);
                }
            }
        }

        // 处理自动推送
        if (EmptyUtil.isNoEmpty(autoPushBills)) {
            doAutoPush(autoPushBills);
        }
    }

    // 自动推送
    private void doAutoPush(List<DynamicObject> currentIntBills) {
        // One pushandsave call covers every collected bill rather than one call per bill.
        Object[] ids = currentIntBills.stream().map(DataEntityBase::getPkValue).toArray();
        TmcOperateServiceHelper.execOperate("pushandsave", "ifm_currentintbill", ids, OperateOption.create());

        // 一收一付是启用，需生成一收一付信息
        List<Object> billIds = currentIntBills.stream()
                .filter(this::isPushRecBill)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        // Runs only after the pushandsave call returns; if no bill's org has fs001 on, no async
        // request is sent.
        if (EmptyUtil.isNoEmpty(billIds)) {
            // 异步生成一收一付信息
            IfmConsistencyServiceHelper.asyncPushRecPayInfo(ConsistencySceneEnum.CURRENTINST_AUTOPUSH, billIds);
        }
    }

    private boolean isPushRecBill(DynamicObject currentIntBill) {
        boolean isPush = false;
        // A bill with no org yields false, so it never gets receipt-and-payment info.
        DynamicObject org = currentIntBill.getDynamicObject("org");
        if (EmptyUtil.isNoEmpty(org)) {
            isPush = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.FS.getId(), org.getLong("id"), "fs001");
        }
        return isPush;
    }
}
