/*
 * Builds the tab tree of a declaration working draft as a list of node maps with id, text, type
 * and parentid keys. On a refresh event, or when itp_draft_tab holds no tabs for the declaration
 * main id and declaration type, tab numbers are rebuilt from ItpDraftTabEnum and the fetch items
 * loaded for the non-shared entries. Otherwise the tab ids already saved are reused. Both paths
 * then load tpo_provision_tab rows by id, order them by the shared enum order and map them to
 * nodes.
 */
package kd.taxc.itp.business.papers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.itp.business.fetchitem.FetchItemsBussiness;
import kd.taxc.itp.common.enums.ItpDraftTabEnum;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 申报底稿业务类
 */
public class ItpDeclareReportTabBussiness {

	/**
	 * 构建底稿树
	 *
	 * @param requestModel
	 * @return
	 */
	public static List<Map<String, String>> buildDraftLightTree(DeclareRequestModel requestModel,
																Map<String, String> param) {
		// 申报类型
		Long taxationsysId = ObjectUtils.isNotEmpty(requestModel.getTaxationsys()) ? requestModel.getTaxationsys() : 0L;
		// 申报主表-id
		Long mainId = ObjectUtils.isNotEmpty(requestModel.getId()) ? requestModel.getId() : 0L;
		// 事件类型-刷新底稿:recalc;
		String customEvent = requestModel.getCustomEvent();
		// 初始化节点-按申报主表id查询底稿标签
		DynamicObject[] tabs = loadItpDraftTabByDraftId(mainId, taxationsysId);
		// 所有子标签ID
	    Set<Long> tabIds = null;
		// A refresh rebuilds the selection even when saved tabs exist, so tab choices saved
		// earlier are not kept on recalc.
		if ("recalc".equalsIgnoreCase(customEvent) //如果是刷新事件
				|| tabs == null || tabs.length == 0) {//或者第一次打开底稿
			ItpDraftTabEnum[] tabEnums = ItpDraftTabEnum.values();
			// 共享底稿及启用的选用底稿编号
			List<String> tabShareNumbers = new ArrayList<>(12);
			// 选用底稿-标识（特殊情况下被禁用）
			List<String> itemprivateNumbers = new ArrayList<>(12);
			for (ItpDraftTabEnum tabEnum : tabEnums) {
				// Non-shared entries only contribute item numbers to look up. A shared entry is
				// skipped when its matching param key maps to "0": xsdysdswqrdg for DGYE0010,
				// itpXssedmdg for DGYE0012, itpXsxwqyy for DGYE0013. For example,
				// {"itpXsxwqyy":"0"} drops DGYE0013 and keeps every other shared tab. A missing
				// key or any other value keeps the tab.
				if (!tabEnum.isShare()) {
					// 选用底稿-标识
					itemprivateNumbers.add(tabEnum.getItemNumber());
				} else if ((param.containsKey("xsdysdswqrdg") && "0".equals(param.get("xsdysdswqrdg"))
						&& "DGYE0010".equalsIgnoreCase(tabEnum.getTabNumber()))
						 ||
						(param.containsKey("itpXssedmdg") && "0".equals(param.get("itpXssedmdg"))
								&& "DGYE0012".equalsIgnoreCase(tabEnum.getTabNumber())
						)
						|| (param.containsKey("itpXsxwqyy") && "0".equals(param.get("itpXsxwqyy"))
						&& "DGYE0013".equalsIgnoreCase(tabEnum.getTabNumber())
				)) {
					continue;
				} else {
					tabShareNumbers.add(tabEnum.getTabNumber());
				}
			}

			// 选用底稿-标识（特殊情况下被禁用）
			DynamicObject[] items = FetchItemsBussiness.loadFetchItemsByNumberList(itemprivateNumbers);
			// Only item numbers that the fetch-item loader returns count as enabled; an enum entry
			// whose item number is not returned never has its tab added.
			List<String> enableNumbers = Arrays.stream(items)
					.map(item -> item.getString("number"))
					.collect(Collectors.toList());
			// 未被禁用的选用项
			if (enableNumbers != null && "1".equalsIgnoreCase(taxationsysId.toString())) {
				for (ItpDraftTabEnum tabEnum : tabEnums) {
					String tabNumber = tabEnum.getTabNumber();
					if (enableNumbers.contains(tabEnum.getItemNumber())) {
					  tabShareNumbers.add(tabNumber);
					}
				}
			}
			DynamicObject[] tabNodes = loadTpoProvisionTabByNumbers(tabShareNumbers);
			// Numbers are turned into ids here and reloaded below, so both branches share the same
			// loading and ordering; the set also drops duplicate ids.
			tabIds = Arrays.stream(tabNodes).map(item -> item.getLong("id")).collect(Collectors.toSet());
		} else {
			// 所有子标签ID
			tabIds = new HashSet<>(12);
			// Saved rows whose tab reference gives no id are skipped.
			if (ObjectUtils.isNotEmpty(tabs)) {
				for (DynamicObject tab : tabs) {
					if (ObjectUtils.isNotEmpty(tab.getLong("tab.id"))) {
						tabIds.add(tab.getLong("tab.id"));
					}
				}
			}
		}
		DynamicObject[] tabNodes = loadTpoProvisionTabByIds(new ArrayList<>(tabIds));
		List<DynamicObject> tabNaodeList = new ArrayList<>(12);
        if(ObjectUtils.isNotEmpty(tabNodes)){
			// 先按共享底稿枚举顺序排序，其余追加在后
			List<String> sdsjtDraftTabEnumListByIsShare = ItpDraftTabEnum.getSdsjtDraftTabEnumListByIsShare(true);
			// Tabs are placed in the order of the shared enum list, first matching node per
			// number. For example, shared list [B, A] and nodes loaded as A, B, C give B, A; the
			// next loop then appends C.
			for(int i= 0;i<sdsjtDraftTabEnumListByIsShare.size();i++){
				for (DynamicObject dynamicObject : tabNodes) {
					if(dynamicObject.getString("number").equals(sdsjtDraftTabEnumListByIsShare.get(i))){
						tabNaodeList.add(dynamicObject);
						break;
					}
				}
			}
			// Nodes whose number is not in the shared list keep the number-ascending order from
			// the query and always come after the shared ones.
			for (DynamicObject dynamicObject : tabNodes) {
				if(!sdsjtDraftTabEnumListByIsShare.contains(dynamicObject.getString("number"))){
					tabNaodeList.add(dynamicObject);
				}
			}
		}
        List<Map<String, String>> nodeList = new ArrayList<>(16);
        for(int i = 0;i<tabNaodeList.size();i++){
			Map<String, String> map = new HashMap<>(16);
			String id = tabNaodeList.get(i).getString("id");
			// The label is the zh_CN value of the localized name, or an empty string when the name
			// is absent.
			String name =ObjectUtils.isNotEmpty(tabNaodeList.get(i))&&ObjectUtils.isNotEmpty(tabNaodeList.get(i).getLocaleString("name"))?tabNaodeList.get(i).getLocaleString("name").getLocaleValue_zh_CN():"";
			String number =ObjectUtils.isNotEmpty(tabNaodeList.get(i))?tabNaodeList.get(i).getString("number"):"";
			// The parent reference id lets the tree nest tabs; it is taken as a string like the
			// other map values.
			String parentid = ObjectUtils.isNotEmpty(tabNaodeList.get(i)) ? tabNaodeList.get(i).getString("parent.id"):"";
			map.put("id",id);
			map.put("text",name);
			map.put("type",number);
			map.put("parentid",parentid);
			nodeList.add(map);
		}
        return nodeList;
	}


