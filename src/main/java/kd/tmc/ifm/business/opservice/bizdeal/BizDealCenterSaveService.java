/*
 * Runs when deal bills are submitted to the business center and marks their source bills. Undealt
 * bills with a non-empty applitype are grouped by type, and their distinct source ids are
 * collected. For each type, the source bills are loaded and one type-specific field is set to a
 * type-specific value, both looked up from InnerLoanAppliTypeEnum. For repayment applications, the
 * interest bills linked by repaymentid also get the SUBMIT settle status. Only source bills and
 * interest bills are saved; the deal bills are not changed here.
 */
package kd.tmc.ifm.business.opservice.bizdeal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BizDealStatusEnum;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;
import kd.tmc.ifm.enums.SettleCenterStatusEnum;

/**
 * 上游单据绑定结算中心单据
 * 业务中心提单
 */
public class BizDealCenterSaveService extends AbstractTmcBizOppService{

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("businessstatus");
        selector.add("sourcebillid");
        selector.add("applitype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Example: an undealt repay_apply bill with source 7 appears twice, and an undealt
        // loan_apply bill has source 9. The result is {repay_apply=[7], loan_apply=[9]}, because
        // the set collapses the duplicate.
        Map<String, Set<Long>> sBillIds =  Arrays.stream(dataEntities)
                .filter(v -> BizDealStatusEnum.isUndeal(v.getString("businessstatus")))
                .filter(v -> EmptyUtil.isNoEmpty(v.getString("applitype")))
                .collect(Collectors.groupingBy(v -> v.getString("applitype"),
                        Collectors.mapping(k -> k.getLong("sourcebillid"), Collectors.toSet())));

        if (EmptyUtil.isEmpty(sBillIds)) {
            return;
        }

        for (Map.Entry<String, Set<Long>> billMap : sBillIds.entrySet()) {
            updateBillStatus(billMap.getKey(), billMap.getValue());
        }

    }

    /***
     * 找到对应的上游单据，修改状态
     *
     */
    private  void updateBillStatus(String applyType,Set<Long> billIds){
        String billType = InnerLoanAppliTypeEnum.getBillType(applyType);
        // Types without a mapped bill type are skipped, and so are empty id sets.
        if (EmptyUtil.isEmpty(billType) || EmptyUtil.isEmpty(billIds)){
            return;
        }
        String field = InnerLoanAppliTypeEnum.getField(applyType);
        String fieldVal = InnerLoanAppliTypeEnum.getFieldVal(applyType);

        QFilter qFilter = new QFilter("id","in",billIds);
        // Only the status field is loaded for the source bills.
        DynamicObject[] applyBills = BusinessDataServiceHelper.load(billType,field,qFilter.toArray());
        for (DynamicObject applyBill : applyBills) {
            //更新状态
            if (applyBill.getDataEntityType().getProperties().containsKey(field)){
                applyBill.set(field,fieldVal);
            }
        }

        //还款申请时，关联的结息单也要更新结算状态
        if (InnerLoanAppliTypeEnum.isRepayApply(applyType)){
            DynamicObject[] intBills = BusinessDataServiceHelper.load("cfm_interestbill","settlestatus"
                    ,new QFilter[]{new QFilter("repaymentid","in",billIds)});
            for (DynamicObject intBill : intBills) {
                intBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
            }
            // Interest bills are saved before their repayment source bills.
            SaveServiceHelper.save(intBills);
        }

        SaveServiceHelper.save(applyBills);
    }
}
