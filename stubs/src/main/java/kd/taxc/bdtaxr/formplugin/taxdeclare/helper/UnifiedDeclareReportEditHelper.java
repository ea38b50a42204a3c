// Stand-in for the tax base module (kd.taxc.bdtaxr): the declaration editor helper of a form view.
// - template type: the form's custom param "templatetype";
// - declarations: records of tpo_declare_main_tsd (org, templatetype, skssqq, skssqz);
// - child page cache: a second page cache kept with the view (one per view), standing for the
//   declaration page inside the editor. Its keys:
//     "declare_bizparam"  the business parameters of the last load (JSON object of strings),
//     "declare_request"   the last load's request (JSON: orgId, skssqq, skssqz, loadflag, refresh,
//                         customEvent, templateType, templateId, id, taxationsys),
//     "declare_operation" the last operationSbb call (JSON: operation, flag, customEvent).
//     "showData"          the values shown (fixed cell key "row#column" -> text): at load the stored
//                         cells of the declaration;
//     "updata_cellid", "updata_cellid_save", "remark_data"   changed cells to show, changed cells the
//                         next save stores, and remarks (cell key -> text), written by the plug-ins.
// - loadData builds a DeclareRequestModel, runs the InitParams registered for the template type
//   (registry key initparams.<templatetype>) and keeps its buildBizParam result.
// - operationSbb records the call and reloads the page: the reload opens the declaration page anew,
//   so it gets a fresh child page cache, and loads again with the last request and customEvent set.
// - save stores the declaration of the form and the changed cells (see save).
// - The plug-ins of the view that are UnifiedDeclareReportEditAdapters are asked before every load
//   (beforeOpenDeclarePage) and before a save (beforeSave), and told after it (doAfterSuccessSave);
//   a false answer stops that action, and so does a KDBizException, shown on the view as an error.
// Not the real library.
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.HostView;
import kd.bos.host.Registry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.UnifiedDeclareReportEditFactory;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public class UnifiedDeclareReportEditHelper {

    public static final String BIZPARAM_KEY = "declare_bizparam";
    public static final String REQUEST_KEY = "declare_request";
    public static final String OPERATION_KEY = "declare_operation";
    public static final String SHOW_KEY = "showData";
    public static final String CHANGED_KEY = "updata_cellid";
    public static final String SAVE_KEY = "updata_cellid_save";

    private static final Map<IFormView, IPageCache> CHILD_CACHES = Collections.synchronizedMap(new WeakHashMap<>());

    private final IFormView view;

    public UnifiedDeclareReportEditHelper(IFormView view) {
        this.view = view;
    }

    public String getTemplateType() {
        return UnifiedDeclareReportEditFactory.templateType(view);
    }

    // templatetype = the form's template type.
    public QFilter getDeclareMainQueryParams() {
        return new QFilter("templatetype", "=", getTemplateType());
    }

    // The declaration of the org, period (dates "yyyy-MM-dd") and template type, or null.
    public DynamicObject getDeclareMain(String orgId, String start, String end) {
        if (orgId == null || orgId.trim().isEmpty() || start == null || end == null) {
            return null;
        }
        QFilter filter = getDeclareMainQueryParams()
                .and("org", "=", Long.parseLong(orgId.trim()))
                .and("skssqq", "=", DateUtils.stringToDate2(start))
                .and("skssqz", "=", DateUtils.stringToDate2(end));
        return BusinessDataServiceHelper.loadSingle(MultiTableEnum.TSD001.getDeclareMainTable(), "id", new QFilter[]{filter});
    }

    public IPageCache getChildPageCache() {
        return CHILD_CACHES.computeIfAbsent(view, v -> new ChildPageCache());
    }

    public void loadData(Long orgId, Date start, Date end, boolean loadFlag, boolean refresh) {
        if (ask(UnifiedDeclareReportEditAdapter::beforeOpenDeclarePage)) {
            load(orgId, start, end, loadFlag, refresh, null);
        }
    }

    public void operationSbb(String operation, Boolean flag, String customEvent) {
        Map<?, ?> last = TreeUtils.getCache(getChildPageCache(), REQUEST_KEY, Map.class);
        IPageCache fresh = new ChildPageCache();
        CHILD_CACHES.put(view, fresh);
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("operation", operation);
        call.put("flag", flag);
        call.put("customEvent", customEvent);
        TreeUtils.putCache(fresh, OPERATION_KEY, call);

        Long orgId = null;
        Date start = null;
        Date end = null;
        boolean loadFlag = true;
        boolean refresh = false;
        if (last != null) {
            orgId = last.get("orgId") == null ? null : Long.valueOf(String.valueOf(last.get("orgId")));
            start = DateUtils.stringToDate((String) last.get("skssqq"));
            end = DateUtils.stringToDate((String) last.get("skssqz"));
            loadFlag = Boolean.TRUE.equals(last.get("loadflag"));
            refresh = Boolean.TRUE.equals(last.get("refresh"));
        } else {
            DynamicObject data = dataEntity();
            if (data != null) {
                orgId = data.getLong("org.id") == 0L ? null : data.getLong("org.id");
                start = data.getDate("skssqq");
                end = data.getDate("skssqz");
            }
        }
        if (orgId != null && start != null && end != null && ask(UnifiedDeclareReportEditAdapter::beforeOpenDeclarePage)) {
            load(orgId, start, end, loadFlag, refresh, customEvent);
        }
    }

    // The declaration page's save, as the framework runs it once the form's save operation passed
    // beforeDoOperation: asks the plug-ins (beforeSave), stores the declaration of the form's org,
    // period and template type (a new one: org, templatetype, templateid, taxsystem, accountsettype,
    // skssqq, skssqz, isadjustperiod, adjustperiod, billno from "number", billstatus "A"; always
    // remarks from "comment"), stores the cells of "updata_cellid_save" as rows of
    // tpo_declare_detail_tsd (declarationid, cell, column: the tpo_col_member numbered as the
    // cell's column, value), clears the changed cells and tells the plug-ins (doAfterSuccessSave).
    // Returns the saved declaration, null when stopped.
    public DynamicObject save() {
        DynamicObject data = dataEntity();
        if (data == null || data.getLong("org.id") == 0L || data.getDate("skssqq") == null || data.getDate("skssqz") == null
                || !ask(UnifiedDeclareReportEditAdapter::beforeSave)) {
            return null;
        }
        String orgId = String.valueOf(data.getLong("org.id"));
        String start = DateUtils.format(data.getDate("skssqq"));
        String end = DateUtils.format(data.getDate("skssqz"));
        String mainTable = MultiTableEnum.TSD001.getDeclareMainTable();
        DynamicObject declare = getDeclareMain(orgId, start, end);
        declare = declare == null ? null : BusinessDataServiceHelper.loadSingle(declare.getPkValue(), mainTable);
        if (declare == null) {
            declare = new DynamicObject(mainTable);
            declare.set("org", data.getLong("org.id"));
            declare.set("templatetype", getTemplateType());
            TemplateVo template = (TemplateVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_BASE_TEMPLATE,
                    MultiTableEnum.TSD001.getModel(), getTemplateType(), orgId, data.getDate("skssqq"), data.getDate("skssqz"));
            declare.set("templateid", template == null ? null : template.getTemplateId());
            declare.set("taxsystem", data.getLong("taxationsys.id"));
            declare.set("accountsettype", data.getString("zt_type"));
            declare.set("skssqq", data.getDate("skssqq"));
            declare.set("skssqz", data.getDate("skssqz"));
            declare.set("isadjustperiod", data.getBoolean("isadjustperiod"));
            declare.set("adjustperiod", data.getString("adjustperiod"));
            declare.set("billno", data.getString("number"));
            declare.set("billstatus", "A");
        }
        declare.set("remarks", data.getString("comment"));
        SaveServiceHelper.save(new DynamicObject[]{declare});
        Object id = declare.getPkValue();
        IPageCache cache = getChildPageCache();
        Map<String, String> cells = TreeUtils.getCache(cache, SAVE_KEY, Map.class);
        if (cells != null) {
            cells.forEach((cell, value) -> saveCell(id, cell, value));
        }
        cache.put(SAVE_KEY, null);
        cache.put(CHANGED_KEY, null);
        ask(adapter -> {
            adapter.doAfterSuccessSave();
            return true;
        });
        return declare;
    }

    private void saveCell(Object declarationId, String cell, String value) {
        String detailTable = MultiTableEnum.TSD001.getDeclareDetailTable();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(detailTable, "id", new QFilter[]{
                new QFilter("declarationid", "=", declarationId).and("cell", "=", cell).and("dynrowno", "is null", null)});
        if (row == null) {
            row = new DynamicObject(detailTable);
            row.set("declarationid", declarationId);
            row.set("cell", cell);
            DynamicObject column = BusinessDataServiceHelper.loadSingle("tpo_col_member", "id",
                    new QFilter[]{new QFilter("number", "=", cell.substring(cell.lastIndexOf('#') + 1))});
            row.set("column", column == null ? null : column.getPkValue());
        }
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    // Asks the view's editor plug-ins in turn; false at the first refusal or KDBizException (shown).
    private boolean ask(Predicate<UnifiedDeclareReportEditAdapter> question) {
        if (!(view instanceof HostView)) {
            return true;
        }
        for (AbstractFormPlugin plugin : ((HostView) view).getPlugins()) {
            if (plugin instanceof UnifiedDeclareReportEditAdapter) {
                try {
                    if (!question.test((UnifiedDeclareReportEditAdapter) plugin)) {
                        return false;
                    }
                } catch (KDBizException e) {
                    view.showErrorNotification(e.getMessage());
                    return false;
                }
            }
        }
        return true;
    }

    private void load(Long orgId, Date start, Date end, boolean loadFlag, boolean refresh, String customEvent) {
        String templateType = getTemplateType();
        DeclareRequestModel model = new DeclareRequestModel();
        model.setOrgId(orgId);
        model.setSkssqq(DateUtils.format(start));
        model.setSkssqz(DateUtils.format(end));
        model.setTemplateType(templateType);
        model.setModelId(MultiTableEnum.TSD001.getModel());
        model.setRefresh(refresh);
        model.setCustomEvent(customEvent);

        DynamicObject data = dataEntity();
        model.setTaxationsys(data == null ? 0L : data.getLong("taxationsys.id"));
        if (data != null) {
            model.getExtendParams().put("accountsettype", data.getString("zt_type") == null ? "" : data.getString("zt_type"));
            model.getExtendParams().put("isadjustperiod", data.getBoolean("isadjustperiod") ? "1" : "0");
            if (data.getString("adjustperiod") != null) {
                model.getExtendParams().put("adjustperiod", data.getString("adjustperiod"));
            }
        }

        DynamicObject declare = getDeclareMain(String.valueOf(orgId), model.getSkssqq(), model.getSkssqz());
        if (declare != null && declare.getPkValue() instanceof Number) {
            model.setId(((Number) declare.getPkValue()).longValue());
        }
        TemplateVo template = (TemplateVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_BASE_TEMPLATE,
                model.getModelId(), templateType, String.valueOf(orgId), start, end);
        if (template != null) {
            model.setTemplateId(template.getTemplateId());
        }

        Map<String, String> bizParam = new HashMap<>();
        List<InitParams> builders = Registry.instances("initparams." + templateType);
        for (InitParams builder : builders) {
            Map<String, String> built = builder.buildBizParam(model);
            if (built != null) {
                bizParam.putAll(built);
            }
        }

        Map<String, Object> request = new LinkedHashMap<>();
        request.put("orgId", orgId);
        request.put("skssqq", model.getSkssqq());
        request.put("skssqz", model.getSkssqz());
        request.put("loadflag", loadFlag);
        request.put("refresh", refresh);
        request.put("customEvent", customEvent);
        request.put("templateType", templateType);
        request.put("templateId", model.getTemplateId());
        request.put("id", model.getId());
        request.put("taxationsys", model.getTaxationsys());
        IPageCache cache = getChildPageCache();
        TreeUtils.putCache(cache, REQUEST_KEY, request);
        TreeUtils.putCache(cache, BIZPARAM_KEY, bizParam);
        Map<String, String> shown = new HashMap<>();
        if (declare != null) {
            for (DynamicObject cell : BusinessDataServiceHelper.load(MultiTableEnum.TSD001.getDeclareDetailTable(), "cell,value",
                    new QFilter[]{new QFilter("declarationid", "=", declare.getPkValue()).and("dynrowno", "is null", null)})) {
                shown.put(cell.getString("cell"), cell.getString("value"));
            }
        }
        TreeUtils.putCache(cache, SHOW_KEY, shown);
    }

    private DynamicObject dataEntity() {
        if (view == null || view.getModel() == null) {
            return null;
        }
        return view.getModel().getDataEntity();
    }

    // The child page cache: strings by key; a null value removes the key.
    private static final class ChildPageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public synchronized String get(String key) {
            return values.get(key);
        }

        @Override
        public synchronized void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public synchronized String toString() {
            return "ChildPageCache" + values;
        }
    }
}
