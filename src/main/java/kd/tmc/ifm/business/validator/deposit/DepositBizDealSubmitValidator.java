/*
 * Checks deposit business-deal bills on submit and branches on "applytype". "deposit" requires the
 * deposit fields and two different accounts. "release" requires the release fields and compares
 * the amount and redeem date with the referenced deposit bill. Any other type only requires the
 * actual revenue. getSelector adds the fields these checks read from each data entity. Each
 * failure adds an error message to its own entity instead of throwing, so every bill in the batch
 * is checked and one bill can collect several messages.
 */
package kd.tmc.ifm.business.validator.deposit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 存款业务处理提交校验器
 */
public class DepositBizDealSubmitValidator extends AbstractTmcBizOppValidator {

	/**
	 * Lists the fields the checks below read from each data entity, on top of the ones the base
	 * class selects.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("applytype");
		selector.add("interesttype");
		selector.add("settleaccount");
		selector.add("finaccount");
		selector.add("finaccountf7");
		selector.add("intdate");
		selector.add("term");
		selector.add("expiredate");
		selector.add("demandrate");
		selector.add("basis");
		selector.add("investvarieties");
		selector.add("expireredeposit");
		selector.add("expiredate");
		selector.add("prenoticeday");
		selector.add("interestrate");
		selector.add("referencerate");
		selector.add("ratesign");
		selector.add("ratefloatpoint");
		selector.add("rateadjuststyle");
		selector.add("amount");
		selector.add("redeemdate");
		selector.add("releasetype");
		selector.add("isrevenue");
		selector.add("applytype");
		selector.add("releasetype");
		selector.add("expireredeposit");
		selector.add("isrevenue");
		selector.add("finbillno");
		selector.add("demandrate");
		selector.add("predictinstamt");
		selector.add("redepositamount");
		selector.add("surplusamount");
		selector.add("realrevenue");
		selector.add("revenuesche");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		// Any other applytype, including an empty one, goes to the revenue check.
		for (ExtendedDataEntity extData : dataEntities) {
			String applyType = extData.getDataEntity().getString("applytype");
			if (StringUtils.equals(applyType, "deposit")) {
				doDepositValidate(extData);
			} else if (StringUtils.equals(applyType, "release")) {
				doReleaseValidate(extData);
			} else {
				doRevenueValidate(extData);
			}
		}
	}

	private void doDepositValidate(ExtendedDataEntity extData) {
		// Both checks always run, so one bill can get a missing-fields error and a same-account
		// error together.
		validateDptTypeMustInput(extData);
		validateSameAccount(extData);
	}

	/**
	 * Gathers the label of every missing field into one comma-joined list, so the user sees all
	 * gaps in a single message. For example, if "settleaccount" and "basis" are both empty, the
	 * two labels are joined by a comma and put into the %s placeholder.
	 */
	private void validateDptTypeMustInput(ExtendedDataEntity extData) {
		DynamicObject bizDealBill = extData.getDataEntity();
		StringJoiner sj = new StringJoiner(",");
		if (EmptyUtil.isEmpty(bizDealBill.get("settleaccount"))) {
			sj.add(ResManager.loadKDString("“活期账户”", "DepositBizDealSubmitValidator_0", "tmc-ifm-business"));
		}
		if (EmptyUtil.isEmpty(bizDealBill.get("finaccount"))) {
			sj.add(ResManager.loadKDString("“存款账户”", "DepositBizDealSubmitValidator_1", "tmc-ifm-business"));
		}
		if (EmptyUtil.isEmpty(bizDealBill.get("intdate"))) {
			sj.add(ResManager.loadKDString("“起息日期”", "DepositBizDealSubmitValidator_2", "tmc-ifm-business"));
		}
		// Only null counts as missing here, so any rate value, zero included, is accepted.
		if (null == bizDealBill.getBigDecimal("demandrate")) {
			sj.add(ResManager.loadKDString("“活期利率（%）”", "DepositBizDealSubmitValidator_3", "tmc-ifm-business"));
		}
		if (EmptyUtil.isEmpty(bizDealBill.get("basis"))) {
			sj.add(ResManager.loadKDString("“计息基准”", "DepositBizDealSubmitValidator_4", "tmc-ifm-business"));
		}
		DynamicObject investVarieties = bizDealBill.getDynamicObject("investvarieties");
		// A missing variety is named itself. Fixed-type investment varieties need a term and an
		// expiry date. All others need the advance-notice days instead.
		if (EmptyUtil.isEmpty(investVarieties)) {
			sj.add(ResManager.loadKDString("“投资品种”", "DepositBizDealSubmitValidator_25", "tmc-ifm-business"));
		} else if (InvestTypeEnum.isFixed(investVarieties.getString("investtype"))) {
			if (EmptyUtil.isEmpty(bizDealBill.get("term"))) {
				sj.add(ResManager.loadKDString("“期限（ymd）”", "DepositBizDealSubmitValidator_5", "tmc-ifm-business"));
			}
			if (EmptyUtil.isEmpty(bizDealBill.get("expiredate"))) {
				sj.add(ResManager.loadKDString("“到期日期”", "DepositBizDealSubmitValidator_6", "tmc-ifm-business"));
			}
		} else {
			if (EmptyUtil.isEmpty(bizDealBill.get("prenoticeday"))) {
				sj.add(ResManager.loadKDString("“提前通知天数”", "DepositBizDealSubmitValidator_7", "tmc-ifm-business"));
			}
		}
		String interestType = bizDealBill.getString("interesttype");
		// A "fixed" interest type needs only the deposit rate. Any other type, including empty,
		// needs the reference rate, the float sign and point, and the reset style.
		if (StringUtils.equals(interestType, "fixed")) {
			if (EmptyUtil.isEmpty(bizDealBill.get("interestrate"))) {
				sj.add(ResManager.loadKDString("“存款利率（%）”", "DepositBizDealSubmitValidator_8", "tmc-ifm-business"));
			}
		} else {
			if (EmptyUtil.isEmpty(bizDealBill.get("referencerate"))) {
				sj.add(ResManager.loadKDString("“参考利率”", "DepositBizDealSubmitValidator_9", "tmc-ifm-business"));
			}
			// One label covers both parts: it is added when the sign is empty or the float point
			// is null.
			if (EmptyUtil.isEmpty(bizDealBill.get("ratesign")) || null == bizDealBill.get("ratefloatpoint")) {
				sj.add(ResManager.loadKDString("“利率浮动基点”", "DepositBizDealSubmitValidator_10", "tmc-ifm-business"));
			}
			if (EmptyUtil.isEmpty(bizDealBill.get("rateadjuststyle"))) {
				sj.add(ResManager.loadKDString("“利率重置方式”", "DepositBizDealSubmitValidator_11", "tmc-ifm-business"));
			}
		}
		DynamicObject revenueProject = bizDealBill.getDynamicObject("revenuesche");
		if (EmptyUtil.isEmpty(revenueProject)){
			sj.add(ResManager.loadKDString("“收益方案”", "DepositBizDealSubmitValidator_24", "tmc-ifm-business"));
		}
		// The message is added only when at least one label was collected.
		if (sj.length() > 0) {
			addErrorMessage(extData, ResManager.loadKDString("请按要求填写%s。", "DepositBizDealSubmitValidator_12", "tmc-ifm-business", sj.toString()));
		}
	}

