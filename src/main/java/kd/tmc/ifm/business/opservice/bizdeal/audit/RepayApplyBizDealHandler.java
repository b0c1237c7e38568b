/*
 * On deal acceptance of a repayment application, copies the settle center, deal number and
 * cycle-loan flag from the deal onto the ifm_repaymentbill and marks it accepted. It then pushes
 * an inner settlement pay bill and does the same for the interest bills tied to each loan entry
 * that also pays interest. Bills with a bankcheckflag are recorded in the BizDealApplyOutParam
 * carried by param, for use after the handler. businessconfirm on the repayment runs last.
 * BizDealCenterUnAuditService reverses these steps.
 */
package kd.tmc.ifm.business.opservice.bizdeal.audit;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.common.chain.AbstractBusinessHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;
import kd.tmc.ifm.helper.BizDealHelper;

public class RepayApplyBizDealHandler extends AbstractBusinessHandler {
	
	private static final Log logger = LogFactory.getLog(RepayApplyBizDealHandler.class);

	@Override
	public void doProcess(DynamicObject bizDeal, BusinessHandleParam param) {
		Long sourceBillId = bizDeal.getLong("sourcebillid");
		DynamicObject repay = BusinessDataServiceHelper.loadSingle(sourceBillId,"ifm_repaymentbill");
		repay.set("settlestatus", "accept");
		// The deal's creditor must be set, or getLong fails here and again for each interest bill.
		repay.set("settlecenter",bizDeal.getDynamicObject("creditor").getLong("id"));
		repay.set("bizdealno", bizDeal.getString("billno"));
		repay.set("iscycleloan",bizDeal .getBoolean("iscycleloan"));
		SaveServiceHelper.update(repay);

		//生成内部结算代付单
		String billno = repay.getString("billno");
		logger.info("repay " + " begin pushInnerSettlePayBill:" + billno);
		BizDealHelper.pushInnerSettlePayBill(repay);
		logger.info("repay " + " end pushInnerSettlePayBill:" + billno);
		
		String bankCheckFlag = repay.getString("bankcheckflag");
		// Only bills with a non-empty bankcheckflag are recorded. The cast requires that the
		// chain's out param is a BizDealApplyOutParam.
		if(EmptyUtil.isNoEmpty(bankCheckFlag)){
			BizDealApplyOutParam outParam = (BizDealApplyOutParam) param.getOutParam();
			outParam.getPayBankCheckFlags().add(bankCheckFlag);
			outParam.getRepayBillList().add(repay.getLong("id"));
		}
		
		DynamicObjectCollection entrys = repay.getDynamicObjectCollection("loans");
			for (DynamicObject repayEntry : entrys) {
				boolean  ispayinst= repayEntry.getBoolean("e_ispayinst");
				logger.info("repay: isPayInst" + billno + ispayinst );
			if(ispayinst){
				DynamicObject loanBill = repayEntry.getDynamicObject("e_loanbill");
				QFilter instFilter = new QFilter("repaymentid", "=", repay.getPkValue())
							.and(new QFilter("sourcebillid", "=", loanBill.getPkValue()));
				// Only the keys are queried first, and an empty result skips loading. The bills
				// found are then loaded with the ifm_interestbill type.
				List<Object> intBillIdList = QueryServiceHelper.queryPrimaryKeys("cfm_interestbill",instFilter.toArray(),
							null ,-1);
				if(EmptyUtil.isNoEmpty(intBillIdList)){
						DynamicObject[] intBills = BusinessDataServiceHelper.load(intBillIdList.toArray(),
								MetadataServiceHelper.getDataEntityType("ifm_interestbill"));
					for (DynamicObject intBill : intBills) {
						intBill.set("settlestatus", "accept");
						intBill.set("settlecenter",bizDeal.getDynamicObject("creditor").getLong("id"));
						intBill.set("iscycleloan",bizDeal .getBoolean("iscycleloan"));
							intBill.set("bizdealno",bizDeal .getString("billno"));
						SaveServiceHelper.update(intBill);
						// Combined interest gets no separate pay bill and no bank-check entry. The
						// unaudit side likewise deletes pay records only for interest bills that
						// are not combined.
						if(!repayEntry.getBoolean("e_combineinst")){
						BizDealHelper.pushInnerSettlePayBill(intBill);
						String bankCheckFlagInt = intBill.getString("bankcheckflag");
						if(EmptyUtil.isNoEmpty(bankCheckFlagInt)){
								BizDealApplyOutParam outParam = (BizDealApplyOutParam) param.getOutParam();
								outParam.getPayBankCheckFlags().add(bankCheckFlagInt);
								outParam.getIntBillList().add(intBill.getLong("id"));
							}
						}
						//自动计息
						BizDealHelper.genBatchIntBill(intBill.getLong("id"), "1", "cfm");
						//增加计息单和贷款单的关联关系
						TmcBotpHelper.saveRelation("ifm_loanbill",loanBill.getLong("id"),"ifm_interestbill",intBill.getLong("id"));
					}
				}
			}
		}
		// Runs only after all entries and their interest bills are handled; the unaudit side
		// reverses it with cancelconfirm.
		TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_repaymentbill",
				new Object[]{repay.getLong("id")}, OperateOption.create());
	}

	@Override
	public boolean doFilter(DynamicObject bizBill, BusinessHandleParam param) {
		return InnerLoanAppliTypeEnum.isRepayApply(bizBill.getString("applitype"));
	}

}
