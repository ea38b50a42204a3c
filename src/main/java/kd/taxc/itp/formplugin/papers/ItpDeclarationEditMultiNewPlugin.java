/*
 * Drives the edit form of a multi-table provision draft. It limits the org and taxation-system
 * pickers. When a header field changes, it normalizes the period dates, checks the org and the
 * provision plan, builds the bill number, and reloads the declaration through
 * UnifiedDeclareReportEditHelper. Opening and saving are gated by checks on license, tax-loss
 * settings, month boundaries, plan period and overlap with other drafts. The adjustncs and
 * canceladjust operations calibrate, or undo calibration of, a comparison table and mark the
 * outcome in the page-cache keys isAdjustRta and isCancelAdjustRta. doAfterSuccessSave later
 * writes that outcome into the table's first entry row, so the flags must survive from the
 * operation until the save.
 */
package kd.taxc.itp.formplugin.papers;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.UnifiedDeclareReportEditFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.ProvisionHyperlinkParamsEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditAdapter;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditHelper;
import kd.taxc.itp.business.license.ItpLicenseCheckBusiness;
import kd.taxc.itp.business.multideclarereport.ItpMultiDeclareReportBussiness;
import kd.taxc.itp.business.papers.ItpDraftBussiness;
import kd.taxc.itp.business.papers.ItpDraftEncodingBussiness;
import kd.taxc.itp.business.papers.ItpTaxLossDraftBussiness;
import kd.taxc.itp.business.papers.ProvisionDeclarationComparisonBusiness;
import kd.taxc.itp.business.papers.adjust.impl.ItpDraftAdjustBussiness;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;
import kd.taxc.itp.business.provision.jtplan.ItpJtPlanBussiness;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

/**
 * Registers itself as the F7 listener for both org and taxationsys, and tells them apart by
 * property name in beforeF7Select. The helper and service it works through are rebuilt from the
 * view on every call, so all state shared between calls lives in the page caches.
 */
public class ItpDeclarationEditMultiNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UnifiedDeclareReportEditAdapter {

    private static Log logger = LogFactory.getLog(ItpDeclarationEditMultiNewPlugin.class);

    /**
     * Maps the provision-period codes month, season and year to localized labels. It is read only
     * to fill the placeholder of the plan-period error in checkJtplanAndDate.
     */
    private static final Map<String, String> cycleMap = new HashMap<>(4);

    /**
     * Page-cache key under which propertyChanged records the org id that passed the org check.
     */
    protected static final String ORGID_KEY = "orgid";

    protected static final String ORG_SEL = "org";

    /**
     * Operation key guarded in afterDoOperation. The same text is also a confirm callback id and a
     * page-cache flag that reloadPageAndRecoverCache reads.
     */
    protected static final String RECALC_KEY = "recalc";

    protected static final String EDIT_KEY = "edit";

    /**
     * Only changes to these header fields reach the reload logic in propertyChanged; any other
     * property returns at once.
     */
    private static final List<String> containsPropertychangeFields;

