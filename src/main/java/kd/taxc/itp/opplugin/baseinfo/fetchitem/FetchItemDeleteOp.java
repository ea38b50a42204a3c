/*
 * Validates the deletion of fetch items. First it looks up the ids of the column members under a
 * fixed model whose numbers are in COLUMNS. Then, for each item to delete, it reports an error if
 * any declare detail row in one of those columns stores the item's id as its value. It also reads
 * the stored item and reports an error if it is flagged as system preset. The two checks are
 * independent, so one item can get both messages.
 */
package kd.taxc.itp.opplugin.baseinfo.fetchitem;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FetchItemDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * These are the numbers of the declaration columns whose detail values hold fetch item ids.
     */
    private static final List<String> COLUMNS = Arrays.asList("dqsds_bbxm","dysds_bbxm","sjjs_xm","zcycgl_bbxm");
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // The member lookup runs once per validate call, before the loop, and its ids are
                // shared by every entity in the batch.
                QFilter qFilter = new QFilter("model","=",1532683517396254720L).and(new QFilter("number","in",COLUMNS));
                DynamicObject[] columnMembers = BusinessDataServiceHelper.load("tpo_col_member", "id", qFilter.toArray());
                List<Long> ids = Arrays.stream(columnMembers).map(m -> m.getLong("id")).collect(Collectors.toList());
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject fetchItem = dataEntity.getDataEntity();
                    // The detail value is stored as text, so the item's long id is turned into a
                    // string before matching.
                    QFilter detailFilter = new QFilter("column","in",ids).and(new QFilter("value","=",String.valueOf(fetchItem.getLong("id"))));
                    // Only the id is loaded; a non-null result just means at least one referencing
                    // row exists.
                    DynamicObject referencingDetail = BusinessDataServiceHelper.loadSingle("tpo_declare_detail_tsd", "id", detailFilter.toArray());
                    if(referencingDetail != null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("数据被引用无法删除。", "FetchItemDeleteOp_0", "taxc-itp", new Object[0]));
                    }
                    // issystem is read from the stored row rather than from the entity being
                    // deleted, so it reflects the saved state.
                    DynamicObject dbFetchItem = QueryServiceHelper.queryOne("itp_fetchitem",
                            "name,number,taxationsys,parent,issystem,biztype",new QFilter[]{new QFilter("id","=",fetchItem.get("id"))});
                    boolean isSystem = dbFetchItem.getBoolean("issystem");
                    if(isSystem){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("预设数据无法删除。", "FetchItemDeleteOp_1",
                                "taxc-itp", new Object[0]));
                    }
                }

            }
        });
    }
}