	/**
	 * Compares the primary keys of "finaccountf7" and "settleaccount". The check is skipped when
	 * either is empty, so only two filled, identical accounts raise this error.
	 */
	private void validateSameAccount(ExtendedDataEntity extData) {
		DynamicObject depositBill = extData.getDataEntity();
		DynamicObject finAccount = depositBill.getDynamicObject("finaccountf7");
		DynamicObject settleAccount = depositBill.getDynamicObject("settleaccount");
		if (EmptyUtil.isAnyoneEmpty(finAccount, settleAccount)) {
			return;
		}
		if (settleAccount.getPkValue().equals(finAccount.getPkValue())) {
			addErrorMessage(extData, ResManager.loadKDString("存款账户和活期账户不能相同", "DepositBillSubmitValidator_0", "tmc-ifm-business"));
		}

	}

	/**
	 * All three checks run. The amount and date checks return quietly when their values are
	 * missing, so those gaps show up only through the required-field message.
	 */
	private void doReleaseValidate(ExtendedDataEntity extData) {
		validateRelTypeMustInput(extData);
		validateReleaseAmt(extData);
		validateRedeemDate(extData);
	}

	/**
	 * Serves every applytype that is neither "deposit" nor "release", so such bills are checked
	 * for "realrevenue" alone.
	 */
	private void doRevenueValidate(ExtendedDataEntity extData) {
		DynamicObject bizDealBill = extData.getDataEntity();
		BigDecimal realRevenue = bizDealBill.getBigDecimal("realrevenue");
		if (EmptyUtil.isEmpty(realRevenue)){
			addErrorMessage(extData, ResManager.loadKDString("请按要求填写“实际收益”。", "DepositBizDealSubmitValidator_23", "tmc-ifm-business"));
		}
	}

