/* Stand-in for the loan application's cancelconfirm operation (outside this project): the bill goes back to
 * waiting for confirmation (confirmstatus "waitconfirm") and is stored. */
package kd.tmc.cfm.business.opservice;

public class CancelConfirmService extends BusinessConfirmService {

    @Override
    protected String confirmStatus() {
        return "waitconfirm";
    }
}
