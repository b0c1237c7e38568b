/* Stand-in for the loan application's businessconfirm operation on its loan, repayment, interest and extension
 * bills (outside this project): the bill is marked confirmed (confirmstatus "yetconfirm") and stored. */
package kd.tmc.cfm.business.opservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class BusinessConfirmService extends AbstractTmcBizOppService {

    protected String confirmStatus() {
        return "yetconfirm";
    }

    @Override
    public void process(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            bill.set("confirmstatus", confirmStatus());
        }
        SaveServiceHelper.save(dataEntities);
    }
}
