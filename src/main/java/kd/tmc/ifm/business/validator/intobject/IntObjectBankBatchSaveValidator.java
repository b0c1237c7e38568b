/*
 * Validates the header of a batch that creates bank account interest objects before it is saved.
 * validate runs the required-field check first and runs the currency, bank account and date checks
 * only when it passes. Those later checks read each row's currency and interest object, and the
 * first row, without null checks. Each check adds its own errors, so one record can collect
 * several messages.
 */
package kd.tmc.ifm.business.validator.intobject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;
import kd.tmc.ifm.enums.InterestWayEnum;

/**
 * 计息对象批量生成保存时校验
 */
public class IntObjectBankBatchSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            if (validateMustInput(extendedDataEntity)) {
                validateCurrency(extendedDataEntity);
                validateBankAcct(extendedDataEntity);
                validateIntDate(extendedDataEntity);
            }
        }
    }

    /**
     * 校验必录项
     * @param extendedDataEntity 批量生成计息对象表头实体
     * @return 如果必录校验通过则为true，失败为false
     */
    private boolean validateMustInput(ExtendedDataEntity extendedDataEntity) {
        DynamicObject batchIntObject = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entry = batchIntObject.getDynamicObjectCollection("entryentity");
        // An empty entry table stops the record here; validateBankAcct later relies on at least
        // one row existing.
        if (EmptyUtil.isEmpty(entry)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写主体信息。", "IntObjectBankBatchSaveValidator_4", "tmc-ifm-business"));
            return false;
        }

        // A single row missing its interest object, currency or name rejects the whole record with
        // one message.
        if (entry.stream().anyMatch(v -> Objects.isNull(v.get("intobject")) || Objects.isNull(v.get("currency")) || Objects.isNull(v.get("name")))) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写主体信息。", "IntObjectBankBatchSaveValidator_6", "tmc-ifm-business"));
            return false;
        }

        String interestWay = batchIntObject.getString("interestway");
        // Fixed interest needs a rate on the header, and any other interest way needs a reference
        // rate instead; only the one that applies is checked.
        if (InterestWayEnum.isFixed(interestWay)) {
            if (EmptyUtil.isEmpty(batchIntObject.getBigDecimal("rate"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“活期利率(%)”。", "IntObjectBankBatchSaveValidator_8", "tmc-ifm-business"));
                return false;
            }
        } else {
            DynamicObject referRate = batchIntObject.getDynamicObject("referrate");
            if (Objects.isNull(referRate)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“参考利率”。", "IntObjectBankBatchSaveValidator_7", "tmc-ifm-business"));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验计息币种
     * @param extendedDataEntity 批量生成计息对象表头实体
     */
    private void validateCurrency(ExtendedDataEntity extendedDataEntity) {
        DynamicObject batchIntObject = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entry = batchIntObject.getDynamicObjectCollection("entryentity");
        // Collects the distinct currency ids across rows. One id means all rows share a currency,
        // which floating interest then compares with the reference rate's currency.
        Set<Object> currencyIds = entry.stream().map(v -> v.getDynamicObject("currency").getPkValue()).collect(Collectors.toSet());
        if (currencyIds.size() > 1) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("主体信息中的银行账户币种不一致。", "IntObjectBankBatchSaveValidator_0", "tmc-ifm-business"));
        } else {
            String interestWay = batchIntObject.getString("interestway");
            DynamicObject referRate = batchIntObject.getDynamicObject("referrate");
            if (!InterestWayEnum.isFixed(interestWay) && EmptyUtil.isNoEmpty(referRate)) {
                Object currId = batchIntObject.getDynamicObject("referrate").getDynamicObject("currency").getPkValue();
                if (!Objects.equals(currId, currencyIds.iterator().next())) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("參考利率的币种和银行账户的币种不一致。", "IntObjectBankBatchSaveValidator_1", "tmc-ifm-business"));
                }
            }
        }
    }

    /**
     * 校验选中的银行账户
     * @param extendedDataEntity 批量生成计息对象表头实体
     */
    private void validateBankAcct(ExtendedDataEntity extendedDataEntity) {
        DynamicObject batchIntObject = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entry = batchIntObject.getDynamicObjectCollection("entryentity");
        Set<Object> bankAcctIds = entry.stream().map(v -> v.getDynamicObject("intobject").getPkValue()).collect(Collectors.toSet());
        // Duplicate accounts shrink the set. For example, rows naming accounts A, A and B give a
        // set of two, so the sizes differ and the error is added, yet checking continues.
        if (bankAcctIds.size() != entry.size()) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("银行账户选择重复，请检查。", "IntObjectBankBatchSaveValidator_2", "tmc-ifm-business"));
        }

        // The first row's currency stands for all rows; a mixed-currency record has already been
        // reported by validateCurrency but still reaches this query.
        DynamicObject currency = entry.get(0).getDynamicObject("currency");
        QFilter filter = new QFilter("intobject", "in", bankAcctIds);
        filter.and("currency", "=", currency.getPkValue());
        filter.and("biztype", "=", IntObjectTypeEnum.BANKACCT.getValue());
        // Finds existing bank-account-type interest objects for any selected account in that
        // currency; any match adds one error naming those accounts and the currency.
        DynamicObjectCollection intObjectFromDB = QueryServiceHelper.query("ifm_bankacctintobject", "intobject", filter.toArray());
        if (EmptyUtil.isNoEmpty(intObjectFromDB)) {
            // Maps each selected account's primary key to its number so the error lists account
            // numbers. On duplicate keys the first number is kept, and ids that map to no number
            // are dropped from the joined list.
            Map<Object, String> dataMap = entry.stream().map(v -> v.getDynamicObject("intobject"))
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v.getString("number"), (o1, o2) -> o1, HashMap::new));
            String bankAcctNumbers = intObjectFromDB.stream().map(v -> dataMap.get(v.get("intobject")))
                    .filter(EmptyUtil::isNoEmpty).collect(Collectors.joining(","));
            this.addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("银行账户[%1$s]已关联币种为[%2$s]的计息对象。", "IntObjectBankBatchSaveValidator_3", "tmc-ifm-business"), bankAcctNumbers, currency.getString("name")));
        }
    }

    /**
     * 校验基础信息中的日期
     * @param extendedDataEntity 批量生成计息对象表头实体
     */
    private void validateIntDate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject batchIntObject = extendedDataEntity.getDataEntity();
        Date startDate = batchIntObject.getDate("startintdate");
        Date lastDate = batchIntObject.getDate("lastintdate");
        if(startDate!=null&&lastDate!=null){
            // The last settlement date may equal the start date but must not be later. For
            // example, a last date of the 31st with a start on the 1st of the next month passes,
            // while the reverse adds the error. If either date is missing, the check is skipped.
            if (lastDate.compareTo(startDate) > 0) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("上次结息日必须小于或等于启用日期", "IntObjectBankBatchSaveValidator_5", "tmc-ifm-business"));
            }
        }
    }
}
