/*
 * Confirms payment for a batch of bank transaction bills and runs the follow-up work. For each
 * bill process marks it paid, derives pay and book dates, fills a bank check code, creates
 * transaction details and collects journal entries for agent or linkage payments. handleWriteBack
 * then updates deduction and acceptance sources and the linked cas payment bills, journals are
 * booked in one call, and the bills are saved last. createTransDetail stores detail ids in
 * transDetailIdMap for handleWriteBack, so it must run first for every bill; journalFlag and
 * bookJournalBillIdList let handlerException cancel journals already booked.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;
import kd.tmc.ifm.enums.SettleMentTypeEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransSourceTypeEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

/**
 * 银行交易流水单-确认付款
 */
public class TransHandleBillConfirmPayService extends AbstractTmcBizOppService {

    /**
     * 付款成功调接口生成的付款明细
     */
    private Map<Long, List<Long>> transDetailIdMap = new HashMap<>(10);
    /**
     * Set only after the booking call returns, so journals are cancelled only once booking has
     * happened.
     */
    private boolean journalFlag = false;
    // 记账成功的单据
    private List<Long> bookJournalBillIdList = new ArrayList<>(5);


    @Override
    public List<String> getSelector() {
        // Extends the parent's field list rather than replacing it.
        List<String> list = super.getSelector();
        list.add("payeebanknum");
        list.add("payeracctbank");
        list.add("paidstatus");
        list.add("bankcheckflag");
        list.add("billstatus");
        list.add("org");
        list.add("agentpayeraccount");
        list.add("issetbankinterface");
        list.add("id");
        list.add("billno");
        list.add("createtime");
        list.add("creator");
        list.add("modifytime");
        list.add("modifier");
        list.add("auditdate");
        list.add("auditor");
        list.add("scorg");
        list.add("bizdate");
        list.add("currency");
        list.add("payerbank");
        list.add("description");
        list.add("actpayamt");
        list.add("payeebankname");
        list.add("payeeacctbank");
        list.add("payee");
        list.add("settletype");
        list.add("settletnumber");
        list.add("e_actamt");
        list.add("e_localamt");
        list.add("e_fundflowitem");
        list.add("payeename");
        list.add("payeebank");
        list.add("sourcebillid");
        list.add("recaccbankname");
        list.add("sourcebilltype");
        list.add("usage");
        list.add("matchflag");
        list.add("transtype");
        list.add("iscommitbe");
        list.add("sourcebillentryid");
        list.add("paydate");
        list.add("bankreturnmsg");
        list.add("bankpaystatus");
        list.add("beibankcheckflag");
        list.add("bankaccount");
        list.add("iscrosspay");
        list.add("singlestream");
        list.add("acttradedate");
        list.add("bookdate");
        return list;
    }

    @Override
    public void process(DynamicObject[] transBills) throws KDException {
        Map<Long, Boolean> orgIsUpdateMap = getOrgIsUpdateMap(transBills);
        List<JournalInfo> journalInfos = new ArrayList<>(transBills.length);
        for (DynamicObject transBill : transBills) {
            transBill.set("paidstatus", TransBillPaidStatusEnum.PAID.getValue());
            // Pay date falls back to the business date; an actual trade date wins when present,
            // e.g. bizdate day 1 and acttradedate day 3 give paydate day 3.
            transBill.set("paydate", transBill.getDate("bizdate"));
            if(EmptyUtil.isNoEmpty(transBill.getDate("acttradedate"))){
                transBill.set("paydate", transBill.getDate("acttradedate"));
            }
            DynamicObject scorg = transBill.getDynamicObject("scorg");
            // A bill with no settlement org, or whose org is absent from the map, keeps its book
            // date.
            boolean isUpdateBookdate = scorg != null && orgIsUpdateMap.getOrDefault(scorg.getLong("id"), false);
            if(isUpdateBookdate){
                transBill.set("bookdate", transBill.getDate("paydate"));
            }
            // Must run before the write-back, which reads bankcheckflag to build the code sent to
            // the payment bill.
            generateBankCheckFlag(transBill);
            // 生成流水明细单
            createTransDetail(transBill);
            // 判断当前银行交易流水是否为代理付款或联动付款
            String transType = transBill.getString("transtype");
            // A null JournalInfo means nothing to book, and the bill is not recorded for rollback.
            if (TransTypeEnum.isAgentPay(transType) || TransTypeEnum.isLinkagePAY(transType)) {
                JournalInfo journalInfo = JournalBookHelper.createJournalInfo(transBill);
                if (journalInfo != null) {
                    journalInfos.add(journalInfo);
                    bookJournalBillIdList.add(transBill.getLong("id"));
                }
            }
        }
        // Runs after the loop so every bill's detail ids are already in transDetailIdMap.
        handleWriteBack(transBills);
        if (journalInfos.size() > 0) {
            Map<Long, Date> bookDateMaps = JournalBookHelper.ifmBokJournalInvoke(journalInfos);
            journalFlag = true;
            // Book dates returned by the journal call are put on the bills before the save.
            TransBillBusHelper.setBookDateFromJour(transBills, bookDateMaps);
        }
        SaveServiceHelper.save(transBills);
    }

