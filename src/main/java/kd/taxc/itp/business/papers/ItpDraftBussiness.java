/*
 * Stateless query helpers over declaration main records for working drafts. They load one draft by
 * organization and period, test whether any declaration overlaps a period, and look up a draft id
 * or a previous declaration id, using -1 when none is found. They also pick the prior year's
 * provision-versus-declaration comparison record. Each builds QFilter conditions and passes them
 * to BusinessDataServiceHelper, QueryServiceHelper or YbnsrService.
 */
package kd.taxc.itp.business.papers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 底稿业务
 */
public class ItpDraftBussiness {

	/**
	 * 查询方法
	 * 
	 * @param orgId
	 * @return
	 */
	public static DynamicObject queryDraftInfo(Long orgId, Date skssqq, Date skssqz, QFilter declareMainQueryParams) {
		// 组织
		QFilter defaultQfilter = new QFilter("org", "=", orgId);
		// The start date is compared as passed, while the end date is first passed through
		// DateUtils.getDayFirst, so the caller's end date is not matched verbatim.
		QFilter isexistfilter = new QFilter("skssqq", "=", skssqq).and("skssqz", "=", DateUtils.getDayFirst(skssqz));

		String declareMainTable = MultiTableEnum.TSD001.getDeclareMainTable();
		String fieldString = MetadataUtil.getAllSubFieldString(declareMainTable);
		return BusinessDataServiceHelper.loadSingle(declareMainTable, fieldString,
				new QFilter[] { defaultQfilter, declareMainQueryParams, 
						isexistfilter });
	}


	/**
	 * 是否存在交集申报
	 * 
	 * @param sksqq
	 * @param sksqz
	 * @return
	 */
	public static boolean isAnIntersection(String table, Long orgId, Long taxsystemId, Date sksqq, Date sksqz, String zt,
			String templateType, boolean isadjustperiod) {
		QFilter defaultQfilter = new QFilter("org", "=", orgId).and("templatetype", "=", templateType)
				.and("taxsystem", "=", taxsystemId).and("accountsettype", "=", zt)
				.and("isadjustperiod", "=", isadjustperiod);
		// Three ways a stored period [skssqq, skssqz] can overlap the requested one. Its start
		// lies inside the request, it covers the whole request (q1), or its end lies inside the
		// request (q2). For example, a request for months 4–6 matches a record for months 6–9 by
		// the first test and one for months 1–12 by q1.
		QFilter dateQfilter = new QFilter("skssqq", ">=", sksqq).and("skssqq", "<=", sksqz);

		QFilter q1 = new QFilter("skssqq", "<=", sksqq).and("skssqz", ">=", sksqz);
		QFilter q2 = new QFilter("skssqz", ">=", sksqq).and("skssqz", "<=", sksqz);
		// or() extends dateQfilter itself, and the result is ANDed with the organization,
		// template, tax system, account set and adjustment filters.
		dateQfilter.or(q1);
		dateQfilter.or(q2);
		return QueryServiceHelper.exists(table, new QFilter[] { defaultQfilter, dateQfilter });
	}

	/**
	 * 查询草稿ID
	 * 
	 * @param skssqq
	 * @param skssqz
	 * @return long
	 */
	public static long getDraftId(String templatetype, Date skssqq, Date skssqz, QFilter universalQfilter) {
		// Only exact start and end matches count, unlike the overlap test above; the optional
		// filter is ANDed into the same filter object.
		QFilter qFilter = new QFilter("skssqq", "=", skssqq).and("skssqz", "=", skssqz);
		if (ObjectUtils.isNotEmpty(universalQfilter)) {
			qFilter.and(universalQfilter);
		}
		qFilter.and("templatetype", "=", templatetype);
		DynamicObject record = QueryServiceHelper.queryOne(MultiTableEnum.TSD001.getDeclareMainTable(),
				"id", new QFilter[] { qFilter });
		if (!ObjectUtils.isEmpty(record)) {
			return record.getLong("id");
		}
		// -1 signals that no draft exists for the period.
		return -1;
	}

