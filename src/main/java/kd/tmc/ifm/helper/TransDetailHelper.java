/*
 * Transaction details against the cashier's bills: which transaction types need matching, the ids of
 * one direction, and matching details to pay or receipt bills by bank check flag.
 */
package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

/**
 * 交易明细帮助类
 */
public class TransDetailHelper {

    /**
     * Logs how many details each bank-check-flag match linked.
     */
    private static final Log logger = LogFactory.getLog(TransDetailHelper.class);

    /**
     * 交易类型在出纳有对应的收付款单，需按对账标识勾对：内部转账、代理付款、放款
     */
    public static boolean isNeedMatchCasBill(String transType) {
        // Any other transaction type has no cashier bill to match.
        return TransTypeEnum.isInnerFundTransfer(transType) || TransTypeEnum.isAgentPay(transType)
                || TransTypeEnum.isRelease(transType);
    }

    /**
     * 取付款（isPay）或收款方向的交易明细id
     */
    public static List<Long> getTransDetails(DynamicObject[] transDetails, boolean isPay) {
        // Pay direction is matched to DIRECTION_PAY, anything else to DIRECTION_REC.
        String direction = isPay ? TransDetailService.DIRECTION_PAY : TransDetailService.DIRECTION_REC;
        // Details with a null or other direction are left out; the ids keep the input order.
        return Arrays.stream(transDetails)
                .filter(detail -> direction.equals(detail.getString("direction")))
                .map(detail -> detail.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 按对账标识将交易明细与出纳付款单（isPay）或收款单勾对，并记录勾对结果
     */
    public static void matchBillByBankCheckFlag(List<Long> transDetailIds, boolean isPay) {
        // A null or empty id list makes no query.
        if (EmptyUtil.isEmpty(transDetailIds)) {
            return;
        }
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(TransDetailService.ENTITY_TRANSDETAIL,
                "bankcheckflag,matchflag,matchbilltype,matchbillid", new QFilter[]{new QFilter("id", "in", transDetailIds)});
        // Flags are collected only from details not yet smart-matched and only when non-empty, so
        // the cashier query is limited to flags that can still match.
        Set<String> checkFlags = Arrays.stream(transDetails)
                .filter(detail -> !MatchStatusEnum.SMARTMATCH.getValue().equals(detail.getString("matchflag")))
                .map(detail -> detail.getString("bankcheckflag"))
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        // When no detail has a usable flag, no cashier bill is loaded.
        if (checkFlags.isEmpty()) {
            return;
        }
        String casEntity = isPay ? "cas_paybill" : "cas_recbill";
        // The loaded cashier bills can include some already matched; those are skipped in the loop
        // below.
        DynamicObject[] casBills = BusinessDataServiceHelper.load(casEntity, "bankcheckflag,matchflag",
                new QFilter[]{new QFilter("bankcheckflag", "in", checkFlags)});
        List<DynamicObject> matchedDetails = new ArrayList<>(transDetails.length);
        List<DynamicObject> matchedCasBills = new ArrayList<>(casBills.length);
        // Tracks cashier bills already taken in this run so two details with the same flag cannot
        // share one bill.
        Set<Object> usedCasBillIds = new HashSet<>();
        // Details are matched in array order, each to the first free cashier bill with an equal
        // flag. Example: two details with flag "A" and one cashier bill "A": only the first detail
        // is matched.
        for (DynamicObject detail : transDetails) {
            if (MatchStatusEnum.SMARTMATCH.getValue().equals(detail.getString("matchflag"))) {
                continue;
            }
            // A detail with a null or empty flag matches nothing, since a cashier bill's flag
            // never equals it here.
            String checkFlag = detail.getString("bankcheckflag");
            for (DynamicObject casBill : casBills) {
                // 一张出纳单据只勾对一条交易明细
                if (MatchStatusEnum.SMARTMATCH.getValue().equals(casBill.getString("matchflag"))
                        || usedCasBillIds.contains(casBill.getPkValue())
                        || !casBill.getString("bankcheckflag").equals(checkFlag)) {
                    continue;
                }
                detail.set("matchflag", MatchStatusEnum.SMARTMATCH.getValue());
                detail.set("matchbilltype", casEntity);
                detail.set("matchbillid", casBill.getLong("id"));
                casBill.set("matchflag", MatchStatusEnum.SMARTMATCH.getValue());
                usedCasBillIds.add(casBill.getPkValue());
                matchedDetails.add(detail);
                matchedCasBills.add(casBill);
                break;
            }
        }
        // The count is logged even when it is zero.
        logger.info("按对账标识勾对交易明细数量：{}", matchedDetails.size());
        // Details and cashier bills are saved only when at least one match was made, each side in
        // one save call.
        if (!matchedDetails.isEmpty()) {
            SaveServiceHelper.save(matchedDetails.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(matchedCasBills.toArray(new DynamicObject[0]));
        }
    }
}
