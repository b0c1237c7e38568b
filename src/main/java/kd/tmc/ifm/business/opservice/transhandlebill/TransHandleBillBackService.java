/*
 * Rejects the bank payment of a batch of bank transaction bills and passes the rejection back to
 * their source documents. process first finds which deduction sources came from bank transaction
 * details, then sorts the bills by source type. Deduction sources are gathered into
 * DeductionPayBean objects for one DeductionPayHelper.payBack call. Acceptance sources have their
 * payment acceptance bills refused and reopened. The transaction bills are saved after the
 * acceptance bills, and only then are the collected cas_paybill ids written back through
 * TransBillBusHelper.writeBackToCas.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.bean.DeductionPayBean;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;
import kd.tmc.ifm.enums.TransSourceTypeEnum;
import kd.tmc.ifm.helper.DeductionPayHelper;

/**
 * 驳回银行付款状态插件
 */
public class TransHandleBillBackService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TransHandleBillBackService.class);

    /**
     * Fields loaded onto each bill before process runs; reason, backuser and backdate are later
     * copied to acceptance bills.
     */
    @Override
    public List<String> getSelector() {
        List<String> list = new ArrayList<>(10);
        list.add("sourcebilltype");
        list.add("sourcebillentryid");
        list.add("sourcebillid");
        list.add("bankpaystatus");
        list.add("reason");
        list.add("backuser");
        list.add("backdate");
        return list;
    }

    @Override
    public void process(DynamicObject[] transBills) throws KDException {
        // Built once before the loop, so each deduction bill is checked by a map lookup instead of
        // a query per bill.
        Map<Long, DynamicObject> transDetailIfmDeductionBillMap = loadTransDetailIfmDeductionBillMap(transBills);
        // Filled only while handling acceptance bills, and only from those whose own source is
        // cas_paybill.
        List<Long> casPayIds = new ArrayList<>(transBills.length);
        List<Long> acceptBillIds = new ArrayList<>(transBills.length);
        List<DeductionPayBean> deductionPayBeans = new ArrayList<>(10);
        for (DynamicObject transBill : transBills) {
            String sourceBillType = transBill.getString("sourcebilltype");
            if (TransSourceTypeEnum.IFM_PAYACCEPTANCEBILL.getValue().equals(sourceBillType)) {
                acceptBillIds.add(transBill.getLong("sourcebillid"));
            } else if (TransSourceTypeEnum.IFM_DEDUCTION.getValue().equals(sourceBillType)) {
                Long deductionBillId = (Long) transBill.get("sourcebillid");
                Long sourceBillEntryId = (Long) transBill.get("sourcebillentryid");
                DeductionPayBean deductionPayBean = new DeductionPayBean();
                deductionPayBean.setBillId(deductionBillId);
                deductionPayBean.setEntryRowId(sourceBillEntryId);
                deductionPayBean.setReturnMessage(transBill.getString("reason"));
                deductionPayBeans.add(deductionPayBean);
                //如果属于银行流水中  退票的操作   需要更新流水的业务核对状态及银行核对码（按照撤销处理）
                if (transDetailIfmDeductionBillMap.containsKey(deductionBillId)){
                    // A deduction that came from a bank transaction detail is treated as undone:
                    // the check code is cleared, the bill goes back to unmatched and the whole
                    // paid amount becomes unmatched, e.g. actpayamt 500 gives matched 0 and
                    // unmatched 500.
                    transBill.set("beibankcheckflag", null);
                    transBill.set("matchflag", MatchStatusEnum.UNSMARTMATCH.getValue());
                    transBill.set("matchamountpay", BigDecimal.ZERO);
                    transBill.set("unmatchamountpay",transBill.getBigDecimal("actpayamt"));
                }
            }
        }
        // The payback call is skipped when no bill in the batch has a deduction source.
        if (deductionPayBeans.size() > 0)
            DeductionPayHelper.payBack(deductionPayBeans);
        // 如果是应付受理单中下推的银行交易流水--同步状态到付款受理单
        DynamicObject transBill = transBills[0];
        if (!acceptBillIds.isEmpty()) {
            // One load covers every acceptance bill in the batch; sourcebilltype and sourcebillid
            // are loaded so the payment bills can be found below.
            DynamicObject[] acceptBills = TmcDataServiceHelper.load("ifm_payacceptancebill", "reason,backuser,backdate,bizstatus,billstatus,sourcebillid,sourcebilltype", new QFilter[]{
                    new QFilter("id", "in", acceptBillIds)
            });
            for (DynamicObject acceptBill : acceptBills) {
                // Each acceptance bill gets the reason, back user and back date of the first
                // transaction bill in the batch.
                acceptBill.set("reason", transBill.get("reason"));
                acceptBill.set("backuser", transBill.get("backuser"));
                acceptBill.set("backdate", transBill.get("backdate"));
                // Marks the acceptance bill refused and returns it to saved status so it can be
                // edited again.
                acceptBill.set("bizstatus", PayAcceptBizStatusEnum.REFUSED.getValue());
                acceptBill.set("billstatus", BillStatusEnum.SAVE.getValue());
                if ("cas_paybill".equals(acceptBill.getString("sourcebilltype"))) {
                    casPayIds.add(acceptBill.getLong("sourcebillid"));
                }
            }
            SaveServiceHelper.save(acceptBills);
        }
        // Also stores the cleared matching fields set on deduction-sourced bills.
        SaveServiceHelper.save(transBills);
        // 回写自动匹配的付款单并更新付款单的单据状态
        TransBillBusHelper.writeBackToCas(transBill, casPayIds);
    }

    private Map<Long, DynamicObject> loadTransDetailIfmDeductionBillMap(DynamicObject[] dataEntities) {
        List<Long> ifmDeductionIds = Arrays
                .stream(dataEntities)
                .filter(dataEntity -> TransSourceTypeEnum.isIfmDeduction(dataEntity.getString("sourcebilltype")))
                .map(dataEntity -> dataEntity.getLong("sourcebillid"))
                .filter(EmptyUtil::isNoEmpty)
                .distinct()
                .collect(Collectors.toList());
        // With no deduction ids the query is skipped and an empty map is returned, so containsKey
        // in process is always false.
        if (EmptyUtil.isEmpty(ifmDeductionIds)) {
            return new HashMap<>(0);
        }

        // Only deductions whose own source type is bei_transdetail are returned, so only those
        // bills have their matching reset.
        DynamicObjectCollection transDetailIfmDeductionBillDyColl = QueryServiceHelper.query(
                "ifm_deduction"
                , String.join(",", "id", "sourcebillid", "sourcebilltype")
                , new QFilter[]{
                        new QFilter("id", "in", ifmDeductionIds),
                        new QFilter("sourcebilltype", "=", "bei_transdetail")
                }
        );
        // The merge function keeps the first row when an id repeats, so toMap does not throw on
        // duplicates.
        return transDetailIfmDeductionBillDyColl
                .stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> a));
    }

}
