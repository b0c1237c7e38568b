/*
 * On deal acceptance of an extension application, copies the settle center and deal number onto
 * the ifm_contractextendbill, marks it accepted and business-confirms it. BizDealCenterUnAuditService
 * reverses this with cancelconfirm and the SUBMIT settle status; no link or pay record is made.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;

public class ExtendApplyBizDealHandler extends AbstractBusinessHandler {

	@Override
	public void doProcess(DynamicObject bizDeal, BusinessHandleParam param) {
		long sourceBillId = bizDeal.getLong("sourcebillid");
		DynamicObject extendBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ifm_contractextendbill");
		extendBill.set("settlestatus", "accept");
		extendBill.set("settlecenter", bizDeal.getDynamicObject("creditor").getLong("id"));
		extendBill.set("bizdealno", bizDeal.getString("billno"));
		SaveServiceHelper.update(extendBill);
		//展期确认
		TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_contractextendbill",
				new Object[]{sourceBillId}, OperateOption.create());
	}

	@Override
	public boolean doFilter(DynamicObject bizBill, BusinessHandleParam param) {
		return InnerLoanAppliTypeEnum.isExtendApply(bizBill.getString("applitype"));
	}

}
