/* Stand-in for the outside library's SyncStatusInfo (the payment status that the bank-enterprise sync sends to
 * a pay bill: the bill it comes from, and one detail per pay bill). */
package kd.tmc.fbp.service.ebservice.bean;

import java.util.ArrayList;
import java.util.List;

public class SyncStatusInfo {
    private Long transBillId;
    private final List<SyncStatusDetailInfo> detailList = new ArrayList<>();

    public Long getTransBillId() {
        return transBillId;
    }

    public void setTransBillId(Long transBillId) {
        this.transBillId = transBillId;
    }

    public List<SyncStatusDetailInfo> getDetailList() {
        return detailList;
    }
}