    /**
     * 处理回写
     */
    private void handleWriteBack(DynamicObject[] transBills) {
        for (DynamicObject transBill : transBills) {
            // 回写扣款单付款状态
            TransBillHelper.writeDeDuctionPayAccStatus(transBill);
            // 如果是受理单的付款，需要同步受理单
            if (TransSourceTypeEnum.IFM_PAYACCEPTANCEBILL.getValue().equals(transBill.getString("sourcebilltype"))) {
                String genCode = TransBillHelper.getBankCheckFlagToCas(transBill, transBill.getString("bankcheckflag"), "");
                // 同步付款受理单
                DynamicObject payacceptBill = TransBillHelper.syncAcceptanceBill(transBill);
                // 确认付款回写付款单
                if ("cas_paybill".equals(payacceptBill.getString("sourcebilltype"))) {
                    Long payBillId = payacceptBill.getLong("sourcebillid");
                    SyncStatusInfo syncStatusInfo = BankBillSyncStatusHelper.getSyncStatusInfo(transBill.getLong("id"), payBillId, genCode);
                    // Each detail's pay date is overwritten with the transaction bill's pay date
                    // before syncing the payment bill.
                    syncStatusInfo.getDetailList().forEach(o -> o.setPayDate(transBill.getDate("paydate")));
                    // For bills that did not meet createTransDetail's condition the map lookup
                    // gives null.
                    BankBillSyncStatusHelper.syncPaymentBill(syncStatusInfo, null, transDetailIdMap.get(transBill.getLong("id")), true);
                }
            }
        }
    }

    /**
     * 生成银行核对码
     */
    private void generateBankCheckFlag(DynamicObject transBill) {
        // 判断结算方式是否为银行或商业类结算
        DynamicObject settleType = transBill.getDynamicObject("settletype");
        // A missing settlement type counts as neither bank nor business, so such bills get a
        // generated code.
        boolean isBankBusSettle =
                EmptyUtil.isNoEmpty(settleType) && SettleMentTypeEnum.isBankOrBusiness(settleType.getString("settlementtype"));
        // An existing code is never replaced.
        if (!isBankBusSettle && EmptyUtil.isEmpty(transBill.getString("bankcheckflag"))) {
            transBill.set("bankcheckflag", GenBankcheckCode.genCode());
        }
    }

    /**
     * 生成银行交易流水明细
     */
    private void createTransDetail(DynamicObject transBill) {
        DynamicObject[] transDetailArr = TransDetailService.createTransDetail(transBill);
        String transType = transBill.getString("transtype");
        String sourceBillType = transBill.getString("sourcebilltype");
        // Detail ids are kept when the transaction type needs cas matching, or when the source is
        // a payment acceptance bill and the type is not linkage pay.
        if (TransDetailHelper.isNeedMatchCasBill(transType)
                || (!(TransTypeEnum.LINKAGE_PAY.getValue()).equals(transType) && TransSourceTypeEnum.IFM_PAYACCEPTANCEBILL.getValue().equals(sourceBillType))) {
            // 回写付款成功也需要回写自动匹配结果
            transDetailIdMap.put(transBill.getLong("id"), TransDetailHelper.getTransDetails(transDetailArr, true));
        }
    }

    private Map<Long, Boolean> getOrgIsUpdateMap(DynamicObject[] transBills) {
        // Bills without a settlement org are skipped, and the set removes repeated orgs so each is
        // looked up once.
        Set<Long> scogIds = Arrays.stream(transBills)
                .filter(o-> EmptyUtil.isNoEmpty(o.getDynamicObject("scorg")))
                .map(o -> o.getDynamicObject("scorg").getLong("id")).collect(Collectors.toSet());
        return TransBillBusHelper.getOrgIsUpdateBookDates(scogIds);
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // 生成的日记账删除
        if (journalFlag && EmptyUtil.isNoEmpty(bookJournalBillIdList)) {
            // The first bill's entity type name identifies which bill type's journals are
            // cancelled for the recorded ids.
            JournalBookHelper.cancelJournal(dataEntities[0].getDataEntityType().getName(), bookJournalBillIdList);
        }
    }
}
