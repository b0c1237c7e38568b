/*
 * Blocks deletion of inner accounts that are still in use. validate first collects the ids and
 * runs batch queries for opening-balance bills and for linked bank accounts. It then walks each
 * record: an opening-balance bill adds an error, and otherwise a transaction detail on the linked
 * bank account, or any other reference to that bank account, adds one. When the isaccountaccept
 * option variable is present, the opening-balance and other-reference checks are skipped and only
 * the transaction detail check remains.
 */
package kd.tmc.ifm.business.validator.inneracct;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.resources.IfmBusResourceEnum;
import kd.tmc.ifm.helper.InnerAcctHelper;

/**
 * description: 内部账户删除校验器
 * 限制删除的场景：
 * 1.内部账户对应的银行账户存在交易明细（来源单据类型为银行账户的明细除外），或存在其他引用关系。
 * 2.使用内部账户的本地期初单据。
 * 3.账户接收时不需要校验是否存在本地期初单据及其他引用关系。
 */
public class InnerAcctDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Entities with an empty data object are left out of the id list used by the batch queries
        // below.
        List<Long> innertIds = Arrays.stream(dataEntities).filter(o -> EmptyUtil.isNoEmpty(o.getDataEntity()))
                .map(o -> o.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // 系统里内部账户的关联比较多：放开BOS的关联关系，让系统可以删除，由业务处理
        getOption().setVariableValue("ignorerefentityids",
                String.join(",", InnerAcctHelper.INNERACCT_IGNORE_REF_ON_DELETE));

        // Only the presence of the key decides this; its value is never read.
        boolean isAcceptanceDel = getOption().getVariables().containsKey("isaccountaccept");
        Set<Long> initAccountIds = new HashSet<>();
        if (!isAcceptanceDel) {
            // 校验使用内部账户的本地期初单据
            QFilter qf = new QFilter("inneraccount", "in", innertIds)
                    .and("isinit", "=", true);
            DynamicObjectCollection initBills = QueryServiceHelper.query("ifm_inneraccountinit", "id,inneraccount", qf.toArray());
            initAccountIds = initBills.stream().map(o -> o.getLong("inneraccount"))
                    .collect(Collectors.toSet());
        }

        // 提前查询内部账户对应的银行账户
        DynamicObjectCollection accountBanks = QueryServiceHelper.query("am_accountbank", "id,inneracct",
                new QFilter[] { new QFilter("inneracct", "in", innertIds) });
        // Keyed by inner account id. If one inner account has several bank accounts, the merge
        // function keeps the later one, so only that bank account's details and references are
        // checked.
        Map<Long, Long> innertToBankAccountMap = accountBanks.stream()
                .collect(Collectors.toMap(k -> k.getLong("inneracct"), v -> v.getLong("id"), (v1, v2) -> v2));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject innerAcct = dataEntity.getDataEntity();
            // 校验使用内部账户的期初单据
            if (initAccountIds.contains(innerAcct.getLong("id"))) {
                // The opening-balance error takes precedence, and the bank account checks are
                // skipped for this record.
                this.addErrorMessage(dataEntity, IfmBusResourceEnum.InnerAcctDeleteValidator_0.loadKDString(innerAcct.getString("number")));
            } else {
                Long accountBankId = innertToBankAccountMap.get(innerAcct.getLong("id"));
                // An inner account with no bank account passes once the opening-balance check is
                // cleared.
                if (!EmptyUtil.isEmpty(accountBankId)) {
                    // Details whose source bill type is bd_accountbanks do not count; the first
                    // other detail found supplies the bill number shown in the error.
                    DynamicObject detail = QueryServiceHelper.queryOne("ifm_transdetail", "billno", new QFilter[]
                            {new QFilter("accountbank", "=", accountBankId).and("sourcebilltype", "!=", "bd_accountbanks")});
                    if (EmptyUtil.isNoEmpty(detail)) {
                        this.addErrorMessage(dataEntity, IfmBusResourceEnum.InnerAcctDeleteValidator_1
                                        .loadKDString(innerAcct.getString("number"), detail.getString("billno")));
                    } else if (!isAcceptanceDel) {
                        // 校验银行账户的其他引用关系
                        List<String> acctBankRefs = InnerAcctHelper.getRefEntityNames("am_accountbank",
                                accountBankId, InnerAcctHelper.BANKACCT_IGNORE_REF_ON_DELETE);
                        if (!acctBankRefs.isEmpty()) {
                            this.addErrorMessage(dataEntity, InnerAcctHelper.buildRefMessage(acctBankRefs));
                        }
                    }
                }
            }
        }
    }

}
