/*
 * Account lookups of the delete and unaudit validators: the entities found referring to an inner or
 * bank account in the store (less an ignore list), their message, and the bank account of an inner
 * account.
 */
package kd.tmc.ifm.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ReferenceServiceHelper;

/**
 * 内部账户帮助类
 */
public class InnerAcctHelper {

    /**
     * 删除内部账户时不作为引用关系的实体：银行账户、期初单据和账户受理单由业务单独校验
     */
    public static final List<String> INNERACCT_IGNORE_REF_ON_DELETE = Arrays.asList(
            "bd_accountbanks", "ifm_inneraccountinit", "ifm_accountacceptancebill");

    /**
     * 删除银行账户时不作为引用关系的实体：交易明细由业务单独校验，内部账户和账户受理单随账户一起处理
     */
    public static final List<String> BANKACCT_IGNORE_REF_ON_DELETE = Arrays.asList(
            "ifm_inneracct", "ifm_transdetail", "ifm_accountacceptancebill");

    /**
     * 引用了该数据（表头字段或分录行引用）的实体，不含忽略的实体
     * @param entity 被引用数据的实体
     * @param pk 被引用数据的主键
     * @param ignoreEntities 不作为引用关系的实体
     * @return 引用实体列表（可修改）
     */
    public static List<String> getRefEntityNames(String entity, Object pk, List<String> ignoreEntities) {
        return ReferenceServiceHelper.getRefEntityNames(entity, pk, ignoreEntities);
    }

    /**
     * 引用关系提示
     */
    public static String buildRefMessage(List<String> refEntityNames) {
        return String.format(ResManager.loadKDString("“%s”已引用该账户，不能删除。", "InnerAcctHelper_0",
                "tmc-ifm-business"), String.join(",", refEntityNames));
    }

    /**
     * 内部账户对应的银行账户（银行账户的内部账户字段为该内部账户），无则为null
     */
    public static DynamicObject getBankAcctIdByInnerAcct(DynamicObject innerAcct) {
        return BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,inneracct",
                new QFilter("inneracct", "=", innerAcct.getPkValue()).toArray());
    }
}
