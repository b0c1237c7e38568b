/*
 * On deal acceptance of a loan bill change application, marks the cfm_apply_loanbill accepted and
 * confirmed, saves it, then has the cfm LoanBillApplyService write the change back to the loan
 * bill. BizDealCenterUnAuditService sets the apply back to submitted and calls the same service.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;

public class LoanBillChangeApplyBizDealHandler extends AbstractBusinessHandler {

	@Override
	public void doProcess(DynamicObject bizBill, BusinessHandleParam param) {
		Long sourceBillId = bizBill.getLong("sourcebillid");
		DynamicObject applyBill = TmcDataServiceHelper.loadSingle(sourceBillId, "cfm_apply_loanbill");
		//更新状态（撤销接单改回"2"/submit/waitconfirm，退单为"5"/bitback/yetreturn）
		applyBill.set("bizstatus", "3");
		applyBill.set("settlestatus", "accept");
		applyBill.set("confirmstatus", "yetconfirm");
		SaveServiceHelper.update(applyBill);
		// The apply is nested in an Object[] so the service gets a single DynamicObject[]
		// parameter.
		DispatchServiceHelper.invokeBizService("tmc", "cfm", "LoanBillApplyService", "writeBackLoanBill", new Object[] {new DynamicObject[]{applyBill}});
	}

	@Override
	public boolean doFilter(DynamicObject bizBill, BusinessHandleParam param) {
		return InnerLoanAppliTypeEnum.isLoanChangeApply(bizBill.getString("applitype"));
	}

}
