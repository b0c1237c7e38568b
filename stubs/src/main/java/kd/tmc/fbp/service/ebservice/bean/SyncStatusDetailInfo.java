/* Stand-in for the outside library's detail of SyncStatusInfo (one pay bill: its id, check code and pay date). */
package kd.tmc.fbp.service.ebservice.bean;

import java.util.Date;

public class SyncStatusDetailInfo {
    private Long payBillId;
    private String bankCheckFlag;
    private Date payDate;

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }
}
