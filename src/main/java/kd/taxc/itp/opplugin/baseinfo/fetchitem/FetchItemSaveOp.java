/*
 * Saves fetch items, which form a tree linked through parent. Before the save, the validator
 * checks the taxation system and business type against the stored row and the parent, and limits
 * changes to preset items. Inside the save transaction, beginOperationTransaction gathers every
 * descendant of each saved item with getChildId. It then gives any descendant with a different
 * business type the item's own, and writes all of those in one batch save.
 */
package kd.taxc.itp.opplugin.baseinfo.fetchitem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 取数项目保存校验
 */
public class FetchItemSaveOp extends AbstractOperationServicePlugIn {
    private static final String ISLEAF = "isleaf";

    //点击保存时调用
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Changed children from every saved item are gathered here so that a single
        // SaveServiceHelper.save call writes them all.
        List<DynamicObject> modifyDynamicObjects = new ArrayList<>(8);
        //遍历dataEntities，进一步操作
        for (DynamicObject fetchItem : dataEntities) {
            // 子项id集合
            Set<Long> childIds = new HashSet<>();
            /*递归获取子集*/
            getChildId(fetchItem.getLong("id"), childIds);
            DynamicObject bizType = fetchItem.getDynamicObject("biztype");
            if (CollectionUtils.isNotEmpty(childIds)) {
                DynamicObject[] childFetchItemList = BusinessDataServiceHelper.load(childIds.toArray(), EntityMetadataCache.getDataEntityType("itp_fetchitem"));
                // Only descendants whose business type differs are changed. For example, if a
                // parent now has biztype 5, a child with 3 is set to 5 and queued, while a child
                // already on 5 is skipped.
                Arrays.stream(childFetchItemList).filter(m -> m.getLong("biztype.id") != bizType.getLong("id")).forEach(object -> {
                    object.set("biztype", bizType);
                    modifyDynamicObjects.add(object);
                });
            }
        }
        // When no descendant needed a change, no extra save is issued.
        if (CollectionUtils.isNotEmpty(modifyDynamicObjects)) {
            SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Walks the tree depth-first, one query per node visited. A missing node adds nothing, and a
     * leaf adds its own id. Otherwise all direct children are added, and the walk recurses into
     * the non-leaf ones. Because the result is a Set, an id reached twice is stored only once.
     */
    private void getChildId(Long id, Set<Long> childIds) {
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject fetchItem = QueryServiceHelper.queryOne("itp_fetchitem", "id,number,name,isleaf", new QFilter[]{idFilter});
        if (fetchItem == null) {
            return;
        }
        if (fetchItem.getBoolean(ISLEAF)) {
            //叶子直接加入子节点
            childIds.add(id);
            return;
        }
        QFilter parentFilter = new QFilter("parent", "=", id);
        // Children are found by their parent field. The longnumber ordering has no effect on the
        // result, because the ids are collected into sets.
        DynamicObjectCollection fetchItemList = QueryServiceHelper.query("itp_fetchitem", "id,number,name,isleaf", new QFilter[]{parentFilter}, "longnumber asc");
        //无子节点
        if (fetchItemList.isEmpty()) {
            return;
        }
        //获取子节点
        Set<Long> childs = fetchItemList.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        childIds.addAll(childs);
        //获取非叶子节点
        Set<Long> nonLeafChildIds = fetchItemList.stream().filter(m -> !m.getBoolean(ISLEAF)).map(m -> m.getLong("id")).collect(Collectors.toSet());
        // Only non-leaf children are walked further, since leaf children were already added just
        // above.
        for (Long nonLeafChildId : nonLeafChildIds) {
            getChildId(nonLeafChildId, childIds);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject fetchItem = dataEntity.getDataEntity();
                    // This is the stored version of the item. It is null when no row matches the
                    // id, as with an item that has never been saved, and then the
                    // unchangeable-field checks are skipped.
                    DynamicObject dbFetchItem = QueryServiceHelper.queryOne("itp_fetchitem",
                            "name,number,taxationsys,parent,issystem,biztype",new QFilter[]{new QFilter("id","=",fetchItem.get("id"))});
                    // Missing references are turned into "0" so the string comparisons below never
                    // run on null. For example, an item with no parent gets parentId "0".
                    String taxId = fetchItem.getDynamicObject("taxationsys") == null ? "0" : fetchItem.getDynamicObject("taxationsys").getString("id");
                    String biztypeId = fetchItem.getDynamicObject("biztype") == null ? "0" : fetchItem.getDynamicObject("biztype").getString("id");
                    DynamicObject parent = fetchItem.getDynamicObject("parent");
                    String parentId = parent == null ? "0" : parent.getString("id");
                    DynamicObject parentTaxationSys = parent == null ? null :parent.getDynamicObject("taxationsys");
                    DynamicObject parentBizType = parent == null ? null :parent.getDynamicObject("biztype");
                    String parentTaxId = parentTaxationSys == null ? "0" : parentTaxationSys.getString("id");
                    String parentBiztypeId = parentBizType == null ? "0" : parentBizType.getString("id");
                    //取数项目新增后，税收制度不可修改
                    if(dbFetchItem != null) {
                        // The stored tax system reference is read as a string, so it can be
                        // compared with taxId.
                        String dbTaxId = dbFetchItem.getString("taxationsys");
                        if(!taxId.equals(dbTaxId)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("取数项目新增后，税收制度不可修改。", "FetchItemSaveOp_0","taxc-itp", new Object[0]));
                        }
                    }
                    // Top-level items have no parent and skip both consistency checks. A child
                    // must match its parent's tax system and business type; the ids are compared
                    // as strings.
                    if(parent != null) {
                        //判断税收制度跟上级是否一致
                        if(!taxId.equalsIgnoreCase(parentTaxId)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("上级项目税制与税收制度不匹配。", "FetchItemSaveOp_1","taxc-itp", new Object[0]));
                        }
                        //判断业务类别跟上级是否一致
                        if(!biztypeId.equalsIgnoreCase(parentBiztypeId)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("当前取数项目业务类别与上级不一致，请先修改上级。", "FetchItemSaveOp_2","taxc-itp", new Object[0]));
                        }
                    }
                    // issystem is taken from the entity being saved, and the check only applies
                    // when a stored row exists to compare against.
                    boolean isSystem = fetchItem.getBoolean("issystem");
                    if(isSystem && dbFetchItem != null) {
                        String number = fetchItem.getString("number");
                        String name = fetchItem.getString("name");
                        String dbNumber = dbFetchItem.getString("number");
                        String dbName = dbFetchItem.getString("name");
                        String dbTaxId = dbFetchItem.getString("taxationsys");
                        String dbParentId = dbFetchItem.getString("parent");
                        // Name, number, tax system and parent must match the stored values.
                        // Business type is not compared, which is why the message says only it may
                        // change.
                        if(!StringUtils.equals(name, dbName) || !StringUtils.equals(number,dbNumber) ||
                                !StringUtils.equals(taxId, dbTaxId) || !StringUtils.equals(parentId,dbParentId)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("系统预设的数据只能修改业务类别。", "FetchItemSaveOp_3",
                                    "taxc-itp", new Object[0]));
                        }
                    }
                }

            }
        });
    }

}
