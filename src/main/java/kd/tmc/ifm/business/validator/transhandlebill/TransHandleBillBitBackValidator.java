/*
 * Validates a "bit back" operation on payment transaction handling bills, adding an error to each
 * bill that fails a chain of checks. Only the first failing check per bill reports. The operation
 * option isbitback must be "1". Each bill must also be audited, have bank payment status TF or OP,
 * and have paid status PAYING. It must not already carry the bit-back flag, and it must have no
 * bit-back opinion. getSelector adds the fields these checks read so they are loaded before
 * validate runs.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;

public class TransHandleBillBitBackValidator extends AbstractTmcBizOppValidator {

    private static final String IS_BITBACK_KEY = "isbitback";
    private static final String IS_BITBACK_VALUE = "1";
    private static final Log logger = LogFactory.getLog(TransHandleBillBitBackValidator.class);

    @Override
    public List<String> getSelector() {
        // Appends to the superclass selector list; a field read in validate but left out here
        // would not be loaded onto the entity.
        List<String> selector = super.getSelector();
        selector.add("bankpaystatus");
        selector.add("isbitback");
        selector.add("bitbackopinion");
        selector.add("billstatus");
        selector.add("paidstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) {
        logger.info("开始校验付款交易处理单打回操作");
        // the bit-back operation is only allowed when triggered from the bank payment bill
        String isBitBackFlag = this.getOption().getVariableValue(IS_BITBACK_KEY, "0");
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            String billNo = data.getString("billno");
            // Tested inside the loop so each bill gets its own error instead of one for the batch.
            if (!IS_BITBACK_VALUE.equals(isBitBackFlag)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请通过银行付款单操作打回。","TransHandleBillBitBackValidator_0","tmc-ifm-business"));
                continue;
            }
            logger.info("开始校验付款交易处理单打回操作，单据编号：{}",billNo);
            String billstatus = data.getString("billstatus");
            logger.info("开始校验付款交易处理单打回操作，单据状态：{}",billstatus);
            if (!BillStatusEnum.AUDIT.getValue().equals(billstatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款交易处理单[%1$s]的单据状态不是已审核，不允许打回。","TransHandleBillBitBackValidator_1","tmc-ifm-business",billNo));
                continue;
            }
            String bankPayStatus = data.getString("bankpaystatus");
            logger.info("开始校验付款交易处理单打回操作，银行付款单状态：{}",bankPayStatus);
            // A bill passes only if its status is TF or OP; any other value rejects it.
            if (!BeBillStatusEnum.TF.getValue().equals(bankPayStatus)
                    && !BeBillStatusEnum.OP.getValue().equals(bankPayStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款交易处理单[%1$s]的银行付款单状态不是交易失败或准备提交，不允许打回。","TransHandleBillBitBackValidator_2","tmc-ifm-business",billNo));
                continue;
            }
            String paidStatus = data.getString("paidstatus");
            logger.info("开始校验付款交易处理单打回操作，付款状态：{}",paidStatus);
            if(!TransBillPaidStatusEnum.PAYING.getValue().equals(paidStatus)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款交易处理单[%1$s]的付款状态不是付款处理中，不允许打回。","TransHandleBillBitBackValidator_3","tmc-ifm-business",billNo));
                continue;
            }
            // Read as Object because the flag may come back as a Boolean or another type. For
            // example, Boolean.TRUE or "1" is rejected, while Boolean.FALSE becomes "false" and
            // passes.
            Object isbitback = data.get("isbitback");
            logger.info("开始校验付款交易处理单打回操作，银企打回标识：{}",isbitback);
            if (Boolean.TRUE.equals(isbitback) || "1".equals(String.valueOf(isbitback))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款交易处理单[%1$s]的银企打回状态为是，不允许重复打回。","TransHandleBillBitBackValidator_4","tmc-ifm-business",billNo));
                continue;
            }
            String bitbackopinion = data.getString("bitbackopinion");
            logger.info("开始校验付款交易处理单打回操作，打回意见：{}",bitbackopinion);
            // Last check, so no continue is needed; any non-empty opinion blocks a repeated bit
            // back.
            if (EmptyUtil.isNoEmpty(bitbackopinion)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款交易处理单[%1$s]已存在打回意见，不允许重复打回。","TransHandleBillBitBackValidator_5","tmc-ifm-business",billNo));
            }
        }
    }

}
