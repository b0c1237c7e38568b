/*
 * Base of the interest-object save validators. validateIntEntries checks the rate entry rows of one
 * interest object: every row needs its effective date, a fixed-rate row needs its rate and any
 * other row its reference rate. Each failed row gets its own error.
 */
package kd.tmc.ifm.business.validator.intobject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InterestWayEnum;

/**
 * @Description 计息对象保存校验基类
 **/
public abstract class IntObjectBaseSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sels = super.getSelector();
        sels.add("referrate");
        sels.add("entryentity.effectdate");
        sels.add("entryentity.interestway");
        sels.add("entryentity.rate");
        sels.add("entryentity.referrate");
        return sels;
    }

    /**
     * 校验利率信息分录
     * @param extendedDataEntity 计息对象实体
     */
    protected void validateIntEntries(ExtendedDataEntity extendedDataEntity) {
        DynamicObjectCollection entrys = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            if (entry.getDate("effectdate") == null) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("请填写利率信息第%s行的“生效日期”。",
                        "IntObjectBaseSaveValidator_0", "tmc-ifm-business"), i + 1));
            }
            // 固定利率需填写利率，其他计息方式需填写参考利率
            if (InterestWayEnum.isFixed(entry.getString("interestway"))) {
                if (EmptyUtil.isEmpty(entry.getBigDecimal("rate"))) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("请填写利率信息第%s行的“利率(%%)”。",
                            "IntObjectBaseSaveValidator_1", "tmc-ifm-business"), i + 1));
                }
            } else if (entry.getDynamicObject("referrate") == null) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("请填写利率信息第%s行的“参考利率”。",
                        "IntObjectBaseSaveValidator_2", "tmc-ifm-business"), i + 1));
            }
        }
    }
}
