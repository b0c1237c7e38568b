/*
 * Automatically thaws freeze bills whose end date has been reached. The selected bills supply only
 * ids; each is reloaded and must be an account freeze, or an amount freeze with unthawed amount
 * left, still frozen, audited, and with no auto-thaw bill yet. For each eligible bill a matching
 * thaw bill is built and then submitted and audited without workflow. On success the new bill's id
 * is written into the source bill's autothawbillid. Total frozen amounts per inner account are
 * loaded once before the loop, and each successful amount thaw lowers them, so later thaw bills
 * for the same account start from the reduced total.
 */
package kd.tmc.ifm.business.opservice.accountfrozen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.InnerAccountFrozenStatusEnum;
import kd.tmc.ifm.enums.InnerAccountFrozenTypeEnum;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.helper.InnerAcctFrozenHelper;

/**
 * @Description 内部账户资金冻结自动解冻操作
 */
public class InnerAccountFrozenAutoThawService extends AbstractTmcBizOppService {

    /**
     * Properties loaded for the source freeze bills; account.acctstatus tells whether an account
     * freeze is still to be thawed, and unthawamt gives the amount an amount thaw releases.
     */
    private static final String SELECT_PROPERTIES = "id,settlecenter,scorg,account,account.acctstatus,applydate," +
            "frozentype,frozenstatus,frozenamount,totalfrozenamount,currency,autothawbillid,unthawamt";

    private static final Log logger = LogFactory.getLog(InnerAccountFrozenAutoThawService.class);

    public InnerAccountFrozenAutoThawService() {
    }

    /**
     * @return 字段
     */
    @Override
    public List<String> getSelector() {
        // Properties the operation loads for the selected bills; dealAutoThaw uses only their ids
        // and reloads the rest.
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("settlecenter");
        selector.add("account");
        selector.add("account.acctstatus");
        selector.add("applydate");
        selector.add("frozentype");
        selector.add("frozenamount");
        selector.add("latestaccountblance");
        selector.add("totalfrozenamount");
        selector.add("frozenstatus");
        selector.add("billstatus");
        selector.add("billno");
        selector.add("scorg");
        selector.add("currency");
        selector.add("creator");
        selector.add("createtime");
        selector.add("modifier");
        selector.add("modifytime");
        selector.add("auditor");
        selector.add("auditdate");
        return selector;
    }

