/*
 * Pay-back of deduction bills: the rows named (or all rows) get the returned message and go back to
 * unpaid, and so does the bill.
 */
package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.bean.DeductionPayBean;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransSourceTypeEnum;

/**
 * 扣款单付款帮助类
 */
public class DeductionPayHelper {

    /**
     * 付款退回：扣款单对应分录（无分录id时全部分录）记录退回信息并恢复为未付款
     */
    public static void payBack(List<DeductionPayBean> deductionPayBeans) {
        // Beans without a bill id are dropped; the rest are grouped by bill so each deduction bill
        // is loaded only once.
        Map<Long, List<DeductionPayBean>> billToBeans = deductionPayBeans.stream()
                .filter(bean -> EmptyUtil.isNoEmpty(bean.getBillId()))
                .collect(Collectors.groupingBy(DeductionPayBean::getBillId));
        if (billToBeans.isEmpty()) {
            return;
        }
        // Only paystatus and the rows are loaded, for the bills whose ids are the map keys.
        DynamicObject[] deductions = BusinessDataServiceHelper.load(TransSourceTypeEnum.IFM_DEDUCTION.getValue(), "paystatus,entryentity",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(billToBeans.keySet()))});
        for (DynamicObject deduction : deductions) {
            // Every loaded bill was selected by a map key, so this lookup finds its beans.
            for (DeductionPayBean bean : billToBeans.get(deduction.getLong("id"))) {
                for (DynamicObject entry : deduction.getDynamicObjectCollection("entryentity")) {
                    // A bean with no row id matches every row; a bean with row id 7 updates only
                    // row 7. When two beans of one bill match the same row, the later bean's
                    // message is the one kept.
                    if (EmptyUtil.isEmpty(bean.getEntryRowId()) || bean.getEntryRowId() == entry.getLong("id")) {
                        entry.set("e_paystatus", TransBillPaidStatusEnum.UNPAID.getValue());
                        entry.set("e_returnmsg", bean.getReturnMessage());
                    }
                }
            }
            // The bill header returns to unpaid even when only some of its rows were named.
            deduction.set("paystatus", TransBillPaidStatusEnum.UNPAID.getValue());
        }
        // All bills are saved in one call after every row has been set.
        SaveServiceHelper.save(deductions);
    }
}
