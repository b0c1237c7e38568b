/*
 * Undoes the acceptance of fund business deal bills. Each selected deal is set back to undealt,
 * and its applitype picks a branch that reverses acceptance on the source application bill whose
 * id is in sourcebillid. Most branches follow the same steps: run a cancel operation on the source
 * bill, reset its settle status, drop the tracked link between the deal and that bill, and queue
 * asynchronous deletion of its receipt or payment records. getSelector must list every deal field
 * that process and the branch methods read or clear, because process only works on the loaded deal
 * objects.
 */
package kd.tmc.ifm.business.opservice.bizdeal;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ConsistencySceneEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BizDealStatusEnum;
import kd.tmc.ifm.enums.SettleCenterStatusEnum;
import kd.tmc.ifm.helper.BizDealHelper;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;

/** 
 * @description :  撤销接单
*/
public class BizDealCenterUnAuditService extends AbstractTmcBizOppService {
	
	private static final Log logger = LogFactory.getLog(BizDealCenterUnAuditService.class);
	
	/**
	 * Written into the loan apply's businessstatus by dealFinApply.
	 */
	private static final String LOANAPPLYSTATUS_HANDLING = "2";


	/**
	 * Adds to the parent's field list the deal fields used below: applitype picks the branch,
	 * sourcebillid finds the source bill, and dealFinApply clears contractbillno and contractamt.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("businessstatus");
		selector.add("applitype");
		selector.add("sourcebillid");
		selector.add("contractbillno");
		selector.add("iscallint");
		selector.add("contractamt");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject billDyn : dataEntities) {
			// 更新接单信息
			billDyn.set("businessstatus", BizDealStatusEnum.UNDEAL.getValue());

			String appliType = billDyn.getString("applitype");
			logger.info("BizDealCenterUnAudit appliType:" + appliType);
			// Most branches share this filter on the source bill id; dealExtendApply reads
			// sourcebillid itself.
			QFilter qFilter = new QFilter("id", "=", billDyn.getLong("sourcebillid"));
			// Java's switch on a String throws NullPointerException when applitype is null. A
			// value with no case gets only the status reset above.
			switch (appliType) {
				case "fin_apply": {// 授信申请
					dealFinApply(billDyn, qFilter);
					break;
				}
				case "loan_apply": {// 借款申请
					dealLoanApply(billDyn, qFilter);
					break;
				}
				case "repay_apply": {// 归还申请
					dealRepayApply(billDyn, qFilter);
					break;
				}
				case "int_apply": {// 计息修订申请
					dealIntApply(billDyn, qFilter);
					break;
				}
				case "extend_apply": {// 展期申请
					dealExtendApply(billDyn);
					break;
				}
				case "loan_change_apply": {// 借款单变更申请
					dealLoanBillApply(qFilter);
					break;
				}
				case "contract_change_apply": {
					dealConChgApply(qFilter);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * The bill is loaded only after cancelconfirm has run, so the copy that gets the SUBMIT settle
	 * status and is saved already holds whatever the operation wrote.
	 */
	private void dealExtendApply(DynamicObject billDyn) {
		long sourceBillId = billDyn.getLong("sourcebillid");
		// 1.撤销确认
		TmcOperateServiceHelper.execOperate("cancelconfirm", "ifm_contractextendbill",
				new Object[]{sourceBillId}, OperateOption.create());
		// 2.更新展期单
		DynamicObject extendBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ifm_contractextendbill");
		extendBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
		SaveServiceHelper.save(new DynamicObject[]{extendBill});
	}

	/**
	 * A source id with no interest bill makes loadSingle yield nothing, and the getLong call below
	 * then fails.
	 */
	private void dealIntApply(DynamicObject bizDyn, QFilter qFilter) {
		DynamicObject intBill = BusinessDataServiceHelper.loadSingle("ifm_interestbill",
				"id,settlestatus,bankcheckflag", qFilter.toArray());
		// 1.计息单撤销确认
		TmcOperateServiceHelper.execOperate("cancelconfirm", "ifm_interestbill",
				new Object[]{intBill.getLong("id")}, OperateOption.create());
		intBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
		SaveServiceHelper.save(new DynamicObject[]{intBill});
		// 删除计息单与资金接单的关联关系
		TmcBotpHelper.deleteRation("ifm_interestbill", bizDyn.getLong("id"),
				bizDyn.getLong("sourcebillid"));
		IfmConsistencyServiceHelper.asyncDelRecPayInfo(ConsistencySceneEnum.INTEREST_DELETEPAY,
				new DynamicObject[]{intBill}, true);
	}

