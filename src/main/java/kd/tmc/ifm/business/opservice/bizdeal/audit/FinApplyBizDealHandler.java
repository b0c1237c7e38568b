/*
 * On deal acceptance of a financing (credit) application, creates the approved loan contract
 * ifm_loancontractbill from the deal, links it as a target of the deal and fills the deal's
 * contract number and amount. The source cfm_loan_apply is marked accepted. BizDealCenterUnAuditService
 * reverses these steps: it deletes the linked contracts, sets the apply back to handling and clears
 * the deal's contract number and amount.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;

public class FinApplyBizDealHandler extends AbstractBusinessHandler {

	private static final Log logger = LogFactory.getLog(FinApplyBizDealHandler.class);

	/**
	 * 授信申请已受理（撤销接单改回处理中"2"，退单为"5"）
	 */
	private static final String LOANAPPLYSTATUS_ACCEPTED = "3";

	private static final String CONTRACT_ENTITY = "ifm_loancontractbill";

	@Override
	public void doProcess(DynamicObject bizDeal, BusinessHandleParam param) {
		long sourceBillId = bizDeal.getLong("sourcebillid");
		DynamicObject loanApply = BusinessDataServiceHelper.loadSingle(sourceBillId, "cfm_loan_apply");
		//更新授信申请业务状态
		loanApply.set("businessstatus", LOANAPPLYSTATUS_ACCEPTED);
		SaveServiceHelper.update(loanApply);

		//生成批复合同
		DynamicObject contract = TmcDataServiceHelper.newDynamicObject(CONTRACT_ENTITY);
		contract.set("creditor", bizDeal.get("creditor"));
		contract.set("amount", bizDeal.getBigDecimal("amount"));
		contract.set("iscycleloan", bizDeal.getBoolean("iscycleloan"));
		contract.set("sourcebilltype", "cfm_loan_apply");
		contract.set("sourcebillid", sourceBillId);
		contract.set("sourcebillno", bizDeal.getString("sourcebillno"));
		contract.set("billstatus", BillStatusEnum.AUDIT.getValue());
		contract.set("billno", CodeRuleHelper.generateNumber(CONTRACT_ENTITY, contract, null, null));
		//关联担保合同
		GuaranteeUseHelper.copyGContractInfo(contract, bizDeal);
		SaveServiceHelper.save(new DynamicObject[]{contract});
		logger.info("finApply " + bizDeal.getString("billno") + " gen contract:" + contract.getString("billno"));
		//资金接单与批复合同的关联关系
		TmcBotpHelper.saveRelation(bizDeal.getDataEntityType().getName(), bizDeal.getLong("id"),
				CONTRACT_ENTITY, contract.getLong("id"));

		//回写合同编号和金额
		bizDeal.set("contractbillno", contract.getString("billno"));
		bizDeal.set("contractamt", contract.getBigDecimal("amount"));
	}

	@Override
	public boolean doFilter(DynamicObject bizBill, BusinessHandleParam param) {
		return InnerLoanAppliTypeEnum.isFinApply(bizBill.getString("applitype"));
	}

}
