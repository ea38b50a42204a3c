// Stand-in for the host platform (kd.bos): runs an operation with its registered plug-ins and validators. Not the real library.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.host.Registry;

/**
 * Only the prepare, validator and begin-transaction events reach the plug-ins in this stub. The
 * platform also raises beforeExecuteOperationTransaction, endOperationTransaction and
 * afterExecuteOperationTransaction, and this stub never calls them.
 */
public class OperationServiceHelper {

    // Plug-ins of "op.<entity>.<operation>": prepare, validators (records with errors drop out),
    // begin transaction, then the operation's own work. A KDBizException thrown on the way ends
    // the operation with that message as a fatal error.
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] data,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] records = data == null ? new DynamicObject[0] : data;
        OperateOption opt = option == null ? OperateOption.create() : option;
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<AbstractOperationServicePlugIn> plugins = Registry.instances("op." + entity + "." + operationKey);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setContext(type, opt, result);
        }
        try {
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepareArgs);
            }
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(validatorArgs);
            }
            boolean[] failed = new boolean[records.length];
            List<AbstractValidator> validators = validatorArgs.getValidators();
            for (int v = 0; v < validators.size(); v++) {
                List<ExtendedDataEntity> remaining = new ArrayList<>();
                for (int i = 0; i < records.length; i++) {
                    if (!failed[i]) {
                        remaining.add(new ExtendedDataEntity(records[i], i));
                    }
                }
                if (remaining.isEmpty()) {
                    break;
                }
                AbstractValidator validator = validators.get(v);
                validator.setDataEntities(remaining.toArray(new ExtendedDataEntity[0]));
                validator.validate();
                for (ValidationErrorInfo info : validator.getErrorInfos()) {
                    result.addErrorInfo(info);
                    int index = info.getDataEntityIndex();
                    if (index >= 0 && index < records.length) {
                        failed[index] = true;
                    }
                }
            }
            List<DynamicObject> passed = new ArrayList<>();
            for (int i = 0; i < records.length; i++) {
                if (!failed[i]) {
                    passed.add(records[i]);
                }
            }
            if (passed.isEmpty()) {
                return result;
            }
            BeginOperationTransactionArgs beginArgs =
                    new BeginOperationTransactionArgs(operationKey, passed.toArray(new DynamicObject[0]));
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(beginArgs);
            }
            DynamicObject[] work = beginArgs.getDataEntities();
            if (work != null && work.length > 0) {
                doWork(operationKey, entity, work, result);
            }
        } catch (KDBizException e) {
            result.addErrorInfo(new ValidationErrorInfo(entity, null, -1, 0, "", "", e.getMessage(),
                    ErrorLevel.FatalError));
            result.setSuccess(false);
        }
        return result;
    }

    // The work of the operation's type: registry "optype.<entity>.<operation>", else the key itself.
    private static void doWork(String operationKey, String entity, DynamicObject[] work, OperationResult result) {
        String type = Registry.value("optype." + entity + "." + operationKey);
        String key = type != null ? type : operationKey == null ? "" : operationKey.toLowerCase();
        switch (key) {
            case "save":
                saveAll(work, result);
                break;
            case "delete":
                Object[] ids = pks(work);
                DeleteServiceHelper.delete(entity, ids);
                addAll(result, ids);
                break;
            case "enable":
            case "disable":
                String flag = "enable".equals(key) ? "1" : "0";
                for (DynamicObject record : work) {
                    record.set("enable", flag);
                }
                saveAll(work, result);
                break;
            default:
                addAll(result, pks(work));
                break;
        }
    }

    private static void saveAll(DynamicObject[] work, OperationResult result) {
        Object[] saved = SaveServiceHelper.save(work);
        if (saved == null) {
            return;
        }
        for (Object o : saved) {
            if (o instanceof DynamicObject) {
                result.getSuccessPkIds().add(((DynamicObject) o).getPkValue());
            }
        }
    }

    private static Object[] pks(DynamicObject[] work) {
        Object[] ids = new Object[work.length];
        for (int i = 0; i < work.length; i++) {
            ids[i] = work[i].getPkValue();
        }
        return ids;
    }

    private static void addAll(OperationResult result, Object[] ids) {
        for (Object id : ids) {
            result.getSuccessPkIds().add(id);
        }
    }
}
