/*
 * On deal acceptance of an interest application, copies the settle center, deal number and
 * cycle-loan flag onto the ifm_interestbill and marks it accepted, pushes its inner settlement pay
 * bill and links it to the deal. A bill given a bankcheckflag is recorded in the
 * BizDealApplyOutParam carried by param. businessconfirm on the interest bill runs last.
 * BizDealCenterUnAuditService reverses these steps.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;
import kd.tmc.ifm.helper.BizDealHelper;

public class IntApplyBizDealHandler extends AbstractBusinessHandler {

	private static final Log logger = LogFactory.getLog(IntApplyBizDealHandler.class);

	@Override
	public void doProcess(DynamicObject bizDeal, BusinessHandleParam param) {
		long sourceBillId = bizDeal.getLong("sourcebillid");
		DynamicObject intBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ifm_interestbill");
		intBill.set("settlestatus", "accept");
		intBill.set("settlecenter", bizDeal.getDynamicObject("creditor").getLong("id"));
		intBill.set("bizdealno", bizDeal.getString("billno"));
		intBill.set("iscycleloan", bizDeal.getBoolean("iscycleloan"));
		SaveServiceHelper.update(intBill);

		//生成内部结算代付单
		String billno = intBill.getString("billno");
		logger.info("int begin pushInnerSettlePayBill:" + billno);
		BizDealHelper.pushInnerSettlePayBill(intBill);
		logger.info("int end pushInnerSettlePayBill:" + billno);
		String bankCheckFlag = intBill.getString("bankcheckflag");
		if (EmptyUtil.isNoEmpty(bankCheckFlag)) {
			BizDealApplyOutParam outParam = (BizDealApplyOutParam) param.getOutParam();
			outParam.getPayBankCheckFlags().add(bankCheckFlag);
			outParam.getIntBillList().add(intBill.getLong("id"));
		}
		//增加计息单和资金接单的关联关系
		TmcBotpHelper.saveRelation(bizDeal.getDataEntityType().getName(), bizDeal.getLong("id"),
				"ifm_interestbill", sourceBillId);
		//计息单确认
		TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_interestbill",
				new Object[]{sourceBillId}, OperateOption.create());
	}

	@Override
	public boolean doFilter(DynamicObject bizBill, BusinessHandleParam param) {
		return InnerLoanAppliTypeEnum.isIntApply(bizBill.getString("applitype"));
	}

}
