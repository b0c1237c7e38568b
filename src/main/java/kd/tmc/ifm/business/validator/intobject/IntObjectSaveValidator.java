/*
 * Checks interest-object records saved one at a time, in two passes. The first pass gathers the
 * inner-account ids of the whole batch and runs the two binding lookups once, pooling numbers of
 * accounts already bound. The second pass, for each record, resolves the chosen account and
 * rejects a new record whose account is in that pool. It then checks the last settlement date and
 * the rate currency, runs the base-class entry checks and ends with the account's interest flag.
 */
package kd.tmc.ifm.business.validator.intobject;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.IntObjectsHelper;

/**
 * @Description 计息对象单个保存校验
 **/
public class IntObjectSaveValidator extends IntObjectBaseSaveValidator{

    @Override
    public List<String> getSelector() {
        List<String> sels = super.getSelector();
        sels.add("intobject");
        sels.add("startintdate");
        sels.add("lastintdate");
        return sels;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        Set<String> innertAcctNums = new HashSet<>(16);
        Set<Long> innertAcctIds = new HashSet<>(dataEntities.length);
        for(ExtendedDataEntity entity : dataEntities){
            innertAcctIds.addAll(IntObjectsHelper.getIntObjectIds(entity.getDataEntity()));
        }
        if(EmptyUtil.isNoEmpty(innertAcctIds)){
            // An empty id set skips both queries, so innertAcctNums stays empty and the binding
            // error never fires.
            DynamicObjectCollection intObjects = QueryServiceHelper.query("ifm_intobject", "intobject.number", new QFilter[]{new QFilter("intobject", "in", innertAcctIds)});
            if (EmptyUtil.isNoEmpty(intObjects)) {
                Set<String> innertNums = intObjects.stream().map(o -> o.getString("intobject.number")).collect(Collectors.toSet());
                innertAcctNums.addAll(innertNums);
            }
            DynamicObjectCollection innertAccts = QueryServiceHelper.query("ifm_inneracct","id,number",
                    new QFilter[]{new QFilter("id", "in", innertAcctIds),new QFilter("isdrawobject","=","1")});
            if (EmptyUtil.isNoEmpty(innertAccts)) {
                Set<String> innertNums= innertAccts.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
                innertAcctNums.addAll(innertNums);
            }
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();

            //计息对象已绑定uri校验
            DynamicObjectCollection intObjs = data.getDynamicObjectCollection("intobjects");
            DynamicObject intObj = data.getDynamicObject("intobject");
            if(EmptyUtil.isNoEmpty(intObjs)){
                // A non-empty intobjects collection overrides intobject with its first row's
                // account, which all later checks then use.
                intObj = intObjs.get(0).getDynamicObject("fbasedataid");
            }

            String number = intObj.getString("number");
            // A null result means the record is not yet stored; only such records face the
            // already-bound check, since a stored record would match its own binding.
            DynamicObject intObject = BusinessDataServiceHelper.loadSingle("ifm_intobject", "id,inneracct,lastintdate", new QFilter[]{new QFilter("id", "=", data.getLong("id"))});

            if (EmptyUtil.isEmpty(intObject) && innertAcctNums.contains(number)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("内部账户[%s]已关联计息对象。",
                        "IntObjectSaveValidator_0", "tmc-ifm-business", number));
            }
            //上次结息日校验
            Date startDate = data.getDate("startintdate");
            Date lastDate = data.getDate("lastintdate");

            DynamicObjectCollection current = null;
            if (EmptyUtil.isNoEmpty(intObject)) {
                // Only a stored record can sit in an open interest batch, so current stays null
                // for new records.
                current = QueryServiceHelper.query("ifm_intbill_batch_current", "id,entry.intobject", new QFilter[]{new QFilter("entry.intobject.id", "=", intObject.getLong("id"))});
            }
            if (EmptyUtil.isNoEmpty(current) && lastDate != null && intObject.getDate("lastintdate") != null) {
                // For a record already in a batch, a later last date warns of a gap in interest
                // and an earlier one warns of interest counted twice; an equal date, or a last
                // date missing on either side, gives no message.
                if (lastDate.compareTo(intObject.getDate("lastintdate")) > 0) {
                    addWarningMessage(extendedDataEntity, ResManager.loadKDString("计息对象已参与计息，修改的上次结息日可能存在断息。",
                            "IntObjectSaveValidator_7", "tmc-ifm-business"));
                }
                if (lastDate.compareTo(intObject.getDate("lastintdate")) < 0) {
                    addWarningMessage(extendedDataEntity, ResManager.loadKDString("计息对象已参与计息，修改的上次结息日可能存在重息。",
                            "IntObjectSaveValidator_8", "tmc-ifm-business"));
                }
            }
            // The start-date rule applies to new records and to stored ones in no batch, unless
            // the save option skips it or a date is missing; last date on day 12 with start on
            // day 10 fails, while equal days pass.
            if ((EmptyUtil.isEmpty(intObject) || EmptyUtil.isEmpty(current)) && !skipCheckLastIntDate()
                    && startDate != null && lastDate != null && lastDate.compareTo(startDate) > 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("上次结息日必须小于或等于启用日期。",
                        "IntObjectSaveValidator_1", "tmc-ifm-business"));
            }
            //内部存款利率的币种和内部银行账户的币种一致性
            DynamicObject referRate = data.getDynamicObject("referrate");
            if(referRate != null){
                Long rateCurrencyId = data.getDynamicObject("referrate").getDynamicObject("currency").getLong("id");
                Long acctCurrencyId = intObj.getDynamicObjectCollection("currency").get(0).getDynamicObject("fbasedataid").getLong("id");
                if(!rateCurrencyId.equals(acctCurrencyId)){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("内部存款利率的币种和内部银行账户的币种不一致。",
                            "IntObjectSaveValidator_2", "tmc-ifm-business"));
                }
            }

            super.validateIntEntries(extendedDataEntity);

            //内部账户是否计息校验
            validateIsCallInterest(extendedDataEntity, intObj);
        }

    }

    /**
     * Loads the bank account behind the chosen account and errors when its linked inner account
     * has interest switched off; a missing bank account or inner account gives no message.
     */
    private void validateIsCallInterest(ExtendedDataEntity extendedDataEntity, DynamicObject intObj) {
        DynamicObject bdAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "inneracct", new QFilter[]{new QFilter("id", "in", intObj.getPkValue())});
        if (EmptyUtil.isEmpty(bdAccount) || EmptyUtil.isEmpty(bdAccount.getDynamicObject("inneracct"))) {
            return;
        }
        DynamicObject innerAcct = BusinessDataServiceHelper.loadSingle("ifm_inneracct", "interest", new QFilter[]{new QFilter("id", "in", bdAccount.getDynamicObject("inneracct").getPkValue())});
        if (EmptyUtil.isNoEmpty(innerAcct)  && !innerAcct.getBoolean("interest")) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("内部账户是否计息已关闭，不能绑定内部计息对象。",
                    "IntObjectSaveValidator_11", "tmc-ifm-business"));
        }
    }
    private boolean skipCheckLastIntDate() {
        // Only the exact value Y skips the check; with no option set the default N keeps the
        // start-date rule on.
        return "Y".equals(this.getValidateContext().getOption().getVariableValue("_skip_check_lastintdate", "N"));
    }
}
