/*
 * Sets status and total frozen amount on freeze bills as they are saved. Freeze types become
 * FREEZING, and thaw types become THAWING, or THAWED when an "operation" operation variable is
 * present. Each handled bill then gets its total frozen amount from the helper, as the latest
 * total for its inner account as of its apply date.
 */
package kd.tmc.ifm.business.opservice.accountfrozen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerAccountFrozenStatusEnum;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.helper.InnerAcctFrozenHelper;

/**
 * @Description 内部账户资金冻结保存服务
 */
public class InnerAccountFrozenSaveService extends AbstractTmcBizOppService {

	private static final String VAR_OPERATION = "operation";

	public InnerAccountFrozenSaveService() {
	}

	@Override
	public List<String> getSelector() {
		// Properties loaded on the bills before process runs; account and applydate are read when
		// setting the total.
		List<String> selector = new ArrayList<>();
		selector.add("frozenenddate");
		selector.add("account");
		selector.add("settlecenter");
		selector.add("applydate");
		selector.add("auditdate");
		selector.add("frozentype");
		selector.add("frozenamount");
		selector.add("totalfrozenamount");
		selector.add("frozenstatus");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// Read once for the whole batch; any non-empty value marks thaw bills THAWED instead of
		// THAWING.
		String operation = this.getOperationVariable().get(VAR_OPERATION);
		for (DynamicObject dataEntity : dataEntities) {
			String frozenType = dataEntity.getString("frozentype");
			InnerAccountFrozenTypeEnum frozenTypeEnum = InnerAccountFrozenTypeEnum.getByValue(frozenType);
			switch (frozenTypeEnum) {
				case ACCOUNT_FROZEN:
				case AMOUNT_FROZEN:
					dataEntity.set("frozenstatus", InnerAccountFrozenStatusEnum.FREEZING.getValue());
					break;
				case AMOUNT_THAW:
				case ACCOUNT_THAW:
					if (EmptyUtil.isEmpty(operation)) {
						dataEntity.set("frozenstatus", InnerAccountFrozenStatusEnum.THAWING.getValue());
					} else {
						dataEntity.set("frozenstatus", InnerAccountFrozenStatusEnum.THAWED.getValue());
					}
					break;
				default:
					// Unknown types skip the total update as well as the status update.
					continue;
			}
			setTotalFronzenAmount(dataEntity);
		}
	}

	/**
	 * @Description 设置冻结总金额
	 * 冻结总金额（根据内部账户及业务日期取最新冻结总金额）
	 */
	private void setTotalFronzenAmount(DynamicObject dataEntity) {
		DynamicObject innerAccount = dataEntity.getDynamicObject("account");
		// Overwrites any typed total with the helper's latest total for this account as of the
		// bill's apply date.
		BigDecimal totalFrozenAmt = InnerAcctFrozenHelper.getLastestTotalFrozenAmountByInnerAcctId(innerAccount.getLong("id"),
				dataEntity.getDate("applydate"));
		dataEntity.set("totalfrozenamount", totalFrozenAmt);
	}
}
