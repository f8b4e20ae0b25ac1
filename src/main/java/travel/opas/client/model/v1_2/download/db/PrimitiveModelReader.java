package travel.opas.client.model.v1_2.download.db;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tellevik.core2.IModel;
import org.tellevik.core2.v1_2.Model1_2;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.select.PrimitiveSelectOperation;

/**
 *
 * Simple wrapper around PrimitiveSelectOperation to simplify select creation and being result reading.
 *
 */
public class PrimitiveModelReader extends ADbModelVisitor {
    /**
     * Builds one COUNT-style select in a static factory. Visiting the model adds nothing to it.
     */
    protected final ContentProviderContext mProviderContext;
    /**
     * Select which is provide some primitive result, eg COUNT(*).
     */
    private PrimitiveSelectOperation mBaseSelect;

    /**
     * Creates reader for root mtgobjects COUNT(*) operation that counts objects of the selected types.
     *
     * @param c           ContentProviderContext
     * @param model       Catalog model
     * @param tourFilter  flag indicating if tours should be included
     * @param museFilter  flag indicating if museums should be included
     * @param collFilter  flag indicating if collections should be included
     * @return PrimitiveModelReader instance which is capable to provide result
     */
    public static PrimitiveModelReader createRootOkItemsCountReader(ContentProviderContext c, Model1_2 model, boolean tourFilter, boolean museFilter, boolean collFilter) {
        Map<String, List<String>> columnsMap = new HashMap<>(1);
        List<String> typeList = new LinkedList<>();
        // If all three flags are false, the type list is empty and falls to the IN branch with no
        // values.
        if (tourFilter)
            typeList.add("tour");
        if (museFilter)
            typeList.add("museum");
        if (collFilter)
            typeList.add("collection");
        columnsMap.put("type", typeList);

        PrimitiveSelectOperation baseSelect = createMtgObjectsByColumnCountSelectOp(c, model.findObject("mtgobject"), columnsMap);
        return new PrimitiveModelReader(c, model, baseSelect);
    }


    private PrimitiveModelReader(ContentProviderContext pwContext, IModel model, PrimitiveSelectOperation select) {
        super(pwContext, model);
        mProviderContext = pwContext;
        mBaseSelect = select;
    }

    @Override
    public void visitRel(IModel.IModelRel rel) {

    }

    @Override
    public void visitProperty(IModel.IModelProperty property) {

    }

    @Override
    public void visitObject(IModel.IModelObject object) {
        // Stops at the first object, since the select is already complete when the reader is
        // built.
        cancelVisiting();
    }

    @Override
    public void visitLink(IModel.IModelLink link) {

    }

    /**
     * Gets result as int.
     *
     * @return result of the base select as int
     */
    public int getResultAsInt() {
        // Runs the query again on every call; the count is not cached.
        mBaseSelect.execute();
        return mBaseSelect.getResultInt();
    }

    /**
     * A null value list gives a NOT NULL condition, one value an equality and several an IN list.
     * Later columns extend the first condition. An empty map returns null.
     */
    private static PrimitiveSelectOperation createMtgObjectsByColumnCountSelectOp(ContentProviderContext c, IModel.IModelObject object, Map<String, List<String>> applicableColumnsWithValuesMap) {
        PrimitiveSelectOperation select = null;
        for (String column : applicableColumnsWithValuesMap.keySet()) {
            List<String> values = applicableColumnsWithValuesMap.get(column);
            if (select == null) {
                if (values == null) {
                    select = PrimitiveSelectOperation.createCountWhereNotNullOperation(c.getReadableDatabase(), object, column);
                } else if (values.size() == 1) {
                    select = PrimitiveSelectOperation.createCountWhereEqualsOperation(c.getReadableDatabase(), object, column, values.get(0));
                } else {
                    select = PrimitiveSelectOperation.createCountWhereInOperation(c.getReadableDatabase(), object, column, values.toArray(new String[values.size()]));
                }
            } else {
                if (values == null)
                    select.extendSelectionWithColumnNotNull(object, column);
                else {
                    select.extendSelectionWithColumnIn(object, column, values.toArray(new String[values.size()]));
                }
            }
        }
        return select;
    }
}
