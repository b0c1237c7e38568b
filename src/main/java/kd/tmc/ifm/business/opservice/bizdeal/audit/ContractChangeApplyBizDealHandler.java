/*
 * On deal acceptance, doFilter selects deals whose applitype is a contract change application.
 * doProcess loads the source cfm_contract_apply, sets bizstatus and the audited billstatus, and
 * saves. It then has the cfm contractApplyService apply the change to the contract. Guarantee
 * contract ids are taken before that call and refreshed after it, so guarantees used before the
 * change get their use recomputed.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;

public class ContractChangeApplyBizDealHandler extends AbstractBusinessHandler {

	@Override
	public void doProcess(DynamicObject bizBill, BusinessHandleParam param) {
		Long sourceBillId = bizBill.getLong("sourcebillid");
		DynamicObject contractApply = TmcDataServiceHelper.loadSingle(sourceBillId,"cfm_contract_apply");
		//更新状态
		contractApply.set("bizstatus", "2");
		contractApply.set("billstatus", BillStatusEnum.AUDIT.getValue());
		SaveServiceHelper.update(contractApply);
		//处理合同变更的逻辑
		Set<Long> oldGContractIds = GuaranteeUseHelper.collectGuaranteeContractIds(new DynamicObject[]{contractApply},"loancontractbill");
		// The apply is nested in an Object[] so the service gets a single DynamicObject[]
		// parameter.
		DispatchServiceHelper.invokeBizService("tmc", "cfm", "contractApplyService", "updateContract", new Object[] {new DynamicObject[]{contractApply}});
		//更新单据的时候，如果有保函，处理新保函的释放占用和金额
		GuaranteeUseHelper.updateGuaranteeContractByIds(oldGContractIds);
	}

	@Override
	public boolean doFilter(DynamicObject bizBill, BusinessHandleParam param) {
		return InnerLoanAppliTypeEnum.isContractChangeApply(bizBill.getString("applitype"));
	}

}
