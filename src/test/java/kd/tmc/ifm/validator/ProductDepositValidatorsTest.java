/*
 * Two operations run through ValidatorTestSupport.run: enabling loan/deposit products and
 * submitting deposit business deals. The expected lines show which fields each rate type or apply
 * type requires, and in what order.
 */
package kd.tmc.ifm.validator;

import static kd.tmc.ifm.validator.ValidatorTestSupport.messages;
import static kd.tmc.ifm.validator.ValidatorTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** Loan/deposit product enable and deposit business-deal submit, through the engine. */
class ProductDepositValidatorsTest {

    @Test
    void productEnableNamesEachMissingFieldOfItsRateType() {
        // 904 is a float product lacking its reference rate, float points and sign. 905 is fixed
        // and lacks the common fields and its rate, while its float fields bring no message.
        // Currency 1 and center 61 are not in the data, yet they count as filled.
        OperationResult result = run("""
                {"data": {"ifm_ldproduct": [
                  {"id": 904, "name": "P4", "servicecategory": "loan", "currency": @bd_currency:1, "ratetype": "float", "basis": "360",
                   "center": @ifm_settlecenter:61},
                  {"id": 905, "name": "P5", "ratetype": "fixed", "referrate": @ifm_referrate:51, "ratefloatpoints": 5, "ratesignbp": "+"}]},
                 "operation": {"entity": "ifm_ldproduct", "key": "enable", "ids": [904, 905]}}""");
        assertEquals("""
                904: 请填写参考利率。
                904: 请填写浮动点数。
                904: 请填写利率浮动标志。
                905: 请填写金融服务项目。
                905: 请填写币别。
                905: 请填写利率转换天数。
                905: 请填写结算中心。
                905: 请填写利率挂牌价格。""", messages(result));
        assertEquals(List.of(), result.getSuccessPkIds());
    }

    @Test
    void depositDealSubmitChecksDepositsReleasesAndRevenuesByApplyType() {
        // Deposits: 1001 is complete. 1002 and 1009 each get one line naming every missing field,
        // and 1009's line includes the investment variety it lacks. 1003 uses account 1 as both
        // deposit and demand account. Releases: 1004 takes exactly the remaining 100.00 after the
        // last release date and passes. 1005 takes 100.01 on the last release date and lacks its
        // revenue fields. 1006 names no deposit and passes. Revenues need realrevenue, so 1007
        // passes and 1008 fails.
        OperationResult result = run("""
                {"data": {"cim_investvarieties": [{"id": 71, "investtype": "fixed"}, {"id": 72, "investtype": "notice"}],
                 "ifm_deposit": [{"id": 91, "surplusamount": 100.00, "lastredeemdate": "2026-03-01"}],
                 "ifm_depositbizdeal": [
                  {"id": 1001, "applytype": "deposit", "settleaccount": @ifm_inneracct:1, "finaccount": "D1", "finaccountf7": @ifm_inneracct:2,
                   "intdate": "2026-01-01", "demandrate": 0, "basis": "360", "investvarieties": @cim_investvarieties:71, "term": "1y",
                   "expiredate": "2027-01-01", "interesttype": "fixed", "interestrate": 2.1, "revenuesche": @ifm_revenuesche:81},
                  {"id": 1002, "applytype": "deposit", "finaccount": "D2", "finaccountf7": @ifm_inneracct:2, "intdate": "2026-01-01",
                   "investvarieties": @cim_investvarieties:72, "interesttype": "float", "ratefloatpoint": 5},
                  {"id": 1003, "applytype": "deposit", "settleaccount": @ifm_inneracct:1, "finaccount": "D1", "finaccountf7": @ifm_inneracct:1,
                   "intdate": "2026-01-01", "demandrate": 0.3, "basis": "360", "investvarieties": @cim_investvarieties:72, "prenoticeday": 7,
                   "interesttype": "float", "referencerate": @ifm_referrate:51, "ratesign": "+", "ratefloatpoint": 0, "rateadjuststyle": "y",
                   "revenuesche": @ifm_revenuesche:81},
                  {"id": 1004, "applytype": "release", "finbillno": @cim_deposit:91, "amount": 100.00, "redeemdate": "2026-03-02", "releasetype": "part"},
                  {"id": 1005, "applytype": "release", "finbillno": @cim_deposit:91, "amount": 100.01, "redeemdate": "2026-03-01",
                   "releasetype": "expire", "isrevenue": true, "demandrate": 0.3, "expireredeposit": "principalredeposit"},
                  {"id": 1006, "applytype": "release", "amount": 50.00, "redeemdate": "2026-03-02", "releasetype": "part"},
                  {"id": 1009, "applytype": "deposit", "finaccount": "D3", "finaccountf7": @ifm_inneracct:2, "intdate": "2026-01-01",
                   "interesttype": "fixed", "interestrate": 2.1},
                  {"id": 1007, "applytype": "revenue", "realrevenue": 12.5}, {"id": 1008, "applytype": "revenue"}]},
                 "operation": {"entity": "ifm_depositbizdeal", "key": "submit", "ids": [1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009]}}""");
        // 1009 comes last because messages follow the order of "ids", not the order of the data.
        assertEquals("""
                1002: 请按要求填写“活期账户”,“活期利率（%）”,“计息基准”,“提前通知天数”,“参考利率”,“利率浮动基点”,“利率重置方式”,“收益方案”。
                1003: 存款账户和活期账户不能相同
                1005: 请按要求填写“测算收益”,“实际收益”,“存款续存金额”。
                1005: 该内部存款受理的解活金额大于可解活金额，提交失败。
                1005: 解活日期要大于存款单的上次解活日期。
                1008: 请按要求填写“实际收益”。
                1009: 请按要求填写“活期账户”,“活期利率（%）”,“计息基准”,“投资品种”,“收益方案”。""", messages(result));
        assertEquals(List.of(1001L, 1004L, 1006L, 1007L), result.getSuccessPkIds());
    }
}
