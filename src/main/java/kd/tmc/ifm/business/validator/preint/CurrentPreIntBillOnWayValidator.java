/*
 * Checks current-interest and preint bills against other bills for the same interest object and
 * business type. It reports a warning when other records for that object are still unaudited, and
 * an error when a preint bill with an open write-off overlaps the new start date. validate reads
 * two option variables that can skip all checks or only the date check. It then passes each bill
 * to preIntValidate, which returns severity/message pairs that validate turns into messages.
 */
package kd.tmc.ifm.business.validator.preint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 活期计息单/预提单在途校验器
 */
public class CurrentPreIntBillOnWayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("begindate");
        selector.add("enddate");
        selector.add("intobject");
        selector.add("biztype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // When the redwriteoffop variable is present, no bill in the batch is checked at all.
        if (getOption().getVariables().containsKey("redwriteoffop")) {
            return ;
        }
        // Only the exact string "true" enables auto red write-off; any other value or no value
        // leaves the overlap check active.
        boolean autoRedWriteOff = "true".equals(getOption().getVariables().get("autoredwriteoff"));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject currentIntBill = dataEntity.getDataEntity();
            Date begindate = currentIntBill.getDate("begindate");
            Date enddate = currentIntBill.getDate("enddate");
            String biztype = currentIntBill.getString("biztype");
            // A bill whose type is neither current interest nor preint is skipped.
            if (CurrentBizTypeEnum.isCurrentInt(biztype) || CurrentBizTypeEnum.isPreInt(biztype)) {
                long intobjectId = currentIntBill.getDynamicObject("intobject").getLong("id");
                long currentintpk = currentIntBill.getLong("id");
                List<Pair<String, String>> result = preIntValidate(begindate, enddate, intobjectId, currentintpk, biztype, autoRedWriteOff);
                for (Pair<String, String> p : result) {
                    // Only a left value of "error" gives ErrorLevel.Error; any other value,
                    // including the "warm" used for the in-progress notice, becomes a warning.
                    addMessage(dataEntity, p.getRight(), "error".equals(p.getLeft()) ? ErrorLevel.Error : ErrorLevel.Warning);
                }
            } else {
                continue;
            }
        }
    }

    /**
     * Returns a list of (severity, message) pairs rather than adding messages itself, so validate
     * decides how each pair is reported.
     */
    public List<Pair<String, String>> preIntValidate(Date startinstdate, Date endinstdate, Long intobjectId, Long currentintpk, String biztype, boolean autoRedWriteOff) {
        List<Pair<String, String>> results = new ArrayList<>();
        // Finds current interest bills for the same object and business type that are not audited,
        // leaving out the bill being checked.
        QFilter onwayStatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        onwayStatusFilter.and(new QFilter("intobject", "=", intobjectId));
        onwayStatusFilter.and(new QFilter("id", "!=", currentintpk));
        onwayStatusFilter.and(new QFilter("biztype", "=", biztype));
        DynamicObjectCollection submitInterestBills = QueryServiceHelper.query("ifm_currentintbill", "billstatus",new QFilter[]{onwayStatusFilter});
        if (submitInterestBills.size() >= 1) {
            results.add(Pair.of("warm", ResManager.loadKDString("当前计息对象存在流程中的利息记录，请先处理。", "CurrentPreIntBillOnWayValidator_0", "tmc-ifm-business")));
        }
        // Without a start date the overlap check is skipped, and only the in-progress warning can
        // be produced.
        if (EmptyUtil.isNoEmpty(startinstdate)) {
            //无红冲动作，才做校验
            if (!autoRedWriteOff) {
                QFilter idFilter = new QFilter("id", "!=", currentintpk);
                QFilter qfilter = new QFilter("intobject", "=", intobjectId);
                qfilter.and(new QFilter("writeoffstatus", "in", Arrays.asList("no_writeoff", "part_writeoff")));
                qfilter.and(new QFilter("biztype", "=", biztype));
                // Matches preint bills that straddle the start date, begin on it, or begin after
                // it but no later than the end date. For a bill running 1 Mar to 31 Mar, preint
                // bills of 15 Feb–10 Mar, 1 Mar–15 Mar and 20 Mar–20 Apr match, while one starting
                // 5 Apr does not.
                QFilter dateQFilter = new QFilter("begindate", "<", startinstdate).and("enddate", ">", startinstdate).or(new QFilter("begindate", "=", startinstdate)).or(new QFilter("begindate", ">", startinstdate).and("begindate", "<=", endinstdate));
                // Only whether any preint bill matches is used; the enddate column and its
                // ordering do not change the result.
                DynamicObjectCollection preintBills = QueryServiceHelper.query("ifm_preintbill_bank", "enddate", new QFilter[]{idFilter, qfilter, dateQFilter}, "enddate desc");
                if (EmptyUtil.isNoEmpty(preintBills.size())) {
                    results.add(Pair.of("error", ResManager.loadKDString("预提单起息日发生了变化，请在单据页面确认后提交。", "CurrentPreIntBillOnWayValidator_1", "tmc-ifm-business")));
                }
            }
        }
        return results;
    }
}
