/*
 * Saves settlement handling bills. Each bill that is not yet paid and whose transaction type
 * auto-pays, or which is a passive payment, is marked paid and audited and gets bank transaction
 * details. Internal transfers and passive payments also get journal entries. After the loop the
 * journals are booked, all details are saved, and bank transaction rows behind deduction bills get
 * a written-off entry. Payment status is then synced back to pay bills reached through a
 * payacceptancebill, and the bills are added to the voucher whitelist. The detail ids collected in
 * transPayDetails feed the asynchronous matching in afterProcess. journalBooked and
 * journalTransIds drive cancelling of booked journals from both the rollback listener and
 * handlerException.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransSourceTypeEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

/**
 * @description:结算处理单保存服务
 */
public class TransHandleBillSaveService extends AbstractTmcBizOppService {
    //保存单据成功后对应的银行交易明细id
    private List<Long> transPayDetails = new ArrayList<>();
    //已流水记账的单据id
    private List<Long> journalTransIds = new ArrayList<>(10);
    //是否流水记账成功，用于失败后回滚
    private boolean journalBooked = false;

    @Override
    public List<String> getSelector() {
        // Adds to the parent's selector the fields that process and its helpers read later: type,
        // fee, date and source-bill fields.
        List<String> selector = super.getSelector();
        selector.add("transtype");
        selector.add("settletype");
        selector.add("feepayer");
        selector.add("feeactbank");
        selector.add("feecurrency");
        selector.add("singlestream");
        selector.add("iscrosspay");
        selector.add("fee");
        selector.add("bookdate");
        selector.add("bizdate");
        selector.add("acttradedate");
        selector.add("paydate");
        selector.add("sourcebilltype");
        selector.add("sourcebillid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Holds only auto-paid bills that have a settlement org; its keys are the bill ids sent to
        // the voucher whitelist at the end.
        Map<Long, Long> billIdToSorgMap = new HashMap<>(dataEntities.length);
        List<JournalInfo> journals = new ArrayList<>();
        List<DynamicObject> transDetailList = new ArrayList<>();
        // 回写收付款申请单使用
        Map<Long, DynamicObject> payacceptancebills = getPayacceptancebills(dataEntities);
        // 加载源单为扣款单的源单关系数据
        Map<Long, DynamicObject> transDetailIfmDeductionBillMap = loadTransDetailIfmDeductionBillMap(dataEntities);
        // Key is the bank transaction detail id behind a deduction bill and the value is the bill
        // pushed from it; a later bill with the same detail id overwrites the earlier one.
        Map<Long, DynamicObject> transDetailId2TrandsBillMap = new HashMap<>(32);
        for (DynamicObject transBill : dataEntities) {
            // Runs for every bill, even ones skipped below, so the book date default and the
            // unmatched amount are always refreshed.
            initTransBill(transBill);
            // Bills already paid, or not auto-pay or passive-pay, get no details, journal or
            // voucher entry here.
            if(autoSetPaidStatus(transBill)){
                updateTransBillPaid(transBill);
                List<DynamicObject> transDetails = createTransDetail(transBill);
                // 如果是扣款单推送的，记录需反写的银行交易明细
                fillTransPayDetailIdIfIfmDeductionPush(transBill, transDetailIfmDeductionBillMap, transDetailId2TrandsBillMap);
                transDetailList.addAll(transDetails);
                // If createJournalInfo returns null, no id is recorded and that bill's journal is
                // never cancelled.
                if (TransTypeEnum.isInnerFundTransfer(transBill.getString("transtype")) || TransBillHelper.isTranPassivePay(transBill)) {
                    JournalInfo journalInfo = JournalBookHelper.createJournalInfo(transBill);
                    if(journalInfo != null){
                        journals.add(journalInfo);
                        journalTransIds.add(transBill.getLong("id"));
                    }
                }
                DynamicObject scorg = transBill.getDynamicObject("scorg");
                if (EmptyUtil.isNoEmpty(scorg)){
                    billIdToSorgMap.put(transBill.getLong("id"), scorg.getLong("id"));
                }
            }
        }
        if (journals.size() > 0) {
            //内转、被动付款，流水记账
            Map<Long, Date> bookDateMaps = JournalBookHelper.ifmBokJournalInvoke(journals);
            // The flag is set right after booking so that a rollback or an exception in the later
            // steps cancels these journals.
            journalBooked = true;
            registerRollBackJournal("ifm_transhandlebill", journalTransIds);
            // Copies the dates returned by the journal booking back onto the bills as their book
            // dates.
            TransBillBusHelper.setBookDateFromJour(dataEntities, bookDateMaps);
        }
        if (transDetailList.size() > 0) {
            //生成银行交易明细
            TransDetailService.saveTransDetail(transDetailList);
        }
        // Called even when nothing came from a deduction; the method returns early on an empty
        // map.
        genRecedBillEntryIfIfmDeductionPush(transDetailId2TrandsBillMap);
        registerWriteBackCasPay(dataEntities, payacceptancebills,transDetailList);

        // Bills without a settlement org are not sent to the voucher whitelist.
        VoucherHelper.voucherWhiteListOpe("ifm_transhandlebill", "audit", new ArrayList<>(billIdToSorgMap.keySet()), billIdToSorgMap,true);
    }

    private void registerWriteBackCasPay(DynamicObject[] transBills, Map<Long, DynamicObject> payacceptancebills,List<DynamicObject> transDetailList) {
        for(DynamicObject transBill : transBills){
            //已支付（保存）的才能回写
            if(TransBillPaidStatusEnum.isPaid(transBill.getString("paidstatus"))){
                //获取对应的银行交易明细
                List<DynamicObject> billTransDetails = transDetailList.stream().filter(t -> transBill.getLong("id") == t.getLong("sourcebillid")).collect(Collectors.toList());
                List<Long> transDetails = TransDetailHelper.getTransDetails(billTransDetails.toArray(new DynamicObject[0]), true);
                DynamicObject payacceptBill = payacceptancebills.get(transBill.getLong("sourcebillid"));
                // Skips bills whose source is not a payacceptancebill, or whose payacceptancebill
                // was not loaded because its own source is not cas_paybill.
                if(EmptyUtil.isEmpty(payacceptBill) || !TransSourceTypeEnum.isIfmPayacceptancebill(transBill.getString("sourcebilltype"))){
                    continue;
                }
                // The payacceptancebill's own source id is the pay bill that receives the sync.
                Long payBillId = payacceptBill.getLong("sourcebillid");
                String bankCheckFlag = transBill.getString("bankcheckflag");
                SyncStatusInfo syncStatusInfo = BankBillSyncStatusHelper.getSyncStatusInfo(transBill.getLong("id"), payBillId, bankCheckFlag);
                // When the bill has a pay date, every synced detail gets that date.
                if(EmptyUtil.isNoEmpty(transBill.getDate("paydate"))){
                    syncStatusInfo.getDetailList().forEach(o->o.setPayDate(transBill.getDate("paydate")));
                }
                BankBillSyncStatusHelper.syncPaymentBill(syncStatusInfo, null, transDetails, true);
            }
        }
    }

    private void initTransBill(DynamicObject transBill) {
        String matchFlag = transBill.getString("matchflag");
        // For an unsmartmatched bill, the matched amount is reset so the whole paid amount counts
        // as unmatched. For example, actpayamt 100 with matchamountpay 40 gives unmatched 100
        // instead of 60.
        if(MatchStatusEnum.UNSMARTMATCH.getValue().equals(matchFlag)){
            transBill.set("matchamountpay", BigDecimal.ZERO);
        }
        if(EmptyUtil.isEmpty(transBill.getDate("bookdate"))){
            transBill.set("bookdate", transBill.getDate("bizdate"));
        }
        // Assumes actpayamt and matchamountpay are not null.
        transBill.set("unmatchamountpay", transBill.getBigDecimal("actpayamt").subtract(transBill.getBigDecimal("matchamountpay")));
        TransBillBusHelper.setTransFee(transBill);
    }

    private Map<Long, DynamicObject> getPayacceptancebills(DynamicObject[] tranBills) {
        Set<Long> payAcceptanceBillIds = Arrays.stream(tranBills)
                .filter(o -> TransSourceTypeEnum.isIfmPayacceptancebill(o.getString("sourcebilltype")))
                .map(o -> o.getLong("sourcebillid")).collect(Collectors.toSet());
        if(EmptyUtil.isEmpty(payAcceptanceBillIds)){
            return new HashMap<>();
        }
        // Only payacceptancebills whose own source is cas_paybill are returned; the writeback
        // skips all others.
        QFilter filter = new QFilter("id", "in", payAcceptanceBillIds).and("sourcebilltype", "=", "cas_paybill");
        DynamicObjectCollection payAcceptanceBills = QueryServiceHelper.query("ifm_payacceptancebill", "id,sourcebillid", new QFilter[]{filter});
        // If an id appears twice, the last row wins.
        return payAcceptanceBills.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(), (v1, v2) -> v2));
    }

    private void registerRollBackJournal(String entityName, List<Long> journalBillIds){
        // When the outer transaction rolls back, the journals are cancelled in a new transaction,
        // so the cancel is not lost with the rollback.
        TX.addCommitListener(new CommitListener() {
            public void onRollbacked() {
                // journalBillIds is the same list as journalTransIds, so once handlerException
                // clears it this check fails and the journals are not cancelled twice.
                if(journalBooked && !EmptyUtil.isEmpty(journalTransIds)){
                    try(TXHandle tx = TX.requiresNew()){
                        JournalBookHelper.cancelJournal(entityName, journalBillIds);
                    }
                }
            }
        });
    }

    /**
     * 异步按对账标识匹配单据
     * @param dataEntities
     * @throws KDException
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Runs once on a thread pool that carries the request context, after the save, using the
        // detail ids collected by createTransDetail.
        ThreadPools.executeOnceIncludeRequestContext("writebackCASPaybill_save", () -> {
            if (transPayDetails.size() > 0){
                TransDetailHelper.matchBillByBankCheckFlag(transPayDetails, true);
            }
        });
    }

    /**
     * 异常时取消已记账的流水
     * @param dataEntities
     * @throws KDException
     */
    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // Takes the entity name from the first bill, then clears the id list so the rollback
        // listener finds nothing left to cancel.
        if(journalBooked && !EmptyUtil.isEmpty(journalTransIds)){
            JournalBookHelper.cancelJournal(dataEntities[0].getDataEntityType().getName(), journalTransIds);
            journalTransIds.clear();
        }
    }

    private boolean autoSetPaidStatus(DynamicObject transBill) {
        // A bill that is already paid is never reprocessed, which keeps details and journals from
        // being made twice.
        if (TransBillPaidStatusEnum.isPaid(transBill.getString("paidstatus"))) {
            return false;
        }
        return TransTypeEnum.isAutoPayType(transBill.getString("transtype")) || TransBillHelper.isTranPassivePay(transBill);
    }

    private void updateTransBillPaid(DynamicObject transBill) {
        transBill.set("paidstatus", TransBillPaidStatusEnum.PAID.getValue());
        // Pay date is filled with the current date only when empty. A set acttradedate always
        // replaces it, so a bill with both dates ends with acttradedate.
        if (EmptyUtil.isEmpty(transBill.getDate("paydate"))) {
            transBill.set("paydate", DateUtils.getCurrentDate());
        }
        if (EmptyUtil.isNoEmpty(transBill.getDate("acttradedate"))) {
            transBill.set("paydate", transBill.getDate("acttradedate"));
        }
        transBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        // A bank check flag is generated only when missing; registerWriteBackCasPay passes it to
        // the sync.
        if (EmptyUtil.isEmpty(transBill.get("bankcheckflag"))) {
            transBill.set("bankcheckflag", GenBankcheckCode.genCode());
        }
    }

    /**
     * 生成银行交易明细
     * @param transBill
     * @return
     */
    private List<DynamicObject> createTransDetail(DynamicObject transBill) {
        List<DynamicObject> transDetails = TransDetailService.createTransDetails(transBill);
        String sourceBillType = transBill.getString("sourcebilltype");
        // Details from payacceptancebill and deduction sources are left out of transPayDetails;
        // they are handled by the pay bill writeback and the deduction write-off instead.
        if(!TransSourceTypeEnum.isIfmPayacceptancebill(sourceBillType)
                && !TransSourceTypeEnum.isIfmDeduction(sourceBillType)){
            //非收付款申请单、扣款单来源的，收集银行交易明细id用于后续勾对
            boolean isPay = !TransTypeEnum.isRelease(transBill.getString("transtype"));
            List<Long> transDetailIds = TransDetailHelper.getTransDetails(transDetails.toArray(new DynamicObject[]{}), isPay);
            transPayDetails.addAll(transDetailIds);
        }
        return transDetails;
    }

    /**
     * 收集源单类型是ifm_deduction且其源单为银行交易明细的单据
     * @param dataEntities
     * @return
     */
    private Map<Long, DynamicObject> loadTransDetailIfmDeductionBillMap(DynamicObject[] dataEntities) {
        // Collects the distinct, non-empty source ids of bills pushed from a deduction bill.
        List<Long> ifmDeductionIds = Arrays.stream(dataEntities)
                .filter(dataEntity -> TransSourceTypeEnum.isIfmDeduction(dataEntity.getString("sourcebilltype")))
                .map(dataEntity -> dataEntity.getLong("sourcebillid"))
                .filter(EmptyUtil::isNoEmpty).distinct().collect(Collectors.toList());
        if (EmptyUtil.isEmpty(ifmDeductionIds)) {
            return new HashMap<>(0);
        }
        // Only deductions whose own source is bei_transdetail are loaded; on a duplicate id the
        // first row is kept.
        DynamicObjectCollection transDetailIfmDeductionBillDyColl = QueryServiceHelper.query("ifm_deduction", String.join(",", "id", "sourcebillid", "sourcebilltype"),
                new QFilter[]{new QFilter("id", "in", ifmDeductionIds), new QFilter("sourcebilltype", "=", "bei_transdetail")});
        return transDetailIfmDeductionBillDyColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> a));
    }

    private void fillTransPayDetailIdIfIfmDeductionPush(DynamicObject transBill, Map<Long, DynamicObject> transDetailIfmDeductionBillMap, Map<Long, DynamicObject> transDetailId2TrandsBillMap) {
        String sourceBillType = transBill.getString("sourcebilltype");
        Long sourceBillId = transBill.getLong("sourcebillid");
        // A deduction bill that was not loaded leaves the bill unchanged.
        if (TransSourceTypeEnum.isIfmDeduction(sourceBillType) && transDetailIfmDeductionBillMap.containsKey(sourceBillId)){
            // The deduction's sourcebillid is the bank transaction detail id that gets the
            // write-off entry.
            Long transDetailId = transDetailIfmDeductionBillMap.get(sourceBillId).getLong("sourcebillid");
            transDetailId2TrandsBillMap.put(transDetailId, transBill);
            // Marks the bill as fully matched: matched equals actpayamt and unmatched is zero.
            transBill.set("matchflag", MatchStatusEnum.SMARTMATCH.getValue());
            transBill.set("matchamountpay", transBill.getBigDecimal("actpayamt"));
            transBill.set("unmatchamountpay", BigDecimal.ZERO);
        }
    }

    /**
     * 扣款单推送时，回写银行交易明细的已销账信息
     */
    private void genRecedBillEntryIfIfmDeductionPush(Map<Long, DynamicObject> transDetailId2TrandsBillMap) {
        if (transDetailId2TrandsBillMap == null || transDetailId2TrandsBillMap.isEmpty()){
            return;
        }
        List<Long> transBillIds = transDetailId2TrandsBillMap.values().stream().map(transBill -> transBill.getLong("id")).distinct().collect(Collectors.toList());
        // Reserves one global id per distinct bill to use as the operation number of its entry;
        // the loop stops at the shorter of the two lengths.
        long[] opNumberArray = DB.genGlobalLongIds(transBillIds.size());
        Map<Long, String> transBill2OpNumberMap = new HashMap<>(transBillIds.size());
        for(int i = 0; i < transBillIds.size() && i < opNumberArray.length; i++){
            transBill2OpNumberMap.put(transBillIds.get(i), String.valueOf(opNumberArray[i]));
        }
        // Loads the bei_intelpay records whose ids are the collected bank transaction detail ids.
        DynamicObject[] beiIntelPayDyArray = BusinessDataServiceHelper.load(transDetailId2TrandsBillMap.keySet().toArray(), MetadataServiceHelper.getDataEntityType("bei_intelpay"));
        for(DynamicObject beiIntelPayDy : beiIntelPayDyArray){
            Long transDetailId = beiIntelPayDy.getLong("id");
            if (transDetailId2TrandsBillMap.containsKey(transDetailId)){
                DynamicObject transBill = transDetailId2TrandsBillMap.get(transDetailId);
                // Marks the record as written off by auto match, confirmed at the bill's full paid
                // amount with nothing left unconfirmed.
                beiIntelPayDy.set("receredway", "automatch");
                beiIntelPayDy.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
                beiIntelPayDy.set("confirmamount", transBill.getBigDecimal("actpayamt"));
                beiIntelPayDy.set("unconfirmamount", BigDecimal.ZERO);
                DynamicObjectCollection recedBillEntry = beiIntelPayDy.getDynamicObjectCollection("recedbillentry");
                DynamicObject entryRow = recedBillEntry.addNew();
                //gen data of entry about recedbillentry which push transhandlebill
                entryRow.set("e_recedbilltype", "ifm_transhandlebill");
                entryRow.set("e_opnumber", transBill2OpNumberMap.get(transBill.getLong("id")));
                entryRow.set("e_recedbillnumber", transBill.getString("billno"));
                entryRow.set("e_recedbillid", transBill.getLong("id"));
                // The entry refers to the whole bill, so its entry id is 0.
                entryRow.set("e_recedbillentryid", 0L);
                entryRow.set("e_amount", transBill.getBigDecimal("actpayamt"));
                entryRow.set("e_direction", "pay");

            }
        }
        // Saves every loaded record, including any that the check above skipped.
        SaveServiceHelper.save(beiIntelPayDyArray);
    }
}