	/**
	 * 根据申报主表id查询所有的子标签表数据
	 * @param id  申报主表
	 * @param taxationsysId 申报类型
	 * @return
	 */
	public static DynamicObject[] loadItpDraftTabByDraftId(Long id, Long taxationsysId) {
		// The tab field is loaded so callers can read tab.id; rows are matched on both the
		// declaration type and the draft id.
		return BusinessDataServiceHelper.load("itp_draft_tab",
				String.join(",", "id", "tab", "taxationsys"),
				new QFilter[] {
						new QFilter("taxationsys", "=", taxationsysId)
								.and("draftid", "=", id)
				});
	}

	/**
	 * 获取底稿树
	 * 根据标签id查询子标签
	 *
	 * @param tabIds 标签id列表
	 * @return
	 */
	public static DynamicObject[] loadTpoProvisionTabByIds(List<Long> tabIds) {
		// Ascending number order here gives the fallback order for tabs outside the shared enum
		// list.
		return BusinessDataServiceHelper.load(
				"tpo_provision_tab",
				String.join(",", "id", "number", "name", "taxationsys", "parent"),
				new QFilter[] {
						new QFilter("id", "in", tabIds)
				}, "number asc");
	}

	/**
	 * 获取底稿树
	 * 根据编号查询标签
	 *
	 * @param numberList 编号列表
	 * @return
	 */
	public static DynamicObject[] loadTpoProvisionTabByNumbers(List<String> numberList) {
		return BusinessDataServiceHelper.load(
				"tpo_provision_tab",
				String.join(",", "id", "number", "name", "taxationsys", "parent"),
				new QFilter[] {
						new QFilter("number", "in", numberList)
				}, "number asc");
	}
}
