/*
 * Stops account acceptance bills from being unaudited when undoing them would clash with data
 * already built on them. Open bills are checked on the inner account pushed down from the bill: it
 * must not be initialized and must not be referenced, either directly or through its bank account.
 * Change bills may only be unaudited if they are the latest recorded change of their inner
 * account. Other business types pass without checks.
 */
package kd.tmc.ifm.business.validator.accountacceptance;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BusinessTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.InnerAcctHelper;

public class AccountAcceptanceUnauditValidator extends AbstractTmcBizOppValidator {

	/**
	 * Builds a fresh list instead of extending the parent's, so only these three fields are
	 * requested.
	 */
	@Override
	public List<String> getSelector() {
		List<String> list = new ArrayList<>();
		list.add("businessstatus");
		list.add("businesstype");
		list.add("accountbank");
		return list;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

		// Each bill gets at most one error from these checks, because both helpers add a message
		// and return, or simply return.
		for (ExtendedDataEntity dataEntity : extendedDataEntities) {
			DynamicObject billDO = dataEntity.getDataEntity();
			String businessType = billDO.getString("businesstype");
			if (BusinessTypeEnum.OPEN.getValue().equals(businessType)) {
				validateOpenApply(dataEntity);

			} else if (BusinessTypeEnum.CHANGE.getValue().equals(businessType)) {
				validateChangeApply(dataEntity);

			}
		}
	}

	/**
	 * 开立类型单据的校验，防止生成的内部账户已初始化，或被引用。
	 */
	private void validateOpenApply(ExtendedDataEntity dataEntity) {
		DynamicObject billDO = dataEntity.getDataEntity();
		// Looks up the inner account created from this bill by push-down. A bill that never pushed
		// one has nothing to protect and passes.
		DynamicObject pushedInnerAcct = TmcBotpHelper.getTargetBill("ifm_accountacceptancebill", billDO.getPkValue(),
				"ifm_inneracct", "id");
		if(pushedInnerAcct == null) {
			return;
		}
		// 下推生成的内部账户已初始化时不允许反审核
		QFilter qf = new QFilter("inneraccount.id", "=", pushedInnerAcct.getPkValue())
				.and(new QFilter("isinit", "=", true));
		// Returns right after the first failure, so an initialized account reports no reference
		// error as well.
		if (TmcDataServiceHelper.exists("ifm_inneraccountinit", qf.toArray())) {
			addErrorMessage(dataEntity,
					ResManager.loadKDString("已经初始化", "AccountAcceptanceUnauditValidator_2", "tmc-ifm-business"));
			return;
		}

		// References from entity types in the ignore list do not count.
		List<String> refEntityNames = InnerAcctHelper.getRefEntityNames("ifm_inneracct", pushedInnerAcct.getPkValue(),
				InnerAcctHelper.INNERACCT_IGNORE_REF_ON_DELETE);
		if (!refEntityNames.isEmpty()) {
			addErrorMessage(dataEntity, String.format(
					ResManager.loadKDString("“%s”已引用该账户", "AccountAcceptanceUnauditValidator_0",
					"tmc-ifm-business"),
					String.join(",", refEntityNames)));
			return;
		}
		
		// This is reached only when refEntityNames is empty, so after the merge the list holds
		// only the bank account's references.
		DynamicObject bankAcct = InnerAcctHelper.getBankAcctIdByInnerAcct(pushedInnerAcct);
		if (bankAcct != null) {
			List<String> acctBankRefs = InnerAcctHelper.getRefEntityNames("bd_accountbanks", bankAcct.getPkValue(),
					InnerAcctHelper.BANKACCT_IGNORE_REF_ON_DELETE);
			// Bank account references are checked against their own ignore list.
			refEntityNames.addAll(acctBankRefs);
		}

		if (!refEntityNames.isEmpty()) {
			addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%s”已引用该账户",
					"AccountAcceptanceUnauditValidator_0",
					"tmc-ifm-business"),
					String.join(",", refEntityNames)));
			return;
		}
	}

	/**
	 * 变更类型单据只有最后一笔变更允许反审核。
	 */
	private void validateChangeApply(ExtendedDataEntity dataEntity) {
		// Starts false, so any path that does not match the latest change ends in an error.
		boolean allowUnaudit = false;
		DynamicObject billDO = dataEntity.getDataEntity();
		// Any null along bill, bank account and inner account leaves the Optional empty, and the
		// bill then passes without a check.
		Optional<Object> innerAcctOption = Optional
				.ofNullable(billDO.getDynamicObject("accountbank"))
				.map(r -> r.getDynamicObject("inneracct"))
				.map(r -> r.getPkValue());
		if (!innerAcctOption.isPresent()) {
			return;
		}
		// Fetches only the newest change-history row for the inner account: it sorts by create
		// time descending and limits the result to 1.
		DynamicObjectCollection latestVersion = QueryServiceHelper.query(
				"fcs_changehistory",
				"applyid",
				new QFilter[] { new QFilter("bizid", "=", innerAcctOption.get()) },
				"createtime desc", 1);
		// Example: if the bill's id is 100 and the newest row's applyid is 100, unaudit is
		// allowed. If the newest row holds 101, or there is no history at all, the error is added.
		if (EmptyUtil.isNoEmpty(latestVersion)
				&& billDO.getLong("id") == latestVersion.get(0).getLong("applyid")) {
			allowUnaudit = true;
		}

		if (!allowUnaudit) {
			addErrorMessage(dataEntity,
					ResManager.loadKDString(
							"非最后一笔变更，不允许反审核。",
							"AccountAcceptanceUnauditValidator_3",
							"tmc-ifm-business"));
		}
	}

}
