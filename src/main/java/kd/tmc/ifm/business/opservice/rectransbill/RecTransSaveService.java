/*
 * Saves receipt transfer bills, books journals for inner fund collections and records the
 * transaction details used for bank matching. process goes through each bill: it fills defaults,
 * builds its transaction details and notes its scorg, and it collects inner fund collection bills
 * for journal booking. It then books all collected journals in one call, copies the returned dates
 * back onto the bills, saves all details, and updates the voucher white list. journalBooked and
 * journalTransIds are shared by process, the rollback listener and handlerException, so booked
 * journals are cancelled at most once. transDetailIds is filled during process and read later in
 * afterProcess.
 */
package kd.tmc.ifm.business.opservice.rectransbill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;
import kd.tmc.ifm.enums.RecTransPayStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

public class RecTransSaveService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(RecTransSaveService.class);
    /**
     * Ids returned by TransDetailHelper.getTransDetails for matching-relevant bills; they build up
     * across all bills of one call and are read only by afterProcess.
     */
    private List<Long> transDetailIds = new ArrayList<>();
    /**
     * Ids of the bills whose journals are booked in process; the same list object is passed to the
     * rollback listener, so clearing it in handlerException also stops the listener from
     * cancelling.
     */
    private List<Long> journalTransIds = new ArrayList<>(10);
    /**
     * Turns true only after ifmBokJournalInvoke returns, so no cancellation is tried if booking
     * threw or never ran.
     */
    private boolean journalBooked = false;

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only bills with a non-empty scorg are added, so the voucher white list call covers just
        // those bill ids.
        Map<Long, Long> billIdToSorgMap = new HashMap<>(dataEntities.length);
        List<JournalInfo> journalInfos = new ArrayList<>();
        List<DynamicObject> transDetailList = new ArrayList<>();
        for (DynamicObject transBill : dataEntities) {
            // This must come before createTransDetail and the transtype check below, because both
            // read transtype; a bill sourced from fca_transupbill therefore always goes through
            // journal booking.
            if (transBill.get("sourcebilltype") != null && "fca_transupbill".equals(transBill.getString("sourcebilltype"))) {
                transBill.set("transtype", TransTypeEnum.INNER_FUND_COLLECTION.getValue());
            }
            String  genCode = GenBankcheckCode.genCode();
            Object bankFlag = transBill.get("bankcheckflag");
            // The generated code is stored only when the field is present and holds an empty
            // string; a null flag stays null.
            if(null != bankFlag && EmptyUtil.isEmpty(bankFlag.toString())) {
                transBill.set("bankcheckflag",genCode);
            }
            //记账日期为空时默认为业务日期
            if(Objects.isNull(transBill.getDate("bookdate"))){
                transBill.set("bookdate",transBill.getDate("bizdate"));
            }
            // Besides building details, this marks the bill as paid.
            createTransDetail(transBill, transDetailList);
            DynamicObject scorg =  transBill.getDynamicObject("scorg");
            if(EmptyUtil.isNoEmpty(scorg)){
                billIdToSorgMap.put(transBill.getLong("id"),scorg.getLong("id"));
            }
            String transType = transBill.getString("transtype");
            // For example, a bill with sourcebilltype fca_transupbill was set to
            // INNER_FUND_COLLECTION above and so lands here.
            if (transType.equals(TransTypeEnum.INNER_FUND_COLLECTION.getValue())) {
                journalInfos.add(JournalBookHelper.createJournalInfo(transBill));
                journalTransIds.add(transBill.getLong("id"));
            }
        }
        if (EmptyUtil.isNoEmpty(journalInfos)) {
            // One batch call books the journals for all collected bills, and the returned dates
            // are then applied to the whole bill array.
            Map<Long, Date> bookDateMaps = JournalBookHelper.ifmBokJournalInvoke(journalInfos);
            // Set straight after booking succeeds, before later steps that can throw, so
            // handlerException and the rollback listener know there is something to cancel.
            journalBooked = true;
            TransBillBusHelper.setBookDateFromJour(dataEntities, bookDateMaps);
            registerRollBackJournal("ifm_rectransbill", journalTransIds);
        }

        if(EmptyUtil.isNoEmpty(transDetailList)){
            TransDetailService.saveTransDetail(transDetailList);
        }

        // Runs even when no bill had an scorg, in which case empty id lists are passed.
        VoucherHelper.voucherWhiteListOpe("ifm_rectransbill","audit",new ArrayList<>(billIdToSorgMap.keySet()),billIdToSorgMap,true);

    }

    /**
     * The listener acts only on rollback, and it cancels inside TX.requiresNew so that the
     * cancellation is not part of the transaction being rolled back.
     */
    private void registerRollBackJournal(String entityName, List<Long> journalBillIds) {
        TX.addCommitListener(new CommitListener() {
            public void onRollbacked() {
                if (journalBooked && !EmptyUtil.isEmpty(journalTransIds)) {
                    try (TXHandle tx = TX.requiresNew()) {
                        JournalBookHelper.cancelJournal(entityName, journalBillIds);
                    }
                }
            }
        });
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        ThreadPools.executeOnceIncludeRequestContext("matchbillintelrec", () -> TransDetailHelper.matchBillByBankCheckFlag(transDetailIds, false));
    }

    /**
     * All created details go into the shared list for saving, but their ids are kept for later
     * matching only for inner deduction, inner fund collection and types for which
     * isNeedMatchCasBill is true.
     */
    private void createTransDetail(DynamicObject transBill, List<DynamicObject> transDetailList) {
        transBill.set("paidstatus", RecTransPayStatusEnum.PAID.getValue());
        List<DynamicObject> transDetails = TransDetailService.createTransDetails(transBill);
        String transType = (String)transBill.get("transtype");
        if ((TransTypeEnum.INNER_DEDUCTION.getValue().equals(transType))
            || (TransTypeEnum.INNER_FUND_COLLECTION.getValue().equals(transType))
            || (TransDetailHelper.isNeedMatchCasBill(transType))) {
            List<Long> detailIds = TransDetailHelper.getTransDetails(transDetails.toArray(new DynamicObject[0]), false);
            this.transDetailIds.addAll(detailIds);
        }
        transDetailList.addAll(transDetails);
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        if (journalBooked && !EmptyUtil.isEmpty(journalTransIds)) {
            JournalBookHelper.cancelJournal(dataEntities[0].getDataEntityType().getName(), journalTransIds);
            journalTransIds.clear();
        }
    }
}