	/**
	 * 查询上一期申报的申报主表ID
	 *
	 * @param orgId
	 * @param templateType
	 * @return
	 */
	public static String getPreSbbId(Long orgId, String templateType, Long taxSystemId, Date startDate, Date endDate,
			Boolean isadjustperiod, QFilter extendFilter) {
		// The previous declaration is matched on its exact end date, and also on its start date
		// only when one is given.
		QFilter declareMainQFilters = new QFilter("org", "=", orgId)
				.and(new QFilter("templatetype", "=", templateType))
				.and(new QFilter("skssqz", "=", endDate))
				.and(new QFilter("taxsystem", "=", taxSystemId))
				.and(new QFilter("isadjustperiod", "=", isadjustperiod));
		if (startDate != null) {
			declareMainQFilters.and(new QFilter("skssqq", "=", startDate));
		}
		if (ObjectUtils.isNotEmpty(extendFilter)) {
			declareMainQFilters.and(extendFilter);
		}
		DynamicObject declareMaindyo = QueryServiceHelper.queryOne("tpo_declare_main_tsd",
				"id", new QFilter[] { declareMainQFilters });
		// The id comes back as a string, with "-1" when nothing matches.
		return declareMaindyo == null ? "-1" : declareMaindyo.getString("id");
	}

	/**
	 * 校验底稿是否存在
	 * @return DynamicObject
	 */
	public static DynamicObject checkRecordIsexist(String maintable,  String orgid, String type, String startDate, String endDate,QFilter qFilter) {
		// orgid is parsed with Long.parseLong, so a non-numeric string throws
		// NumberFormatException before any query runs.
		return YbnsrService.queryMultiDeclareMain(maintable, Long.parseLong(orgid),type, startDate, endDate, qFilter);
	}

	/**
	 * 本年累计营业收入与底稿申报数据进行比较
	 * @param templateType 体系
	 * @param skssqz 税款所属期止
	 * @param taxationsysId 申报类型
	 * @param orgId 组织
	 * @param zttype 账套
	 * @return 年度申报数据实体 数据条数->年度申报数据实体
	 */
	public static Map.Entry<Integer, DynamicObject> getAuditedDeclareThanDraft(String templateType, Date skssqz, Long taxationsysId, Long orgId, String zttype, String adjustStatus,String status,Long draftId) {
		HashMap<Integer, DynamicObject> map = new HashMap<>();
		// templateType and adjustStatus are not checked here, and a null adjustStatus throws
		// NullPointerException at the getData call.
		if (ObjectUtils.isEmpty(skssqz) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(zttype)) {
			return null;
		}
		// The comparison data searched is for one year before the period end date.
		Date yearDate = DateUtils.addYear(skssqz,-1);

		// Only "sdsjt_bd" selects the jtysbbd_bd template; any other value, null included, selects
		// jtysbbd_jt.
		String template =  "sdsjt_bd".equals(templateType) ? "jtysbbd_bd" : "jtysbbd_jt";
		//根据多个维度去判断需要取的预估ysbbd的类型
		DynamicObject[] dataCollection = ProvisionDeclarationComparisonBusiness.getData(taxationsysId, orgId, zttype, yearDate, template,status,adjustStatus.equals("yes") ? "yes" : "");
		// In adjustment mode the record whose first entry row carries this draftId is chosen and
		// keyed by the total record count. When none carries it, the entry is (0, null). The map
		// holds one entry, so findFirst returns it.
		if ("yes".equals(adjustStatus)) {
			Optional<DynamicObject> dataOptional = Arrays.stream(dataCollection).filter(data -> data.getDynamicObjectCollection("entryentity").get(0).getLong("draftid") == draftId).findFirst();
			if (dataOptional.isPresent()) {
				map.put(dataCollection.length, dataOptional.get());
			} else {
				map.put(0, null);
			}
			return map.entrySet().stream().findFirst().get();
		}
		// Outside adjustment mode, only records with no entry rows or whose first row has
		// isadjuest "no" are kept.
		List<DynamicObject> dataList = new ArrayList<>(dataCollection.length);
		for (DynamicObject dynamicObject : dataCollection) {
			DynamicObjectCollection entryEntities = dynamicObject.getDynamicObjectCollection("entryentity");
			//没匹配到调整期申报
			if (entryEntities.isEmpty() || "no".equals(entryEntities.get(0).getString("isadjuest"))) {
				dataList.add(dynamicObject);
			}
		}
		//只有分单比的数据 说明没有合计的
		if (dataCollection.length > 1 && dataList.size() == 1 && "sdbd".equals(dataList.get(0).getString("comparisontype"))) {
			map.put(1, null);
			return map.entrySet().stream().findFirst().get();
		}

		DynamicObject data = null;
		//如果只有一个 肯定是要的
		if (dataList.size() == 1){
			data = dataList.get(0);
		}else if (dataList.size() > 1) {
			//如果有多个 取hjbd
			data = dataList.stream().filter(item -> "hjbd".equals(item.getString("comparisontype"))).findFirst().get();
		}

		// The key is the count of non-adjusted records. For example, non-adjusted [sdbd, hjbd]
		// gives (2, the hjbd record), and no records gives (0, null).
		map.put(dataList.size(), data);
		return map.entrySet().stream().findFirst().get();
	}
}
