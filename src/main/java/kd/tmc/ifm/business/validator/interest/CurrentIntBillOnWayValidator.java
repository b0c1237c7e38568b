/*
 * Checks current-interest and pre-interest bills for other bills of the same interest object and
 * business type that are still in process or whose interest period overlaps. validate reads each
 * bill's dates, type and object and passes them to preIntValidate. It then turns each returned
 * pair into a message: error level when the left side is "error", warning otherwise. Saves started
 * by a red write-off skip the whole check, and automatic red write-off skips only the period
 * overlap check.
 */
package kd.tmc.ifm.business.validator.interest;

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
 * description: 计息单在途校验器
 */
public class CurrentIntBillOnWayValidator extends AbstractTmcBizOppValidator {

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
        //红字冲销操作发起的保存无需校验
        if(getOption().getVariables().containsKey("redwriteoffop")){
            return;
        }
        // Only the exact string "true" turns this on; a missing value or any other string leaves
        // it off.
        boolean autoRedWriteOff = "true".equals(getOption().getVariables().get("autoredwriteoff"));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject currentIntBill = dataEntity.getDataEntity();
            Date begindate = currentIntBill.getDate("begindate");
            Date enddate = currentIntBill.getDate("enddate");
            String biztype = currentIntBill.getString("biztype");

            if (!CurrentBizTypeEnum.isCurrentInt(biztype) && !CurrentBizTypeEnum.isPreInt(biztype)) {
                continue;
            }
            // intobject must be set here, because its id scopes both queries in preIntValidate.
            long intobjectId = currentIntBill.getDynamicObject("intobject").getLong("id");
            //当前计息单主键
            long currentintpk = currentIntBill.getLong("id");
            //校验常规计息单
            List<Pair<String, String>> result = preIntValidate(begindate,enddate,
                    intobjectId,currentintpk,biztype, autoRedWriteOff);

            for(Pair<String, String> p : result){
                this.addMessage(dataEntity, p.getRight(), "error".equals(p.getLeft()) ? ErrorLevel.Error : ErrorLevel.Warning);
            }
        }
    }


    /**
     * Returns pairs of level and message. The caller compares the left value only with "error", so
     * the in-process pair becomes a warning and the overlap pair an error. Both checks exclude the
     * current bill by id and match the same interest object and business type.
     */
    public List<Pair<String, String>> preIntValidate(Date startinstdate, Date endinstdate, Long intobjectId, Long currentintpk, String biztype, boolean autoRedWriteOff) {
        List<Pair<String, String>> results = new ArrayList<>();

        //1. 是否存在未审核的单据(不包括当前单据)
        QFilter onwayStatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        onwayStatusFilter.and(new QFilter("intobject", "=", intobjectId));
        onwayStatusFilter.and(new QFilter("id", "!=", currentintpk));
        onwayStatusFilter.and(new QFilter("biztype", "=", biztype));

        DynamicObjectCollection submitInterestBills = QueryServiceHelper.query("ifm_currentintbill", "billstatus", new QFilter[]{onwayStatusFilter});

        if (submitInterestBills.size() >= 1) {
            results.add(Pair.of("warm", ResManager.loadKDString(
                    "当前计息对象存在流程中的利息记录，请先处理。",
                    "CurrentIntBillOnWayValidator_0", "tmc-ifm-business")));
        }


        //起息日期为空或自动红冲时，不校验计息日期区间的变化
        if (EmptyUtil.isNoEmpty(startinstdate) && !autoRedWriteOff) {
            //2. 是否存在计息区间与当前单据重叠且未完全冲销的单据
            QFilter idFilter = new QFilter("id", "!=", currentintpk);

            QFilter qfilter = new QFilter("intobject", "=", intobjectId);

            // Only bills not written off or partly written off are considered; fully written-off
            // bills never block.
            qfilter.and(new QFilter("writeoffstatus", "in", Arrays.asList("no_writeoff", "part_writeoff")));

            qfilter.and(new QFilter("biztype", "=", biztype));

            // Matches bills that span the start date, begin on it, or begin after it but no later
            // than the end date. For a bill running from the 10th to the 20th, bills running 1st
            // to 15th, starting on the 10th, or starting on the 18th all match. A bill running 1st
            // to 10th does not match, because its end is not after the start.
            QFilter dateQFilter = new QFilter("begindate", "<", startinstdate)
                    .and("enddate", ">", startinstdate)
                    .or(new QFilter("begindate", "=", startinstdate))
                    .or(new QFilter("begindate", ">", startinstdate)
                            .and("begindate", "<=", endinstdate));

            DynamicObjectCollection preintBills = QueryServiceHelper.query("ifm_currentintbill", "enddate", new QFilter[]{idFilter, qfilter, dateQFilter}, "enddate desc");
            if (EmptyUtil.isNoEmpty(preintBills.size())) {

                results.add(Pair.of("error", ResManager.loadKDString(
                        "结息单起息日发生了变化，请在单据页面确认后提交。",
                        "CurrentIntBillOnWayValidator_1", "tmc-ifm-business")));
            }
        }
        return results;
    }
}