	/**
	 * Undoes repayment acceptance. The cancel runs first. Then, for each loan entry that also paid
	 * interest, the method hides the interest bills found by the repayment id and the entry's loan
	 * bill, and unlinks each one from that loan bill. Last, it unlinks the repayment from the deal
	 * and queues deletion of the repayment's pay records.
	 */
	private void dealRepayApply(DynamicObject bizDyn, QFilter qFilter) {
		DynamicObject repayBill = BizDealHelper.updateSrcBillInfo("cfm_repaymentbill",
				"settlestatus,billno,bankcheckflag,id,loans,loans.e_ispayinst,loans.e_loanbill,loans.e_combineinst",qFilter);
		writeBackContractInfo(repayBill, "ifm_repaymentbill");
		String billno = repayBill.getString("billno");
		logger.info("repay begin deleteInnerSettlePayRec:" + billno);
		DynamicObjectCollection entrys = repayBill.getDynamicObjectCollection("loans");
		for (DynamicObject repayEntry : entrys) {
			//是否同时还本付息
			boolean ispayinst = repayEntry.getBoolean("e_ispayinst");
			if (ispayinst) {
				logger.info("repay: isPayInst" + billno + ispayinst);
				//借款单
				DynamicObject loanBill = repayEntry.getDynamicObject("e_loanbill");
				// Same filter that RepayApplyBizDealHandler uses to find the interest bills it
				// accepted for this repayment and loan.
				QFilter instFilter = new QFilter("repaymentid", "=", repayBill.getPkValue())
						.and(new QFilter("sourcebillid", "=", loanBill.getPkValue()));
				//查询合并生成的计息单
				DynamicObject[] intBills = BusinessDataServiceHelper.load("ifm_interestbill",
						"id,settlestatus,bankcheckflag,billno", instFilter.toArray());
				for (DynamicObject intBill : intBills) {
					//结算中心状态设置为隐藏
					intBill.set("settlestatus", SettleCenterStatusEnum.HIDE.getValue());
					SaveServiceHelper.save(new DynamicObject[]{intBill});
					logger.info("repay:" + billno + "instBill begin deleteInnerSettlePayRec:" + intBill.getString("billno"));
					TmcBotpHelper.deleteRation("ifm_interestbill", loanBill.getLong("id"), intBill.getLong("id"));
					logger.info("repay:" + billno + "instBill end deleteInnerSettlePayRec:" + intBill.getString("billno"));
					// Mirrors the audit handler, which pushes a separate inner settlement pay bill
					// for an interest bill only when e_combineinst is false. Only those interest
					// bills get their own pay records deleted here.
					if (!repayEntry.getBoolean("e_combineinst")) {
						IfmConsistencyServiceHelper.asyncDelRecPayInfo(ConsistencySceneEnum.INTEREST_DELETEPAY,
								new DynamicObject[]{intBill}, true);
					}
				}
			}
		}

		//归还申请
		TmcBotpHelper.deleteRation("ifm_repaymentbill", bizDyn.getLong("id"),
				bizDyn.getLong("sourcebillid"));
		IfmConsistencyServiceHelper.asyncDelRecPayInfo(ConsistencySceneEnum.REPAYMENT_DELETEPAY,
				new DynamicObject[]{repayBill}, true);
		logger.info("repay end deleteInnerSettlePayRec:" + billno);
	}

	/**
	 * Steps run in order: cancel confirmation, release of guarantee use, and a full reload. If a
	 * change history exists, the guarantee contract entries are then restored from the serialized
	 * last version.
	 */
	private void dealLoanApply(DynamicObject bizDeal, QFilter qFilter) {
		DynamicObject loanBill = BizDealHelper.updateSrcBillInfo("cfm_loanbill",
				"settlestatus,drawtype,bankcheckflag",qFilter);
		writeBackContractInfo(loanBill, "ifm_loanbill");
		GuaranteeUseHelper.cancelGuaranteeUse(Collections.singletonList(loanBill.getLong("id")));
		// The bill from updateSrcBillInfo has only three fields. Reloading the whole ifm_loanbill
		// picks up entry_gcontract and the state left by the cancel and the guarantee release.
		loanBill = BusinessDataServiceHelper.loadSingle(loanBill.getPkValue(), "ifm_loanbill");
		QFilter lastVersionQFilter = new QFilter("bizid", "=", loanBill.getPkValue());
		lastVersionQFilter.and("bizentity", "=", "ifm_loanbill");
		DynamicObject lastVersionObj = TmcDataServiceHelper.loadSingle("fcs_changehistory",
				"billinfo_tag", lastVersionQFilter.toArray());
		if (EmptyUtil.isNoEmpty(lastVersionObj)) {
			DynamicObject lastVersionLoanBill = BillChangeHistoryHelper.deserializeBillInfo(lastVersionObj);
			// Entries are cleared before copying so the restored guarantee contracts replace the
			// current ones instead of adding to them.
			loanBill.getDynamicObjectCollection("entry_gcontract").clear();
			GuaranteeUseHelper.copyGContractInfo(loanBill, lastVersionLoanBill);
			// The history is removed once restored, the restored entries are stored on the loan, and
			// guarantee use is then saved again for them.
			DeleteServiceHelper.delete("fcs_changehistory", lastVersionQFilter.toArray());
			SaveServiceHelper.update(loanBill);
			GuaranteeUseHelper.saveGuaranteeUse(new DynamicObject[]{loanBill}, new String[0]);
		}
		TmcBotpHelper.deleteRation("ifm_loanbill", bizDeal.getLong("id"),
				bizDeal.getLong("sourcebillid"));
		IfmConsistencyServiceHelper.asyncDelRecPayInfo(ConsistencySceneEnum.LOANBILL_DELETEREC,
				new DynamicObject[]{loanBill}, false);
	}

