/*
 * Shared tax codes and localized labels for the itp module: string codes for tax categories, levy
 * types, filing deadlines, taxpayer types and tax periods, plus entity, field and cache names. Two
 * lookup maps turn some of those codes into display text. Both maps are filled once in the static
 * initializer, and their getters hand them out directly. The name getters instead call
 * ResManager.loadKDString each time they run, under keys TaxConstant_12 to TaxConstant_17 in the
 * taxc-itp resource project.
 */
package kd.taxc.itp.common.constant;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TaxConstant {

    /**
     * Status flags are the strings "1" and "0", not numbers or booleans, so compare them with
     * equals.
     */
    public static final String ENABLE = "1";

    public static final String DISABLE = "0";


    /**
     * APITUDE type codes run from "1" to "5" as strings, with "5" used for the other type.
     */
    public static final String APITUDE_TYPE_SOFTWARE= "1";
    public static final String APITUDE_TYPE_SERVICE = "2";
    public static final String APITUDE_TYPE_AREA= "3";
    public static final String APITUDE_TYPE_TEC = "4";
    public static final String APITUDE_TYPE_OTHER = "5";

    /**
     * 增值税
     */
    public static final String TAX_CATEGORY_ZZS = "zzs";
    /**
     * 企业所得税
     */
    public static final String TAX_CATEGORY_QYSDS = "qysds";
    /**
     * 企业所得税季报
     */
    public static final String TAX_CATEGORY_QYSDSJB = "qysdsjb";
    /**
     * 企业所得税年报
     */
    public static final String TAX_CATEGORY_QYSDSNB = "qysdsnb";
    /**
     * 印花税
     */
    public static final String TAX_CATEGORY_YHS = "yhs";
    /**
     * 消费税
     */
    public static final String TAX_CATEGORY_XFS = "xfs";
    /**
     * 环保税
     */
    public static final String TAX_CATEGORY_HBS = "hbs";
    public static final String TAX_CATEGORY_TCWAT = "tcwat";
    public static final String TAX_CATEGORY_TVPT = "tvpt";
    /**
     * 财产行为税
     */
    public static final String TAX_CATEGORY_CCXWS = "ccxws";
    /**
     * 房产税、城镇土地使用税
     */
    public static final String TAX_CATEGORY_FCSCZTDSYS = "fcscztdsys";
    /**
     * 房产税
     */
    public static final String TAX_CATEGORY_FCS = "fcs";
    /**
     * 土地使用税
     */
    public static final String TAX_CATEGORY_tdsys = "tdsys";
    /**
     * 附加税费
     */
    public static final String TAX_CATEGORY_FJS = "fjsf";
    /**
     * 城市维护建设税
     */
    public static final String TAX_CATEGORY_FJS_CITY = "cswhjss";
    /**
     * 教育费附加
     */
    public static final String TAX_CATEGORY_FJS_EDU = "jyffj";
    /**
     * 地方教育费附加
     */
    public static final String TAX_CATEGORY_FJS_LOCAL_EDU = "dfjyffj";
    /**
     * 环境保护税
     */
    public static final String TAX_CATEGORY_HJBHS = "hjbhs";
    /**
     * 水资源税
     */
    public static final String TAX_CATEGORY_SZYS = "szys";




    /**
     * 查账征收
     */
    public static final String LEVY_TYPE_CZZS = "czzs";
    /**
     * 核定征收
     */
    public static final String LEVY_TYPE_HDZS = "hdzs";
    /**
     * 按期汇总
     */
    public static final String LEVY_TYPE_AQHZ = "aqhz";
    /**
     * 按月申报
     */
    public static final String TAX_DEADLINE_AYSB = "aysb";
    /**
     * 按季申报
     */
    public static final String TAX_DEADLINE_AJSB = "ajsb";
    /**
     * 按次申报
     */
    public static final String TAX_DEADLINE_ACSB = "acsb";
    /**
     * 减免政策
     */
    public static final String RELIEF_POLICY = "reliefPolicy";
    /**
     * 个体工商户
     */
    public static final String GTGSH = "gtgsh";
    /**
     * 小型微利企业
     */
    public static final String XXWLQY = "xxwlqy";
    /**
     * 纳税人类型  一般纳税人
     */
    public static final String TAXPAYER_TYPE_YBNSR = "ybnsr";
    /**
     * 纳税人类型  小规模纳税人
     */
    public static final String TAXPAYER_TYPE_XGMNSR = "xgmnsr";

    public static final String ENTITY_TAX_MAIN = "tctb_tax_main";

    public static final String FIELD_TAX_TYPE = "taxtype";

    public static final String CACHE_DEFAULT_ORG = "CACHE_DEFAULT_ORG";

    public static final String ENTITY_TAX_ORG = "tctb_org_entity";

    /**
     * 整年
     */
    public static final String TAX_LIMIT_YEAR = "year";
    
    /**
     * 整半年
     */
    public static final String TAX_LIMIT_HALF_YEAR = "halfyear";
    
    /**
     * 整季度
     */
    public static final String TAX_LIMIT_SEASON = "season";
    
    /**
     * 整月
     */
    public static final String TAX_LIMIT_MONTH = "month";
    
    /**
     * 单次
     */
    public static final String TAX_LIMIT_SINGLE = "single";

    /**
     * 纳税期限：整月 季 半年 年
     */
    public static final List<String> TAX_LIMITS = Lists.newArrayList(TAX_LIMIT_MONTH,TAX_LIMIT_SEASON,TAX_LIMIT_HALF_YEAR,TAX_LIMIT_YEAR);


    /**
     * Taxpayer-type, deadline and levy-type codes share this one map, so a code must not repeat
     * across those groups, or a later put replaces an earlier label. All eight current codes are
     * distinct.
     */
    private static final Map<String, String> TAXTYPE_CARD_MAP = new HashMap<String, String>();
    
    /**
     * Only year, halfyear, season and month have entries, so a lookup of TAX_LIMIT_SINGLE returns
     * null.
     */
    private static final Map<String, String> TAXLIMIT_NAME_MAP = new HashMap<String, String>();

    static {
        // The labels are looked up once, when the class initializes, and stored. The map keeps
        // that text for the rest of the run rather than resolving it again on each read.
        TAXTYPE_CARD_MAP.put(TAXPAYER_TYPE_YBNSR, ResManager.loadKDString("一般纳税人", "TaxConstant_0", "taxc-itp", new Object[0]));
        TAXTYPE_CARD_MAP.put(TAXPAYER_TYPE_XGMNSR, ResManager.loadKDString("小规模纳税人", "TaxConstant_1", "taxc-itp", new Object[0]));
        TAXTYPE_CARD_MAP.put(TAX_DEADLINE_AYSB, ResManager.loadKDString("按月申报", "TaxConstant_2", "taxc-itp", new Object[0]));
        TAXTYPE_CARD_MAP.put(TAX_DEADLINE_AJSB, ResManager.loadKDString("按季申报", "TaxConstant_3", "taxc-itp", new Object[0]));
        TAXTYPE_CARD_MAP.put(TAX_DEADLINE_ACSB, ResManager.loadKDString("按次申报", "TaxConstant_4", "taxc-itp", new Object[0]));
        TAXTYPE_CARD_MAP.put(LEVY_TYPE_CZZS, ResManager.loadKDString("查账征收", "TaxConstant_5", "taxc-itp", new Object[0]));
        TAXTYPE_CARD_MAP.put(LEVY_TYPE_HDZS, ResManager.loadKDString("核定征收", "TaxConstant_6", "taxc-itp", new Object[0]));
        TAXTYPE_CARD_MAP.put(TaxConstant.LEVY_TYPE_AQHZ, ResManager.loadKDString("按期汇总", "TaxConstant_7", "taxc-itp", new Object[0]));

        TAXLIMIT_NAME_MAP.put(TAX_LIMIT_YEAR, ResManager.loadKDString("整年", "TaxConstant_8", "taxc-itp", new Object[0]));
        TAXLIMIT_NAME_MAP.put(TAX_LIMIT_HALF_YEAR, ResManager.loadKDString("整半年度", "TaxConstant_9", "taxc-itp", new Object[0]));
        TAXLIMIT_NAME_MAP.put(TAX_LIMIT_SEASON, ResManager.loadKDString("整季度", "TaxConstant_10", "taxc-itp", new Object[0]));
        TAXLIMIT_NAME_MAP.put(TAX_LIMIT_MONTH, ResManager.loadKDString("整月", "TaxConstant_11", "taxc-itp", new Object[0]));

    }
    
    public static String getCswhjssName(){
    	return ResManager.loadKDString("城市维护建设税", "TaxConstant_12", "taxc-itp", new Object[0]);
    }
    
    public static String getJyffjName(){
    	return ResManager.loadKDString("教育费附加", "TaxConstant_13", "taxc-itp", new Object[0]);
    }
    
    public static String getDfjyffjName(){
    	return ResManager.loadKDString("地方教育费附加", "TaxConstant_14", "taxc-itp", new Object[0]);
    }

    public static String getFcsName(){
        return ResManager.loadKDString("房产税", "TaxConstant_15", "taxc-itp", new Object[0]);
    }

    public static String getCztdsysName(){
        return ResManager.loadKDString("城镇土地使用税", "TaxConstant_16", "taxc-itp", new Object[0]);
    }

    /**
     * Returns the shared HashMap itself, not a copy, so a put or remove by any caller changes what
     * every later caller sees.
     */
    public static Map<String, String> getTaxTypeCardMap() {
        return TaxConstant.TAXTYPE_CARD_MAP;
    }
    
    /**
     * Returns the shared map in the same way as getTaxTypeCardMap. Codes without an entry, such as
     * single, give null.
     */
    public static Map<String, String> getTaxLimitNameMap() {
    	return TaxConstant.TAXLIMIT_NAME_MAP;
    }


    /**
     * Label for the main sheet, looked up under key TaxConstant_17 each time the method is called.
     */
    public static String getSheetName() {
        return ResManager.loadKDString("主表", "TaxConstant_17", "taxc-itp", new Object[0]);
    }

}
