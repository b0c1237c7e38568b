/*
 * Stand-in for the outside library's BankAcctCloseHelper: the account application's rules for
 * closing a bank account (bd_accountbanks), here a plain check over the host store. The account is
 * reloaded from the store and may be closed only while its status is normal; any other status
 * (frozen, already closed...) gives one message naming the account. The rule is the same for every
 * operation key ("" for the inner account's close, "handle" and "closereview" for the close bills).
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;

public class BankAcctCloseHelper {

    public static List<String> bankAcctCloseCheck(DynamicObject bankAcct, String opKey) {
        List<String> errors = new ArrayList<>();
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(bankAcct.getPkValue(), "bd_accountbanks");
        if (acct == null) {
            return errors;
        }
        if (!BankAcctStatusEnum.NORMAL.getValue().equals(acct.getString("acctstatus"))) {
            errors.add(String.format(ResManager.loadKDString("银行账户“%s”不是正常状态，不能销户。",
                    "BankAcctCloseHelper_0", "tmc-fbp-common"), acct.getString("number")));
        }
        return errors;
    }
}