    static {
        cycleMap.put("month", ResManager.loadKDString("月", "ItpDeclarationEditMultiNewPlugin_5", "taxc-itp", new Object[0]));
        cycleMap.put("season", ResManager.loadKDString("季度", "ItpDeclarationEditMultiNewPlugin_6", "taxc-itp", new Object[0]));
        cycleMap.put("year", ResManager.loadKDString("年", "ItpDeclarationEditMultiNewPlugin_7", "taxc-itp", new Object[0]));
        containsPropertychangeFields = Arrays.asList(new String[]{"org", "taxationsys", "isadjustperiod", "adjustperiod", "skssqq", "skssqz", "zt_type"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both pickers share this plugin as listener, so beforeF7Select must branch on the
        // property name.
        BasedataEdit org = (BasedataEdit)this.getControl(ORG_SEL);
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxationsys = (BasedataEdit)this.getControl("taxationsys");
        taxationsys.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Calibration and cancel-calibration start disabled on a freshly created record.
        this.getView().setEnable(false, new String[]{"adjustncs"});
        this.getView().setEnable(false, new String[]{"canceladjust"});
    }

    /**
     * Narrows the org tree to taxpayer orgs returned by the permission-aware query, and narrows
     * the taxation-system list to enabled entries that are also in the valid set.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        QFilter qFilter = null;
        if (ORG_SEL.equalsIgnoreCase(name)) {
            List<Long> taxpayerOrgIds = ItpTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            qFilter = new QFilter("id", "in", taxpayerOrgIds);
            // For org, the filter goes into the tree filter here and, at the end of the method,
            // also becomes the list filter.
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
        } else if ("taxationsys".equalsIgnoreCase(name)) {
            qFilter = new QFilter("enable", "=", true);
            List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            qFilter.and("id", "in", validTaxationsys);
        }

        // Runs for every picker. For a property other than the two handled above, qFilter is still
        // null, so null is set as the list filter.
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Reacts to a watched header change in a fixed order. First it restores cleared values. Then
     * it checks org or adjusts dates by field. Finally, once org, taxation system, both dates and
     * zt_type are all present, it regenerates the bill number and reloads the declaration data.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        // Needs an app id and a non-empty change set; only the first ChangeData entry is looked at
        // below.
        if (appid != null && changeData != null && changeData.length != 0) {
            String name = e.getProperty().getName();
            if (!containsPropertychangeFields.contains(name)) {
                return;
            }
            Object newValue = changeData[0].getNewValue();
            // Clearing a watched field is not allowed. The old value is written back and nothing
            // is reloaded. A refused org put back to none ("isChange" true) is not such a clearing.
            if (newValue == null && null != changeData[0].getOldValue() && !"true".equals(this.getPageCache().get("isChange"))) {
                this.getModel().getDataEntity().set(name, changeData[0].getOldValue());
                return;
            }

            // Values are read once here; the branches below may overwrite the dates in the entity,
            // and they are re-read near the end.
            Long orgId = this.getModel().getDataEntity().getLong("org.id");
            Long taxationsysId = this.getModel().getDataEntity().getLong("taxationsys.id");
            Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
            Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
            String ztType = this.getModel().getDataEntity().getString("zt_type");
            boolean isadjustperiod = this.getModel().getDataEntity().getBoolean("isadjustperiod");
            // Missing org or taxation-system ids become 0L so the later checks can compare against
            // 0L.
            orgId = ObjectUtils.isEmpty(orgId) ? 0L : orgId;
            taxationsysId = ObjectUtils.isEmpty(taxationsysId) ? 0L : taxationsysId;
            // The org check is skipped only when the previous pass stored "isChange" as "true",
            // i.e. this event is the revert of a refused org. The flag is reset at once, so only
            // that one event escapes the check.
            boolean shouldCheckOrg = ObjectUtils.isEmpty(this.getPageCache().get("isChange")) || "false".equals(this.getPageCache().get("isChange"));
            this.getPageCache().put("isChange", "false");
            boolean isAdjustDate = true;
            if (ORG_SEL.equalsIgnoreCase(name) && shouldCheckOrg) {
                // When check returns true, the org is refused and the old value is put back
                // through setValue with isChange "true". When it returns false, the new id is
                // cached as the accepted org.
                boolean orgRefused = ItpTaxOrgCommonBusiness.check(this.getView(), String.valueOf(orgId), "itp", TaxAppEnum.getEnumInstanceByAppid("itp").getCategoryCode());
                if (!orgRefused) {
                    this.getPageCache().put(ORGID_KEY, orgId.toString());
                    this.getPageCache().put("isChange", "false");
                } else {
                    this.getPageCache().put("isChange", "true");
                    this.getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                }
            } else if (!"skssqq".equals(name) && !"skssqz".equals(name)) {
                if ("isadjustperiod".equals(name)) {
                    // Turning the adjust period on shows adjustperiod, makes it mandatory, presets
                    // it to "13", and pins both dates to the last day of the previous year. For
                    // example, in year Y both skssqq and skssqz become the last day of Y-1.
                    if (isadjustperiod) {
                        this.getView().setVisible(true, new String[]{"adjustperiod"});
                        ((FieldEdit)this.getControl("adjustperiod")).setMustInput(true);
                        this.getModel().getDataEntity().set("adjustperiod", "13");
                        this.getView().updateView("adjustperiod");
                        Date lastDateOfYear = DateUtils.getLastDateOfYear(DateUtils.addYear(new Date(), -1));
                        this.getModel().getDataEntity().set("skssqq", lastDateOfYear);
                        this.getModel().getDataEntity().set("skssqz", lastDateOfYear);
                    } else {
                        // Turning it off hides and clears adjustperiod and both dates, so the
                        // reload condition below fails until new dates are entered.
                        this.getView().setVisible(false, new String[]{"adjustperiod"});
                        this.getModel().getDataEntity().set("adjustperiod", null);
                        this.getView().updateView("adjustperiod");
                        this.getModel().getDataEntity().set("skssqq", null);
                        this.getModel().getDataEntity().set("skssqz", null);
                        ((FieldEdit)this.getControl("adjustperiod")).setMustInput(false);
                    }
                } else if ("adjustperiod".equals(name)) {
                    // A new adjust period resets both dates to the last day of the previous year,
                    // in the same way as switching the mode on.
                    Date lastDateOfYear = DateUtils.getLastDateOfYear(DateUtils.addYear(new Date(), -1));
                    this.getModel().getDataEntity().set("skssqq", lastDateOfYear);
                    this.getModel().getDataEntity().set("skssqz", lastDateOfYear);
                }
            } else {
                isAdjustDate = false;
            }

            // The branches above wrote to the data entity, so both date fields are redrawn before
            // any further check.
            this.getView().updateView("skssqq");
            this.getView().updateView("skssqz");
            // Without an org only the error is shown; with an org, nothing is reloaded until
            // taxation system, both dates and zt_type are filled.
            if (0L == orgId) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "ItpDeclarationEditMultiNewPlugin_8", "taxc-itp", new Object[0]));
            } else if (0L != taxationsysId && !ObjectUtils.isEmpty(this.getModel().getDataEntity().getDate("skssqq")) && !ObjectUtils.isEmpty(this.getModel().getDataEntity().getDate("skssqz")) && !ObjectUtils.isEmpty(ztType)) {
                if (!isadjustperiod) {
                    // Normal periods need a provision plan for tax type 3. The check uses the
                    // dates read at the start of the call and is skipped when the change was a
                    // date edit (isAdjustDate false).
                    if (isAdjustDate && !this.isBaseJtPlanSetJtDate(orgId, taxationsysId, 3L, ztType, skssqq, skssqz)) {
                        return;
                    }
                } else {
                    // Adjust periods need an adjustperiod value before anything is reloaded.
                    String adjustperiod = this.getModel().getDataEntity().getString("adjustperiod");
                    if (ObjectUtils.isEmpty(adjustperiod)) {
                        return;
                    }

                    // "isPeriodChange" is "false" only while the lines below rewrite the dates, so
                    // any call arriving during that rewrite returns here.
                    if (!ObjectUtils.isEmpty(this.getPageCache().get("isPeriodChange")) && "false".equals(this.getPageCache().get("isPeriodChange"))) {
                        return;
                    }

                    // Both dates are pinned to the last day of skssqq's year. For example, a
                    // skssqq anywhere in year Y gives skssqq = skssqz = last day of Y.
                    Date lastDateOfYear = DateUtils.getLastDateOfYear(this.getModel().getDataEntity().getDate("skssqq"));
                    this.getPageCache().put("isPeriodChange", "false");
                    this.getModel().getDataEntity().set("skssqq", lastDateOfYear);
                    this.getModel().getDataEntity().set("skssqz", lastDateOfYear);
                    this.getPageCache().put("isPeriodChange", null);
                }

                this.getView().updateView(ORG_SEL);
                this.getView().updateView("taxationsys");
                this.getView().updateView("skssqq");
                this.getView().updateView("skssqz");
                // Re-read because the adjust-period branch may have replaced the dates read at the
                // start.
                skssqq = this.getModel().getDataEntity().getDate("skssqq");
                skssqz = this.getModel().getDataEntity().getDate("skssqz");
                if (!ObjectUtils.isEmpty(skssqq) && !ObjectUtils.isEmpty(skssqz)) {
                    // The bill number is set first. isNeedRefresh also caches the draft status as
                    // papers_status before loadData runs.
                    this.updateBillNumber(DateUtils.format(skssqq), DateUtils.format(skssqz));
                    this.getUnifiedDeclareReportEditHelper().loadData(orgId, skssqq, skssqz, true, this.isNeedRefresh());
                }

            }
        }
    }

    /**
     * Every operation on a record with an org id first passes the org license check; without an
     * org it is skipped.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        if (ObjectUtils.isEmpty(orgId)) {
            return;
        }

        ItpLicenseCheckBusiness.orgLicenseCheck(orgId);
    }

    /**
     * Returns true when ItpJtPlanBussiness yields any provision period for these keys. Unlike
     * checkJtplanAndDate, the period itself is not compared with the dates. On failure the "no
     * provision plan" error is shown and false is returned.
     */
    public boolean isBaseJtPlanSetJtDate(Long orgId, Long taxationsysId, Long taxtype, String ztType, Date skssqq, Date skssqz) {
        String provisionPeriod = ItpJtPlanBussiness.getProvisionPeriod(orgId, taxationsysId, taxtype, ztType, skssqq, skssqz);
        if (ObjectUtils.isEmpty(provisionPeriod)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "ItpDeclarationEditMultiNewPlugin_22", "taxc-itp", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the number from the declare main table, org, template type, the formatted dates and
     * the helper's query params. Marking the model unchanged keeps a generated number alone from
     * leaving the page dirty.
     */
    private void updateBillNumber(String sksqq, String sksqz) {
        String cnumber = ItpDraftEncodingBussiness.createBillNumber(MultiTableEnum.TSD001.getDeclareMainTable(), this.getModel().getDataEntity().getString("org.id"), this.getTemplateType(), sksqq, sksqz, this.getUnifiedDeclareReportEditHelper().getDeclareMainQueryParams());
        this.getModel().getDataEntity().set("number", cnumber);
        this.getView().updateView("number");
        this.getModel().setDataChanged(false);
    }

    /**
     * Looks up an existing draft for org and dates. If none exists, papers_status becomes "A" and
     * true asks loadData for a fresh load; if one exists, its billstatus is cached and false is
     * returned.
     */
    private boolean isNeedRefresh() {
        DynamicObject dynamicObject = ItpDraftBussiness.queryDraftInfo(this.getModel().getDataEntity().getLong("org.id"), this.getModel().getDataEntity().getDate("skssqq"), this.getModel().getDataEntity().getDate("skssqz"), this.getUnifiedDeclareReportEditHelper().getDeclareMainQueryParams());
        if (dynamicObject == null) {
            this.getView().getPageCache().put("papers_status", "A");
            return true;
        } else {
            this.getView().getPageCache().put("papers_status", dynamicObject.getString("billstatus"));
            return false;
        }
    }

    /**
     * Gate before the declaration page opens; it returns false when org or a date is missing. An
     * existing draft opens after only the license and tax-loss checks, and its remarks are loaded
     * into comment and the page cache. A new draft with a normal period must also pass checkDate
     * and the overlap check, while adjust-period drafts skip both.
     */
    public boolean beforeOpenDeclarePage() {
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        long taxationsysId = this.getModel().getDataEntity().getLong("taxationsys.id");
        String ztType = this.getModel().getDataEntity().getString("zt_type");
        boolean isadjustperiod = this.getModel().getDataEntity().getBoolean("isadjustperiod");
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        if (!ObjectUtils.isEmpty(orgId) && !ObjectUtils.isEmpty(skssqq) && !ObjectUtils.isEmpty(skssqz)) {
            ItpLicenseCheckBusiness.orgLicenseCheck(orgId);
            // Tax-loss years are computed against the period end; an empty result means no valid
            // tax-loss setting and blocks opening.
            Integer taxlossyear = ItpTaxLossDraftBussiness.calculate(orgId, taxationsysId, skssqz);
            if (ObjectUtils.isEmpty(taxlossyear)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前税务组织未维护税亏设置或不在有效期内，请维护后再编制。", "ItpDeclarationEditMultiNewPlugin_31", "taxc-itp", new Object[0]));
                return false;
            } else {
                DynamicObject isexistobj = ItpDraftBussiness.queryDraftInfo(orgId, skssqq, skssqz, this.getUnifiedDeclareReportEditHelper().getDeclareMainQueryParams());
                if (isexistobj != null) {
                    this.getModel().setValue("comment", isexistobj.getString("remarks"));
                    this.getPageCache().put("comment", isexistobj.getString("remarks"));
                    return Boolean.TRUE;
                } else {
                    boolean ischeckresult;
                    if (!isadjustperiod) {
                        ischeckresult = this.checkDate(skssqq, skssqz);
                        if (!ischeckresult) {
                            return ischeckresult;
                        }

                        ischeckresult = this.overlapsNoDeclaration(orgId, taxationsysId, skssqq, skssqz, ztType, isadjustperiod);
                        if (!ischeckresult) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("计提底稿的计提期间不允许存在交集。", "ItpDeclarationEditMultiNewPlugin_9", "taxc-itp", new Object[0])));
                            return ischeckresult;
                        }
                    }

                    // A new draft starts with an empty comment in both the model and the page
                    // cache.
                    this.getModel().setValue("comment", "");
                    this.getPageCache().put("comment", "");
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Checks in order that the start is the first day of its month, the end is the last day of its
     * month, and both lie in one year, then checks the plan period. For example, a start in
     * November of Y and an end in February of Y+1 pass both month checks but fail the year check.
     * Dates are compared as formatted strings, not as Date instances.
     */
    private boolean checkDate(Date startDate, Date endDate) {
        Date startDay = DateUtils.getFirstDateOfMonth(startDate);
        Date lastDay = DateUtils.getLastDateOfMonth(endDate);
        boolean ischeckresult = DateUtils.format(startDate).equals(DateUtils.format(startDay));
        if (!ischeckresult) {
            this.getView().showTipNotification(ResManager.loadKDString("起始日期必须为月份第一天。", "ItpDeclarationEditMultiNewPlugin_1", "taxc-itp", new Object[0]));
            return ischeckresult;
        } else {
            ischeckresult = DateUtils.format(endDate).equals(DateUtils.format(lastDay));
            if (!ischeckresult) {
                this.getView().showTipNotification(ResManager.loadKDString("截止日期必须为月份最后一天。", "ItpDeclarationEditMultiNewPlugin_2", "taxc-itp", new Object[0]));
                return ischeckresult;
            } else {
                ischeckresult = DateUtils.getYearOfDate(endDate) - DateUtils.getYearOfDate(startDate) == 0;
                if (!ischeckresult) {
                    this.getView().showTipNotification(ResManager.loadKDString("计提区间不允许跨年。", "ItpDeclarationEditMultiNewPlugin_3", "taxc-itp", new Object[0]));
                    return ischeckresult;
                } else {
                    return this.checkJtplanAndDate(startDate, endDate);
                }
            }
        }
    }

    /**
     * For recalc, a recalculation is refused when the comparison table with adjust status "yes"
     * and status "C" is bound to this very draft, i.e. its first entry's draftid equals the
     * current draft id. The method then returns before super runs. Other operations go straight to
     * super and the switch.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        long draftId;
        DynamicObject auditedDeclareThanDraft;
        if (RECALC_KEY.equalsIgnoreCase(key)) {
            auditedDeclareThanDraft = this.getAuditedDeclareThanDraft("yes", "C", this.getDraftId());
            if (!ObjectUtils.isEmpty(auditedDeclareThanDraft) && !ObjectUtils.isEmpty(auditedDeclareThanDraft.getDynamicObjectCollection("entryentity"))) {
                draftId = this.getDraftId();
                if (!ObjectUtils.isEmpty(auditedDeclareThanDraft) && draftId == auditedDeclareThanDraft.getDynamicObjectCollection("entryentity").get(0).getLong("draftid")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("已校准的数据不允许重新计算。", "ItpDeclarationEditMultiNewPlugin_15", "taxc-itp", new Object[0]));
                    return;
                }
            }
        }

        super.afterDoOperation(args);
        switch (key) {
            case "adjustncs":
                if (this.beforeCilckCheck()) {
                    // The Integer key and the DynamicObject value come from ItpDraftBussiness. A
                    // positive key with no value stops with the "this year is already calibrated"
                    // error.
                    Map.Entry<Integer, DynamicObject> tuple = this.getAllAuditedDeclareThanDraft("no", "C", this.getDraftId());
                    if (!ObjectUtils.isEmpty(tuple) && tuple.getKey() > 0 && tuple.getValue() == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("当前年度已完成校准。", "ItpDeclarationEditMultiNewPlugin_32", "taxc-itp", new Object[0]));
                        return;
                    }

                    if (this.checkAdjustRta(key, tuple.getValue())) {
                        // A key above 1 asks for confirmation first, and adjustRta then runs from
                        // confirmCallBack on Yes; otherwise calibration runs at once.
                        if (tuple.getKey() > 1) {
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("adjustncs", this);
                            String mainDesc = ResManager.loadKDString("审定比对和汇缴比对的计提与申报比对表均未校准过年初数，当前由汇缴比对类型比对表进行校准，点确定后正常执行校准操作。", "ItpDeclarationEditMultiNewPlugin_33", "taxc-itp", new Object[0]);
                            this.getView().showConfirm(mainDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
                        } else {
                            this.adjustRta();
                        }
                    }
                }
                break;
            case "canceladjust":
                if (this.beforeCilckCheck()) {
                    // Looks up the table with adjust status "yes". checkAdjustRta may set
                    // isAdjustRta here, which cancelAdjustRta requires.
                    Map.Entry<Integer, DynamicObject> tuple = this.getAllAuditedDeclareThanDraft("yes", "C", this.getDraftId());
                    if (this.checkAdjustRta(key, tuple.getValue())) {
                        this.cancelAdjustRta();
                    }
                }
                break;
            case "viewtable":
                this.viewAdjustRta();
                break;
            // Entering edit mode clears all three flags, so an old calibration or recalc state is
            // not written on the next save.
            case EDIT_KEY:
                this.getPageCache().put("isCancelAdjustRta", null);
                this.getPageCache().put("isAdjustRta", null);
                this.getPageCache().put("recalc", null);
        }

    }

    /**
     * A Yes on the recalc dialog clears the calibration flags and sets recalc to "true", which
     * makes reloadPageAndRecoverCache use the recalc event. A Yes on the adjustncs dialog runs the
     * calibration.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("recalc".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("isCancelAdjustRta", null);
                this.getPageCache().put("isAdjustRta", null);
                this.getPageCache().put("recalc", "true");
            }
        } else if ("adjustncs".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            this.adjustRta();
        }

    }

    /**
     * Resolved from template type, both dates and the org-scoped filter; doAfterSuccessSave treats
     * -1 as "no draft".
     */
    private long getDraftId() {
        return ItpDraftBussiness.getDraftId(this.getTemplateType(), this.getModel().getDataEntity().getDate("skssqq"), this.getModel().getDataEntity().getDate("skssqz"), this.getUniversalQfilter());
    }

    /**
     * Combines the helper's declare-main query params with the current org.
     */
    private QFilter getUniversalQfilter() {
        QFilter qFilter = this.getUnifiedDeclareReportEditHelper().getDeclareMainQueryParams();
        return qFilter.and("org", "=", this.getView().getModel().getDataEntity().getLong("org.id"));
    }

    /**
     * Keys used are the period end, taxation system, org, zt_type and template type; the given
     * statuses select the table. Only the DynamicObject part is returned, and null when the lookup
     * gives nothing.
     */
    private DynamicObject getAuditedDeclareThanDraft(String adjustStatus, String status, Long draftId) {
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        Long taxationsysId = this.getView().getModel().getDataEntity().getLong("taxationsys.id");
        String zt_type = this.getModel().getDataEntity().getString("zt_type");
        Long orgId = this.getView().getModel().getDataEntity().getLong("org.id");
        Map.Entry<Integer, DynamicObject> mapEntry = ItpDraftBussiness.getAuditedDeclareThanDraft(this.getTemplateType(), skssqz, taxationsysId, orgId, zt_type, adjustStatus, status, this.getDraftId());
        return ObjectUtils.isEmpty(mapEntry) ? null : ItpDraftBussiness.getAuditedDeclareThanDraft(this.getTemplateType(), skssqz, taxationsysId, orgId, zt_type, adjustStatus, status, this.getDraftId()).getValue();
    }

    /**
     * Same lookup, but it returns the whole entry, because afterDoOperation also needs the Integer
     * key.
     */
    private Map.Entry<Integer, DynamicObject> getAllAuditedDeclareThanDraft(String adjustStatus, String status, Long draftId) {
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        Long taxationsysId = this.getView().getModel().getDataEntity().getLong("taxationsys.id");
        String zt_type = this.getModel().getDataEntity().getString("zt_type");
        Long orgId = this.getView().getModel().getDataEntity().getLong("org.id");
        return ItpDraftBussiness.getAuditedDeclareThanDraft(this.getTemplateType(), skssqz, taxationsysId, orgId, zt_type, adjustStatus, status, this.getDraftId());
    }

    /**
     * Requires org, taxation system and both dates. If a declare main record exists for them, its
     * billstatus must be "A". A missing record passes.
     */
    public boolean beforeCilckCheck() {
        String org = this.getModel().getDataEntity().getString("org.id");
        long taxationsys = this.getModel().getDataEntity().getLong("taxationsys.id");
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        if (ObjectUtils.isEmpty(org) || ObjectUtils.isEmpty(taxationsys) || ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)) {
            this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除，请重新生成。", "ItpDeclarationEditMultiNewPlugin_35", "taxc-itp", new Object[0]));
            return false;
        }

        DynamicObject declare = this.getUnifiedDeclareReportEditHelper().getDeclareMain(org, DateUtils.format(skssqq), DateUtils.format(skssqz));
        if (declare != null) {
            String billstatus = declare.getString("billstatus");
            if (!"A".equalsIgnoreCase(billstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有暂存的数据才允许编辑。", "ItpDeclarationEditMultiNewPlugin_39", "taxc-itp", new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * Applies the adjustncs compare result with cause "RTA" and reloads the page. It then marks
     * isAdjustRta and clears the cancel flag, so the next successful save records the table as
     * calibrated.
     */
    private void adjustRta() {
        Map<String, String> compareResultMap = this.createCompareResultMap("adjustncs");
        ItpMultiDeclareReportBussiness.changeDataBusiness(this.getView(), compareResultMap, "RTA");
        this.reloadPageAndRecoverCache();
        this.getPageCache().put("isAdjustRta", "true");
        this.getPageCache().put("isCancelAdjustRta", null);
    }

    /**
     * Runs only when isAdjustRta is set, by an earlier adjustRta or by checkAdjustRta, and then
     * swaps it for isCancelAdjustRta. The cause text is set only when the bound table's first
     * entry is marked isadjuest "yes"; otherwise an empty cause is passed.
     */
    private void cancelAdjustRta() {
        if (this.getPageCache().get("isAdjustRta") == null) {
            return;
        }

        this.getPageCache().put("isAdjustRta", null);
        this.getPageCache().put("isCancelAdjustRta", "true");
        Map<String, String> compareResultMap = this.createCompareResultMap("canceladjust");
        DynamicObject auditedDeclareThanDraft = this.getAuditedDeclareThanDraft("yes", "C", this.getDraftId());
        String cause = "";
        if (!ObjectUtils.isEmpty(auditedDeclareThanDraft) && !ObjectUtils.isEmpty(auditedDeclareThanDraft.getDynamicObjectCollection("entryentity")) && "yes".equals(auditedDeclareThanDraft.getDynamicObjectCollection("entryentity").get(0).getString("isadjuest"))) {
            cause = ResManager.loadKDString("取消RTA", "ItpDeclarationEditMultiNewPlugin_16", "taxc-itp", new Object[0]);
        }

        ItpMultiDeclareReportBussiness.changeDataBusiness(this.getView(), compareResultMap, cause);
        this.reloadPageAndRecoverCache();
    }

    /**
     * Looks for comparison tables of the year before skssqz, with status "C" and adjust status
     * "yes". One match opens that table in a new tab, none shows an error, and several open a list
     * filtered by the first match's keys.
     */
    private void viewAdjustRta() {
        long org = this.getModel().getDataEntity().getLong("org.id");
        long taxationsys = this.getModel().getDataEntity().getLong("taxationsys.id");
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        if (!ObjectUtils.isEmpty(org) && !ObjectUtils.isEmpty(taxationsys) && !ObjectUtils.isEmpty(skssqq) && !ObjectUtils.isEmpty(skssqz)) {
            Date yearDate = DateUtils.addYear(this.getModel().getDataEntity().getDate("skssqz"), -1);
            // Template type "sdsjt_bd" maps to "jtysbbd_bd"; every other type maps to
            // "jtysbbd_jt".
            String template = "sdsjt_bd".equals(this.getTemplateType()) ? "jtysbbd_bd" : "jtysbbd_jt";
            DynamicObject[] dataCollection = ProvisionDeclarationComparisonBusiness.getData(this.getView().getModel().getDataEntity().getLong("taxationsys.id"), this.getModel().getDataEntity().getLong("org.id"), this.getModel().getDataEntity().getString("zt_type"), yearDate, template, "C", "yes");
            if (dataCollection.length <= 1) {
                if (dataCollection.length == 1) {
                    DynamicObject auditedDeclareThanDraft = Arrays.stream(dataCollection).findFirst().orElse(null);
                    FormShowParameter formShowParameter = ProvisionHyperlinkParamsEnum.JTYSBBD_JT.createFormShowParameter(auditedDeclareThanDraft);
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setCaption(ResManager.loadKDString("计提与申报比对", "ItpDeclarationEditMultiNewPlugin_20", "taxc-itp", new Object[0]));
                    this.getView().showForm(formShowParameter);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有查询到符合条件的计提与申报比对表。", "ItpDeclarationEditMultiNewPlugin_17", "taxc-itp", new Object[0]));
                }
            } else {
                // With several matches the first one only supplies the list's filter params; org
                // goes in under both "org" and "orgid".
                DynamicObject dynamicObject = Arrays.stream(dataCollection).findFirst().orElse(null);
                ListShowParameter param = new ListShowParameter();
                param.setFormId("bos_list");
                param.setBillFormId("itp_accrualdec_than_list");
                Map<String, Object> customParams = new HashMap<>(5);
                customParams.put("taxsystem", dynamicObject.getLong("taxsystem.id"));
                customParams.put("accountsettype", dynamicObject.getString("accountsettype"));
                customParams.put("org", dynamicObject.getLong("org.id"));
                customParams.put("orgid", dynamicObject.getLong("org.id"));
                customParams.put("billstatus", dynamicObject.getString("billstatus"));
                customParams.put("skssqq", dynamicObject.getDate("skssqq"));
                customParams.put("skssqz", dynamicObject.getDate("skssqz"));
                param.setCustomParams(customParams);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(param);
            }

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除，请重新生成。", "ItpDeclarationEditMultiNewPlugin_35", "taxc-itp", new Object[0]));
        }
    }

    /**
     * Packs the header keys, this page's cache, the child page cache and getCacheKey into a
     * QueryBussinessVo. ItpDraftAdjustBussiness.adjust then fills the result map in place for the
     * given operation type.
     */
    private Map<String, String> createCompareResultMap(String operationType) {
        Map<String, String> result = new HashMap<>(2);
        ItpDraftAdjustBussiness adjustBussiness = new ItpDraftAdjustBussiness();
        QueryBussinessVo vo = new QueryBussinessVo();
        vo.setTemplatetype(this.getTemplateType());
        vo.setOrgId(this.getModel().getDataEntity().getLong("org.id"));
        vo.setSkssqq(this.getModel().getDataEntity().getDate("skssqq"));
        vo.setSkssqz(this.getModel().getDataEntity().getDate("skssqz"));
        vo.setTaxsystem(this.getModel().getDataEntity().getLong("taxationsys.id"));
        vo.setAccounttype(this.getModel().getDataEntity().getString("zt_type"));
        vo.setChildrenPagecache(this.getUnifiedDeclareReportEditHelper().getChildPageCache());
        vo.setiPageCache(this.getPageCache());
        vo.setTemplatetype(this.getTemplateType());
        vo.setCacheKey(this.getCacheKey());
        adjustBussiness.adjust(result, vo, operationType);
        return result;
    }

    /**
     * Refuses when drafts already exist later in the same year, or when no comparison table was
     * found. For canceladjust, a table with entries and no pending cancel sets isAdjustRta. For
     * example, after the page is reopened the flag is gone, but the stored calibration still lets
     * cancelAdjustRta proceed.
     */
    private boolean checkAdjustRta(String key, DynamicObject dynamicObject) {
        if (this.checkIsexistAfterInterval()) {
            this.getView().showErrorNotification(ResManager.loadKDString("本年后续期间已存在底稿，为保持连续期间数据继承一致，请先删除本年后续期间的底稿。", "ItpDeclarationEditMultiNewPlugin_18", "taxc-itp", new Object[0]));
            return false;
        } else if (ObjectUtils.isEmpty(dynamicObject)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有查询到符合条件的计提与申报比对表。", "ItpDeclarationEditMultiNewPlugin_17", "taxc-itp", new Object[0]));
            return false;
        } else {
            if ("canceladjust".equals(key) && !ObjectUtils.isEmpty(dynamicObject.getDynamicObjectCollection("entryentity")) && this.getPageCache().get("isCancelAdjustRta") == null) {
                this.getPageCache().put("isAdjustRta", "true");
            }

            return true;
        }
    }

    /**
     * A start on the last day of its year (the adjust-period case) has nothing after it, so the
     * method returns false. Otherwise it looks for a same-template draft for this org whose start
     * lies from skssqz up to, but not including, the first day of the next year. For example, a
     * period ending in March of Y looks for starts from that date to the start of Y+1.
     */
    private boolean checkIsexistAfterInterval() {
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        if (!ObjectUtils.isEmpty(skssqq) && skssqq.getTime() == DateUtils.getLastDateOfYear(skssqq).getTime()) {
            return false;
        } else {
            Date firstDateOfNextYear = DateUtils.getFirstDateOfYear(DateUtils.addYear(skssqz, 1));
            QFilter qFilter = this.getUniversalQfilter().and("skssqq", ">=", skssqz).and("skssqq", "<", firstDateOfNextYear);
            qFilter.and("templatetype", "=", this.getTemplateType());
            return QueryServiceHelper.exists(MultiTableEnum.TSD001.getDeclareMainTable(), new QFilter[]{qFilter});
        }
    }

    /**
     * Keeps the child page's four cached maps (changed cells, cells to save, remarks and show
     * data) across the re-run of the edit operation, then writes them back, so unsaved entries
     * survive the reload. The custom event is "recalc" only when that flag is "true"; otherwise it
     * is "adjustncs".
     */
    private void reloadPageAndRecoverCache() {
        IPageCache childPagecache = this.getUnifiedDeclareReportEditHelper().getChildPageCache();
        Map<String, String> updateMap = TreeUtils.getCache(childPagecache, "updata_cellid", Map.class);
        Map<String, String> newData = TreeUtils.getCache(childPagecache, "updata_cellid_save", Map.class);
        Map<String, String> remarkMap = TreeUtils.getCache(childPagecache, "remark_data", Map.class);
        Map<String, String> showAllMap = TreeUtils.getCache(childPagecache, "showData", Map.class);
        String customEvent = "adjustncs";
        if (this.getPageCache().get("recalc") != null && "true".equals(this.getPageCache().get("recalc"))) {
            customEvent = "recalc";
        }

        this.getUnifiedDeclareReportEditHelper().operationSbb("edit", Boolean.FALSE, customEvent);
        // The child cache is fetched again after the reload rather than reusing the earlier
        // handle.
        childPagecache = this.getUnifiedDeclareReportEditHelper().getChildPageCache();
        TreeUtils.putCache(childPagecache, "updata_cellid", updateMap);
        TreeUtils.putCache(childPagecache, "updata_cellid_save", newData);
        TreeUtils.putCache(childPagecache, "remark_data", remarkMap);
        TreeUtils.putCache(childPagecache, "showData", showAllMap);
    }

    /**
     * Concatenates org id, both formatted dates, taxation system id and zt_type with the
     * "_declareData" suffix. For example, org 100, system 7 and type "X" give "100" + start + end
     * + "7" + "X" + "_declareData".
     */
    private String getCacheKey() {
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        Long taxationsysId = this.getModel().getDataEntity().getLong("taxationsys.id");
        String zt = this.getModel().getDataEntity().getString("zt_type");
        return orgId + DateUtils.format(skssqq) + DateUtils.format(skssqz) + taxationsysId + zt + "_declareData";
    }

    public UnifiedDeclareReportEditService getUnifiedDeclareReportEditService() {
        return UnifiedDeclareReportEditFactory.getInstance(this.getView());
    }

    /**
     * A new helper is built from the view on each call, so the plugin holds no helper instance.
     */
    public UnifiedDeclareReportEditHelper getUnifiedDeclareReportEditHelper() {
        return new UnifiedDeclareReportEditHelper(this.getView());
    }

    public String getTemplateType() {
        return this.getUnifiedDeclareReportEditService().getTemplateType();
    }

    /**
     * Refuses the save in several cases: a comment longer than 2000 characters, an org outside the
     * permitted list, a normal period failing the plan check, or a declare main record for the
     * same org, dates, zt_type and template that has another taxation system. A bill number not
     * yet stored must also have no overlapping draft. The first two refusals show no message here.
     */
    public boolean beforeSave() {
        String comment = this.getModel().getDataEntity().getString("comment");
        if (comment != null && comment.length() > 2000) {
            return false;
        } else {
            String number = this.getModel().getDataEntity().getString("number");
            Long orgId = this.getView().getModel().getDataEntity().getLong("org.id");
            List<Long> allPermOrgs = ItpTaxOrgCommonBusiness.getAllPermOrgs(this.getView(), "4715a0df000000ac");
            if (!allPermOrgs.contains(orgId)) {
                return false;
            } else {
                Long taxsystem = this.getModel().getDataEntity().getLong("taxationsys.id");
                Date skssq = (Date)this.getModel().getValue("skssqq");
                Date skssz = (Date)this.getModel().getValue("skssqz");
                String zt = this.getModel().getDataEntity().getString("zt_type");
                boolean isadjustperiod = this.getModel().getDataEntity().getBoolean("isadjustperiod");
                boolean isCheck;
                if (!isadjustperiod) {
                    isCheck = this.checkJtplanAndDate(skssq, skssz);
                    if (!isCheck) {
                        return false;
                    }
                }

                String templateType = this.getTemplateType();
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(MultiTableEnum.TSD001.getDeclareMainTable(), "id,org,number,skssqq,skssqz,taxsystem,accountsettype", new QFilter[]{(new QFilter("org", "=", orgId)).and("skssqq", "=", skssq).and("skssqz", "=", skssz).and("accountsettype", "=", zt).and("templatetype", "=", templateType)});
                if (obj != null && taxsystem != obj.getLong("taxsystem.id")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("同一个组织同一计提期间下只能有一个税收制度。", "ItpDeclarationEditMultiNewPlugin_34", "taxc-itp", new Object[0]));
                    return false;
                } else {
                    // A record found by bill number means this save updates an existing draft, so
                    // only new numbers are checked for overlap.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(MultiTableEnum.TSD001.getDeclareMainTable(), "id,org,number,skssqq,skssqz,taxsystem,accountsettype", new QFilter[]{new QFilter("billno", "=", number)});
                    if (dynamicObject == null) {
                        isCheck = this.overlapsNoDeclaration(orgId, taxsystem, skssq, skssz, zt, isadjustperiod);
                        if (!isCheck) {
                            this.getView().showTipNotification(ResManager.loadKDString("计提底稿的计提期间不允许存在交集。", "ItpDeclarationEditMultiNewPlugin_9", "taxc-itp", new Object[0]));
                            return false;
                        }
                    }

                    return true;
                }
            }
        }
    }

    /**
     * Finds the provision period for tax type 3 and asks DateUtils whether the dates fit it. For
     * example, with period "season", a rejected range shows the error with the season label filled
     * in. With no plan the "no provision plan" error is shown; ischeckresult is still true there,
     * so the method returns false.
     */
    private boolean checkJtplanAndDate(Date startDate, Date endDate) {
        boolean ischeckresult = true;
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        Long taxationsysId = this.getModel().getDataEntity().getLong("taxationsys.id");
        String zt = this.getModel().getDataEntity().getString("zt_type");
        String provisionPeriod = ItpJtPlanBussiness.getProvisionPeriod(orgId, taxationsysId, 3L, zt, startDate, endDate);
        if (provisionPeriod != null) {
            ischeckresult = DateUtils.validDateRange(provisionPeriod, startDate, endDate);
            if (!ischeckresult) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前组织的计提周期为%s，请修改计提期间。", "ItpDeclarationEditMultiNewPlugin_4", "taxc-itp", new Object[0]), cycleMap.get(provisionPeriod)));
                return ischeckresult;
            }

            return ischeckresult;
        } else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前组织无可用计提方案。", "ItpDeclarationEditMultiNewPlugin_22", "taxc-itp", new Object[0])));
            return !ischeckresult;
        }
    }

    /**
     * Returns true when ItpDraftBussiness finds no intersecting draft; callers treat false as an
     * overlap.
     */
    private boolean overlapsNoDeclaration(Long orgId, Long taxsystemId, Date sksqq, Date sksqz, String zt, boolean isadjustperiod) {
        return !ItpDraftBussiness.isAnIntersection(MultiTableEnum.TSD001.getDeclareMainTable(), orgId, taxsystemId, sksqq, sksqz, zt, this.getTemplateType(), isadjustperiod);
    }

    /**
     * Writes the pending calibration state into the comparison table once the save succeeds. A
     * calibration marks isadjuest "yes" with the current time; a cancel marks "no" with no date.
     * The flags are cleared whether or not anything was written.
     */
    public void doAfterSuccessSave() {
        if (this.getPageCache().get("isAdjustRta") != null || this.getPageCache().get("isCancelAdjustRta") != null) {
            String isadjuest = this.getPageCache().get("isAdjustRta") != null ? "yes" : "no";
            Date adjuestdate = this.getPageCache().get("isAdjustRta") != null ? new Date() : null;
            // Looks up the table in the opposite state. For example, a calibration searches for a
            // table still marked "no", and a cancel for one marked "yes".
            DynamicObject comparisonTable = this.getAuditedDeclareThanDraft("yes".equals(isadjuest) ? "no" : "yes", "C", this.getDraftId());
            long draftId = this.getDraftId();
            if (!ObjectUtils.isEmpty(comparisonTable) && draftId != -1L) {
                DynamicObjectCollection collection;
                // a cancelled calibration is no longer bound to any draft
                if ("no".equals(isadjuest)) {
                    draftId = 0L;
                }

                // The first entry row holds the calibration state and is overwritten when present;
                // a table without entries gets a new row with seq 1.
                if (!ObjectUtils.isEmpty(comparisonTable) && !ObjectUtils.isEmpty(comparisonTable.getDynamicObjectCollection("entryentity"))) {
                    comparisonTable.getDynamicObjectCollection("entryentity").get(0).set("isadjuest", isadjuest);
                    comparisonTable.getDynamicObjectCollection("entryentity").get(0).set("adjuestdate", adjuestdate);
                    comparisonTable.getDynamicObjectCollection("entryentity").get(0).set("draftid", draftId);
                } else {
                    collection = comparisonTable.getDynamicObjectCollection("entryentity");
                    DynamicObject entryRow = collection.addNew();
                    entryRow.set("seq", 1);
                    entryRow.set("isadjuest", isadjuest);
                    entryRow.set("adjuestdate", adjuestdate);
                    entryRow.set("draftid", draftId);
                    comparisonTable.set("entryentity", collection);
                }

                SaveServiceHelper.save(new DynamicObject[]{comparisonTable});
            }

            this.getPageCache().put("isAdjustRta", null);
            this.getPageCache().put("isCancelAdjustRta", null);
        }
    }
}
