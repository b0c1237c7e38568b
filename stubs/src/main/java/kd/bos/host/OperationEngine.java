/* Part of the host platform's stand-in: the operation engine. For an entity and an operation key it runs the
 * registered validators (a bill with an error drops out), then the op service: beforeProcess, then in a transaction
 * process, the standard part of the key, beforeCommit; the commit; afterProcess. On an exception inside the
 * transaction the store goes back to the operation's start, handlerException runs, the commit listeners added
 * since hear of the rollback, and the result fails. A push creates, numbers, links and saves one target bill per bill;
 * a delete refuses the bills that other records still refer to and removes the others with their links. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.CommitListener;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.CodeRuleHelper;

public final class OperationEngine {
    private static int depth;

    private OperationEngine() {
    }

    public static OperationResult execute(String entity, String operateKey, Object[] idsOrBills, OperateOption option) {
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        Registration.Row row = Registration.row(entity, operateKey);
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object idOrBill : idsOrBills == null ? new Object[0] : idsOrBills) {
            if (idOrBill instanceof DynamicObject) {
                DynamicObject bill = (DynamicObject) idOrBill;
                if (DynamicObject.toLong(bill.getPkValue()) == 0L) {
                    bill.set("id", HostStore.nextId());
                }
                bills.add(bill);
            } else {
                DynamicObject bill = HostStore.get(entity, idOrBill);
                if (bill != null) {
                    bills.add(bill);
                }
            }
        }
        if (row != null) {
            validate(row, operateKey, operateOption, bills, result);
        }
        if ("delete".equals(operateKey)) {
            refuseReferenced(entity, operateOption, bills, result);
        }
        if (bills.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(entity + " " + operateKey + ": no bill left to run the operation on");
            return result;
        }
        run(row, entity, operateKey, operateOption, bills.toArray(new DynamicObject[0]), result);
        return result;
    }

    private static void validate(Registration.Row row, String operateKey, OperateOption option, List<DynamicObject> bills,
                                 OperationResult result) {
        ExtendedDataEntity[] entities = bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (String name : row.validators()) {
            AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) create(name);
            validator.initialize(operateKey, option);
            validator.validate(entities);
            result.getInfos().addAll(validator.getMessages());
        }
        Set<Long> refused = result.getInfos().stream().filter(info -> info.level() == ErrorLevel.Error)
                .map(info -> DynamicObject.toLong(info.pkValue())).collect(Collectors.toSet());
        bills.removeIf(bill -> refused.contains(DynamicObject.toLong(bill.getPkValue())));
    }

    /** The delete's reference check: a bill that records of other entities still refer to, apart from the entities
     * named in the option variable ignorerefentityids, is refused. */
    private static void refuseReferenced(String entity, OperateOption option, List<DynamicObject> bills,
                                         OperationResult result) {
        List<String> ignored = List.of(option.getVariableValue("ignorerefentityids", "").split(","));
        bills.removeIf(bill -> {
            List<String> references = HostStore.referencing(entity, bill.getPkValue(), ignored);
            if (!references.isEmpty()) {
                result.getInfos().add(new OperationResult.Info(bill.getPkValue(), ErrorLevel.Error,
                        String.join(",", references) + " still refers to " + entity + " " + bill.getPkValue() + ": it cannot be deleted"));
            }
            return !references.isEmpty();
        });
    }

    private static void run(Registration.Row row, String entity, String operateKey, OperateOption option,
                            DynamicObject[] bills, OperationResult result) {
        AbstractTmcBizOppService service = row == null || row.service() == null ? null
                : (AbstractTmcBizOppService) create(row.service());
        int[] savepoint = HostStore.savepoint();
        depth++;
        try {
            if (service != null) {
                service.initialize(option);
                List<ExtendedDataEntity> entities = new ArrayList<>();
                for (DynamicObject bill : bills) {
                    entities.add(new ExtendedDataEntity(bill));
                }
                service.beforeProcess(entities);
                service.process(bills);
            }
            if (row != null && row.target() != null) {
                push(entity, row, option, bills, result);
            } else {
                standardPart(entity, operateKey, bills);
            }
            if (service != null) {
                service.beforeCommit(bills);
            }
        } catch (RuntimeException e) {
            depth--;
            List<CommitListener> listeners = HostStore.rollback(savepoint);
            if (service != null) {
                service.handlerException(bills);
            }
            listeners.forEach(CommitListener::onRollbacked);
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            return;
        }
        depth--;
        if (depth == 0) {
            HostStore.commit();
        }
        for (DynamicObject bill : bills) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        if (service != null) {
            try {
                service.afterProcess(bills);
            } catch (RuntimeException e) {
                result.setSuccess(false);
                result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
    }

    private static void standardPart(String entity, String operateKey, DynamicObject[] bills) {
        switch (operateKey) {
            case "save":
                break;
            case "submit":
                setAll(bills, "billstatus", "B");
                break;
            case "audit":
                setAll(bills, "billstatus", "C");
                setAll(bills, "auditdate", new Date());
                break;
            case "unaudit":
                setAll(bills, "billstatus", "A");
                break;
            case "delete":
                for (DynamicObject bill : bills) {
                    long id = DynamicObject.toLong(bill.getPkValue());
                    HostStore.delete(entity, id);
                    Links.remove(Links.find(entity, id, null, 0L));
                    Links.remove(Links.find(null, 0L, entity, id));
                }
                return;
            default:
                return;
        }
        for (DynamicObject bill : bills) {
            HostStore.save(bill);
        }
    }

    private static void setAll(DynamicObject[] bills, String property, Object value) {
        for (DynamicObject bill : bills) {
            bill.set(property, value);
        }
    }

    /** The host's conversion: one target bill per source bill, with the same-named fields and the row's conversion
     * rule, numbered by the code rule, linked and saved. */
    private static void push(String entity, Registration.Row row, OperateOption option, DynamicObject[] sources,
                             OperationResult result) {
        String target = row.target();
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject source : sources) {
            DynamicObject bill = new DynamicObject(target);
            source.values().forEach((key, value) -> {
                if (!(value instanceof DynamicObjectCollection) && !Set.of("id", "billno", "billstatus").contains(key)) {
                    bill.set(key, DynamicObject.copyValue(value));
                }
            });
            row.map().forEach((field, path) -> {
                if (source.get(path) != null) {
                    bill.set(field, DynamicObject.copyValue(source.get(path)));
                }
            });
            row.set().forEach((field, value) -> bill.values().putIfAbsent(field, Fixture.value(field, value)));
            bill.set("id", HostStore.nextId());
            bill.set("billstatus", "A");
            bill.set("billno", CodeRuleHelper.generateNumber(target, bill, null, null));
            bill.set("sourcebilltype", entity);
            bill.set("sourcebillid", source.getPkValue());
            Links.add(entity, DynamicObject.toLong(source.getPkValue()), target, DynamicObject.toLong(bill.getPkValue()));
            targets.add(bill);
        }
        OperationResult saved = execute(target, "save", targets.toArray(), option);
        result.getInfos().addAll(saved.getInfos());
        if (!saved.isSuccess()) {
            throw new IllegalStateException(saved.getMessage());
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the registered plug-in " + className, e);
        }
    }
}
