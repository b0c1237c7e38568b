/*
 * Checks every interest-object record in a batch save and records errors on it instead of
 * throwing. For each record, only entry rows that name an inner account are checked. Those
 * accounts must share one currency, and the reference deposit rate must use that currency. No
 * account may repeat, and none may already be bound; the binding check uses two lookups keyed by
 * the collected ids. A record without entry rows gets one missing-data error, and every record
 * then has its last settlement date checked against its start date.
 */
package kd.tmc.ifm.business.validator.intobject;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 计息对象  批量保存校验
 **/
public class IntObjectBatchSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity:dataEntities){
            DynamicObject data = extendedDataEntity.getDataEntity();
            //主体信息校验
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            if (EmptyUtil.isNoEmpty(entrys)) {
                // Rows with an empty intobject are left out of every check below; because a stream
                // can be read only once, the later checks build new streams from entrys.
                Stream<DynamicObject> entryStream = entrys.stream().filter(t -> t.getDynamicObject("intobject") != null);
                //计息对象账户币种一致性
                Set<Long> currIds = entryStream.map(o -> o.getDynamicObject("intobject")
                        .getDynamicObjectCollection("currency").get(0).getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
                // Each account's currency is read from the first row of its currency collection,
                // so accounts in two currencies give two ids and one error.
                if (currIds.size() > 1) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("主体信息中的内部银行账户币种不一致。",
                            "IntObjectBatchSaveValidator_0", "tmc-ifm-business"));
                }

                 //内部存款利率的币种和内部银行账户的币种一致性
                DynamicObject referRate = data.getDynamicObject("referrate");
                if (referRate!= null) {
                    Long currId = data.getDynamicObject("referrate").getDynamicObject("currency").getLong("id");
                    // An empty set means no row named an account, so any rate counts as a
                    // mismatch; otherwise the rate currency is compared with the first id the set
                    // yields, e.g. accounts in currency 1 with a rate in currency 2 fail.
                    if (currIds.size() == 0 || currId.compareTo(currIds.iterator().next()) != 0) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("内部存款利率的币种和内部银行账户的币种不一致。",
                                "IntObjectBatchSaveValidator_1", "tmc-ifm-business"));
                    }
                }

                //计息对象账号重复
                Set<DynamicObject> entryObjs = entrys.stream().filter(t -> t.getDynamicObject("intobject") != null).collect(Collectors.toSet());
                // Rows naming accounts A, A and B give three rows but two distinct keys, so the
                // sizes differ and the duplicate error is added.
                Set<Object> innertAcctIds = entrys.stream().filter(t -> t.getDynamicObject("intobject") != null).map(o-> o.getDynamicObject("intobject").getPkValue()).collect(Collectors.toSet());
                if(innertAcctIds.size()!=entryObjs.size()){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("内部账户选择重复，请检查。",
                            "IntObjectSaveValidator_5", "tmc-ifm-business"));
                }

                //计息对象已绑定uri校验
                DynamicObjectCollection intObjects = QueryServiceHelper.query("ifm_intobject", "intobject.number", new QFilter[]{new QFilter("intobject", "in", innertAcctIds)});
                // Every account already used by an existing interest object is listed, joined with
                // commas, in a single message.
                if (EmptyUtil.isNoEmpty(intObjects)) {
                    Set<String> innertActNums = intObjects.stream().map(o -> o.getString("intobject.number")).collect(Collectors.toSet());
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("内部账户[%s]已关联计息对象。", "IntObjectSaveValidator_0", "tmc-ifm-business"), String.join(",", innertActNums)));
                }

                //内部账户已关联计息对象校验
                DynamicObjectCollection innertAccts = QueryServiceHelper.query("ifm_inneracct","id,number",
                        new QFilter[]{new QFilter("id", "in", innertAcctIds),new QFilter("isdrawobject","=","1")});
                // Accounts flagged isdrawobject are reported with the same message, listed by
                // their own number.
                if (EmptyUtil.isNoEmpty(innertAccts)) {
                    Set<String> innertActNums = innertAccts.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("内部账户[%s]已关联计息对象。", "IntObjectSaveValidator_0", "tmc-ifm-business"), String.join(",", innertActNums)));
                }
            } else {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写主体信息。",
                        "IntObjectSaveValidator_6", "tmc-ifm-business"));
            }
            //上次结息日校验
            Date startDate = data.getDate("startintdate");
            Date lastDate = data.getDate("lastintdate");
            // Both dates must be set; equal dates pass, and only a last date later than the start
            // date is an error.
            if( startDate != null && lastDate != null && lastDate.compareTo(startDate) > 0){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("上次结息日必须小于或等于启用日期",
                        "IntObjectSaveValidator_4", "tmc-ifm-business"));
            }

        }

    }

}
