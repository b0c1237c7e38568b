/*
 * Blocks pushing a bill to a payment transaction handling bill (ifm_transhandlebill) when the bill
 * creates no cash flow, is an initialization bill, carries an eassrcid, or already has downstream
 * ifm_transhandlebill records. Each condition adds its own error, so one bill can collect several
 * messages. The downstream check takes target ids from TmcBotpHelper and looks them up again to
 * list their bill numbers.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class Push2TransHandleBillValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the three flag fields that validate reads to the properties the base validator
     * prepares.
     */
    public Set<String> preparePropertys() {
        Set<String> sel = super.preparePropertys();
        sel.add("isrelcash");
        sel.add("isinit");
        sel.add("eassrcid");
        return sel;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!bill.getBoolean("isrelcash")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据不产生现金流，不允许生成付款交易处理单。", "Push2TransHandleBillValidator_1", "tmc-ifm-business"));
            }

            if (bill.getBoolean("isinit")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化单据不允许生成付款交易处理单。", "Push2TransHandleBillValidator_2", "tmc-ifm-business"));
            }

            // Any non-empty eassrcid marks the bill as upgraded EAS data, whatever its value.
            if (EmptyUtil.isNoEmpty(bill.getString("eassrcid"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("EAS升级过来的数据不能生成付款交易处理单。", "Push2TransHandleBillValidator_4", "tmc-ifm-business"));
            }

            // Asks for downstream bills of this one bill only, restricted to the
            // ifm_transhandlebill type.
            Map<Long, Map<String, Set<Long>>> targetBillMaps = TmcBotpHelper.getDirtTargetBillIdMap(bill.getDataEntityType().getName(), Collections.singletonList(bill.getLong("id")), null, Collections.singleton("ifm_transhandlebill"));
            if (!EmptyUtil.isEmpty(targetBillMaps) && targetBillMaps.size() != 0) {
                // Flattens the nested map of id sets into one set, so an id reached through
                // several paths is queried once.
                Set<Long> targetBillIds = targetBillMaps.values().stream().flatMap(m -> m.values().stream().flatMap(Collection::stream)).collect(Collectors.toSet());
                QFilter filter = new QFilter("id", "in", targetBillIds);
                // Querying by id returns only target bills that still exist, so links to deleted
                // bills raise no error.
                DynamicObjectCollection paybills = QueryServiceHelper.query("ifm_transhandlebill", "billno", filter.toArray());
                if (null != paybills && !paybills.isEmpty()) {
                    // The bill numbers are joined with commas, e.g. "TH001,TH002", and placed in
                    // the %s of the message.
                    String billnos = paybills.stream().map(p -> p.getString("billno")).collect(Collectors.joining(","));
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("已存在下游付款交易处理单据:%s。", "Push2TransHandleBillValidator_5", "tmc-ifm-business", billnos));
                }
            }
        }

    }
}
