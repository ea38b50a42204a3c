/*
 * Reads itp_fetchitem base data and returns either id lists or the queried rows. The query methods
 * select the same columns sorted by number and differ only in their filters: enabled state, leaf
 * flag, taxation system, business type or id list. The number-list loader instead loads data
 * objects limited to enabled items.
 */
package kd.taxc.itp.business.fetchitem;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class FetchItemsBussiness {

    /**
     * @Title: getFetchItems
     * @Description: 获取已启用的叶子节点获取项目ID
     *
     * @param taxSystemId 征管体系ID
     * @return java.util.List&lt;java.lang.Long&gt;
     */
    public static List<Long> getFetchItems(Long taxSystemId) {
        List<Long> resultList = new ArrayList<>(12);
        //征管体系为空、为0或等于传入值
        QFilter noTaxSysFilter=new QFilter("taxationsys", "is null", null).or(new QFilter("taxationsys", "=", 0L));
        QFilter taxSysFilter=new QFilter("taxationsys", "=", taxSystemId).or(noTaxSysFilter);
        //是否叶子节点 启用
        QFilter fetchItemsFilter=new QFilter("isleaf", "=", Boolean.TRUE).and(new QFilter("enable", "=", "1")).and(taxSysFilter);
        // Only enabled leaf items pass, and enable is compared as the string "1".
        DynamicObjectCollection fetchItems = QueryServiceHelper.query("itp_fetchitem", "id,number,name,taxationsys,biztype.number", new QFilter[]{fetchItemsFilter},"number asc");
        // An empty result leaves the list empty rather than null.
        if (ObjectUtils.isNotEmpty(fetchItems)) {
            resultList.addAll(fetchItems.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        }

        return resultList;
    }
    /**
     * 根据业务类别code查询数据
     *@param biztype 业务类别code
     *@return java.util.List<java.lang.Long>
     */
    public static List<Long> getFetchItemsByBiztype(String biztype) {
        List<Long> resultList = new ArrayList<>(12);
        // No enabled or leaf condition applies here, so disabled and non-leaf items of the
        // business type are included.
        QFilter qFilter=new QFilter("biztype.number", "=", biztype);
        DynamicObjectCollection fetchItems = QueryServiceHelper.query("itp_fetchitem", "id,number,name,taxationsys,biztype.number", new QFilter[]{qFilter},"number asc");
        if (ObjectUtils.isNotEmpty(fetchItems)) {
            resultList.addAll(fetchItems.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        }

        return resultList;
    }
    /**
     * getFetchItemByIds
     * 根据id 获取基础数据fetch项listId ,name
     * @param ids id列表
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public static DynamicObjectCollection getFetchItemByIds(List<Long> ids){
        QFilter idQfilter=new QFilter("id","in",ids);
        // Returns rows whatever their enabled state; getFetchItemEnableByIds is the enabled-only
        // variant.
        return QueryServiceHelper.query("itp_fetchitem", "id,number,name,taxationsys,biztype.number", new QFilter[]{idQfilter},"number asc");
    }

    /**
     * getFetchItemEnableByIds
     * 根据id 获取已启用的基础数据fetch项listId ,name
     * @param ids id列表
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public static DynamicObjectCollection getFetchItemEnableByIds(List<Long> ids){
        QFilter idQfilter=new QFilter("id","in",ids);
        idQfilter.and("enable","=","1");
        return QueryServiceHelper.query("itp_fetchitem", "id,number,name,taxationsys,biztype.number", new QFilter[]{idQfilter},"number asc");
    }

    /**
     * loadFetchItemsByNumberList
     * 根据编码查询已启用的获取项目
     *
     * @param numberList 编码列表
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public static DynamicObject[] loadFetchItemsByNumberList( List<String> numberList){
        // Unlike the other lookups, this loads data objects carrying the number field, with no
        // sort order, and keeps only enabled items.
        return BusinessDataServiceHelper.load("itp_fetchitem","number",new QFilter[]{new QFilter("number","in",numberList).and("enable","=","1")});
    }
}
