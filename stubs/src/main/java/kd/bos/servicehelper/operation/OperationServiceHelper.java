/*
 * Stand-in for the host platform: runs an operation of the registry on data entities.
 * 1. create the plug-ins (option, shared result); 2. onPreparePropertys, onAddValidators, plus the
 * registry's validators; 3. validate: rows with errors leave the batch, and when none is left
 * the operation stops; 4. beforeExecuteOperationTransaction (a cancel stops); 5. in one
 * transaction: beginOperationTransaction, the type's data work, endOperationTransaction (an
 * exception rolls back and fails the result); 6. afterExecuteOperationTransaction, onReturnOperation.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.OrmStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationRegistry.Entry entry = OperationRegistry.get(entityNumber, operationKey);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperateOption opOption = option == null ? OperateOption.create() : option;
        DynamicObject[] rows = dataEntities == null ? new DynamicObject[0] : dataEntities;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        try {
            for (String name : entry.plugins) {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) newInstance(name);
                plugin.initialize(opOption, result);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepare);
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(addValidators);
            }
            for (String name : entry.validators) {
                addValidators.getValidators().add((AbstractValidator) newInstance(name));
            }

            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (DynamicObject row : rows) {
                valid.add(new ExtendedDataEntity(row));
            }
            ExtendedDataEntity[] all = valid.toArray(new ExtendedDataEntity[0]);
            Set<ExtendedDataEntity> failed = new HashSet<>();
            for (AbstractValidator validator : addValidators.getValidators()) {
                validator.initialize(all, opOption);
                validator.validate();
                for (AbstractValidator.ErrorRow error : validator.getErrors()) {
                    result.addErrorInfo(error.info);
                    if (error.row != null) {
                        failed.add(error.row);
                    }
                }
            }
            valid.removeAll(failed);
            if (!result.getAllErrorInfo().isEmpty()) {
                result.setSuccess(false);
            }
            if (rows.length > 0 && valid.isEmpty()) {
                return result;
            }

            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    return result;
                }
            }

            DynamicObject[] working = before.getDataEntities();
            try (TXHandle tx = TX.required()) {
                try {
                    BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(working);
                    for (AbstractOperationServicePlugIn plugin : plugins) {
                        plugin.beginOperationTransaction(begin);
                    }
                    if (begin.isCancelOperation()) {
                        tx.markRollback();
                        result.setSuccess(false);
                        return result;
                    }
                    working = begin.getDataEntities();
                    dataWork(entry.type, type, working);
                    EndOperationTransactionArgs end = new EndOperationTransactionArgs(working);
                    for (AbstractOperationServicePlugIn plugin : plugins) {
                        plugin.endOperationTransaction(end);
                    }
                    if (tx.isRollback()) {
                        throw new IllegalStateException("the transaction was rolled back");
                    }
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            for (DynamicObject o : working) {
                result.getSuccessPkIds().add(o.getPkValue());
            }

            AfterOperationArgs after = new AfterOperationArgs(operationKey, working);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(after);
            }
            ReturnOperationArgs ret = new ReturnOperationArgs(result);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onReturnOperation(ret);
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    private static void dataWork(String workType, MainEntityType type, DynamicObject[] rows) {
        switch (workType) {
            case "save":
            // Here submit only saves the rows and changes no status field; the platform's submit
            // also sets the bill's status.
            case "submit":
                OrmStore.save(rows);
                break;
            case "delete":
                OrmStore.delete(type, Arrays.stream(rows).map(DynamicObject::getPkValue).toArray());
                break;
            case "enable":
            case "disable":
                for (DynamicObject row : rows) {
                    row.set("enable", "enable".equals(workType) ? "1" : "0");
                }
                OrmStore.save(rows);
                break;
            case "donothing":
                break;
            default:
                throw new IllegalStateException("unknown operation type: " + workType);
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }
}