	/**
	 * Builds one joined message the same way as the deposit check, but with conditional rules.
	 * Renewal is required only when the release type is "expire", and the rate, estimated and
	 * actual revenue are required only when "isrevenue" is true.
	 */
	private void validateRelTypeMustInput(ExtendedDataEntity extData) {
		DynamicObject bizDealBill = extData.getDataEntity();
		StringJoiner sj = new StringJoiner(",");
		if (EmptyUtil.isEmpty(bizDealBill.get("amount"))) {
			sj.add(ResManager.loadKDString("“解活金额”", "DepositBizDealSubmitValidator_13", "tmc-ifm-business"));
		}
		if (EmptyUtil.isEmpty(bizDealBill.get("redeemdate"))) {
			sj.add(ResManager.loadKDString("“解活日期”", "DepositBizDealSubmitValidator_14", "tmc-ifm-business"));
		}
		if (EmptyUtil.isEmpty(bizDealBill.get("releasetype"))) {
			sj.add(ResManager.loadKDString("“解活类型”", "DepositBizDealSubmitValidator_15", "tmc-ifm-business"));
		} else if (EmptyUtil.isEmpty(bizDealBill.get("expireredeposit"))
				&& StringUtils.equals("expire", bizDealBill.getString("releasetype"))) {
			sj.add(ResManager.loadKDString("“到期续存”", "DepositBizDealSubmitValidator_16", "tmc-ifm-business"));
		}
		if (bizDealBill.getBoolean("isrevenue")){
			if (EmptyUtil.isEmpty(bizDealBill.get("demandrate"))) {
				sj.add(ResManager.loadKDString("“活期利率（%）”", "DepositBizDealSubmitValidator_3", "tmc-ifm-business"));
			}
			if (EmptyUtil.isEmpty(bizDealBill.get("predictinstamt"))) {
				sj.add(ResManager.loadKDString("“测算收益”", "DepositBizDealSubmitValidator_17", "tmc-ifm-business"));
			}
			if (EmptyUtil.isEmpty(bizDealBill.get("realrevenue"))) {
				sj.add(ResManager.loadKDString("“实际收益”", "DepositBizDealSubmitValidator_18", "tmc-ifm-business"));
			}
		}
		String expireRedeposit = bizDealBill.getString("expireredeposit");
		// Either of the two redeposit options also needs a redeposit amount, whatever the release
		// type.
		if ((StringUtils.equals(expireRedeposit, "principalredeposit") || StringUtils.equals(expireRedeposit, "principalintredeposit"))
				&& EmptyUtil.isEmpty(bizDealBill.get("redepositamount"))) {
			sj.add(ResManager.loadKDString("“存款续存金额”", "DepositBizDealSubmitValidator_19", "tmc-ifm-business"));
		}
		if (sj.length() > 0) {
			addErrorMessage(extData, ResManager.loadKDString("请按要求填写%s。", "DepositBizDealSubmitValidator_12", "tmc-ifm-business", sj.toString()));
		}
	}

	/**
	 * Loads only "surplusamount" of the referenced bill from "cim_deposit" and fails when the
	 * release amount is larger. An equal amount passes: with a surplus of 100, an amount of 100 is
	 * accepted and 100.01 is rejected.
	 */
	private void validateReleaseAmt(ExtendedDataEntity extData) {
		DynamicObject bizDeal = extData.getDataEntity();
		BigDecimal amount = bizDeal.getBigDecimal("amount");
		DynamicObject dptBillF7 = bizDeal.getDynamicObject("finbillno");
		if (EmptyUtil.isEmpty(dptBillF7)) {
			return;
		}
		DynamicObject dptBill = TmcDataServiceHelper.loadSingle(dptBillF7.getPkValue(), "cim_deposit", "surplusamount");
		BigDecimal surplusAmount = dptBill.getBigDecimal("surplusamount");
		// If either amount is missing, no comparison is made.
		if (null == amount || null == surplusAmount) {
			return;
		}
		if (surplusAmount.compareTo(amount) < 0) {
			addErrorMessage(extData, ResManager.loadKDString("该内部存款受理的解活金额大于可解活金额，提交失败。", "DepositBizDealSubmitValidator_20", "tmc-ifm-business"));
		}
	}

	/**
	 * The redeem date must fall strictly after the deposit bill's last redeem date.
	 */
	private void validateRedeemDate(ExtendedDataEntity extData) {
		DynamicObject depositBizDeal = extData.getDataEntity();
		DynamicObject depositBill = depositBizDeal.getDynamicObject("finbillno");
		if (EmptyUtil.isEmpty(depositBill)) {
			return;
		}
		// Reloads the referenced bill from "ifm_deposit" by its id, reading just "lastredeemdate".
		depositBill = TmcDataServiceHelper.loadSingle("ifm_deposit", "lastredeemdate", new QFilter[]{new QFilter("id", "=", depositBill.getPkValue())});
		Date lastRedeemDate = depositBill.getDate("lastredeemdate");
		Date redeemDate = depositBizDeal.getDate("redeemdate");
		// a missing redeem date is already reported as a required field
		if (EmptyUtil.isEmpty(lastRedeemDate) || null == redeemDate) {
			return;
		}
		// A redeem date on or before the last redeem date fails, so repeating the same date is
		// rejected.
		if (lastRedeemDate.compareTo(redeemDate) >= 0) {
			addErrorMessage(extData, ResManager.loadKDString("解活日期要大于存款单的上次解活日期。", "DepositBizDealSubmitValidator_22", "tmc-ifm-business"));
		}
	}
}