	/**
	 * Looks up the downstream bills of this deal through BFTrackerServiceHelper and deletes any
	 * linked ifm_loancontractbill records through the delete operation. A missing cfm_loan_apply
	 * is tolerated here, unlike in the other branches.
	 */
	private void dealFinApply(DynamicObject bizDeal, QFilter qFilter) {
		// 授信申请
		// 删除关联的批复合同
		Map<String,HashSet<Long>> targetMap = BFTrackerServiceHelper.findTargetBills(bizDeal.getDataEntityType().getName(),new Long[]{bizDeal.getLong("id")});
		if(targetMap.size() != 0 && targetMap.get("ifm_loancontractbill") != null){
			HashSet<Long> contractIdSet = targetMap.get("ifm_loancontractbill");
			TmcOperateServiceHelper.execOperate("delete", "ifm_loancontractbill",contractIdSet.toArray(),OperateOption.create());
		}
		
		// 综合授信申请业务状态改为处理中
		DynamicObject loanApply = BusinessDataServiceHelper.loadSingle("cfm_loan_apply",
				"businessstatus", qFilter.toArray());
		if (loanApply != null) {
			loanApply.set("businessstatus", LOANAPPLYSTATUS_HANDLING);
			SaveServiceHelper.update(loanApply);
		}
		// 清空合同编号和金额
		bizDeal.set("contractbillno", null);
		bizDeal.set("contractamt", null);
	}
	
	/**
	 * Runs cancelconfirm on the given entity for the bill's id. The option carries comefrom =
	 * bizdealbill, which the operation's handlers can read to tell where the call came from.
	 */
	private void writeBackContractInfo(DynamicObject billDyn, String entityName) {
		OperateOption option = OperateOption.create();
		option.setVariableValue("comefrom", "bizdealbill");
		TmcOperateServiceHelper.execOperate("cancelconfirm", entityName,
				new Object[]{billDyn.getLong("id")}, option);
	}
	
	/**
	 * Resets three status fields on the loan bill change application, saves them, then calls the
	 * cfm service writeBackLoanBill.
	 */
	private void dealLoanBillApply(QFilter qFilter) {
		DynamicObject applyBill = TmcDataServiceHelper.loadSingle("cfm_apply_loanbill", qFilter.toArray());
		applyBill.set("bizstatus", "2");
		applyBill.set("settlestatus", SettleCenterStatusEnum.SUBMIT.getValue());
		applyBill.set("confirmstatus", "waitconfirm");
		SaveServiceHelper.update(applyBill);
		
		// The array sits inside an Object[], so the service receives one DynamicObject[] argument
		// rather than separate varargs.
		DispatchServiceHelper.invokeBizService("tmc", "cfm", "LoanBillApplyService", "writeBackLoanBill", new Object[] {new DynamicObject[]{applyBill}});
	}
	/**
	 * Guarantee contract ids are collected before revertContract changes the contract. Those same
	 * guarantee contracts are then refreshed, which matches the order
	 * ContractChangeApplyBizDealHandler uses with updateContract.
	 */
	private void dealConChgApply(QFilter qFilter) {
		DynamicObject applyBill = TmcDataServiceHelper.loadSingle("cfm_contract_apply", qFilter.toArray());
		applyBill.set("bizstatus", "4");
		SaveServiceHelper.update(applyBill);
		Set<Long> currentGContractIds = GuaranteeUseHelper.collectGuaranteeContractIds(new DynamicObject[]{applyBill},"loancontractbill");
		
		DispatchServiceHelper.invokeBizService("tmc", "cfm", "contractApplyService", "revertContract", new Object[] {new DynamicObject[]{applyBill}});
		
		GuaranteeUseHelper.updateGuaranteeContractByIds(currentGContractIds);
	}
}
