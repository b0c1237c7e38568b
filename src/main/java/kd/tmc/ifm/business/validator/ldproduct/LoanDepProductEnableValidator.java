/*
 * Checks that every loan or deposit product in the batch has its required fields filled before it
 * is enabled, and adds one error per missing field. Because nothing stops at the first gap, a
 * product that lacks three fields gets three messages. getSelector names the fields this check
 * reads, validate walks the batch, and checkMustInput does the per-product checks. The rate type
 * decides which extra fields are required: a floating rate needs the reference rate, float points
 * and sign, while a fixed rate needs the product price.
 */
package kd.tmc.ifm.business.validator.ldproduct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.resources.IfmBusResourceEnum;

/***
 * 存贷款产品启用必填校验
 */
public class LoanDepProductEnableValidator extends AbstractTmcBizOppValidator {

    /**
     * Names every field that checkMustInput reads, including the rate-specific ones that only
     * matter for some rate types.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("name");
        selector.add("servicecategory");
        selector.add("currency");
        selector.add("ratetype");
        selector.add("basis");
        selector.add("center");
        selector.add("productprice");
        selector.add("referrate");
        selector.add("ratefloatpoints");
        selector.add("ratesignbp");
        return selector;
    }

    /**
     * 事务处理器校验业务规则（每个单据的具体规则）
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            checkMustInput(extendedDataEntity);
        }
    }

    /**
     * Runs the common checks first, then the rate-type checks, and adds an error for each field
     * that is missing.
     */
    private void checkMustInput(ExtendedDataEntity extendedDataEntity) {
        DynamicObject product = extendedDataEntity.getDataEntity();
        String name = product.getString("name");
        if (EmptyUtil.isEmpty(name)) {
            addErrorMessage(extendedDataEntity, IfmBusResourceEnum.LDPValidate_NAME.loadKDString());
        }
        String serviceCategory = product.getString("servicecategory");
        if (EmptyUtil.isEmpty(serviceCategory)) {
            addErrorMessage(extendedDataEntity, IfmBusResourceEnum.LDPValidate_SERVICE_CATEGORY.loadKDString());
        }
        DynamicObject currency = product.getDynamicObject("currency");
        if (EmptyUtil.isEmpty(currency)) {
            addErrorMessage(extendedDataEntity, IfmBusResourceEnum.LDPValidate_CURRENCY.loadKDString());
        }
        String rateType = product.getString("ratetype");
        if (EmptyUtil.isEmpty(rateType)) {
            addErrorMessage(extendedDataEntity, IfmBusResourceEnum.LDPValidate_RATETYPE.loadKDString());
        }
        String basis = product.getString("basis");
        if (EmptyUtil.isEmpty(basis)) {
            addErrorMessage(extendedDataEntity, IfmBusResourceEnum.LDPValidate_BASIS.loadKDString());
        }
        DynamicObject center = product.getDynamicObject("center");
        if (EmptyUtil.isEmpty(center)) {
            addErrorMessage(extendedDataEntity, IfmBusResourceEnum.LDPValidate_CENTER.loadKDString());
        }
        // If ratetype is empty, neither this branch nor the fixed-rate one runs, so that product
        // gets only the rate-type error and no errors for the dependent fields.
        if (InterestTypeEnum.FLOAT.getValue().equals(rateType)) {
            DynamicObject referRate = product.getDynamicObject("referrate");
            if (EmptyUtil.isEmpty(referRate)) {
                addErrorMessage(extendedDataEntity, IfmBusResourceEnum.LDPValidate_REFERRATE.loadKDString());
            }
            // Only null counts as missing here, so a float-point value of zero passes.
            BigDecimal rateFloatPoints = product.getBigDecimal("ratefloatpoints");
            if (rateFloatPoints == null) {
                addErrorMessage(extendedDataEntity, IfmBusResourceEnum.LDPValidate_RATE_FLOAT_POINTS.loadKDString());
            }
            String rateSignBp = product.getString("ratesignbp");
            if (EmptyUtil.isEmpty(rateSignBp)) {
                addErrorMessage(extendedDataEntity, IfmBusResourceEnum.LDPValidate_RATESIGNBP.loadKDString());
            }
        }
        if (InterestTypeEnum.FIXED.getValue().equals(rateType)) {
            // As with the float points, a price of zero is accepted and only a null price is
            // rejected.
            BigDecimal productPrice = product.getBigDecimal("productprice");
            if (productPrice == null) {
                addErrorMessage(extendedDataEntity, IfmBusResourceEnum.LDPValidate_PRODUCTPRICE.loadKDString());
            }
        }
    }
}