    /**
     * @param dynamicObjects 待处理业务数据集合
     * @throws KDException 异常处理
     */
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        dealAutoThaw(Arrays.asList(dynamicObjects));
    }

    /**
     * @param frozenInfoList 待处理数据集合
     * @Description 自动解冻
     */
    private void dealAutoThaw(List<DynamicObject> frozenInfoList) {
        // Every filter below must hold for a bill to be reloaded and processed.
        List<QFilter> qFilters = new ArrayList<>(10);
        QFilter accountFrozenFilter = new QFilter("frozentype", "=", InnerAccountFrozenTypeEnum.ACCOUNT_FROZEN.getValue());
        QFilter amountFrozenFilter = new QFilter("frozentype", "=", InnerAccountFrozenTypeEnum.AMOUNT_FROZEN.getValue());
        amountFrozenFilter = amountFrozenFilter.and("unthawamt", ">", BigDecimal.ZERO);
        // Type filter: account freeze, or amount freeze with unthawamt above zero, so fully thawed
        // amount freezes are left out.
        QFilter frozenTypeFilter = accountFrozenFilter.or(amountFrozenFilter);
        qFilters.add(frozenTypeFilter);

        // A bill qualifies once its end date is on or before today.
        qFilters.add(new QFilter("frozenenddate", "<=", DateUtils.getCurrentDate()));
        qFilters.add(new QFilter("frozenstatus", "=", InnerAccountFrozenStatusEnum.FROZEN.getValue()));
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // 0 means no auto-thaw bill has been created yet; this check, together with the write-back
        // after a successful audit, keeps a source bill from being thawed twice.
        qFilters.add(new QFilter("autothawbillid", "=", 0L));
        List<Long> ids = frozenInfoList.stream().map(frozenInfo -> frozenInfo.getLong("id")).collect(Collectors.toList());
        qFilters.add(new QFilter("id", "in", ids));
        // Most recently audited first; this order decides how the running totals fall across thaw
        // bills for the same account.
        DynamicObject[] accountFrozens = BusinessDataServiceHelper.load("ifm_accountfrozen", SELECT_PROPERTIES,
                qFilters.toArray(new QFilter[0]), "auditdate desc");

        List<Long> accountIds = Arrays.stream(accountFrozens)
                .map(frozenBill -> frozenBill.getDynamicObject("account"))
                .map(innerAcct -> innerAcct.getLong("id"))
                .distinct().collect(Collectors.toList());

        // Loaded before the loop so each account's total can be lowered in memory as thaws
        // succeed.
        Map<Long, BigDecimal> accountTotalFrozenAmtMap =
                InnerAcctFrozenHelper.loadTotalFrozenAmountByInnerAccountIds(accountIds);

        for (DynamicObject accountFrozen : accountFrozens) {
            DynamicObject account = accountFrozen.getDynamicObject("account");

            DynamicObject accountFrozenObj;
            InnerAccountFrozenTypeEnum frozenTypeEnum = InnerAccountFrozenTypeEnum.getByValue(accountFrozen.getString("frozentype"));
            switch (frozenTypeEnum) {
                case ACCOUNT_FROZEN:
                    // An account freeze is skipped when the account is already normal, since there
                    // is nothing to thaw.
                    if (InnerAcctStatusEnum.isNormal(account.getString("acctstatus")))
                        continue;
                    // Account thaw bills are built in SUBMIT status, so they only need the audit
                    // step.
                    accountFrozenObj = createAccountFrozenObj(accountFrozen, InnerAccountFrozenTypeEnum.ACCOUNT_THAW);
                    break;
                case AMOUNT_FROZEN:
                    // Amount thaw bills are built in SAVE status and go through submit, then
                    // audit.
                    accountFrozenObj = createAmountThawObj(accountFrozen, InnerAccountFrozenTypeEnum.AMOUNT_THAW, accountTotalFrozenAmtMap);
                    break;
                default:
                    continue;
            }


            // On failure the source bill is left untouched, keeping autothawbillid at 0 so the
            // bill qualifies again on a later run.
            if (submitAndAuditBill(accountFrozenObj)) {
                // Only autothawbillid is loaded and updated, so no other property of the source
                // bill is rewritten.
                DynamicObject srcAccountFrozen = BusinessDataServiceHelper.loadSingle(accountFrozen.getLong("id"), "ifm_accountfrozen", "autothawbillid");
                srcAccountFrozen.set("autothawbillid", accountFrozenObj.getLong("id"));
                SaveServiceHelper.update(new DynamicObject[]{srcAccountFrozen});

                // 计算冻结金额
                calAccountTotalFrozenAmt(accountTotalFrozenAmtMap, accountFrozenObj);   // 统计金额冻结-解冻单据总冻结金额
            }

        }
    }

    /**
     * @param accountFrozen 内部账户资金冻结信息
     * @param frozenType    冻结类型
     * @return 冻结单据
     * @Description 生成自动冻结/解冻单据
     */
    private DynamicObject createAccountFrozenObj(DynamicObject accountFrozen, InnerAccountFrozenTypeEnum frozenType) {
        // Builds a new bill with a fresh id and a code-rule number, copies the header fields from
        // the source, and stamps the current user as creator, modifier and auditor.
        DynamicObject dataEntity = TmcDataServiceHelper.newDynamicObject("ifm_accountfrozen");
        dataEntity.set("id", DB.genLongId("ifm_accountfrozen"));
        // The number is generated after the id is set, from the partly filled object.
        dataEntity.set("billno", CodeRuleHelper.generateNumber("ifm_accountfrozen", dataEntity, null, null));
        dataEntity.set("settlecenter", accountFrozen.getDynamicObject("settlecenter"));
        dataEntity.set("scorg", accountFrozen.getDynamicObject("scorg"));
        dataEntity.set("account", accountFrozen.getDynamicObject("account"));
        dataEntity.set("applydate", accountFrozen.getDate("applydate"));
        dataEntity.set("frozentype", frozenType.getValue());
        dataEntity.set("frozenamount", accountFrozen.getBigDecimal("frozenamount"));
        dataEntity.set("totalfrozenamount", accountFrozen.getBigDecimal("totalfrozenamount"));    // 这里先不计算冻结金额-解冻单据设置完冻结总金额在计算
        dataEntity.set("currency", accountFrozen.getDynamicObject("currency"));
        Date currentTime = DateUtils.getCurrentTime();
        long userId = RequestContext.get().getCurrUserId();
        dataEntity.set("creator", userId);
        dataEntity.set("createtime", currentTime);
        dataEntity.set("modifytime", currentTime);
        dataEntity.set("modifier", userId);
        dataEntity.set("auditor", userId);
        // SUBMIT status here is what sends account thaw bills straight to audit.
        dataEntity.set("billstatus", BillStatusEnum.SUBMIT.getValue());
        dataEntity.set("frozenreason", ResManager.loadKDString("自动解冻", "InnerAccountFrozenAutoThawService_0", "tmc-ifm-business"));
        // The new bill stores the source bill's id here; the failure log reads it back from this
        // field.
        dataEntity.set("autothawbillid", accountFrozen.getLong("id"));
        return dataEntity;
    }

    /**
     * @param accountFrozen          内部账户资金冻结信息
     * @param frozenType             冻结类型
     * @param accountTotalFrozenAmtMap 内部账户账号总冻结金额Map
     * @return 冻结单据
     * @Description 生成自动冻结/解冻单据
     */
    private DynamicObject createAmountThawObj(DynamicObject accountFrozen, InnerAccountFrozenTypeEnum frozenType, Map<Long, BigDecimal> accountTotalFrozenAmtMap) {
        // Starts from the common bill and, for an amount thaw, thaws the whole remaining amount,
        // e.g. 1000 frozen with 300 already thawed leaves unthawamt 700, so the bill is for 700.
        DynamicObject dataEntity = createAccountFrozenObj(accountFrozen, frozenType);
        if (InnerAccountFrozenTypeEnum.isAmountThaw(frozenType.getValue())) {
            dataEntity.set("frozenamount", accountFrozen.getBigDecimal("unthawamt"));
            // This link lets the audit service lower the source bill's unthawed amount and add a
            // thaw row to it.
            dataEntity.set("amtfrozenbill", accountFrozen.getLong("id"));
            dataEntity.set("billstatus", BillStatusEnum.SAVE.getValue());

            // 计算冻结金额
            Long innerAccountId = accountFrozen.getLong("account.id");
            // Uses the running total for the account, or zero when the account has no entry in the
            // map.
            BigDecimal totalFrozenAmt = accountTotalFrozenAmtMap.getOrDefault(innerAccountId, BigDecimal.ZERO);
            dataEntity.set("totalfrozenamount", totalFrozenAmt);
        }

        return dataEntity;
    }

    /**
     * @param accountFrozen 内部账户资金冻结信息
     * @return 提交审核结果
     * @Description 提交并审核冻结/解冻单据
     */
    private boolean submitAndAuditBill(DynamicObject accountFrozen) {
        OperateOption option = OperateOption.create();
        // Strict validation is requested for both the submit and the audit.
        option.setVariableValue("strictvalidation", Boolean.TRUE.toString());
        try {
            OperationResult result;
            if (BillStatusEnum.SAVE.getValue().equals(accountFrozen.getString("billstatus"))) {
                result = TmcOperateServiceHelper.execOperateNoWorkFlow("submit", "ifm_accountfrozen", new DynamicObject[]{accountFrozen}, option, false);
                if (result.isSuccess()) {
                    // The audit runs by id only after the submit has succeeded; otherwise the
                    // failed submit result is returned.
                    result = TmcOperateServiceHelper.execOperateNoWorkFlow("audit", "ifm_accountfrozen", new Object[]{accountFrozen.getLong("id")}, option, false);
                }
            } else {
                result = TmcOperateServiceHelper.execOperateNoWorkFlow("audit", "ifm_accountfrozen", new DynamicObject[]{accountFrozen}, option, false);
            }
            return result.isSuccess();
        } catch (Exception e) {
            // Any exception is logged with the source bill id and turned into false, so one
            // failing bill does not stop the rest of the batch.
            logger.error("金额冻结单据ID[{}]-自动解冻失败-异常", accountFrozen.getLong("autothawbillid"), e);
            return false;
        }
    }

    /**
     * @param accountTotalFrozenAmtMap 内部账户冻结金额Map
     * @param accountFrozenObj         冻结单据
     * @Description 计算冻结总金额
     */
    private void calAccountTotalFrozenAmt(Map<Long, BigDecimal> accountTotalFrozenAmtMap, DynamicObject accountFrozenObj) {
        // Only amount thaws lower the total, e.g. total 1000 and a thaw of 700 leaves 300 for the
        // next thaw bill on that account.
        if (InnerAccountFrozenTypeEnum.isAmountThaw(accountFrozenObj.getString("frozentype"))) {
            Long innerAccountId = accountFrozenObj.getLong("account.id");
            BigDecimal totalFrozenAmt = accountTotalFrozenAmtMap.getOrDefault(innerAccountId, BigDecimal.ZERO);
            totalFrozenAmt = totalFrozenAmt.subtract(accountFrozenObj.getBigDecimal("frozenamount"));
            accountTotalFrozenAmtMap.put(innerAccountId, totalFrozenAmt);
        }
    }

}
