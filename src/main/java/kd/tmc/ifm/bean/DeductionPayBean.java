/*
 * The pay-back result of one deduction bill (or one of its entry rows): the bill, the entry row and
 * the returned message, as sending back a transaction handling bill passes them to DeductionPayHelper.
 */
package kd.tmc.ifm.bean;

import java.io.Serializable;

/**
 * 扣款单付款结果信息
 */
public class DeductionPayBean implements Serializable {
    private Long billId;
    private Long entryRowId;
    private String returnMessage;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getEntryRowId() {
        return entryRowId;
    }

    public void setEntryRowId(Long entryRowId) {
        this.entryRowId = entryRowId;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }
}
