/*
 * On deal acceptance of a loan application, copies the settle center, deal number and cycle-loan
 * flag onto the ifm_loanbill and marks it accepted. The loan's current version is kept in
 * fcs_changehistory before its guarantee contract entries are replaced by the deal's, and the
 * guarantee use is saved for the new entries. The loan is linked to the deal and business-confirmed;
 * where BizDealHelper allows, a rectrans bill is pushed for it and its bankcheckflag copied back,
 * and the loan is then recorded in the BizDealApplyOutParam carried by param.
 * BizDealCenterUnAuditService reverses these steps.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;
import kd.tmc.ifm.helper.BizDealHelper;

public class LoanApplyBizDealHandler extends AbstractBusinessHandler {

	@Override
	public void doProcess(DynamicObject bizDeal, BusinessHandleParam param) {
		long sourceBillId = bizDeal.getLong("sourcebillid");
		DynamicObject loanBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ifm_loanbill");
		//保存变更前的版本，撤销接单时据此恢复担保合同
		DynamicObject lastVersion = TmcDataServiceHelper.newDynamicObject("fcs_changehistory");
		lastVersion.set("bizid", loanBill.getPkValue());
		lastVersion.set("bizentity", "ifm_loanbill");
		lastVersion.set("billinfo_tag", BillChangeHistoryHelper.serializeBillInfo(loanBill));
		lastVersion.set("createtime", DateUtils.getCurrentTime());
		SaveServiceHelper.save(new DynamicObject[]{lastVersion});

		loanBill.set("settlestatus", "accept");
		loanBill.set("settlecenter", bizDeal.getDynamicObject("creditor").getLong("id"));
		loanBill.set("bizdealno", bizDeal.getString("billno"));
		loanBill.set("iscycleloan", bizDeal.getBoolean("iscycleloan"));
		//担保合同以接单为准
		loanBill.getDynamicObjectCollection("entry_gcontract").clear();
		GuaranteeUseHelper.copyGContractInfo(loanBill, bizDeal);
		SaveServiceHelper.update(loanBill);
		GuaranteeUseHelper.saveGuaranteeUse(new DynamicObject[]{loanBill}, new String[0]);

		//增加借据和资金接单的关联关系
		TmcBotpHelper.saveRelation(bizDeal.getDataEntityType().getName(), bizDeal.getLong("id"),
				"ifm_loanbill", sourceBillId);
		OperateOption option = OperateOption.create();
		option.setVariableValue("comefrom", "bizdealbill");
		TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_loanbill",
				new Object[]{sourceBillId}, option);

		//满足条件的借据，生成一条流水未达账，回写对账标识
		if (BizDealHelper.isCanPush2IfmBill(loanBill)) {
			TmcOperateServiceHelper.execOperate("push2rectransbill", "ifm_loanbill",
					new Object[]{sourceBillId}, OperateOption.create());
			DynamicObject recTransBill = QueryServiceHelper.queryOne("ifm_rectransbill", "bankcheckflag",
					new QFilter("sourcebillid", "=", sourceBillId).toArray());
			if (EmptyUtil.isNoEmpty(recTransBill) && EmptyUtil.isNoEmpty(recTransBill.getString("bankcheckflag"))) {
				DynamicObject loanFlag = BusinessDataServiceHelper.loadSingle(sourceBillId, "ifm_loanbill", "bankcheckflag");
				loanFlag.set("bankcheckflag", recTransBill.getString("bankcheckflag"));
				SaveServiceHelper.update(loanFlag);
				BizDealApplyOutParam outParam = (BizDealApplyOutParam) param.getOutParam();
				outParam.getLoanBillList().add(sourceBillId);
			}
		}
	}

	@Override
	public boolean doFilter(DynamicObject bizBill, BusinessHandleParam param) {
		return InnerLoanAppliTypeEnum.isLoanApply(bizBill.getString("applitype"));
	}

}
