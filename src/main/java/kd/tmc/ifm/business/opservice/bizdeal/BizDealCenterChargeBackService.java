/*
 * Returns business-deal bills to their source applications. Each bill is set to status "D", and
 * financing bills also lose their contract number. The source bill is loaded by sourcebillid and
 * gets status fields and the return opinion according to applitype. The push link between the
 * source bill and the deal bill is then deleted. Deal bills are updated and source bills are saved
 * in two batch calls after the loop. A repayment's linked interest bill is the only record saved
 * inside the loop. Two lookup methods map each application type to the source entity and to the
 * columns loaded from it.
 */
package kd.tmc.ifm.business.opservice.bizdeal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;

/**
 * 业务中心退单
 **/
public class BizDealCenterChargeBackService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("businessstatus");
        selector.add("applitype");
        selector.add("sourcebillno");
        selector.add("sourcebillid");
        selector.add("iscallint");
        selector.add("creditor");
        selector.add("contractbillno");
        selector.add("contractamt");
        selector.add("amount");
        selector.add("iscycleloan");
        selector.add("repayaccount");
        selector.add("accountbank");
        selector.add("actinterest");
        selector.add("dealopinion");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // currlist collects the deal bills to update, and upStreamlist collects the loaded source
        // bills to save. Both are sized to the input.
        List<DynamicObject> currlist = new ArrayList<>(dataEntities.length);
        List<DynamicObject> upStreamlist = new ArrayList<>(dataEntities.length);
        for (DynamicObject billDyn : dataEntities) {
            String appliType = billDyn.getString("applitype");
            //当前单据的反写
            dealCurrentBill(billDyn,appliType);
            //处理上游单据的关联关系
            dealUpStreamBill(billDyn,appliType,upStreamlist);
            //删除下推记录
            TmcBotpHelper.deleteRation("ifm_bizdealbill",billDyn.getLong("sourcebillid"),billDyn.getLong("id"));
            currlist.add(billDyn);
        }
        // Both writes happen once, after every bill has been handled.
        SaveServiceHelper.update(currlist.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(upStreamlist.toArray(new DynamicObject[0]));
    }

    /***
     * 当前单据反写
     *
     */
    private void dealCurrentBill(DynamicObject billDyn, String appliType) {
        //先修改状态
        billDyn.set("businessstatus", "D");
        //处理业务关系
        if (InnerLoanAppliTypeEnum.fin_apply.getValue().equals(appliType)) {
            //清空合同字段
            billDyn.set("contractbillno", null);
        }
    }

    /***
     * 处理上游单据的反写
     *
     */
    private void dealUpStreamBill(DynamicObject billDyn, String appliType, List<DynamicObject> upStreamlist) {
        long srcBillId = billDyn.getLong("sourcebillid");
        QFilter qFilter = new QFilter("id", "=", srcBillId);
        // Only the columns chosen for this type are loaded, so every field set below must appear
        // in that column list. For example, "loan_apply" loads cfm_loanbill with
        // settlestatus,drawtype,bitbackinfo, and the else branch then sets settlestatus to
        // "bitback" and writes bitbackinfo.
        DynamicObject resultDyn = BusinessDataServiceHelper.loadSingle(getEntityNameFromAppliType(appliType), getUpdateColumnFromAppliType(appliType), qFilter.toArray());
        if (InnerLoanAppliTypeEnum.fin_apply.getValue().equals(appliType)) {
            //修改融资申请业务状态
            resultDyn.set("businessstatus", "5");
            //写入退单意见
            resultDyn.set("bitbackinfo", billDyn.getString("dealopinion"));
        } else if (InnerLoanAppliTypeEnum.contract_change_apply.getValue().equals(appliType)) {
            //退单后，需要修改对应的业务状态、合同确认状态
            resultDyn.set("confirmstatus", "yetreturn");
            // Contract changes get bizstatus "3" and billstatus reset to the SAVE value. No return
            // opinion is written, because bitbackinfo is not in their column list.
            resultDyn.set("bizstatus", "3");
            resultDyn.set("billstatus", BillStatusEnum.SAVE.getValue());
        }  else if (InnerLoanAppliTypeEnum.loan_change_apply.getValue().equals(appliType)) {
            // The four fields set here match the loan-change column list exactly.
            resultDyn.set("bizstatus", "5");
            resultDyn.set("settlestatus", "bitback");
            resultDyn.set("confirmstatus", "yetreturn");
            resultDyn.set("bitbackinfo", billDyn.getString("dealopinion"));
        }else {
            // This branch handles every other type: loan_apply, repay_apply, int_apply,
            // extend_apply and any unmapped value.
            resultDyn.set("settlestatus", "bitback");
            resultDyn.set("bitbackinfo", billDyn.getString("dealopinion"));
            if (InnerLoanAppliTypeEnum.repay_apply.getValue().equals(appliType)) {
                // 还款申请退单时，关联的结息单同步退单
                DynamicObject intBill = BusinessDataServiceHelper.loadSingle("cfm_interestbill",getUpdateColumnFromAppliType(appliType), new QFilter[]{new QFilter("repaymentid","=",srcBillId)});
                if (intBill != null){
                    intBill.set("settlestatus", "bitback");
                    intBill.set("bitbackinfo", billDyn.getString("dealopinion"));
                    SaveServiceHelper.save(new DynamicObject[]{intBill});
                }
            } else if (InnerLoanAppliTypeEnum.extend_apply.getValue().equals(appliType)) {
                //展期申请确认状态改为已退回
                resultDyn.set("confirmstatus", "yetreturn");
            }
        }
        // The source bill is queued for saving whichever branch ran.
        upStreamlist.add(resultDyn);
    }

    /**
     * 根据申请类型获取实体名称
     */
    private String getEntityNameFromAppliType(String appliType){
        // Any type not listed here yields the empty string.
        String entityName = "";
        switch (appliType){
            case "fin_apply" : entityName = "cfm_loan_apply";break;
            case "loan_apply" : entityName = "cfm_loanbill";break;
            case "repay_apply" : entityName = "cfm_repaymentbill";break;
            case "int_apply" : entityName = "cfm_interestbill";break;
            case "extend_apply" : entityName = "ifm_contractextendbill";break;
            case "contract_change_apply" : entityName = "cfm_contract_apply";break;
            case "loan_change_apply" : entityName = "cfm_apply_loanbill";break;
            default:break;
        }
        return entityName;
    }

    /**
     * These column lists mirror the fields dealUpStreamBill sets for each type. repay_apply,
     * int_apply and unknown types fall to "settlestatus,bitbackinfo".
     */
    private String getUpdateColumnFromAppliType(String appliType){
        String updateColumnStr = "";
        if ("fin_apply".equals(appliType)) {
            updateColumnStr = "businessstatus,bitbackinfo";
        } else if ("loan_apply".equals(appliType)) {
            updateColumnStr = "settlestatus,drawtype,bitbackinfo";
        } else if ("contract_change_apply".equals(appliType)) {
            updateColumnStr = "confirmstatus,bizstatus,billstatus";
        } else if ("extend_apply".equals(appliType)) {
            updateColumnStr = "settlestatus,confirmstatus,bitbackinfo";
        } else if ("loan_change_apply".equals(appliType)) {
            updateColumnStr = "settlestatus,confirmstatus,bizstatus,bitbackinfo";
        }else {
            updateColumnStr = "settlestatus,bitbackinfo";
        }
        return updateColumnStr;
    }
}
