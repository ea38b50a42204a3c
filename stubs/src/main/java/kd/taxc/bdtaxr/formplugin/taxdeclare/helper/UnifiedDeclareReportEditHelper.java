// Stand-in for the tax base module (kd.taxc.bdtaxr): the declaration editor helper of a form view.
// - template type: the form's custom param "templatetype";
// - declarations: records of tpo_declare_main_tsd (org, templatetype, skssqq, skssqz);
// - child page cache: a second page cache kept with the view (one per view), standing for the
//   declaration page inside the editor. Its keys:
//     "declare_bizparam"  the business parameters of the last load (JSON object of strings),
//     "declare_request"   the last load's request (JSON: orgId, skssqq, skssqz, loadflag, refresh,
//                         customEvent, templateType, templateId, id, taxationsys),
//     "declare_operation" the last operationSbb call (JSON: operation, flag, customEvent).
// - loadData builds a DeclareRequestModel, runs the InitParams registered for the template type
//   (registry key initparams.<templatetype>) and keeps its buildBizParam result.
// - operationSbb records the call and reloads the page: the reload opens the declaration page anew,
//   so it gets a fresh child page cache, and loads again with the last request and customEvent set.
// Not the real library.
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.host.Registry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.UnifiedDeclareReportEditFactory;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public class UnifiedDeclareReportEditHelper {

    public static final String BIZPARAM_KEY = "declare_bizparam";
    public static final String REQUEST_KEY = "declare_request";
    public static final String OPERATION_KEY = "declare_operation";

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
        load(orgId, start, end, loadFlag, refresh, null);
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
        if (orgId != null && start != null && end != null) {
            load(orgId, start, end, loadFlag, refresh, customEvent);
        }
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
            model.setBaseTemplate(template.getTemplate());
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
        public synchronized void remove(String key) {
            values.remove(key);
        }

        @Override
        public synchronized String toString() {
            return "ChildPageCache" + values;
        }
    }
}
