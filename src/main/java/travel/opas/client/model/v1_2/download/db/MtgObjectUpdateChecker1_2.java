/*
 * Checks whether the stored content row for one mtgobject uuid and language is out of date by
 * comparing its hash with a supplied update hash when the model walk reaches the mtgobject content
 * object. A mismatch, or a row without a hash, sets that row's status to 3, and getResult reports
 * whether that update succeeded. Relations, properties and links are ignored.
 */
package travel.opas.client.model.v1_2.download.db;

import android.content.ContentValues;

import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.core2.v1_2.Model1_2;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.SqlHelper;
import travel.opas.client.download.cp.operations.insert.RowUpdateOperation;
import travel.opas.client.download.cp.operations.select.RowSelectOperation;
import travel.opas.client.util.Log;

public class MtgObjectUpdateChecker1_2 extends ADbModelVisitor {
    private static final String LOG_TAG = "MtgObjectUpdateChecker1_2";
    private final String mUuid;
    private final String mLanguage;
    private final String mUpdateHash;
    /**
     * Stays false unless a status update succeeded during visiting; read through getResult after
     * the walk.
     */
    private boolean mUpdated;

    public MtgObjectUpdateChecker1_2(ContentProviderContext pwContext, Model1_2 model, String uuid, String language, String updateHash) {
        super(pwContext, model);
        mUuid = uuid;
        mLanguage = language;
        mUpdateHash = updateHash;
    }

    @Override
    public void visitRel(IModel.IModelRel rel) {

    }

    @Override
    public void visitProperty(IModel.IModelProperty property) {

    }

    @Override
    public void visitObject(IModel.IModelObject object) {
        if ("mtgobject.content".equals(object.getPath())) {
            IModel.IModelObject content = object;
            //Selects local content data.
            String uuidColumn = getRefColumn(mModel.findObject("mtgobject"));
            ContentValues cv = new ContentValues(2);
            cv.put(uuidColumn, mUuid);
            cv.put("language", mLanguage);
            cv.put("status", 0);

            RowSelectOperation select = RowSelectOperation.createWhereColumnsEqualOperation(mProviderContext.getReadableDatabase(), content, cv);
            if (mProviderContext.execute(select, false)) {
                List<ContentValues> resultList = select.getResult();
                // Only the first matching row is compared and updated; no matching row leaves the
                // result false.
                if (resultList.size() > 0) {
                    ContentValues cv1 = resultList.get(0);
                    String hash = cv1.getAsString("hash");
                    // A missing stored hash counts as changed; the comparison ignores letter case.
                    if (hash == null || !hash.equalsIgnoreCase(mUpdateHash)) {
                        Log.d(LOG_TAG, "Content object %s/%s should be updated, oldHash=%s newHash=%s", mUuid, mLanguage, hash, mUpdateHash);
                        //Updates content row status.
                        String where = SqlHelper.format("%s=?", "id");
                        // Updates by row id so only the compared row changes status.
                        String[] whereArgs = {resultList.get(0).getAsString("id")};
                        ContentValues cv2 = new ContentValues();
                        cv2.put("status", 3);
                        RowUpdateOperation update = new RowUpdateOperation(mProviderContext.getReadableDatabase(), content, cv2, where, whereArgs);
                        // Only a successful update marks the object as updated; a failure is
                        // logged and the result stays false.
                        if (mProviderContext.execute(update, false)) {
                            Log.d(LOG_TAG, "Content object %s/%s row update operation success", mUuid, mLanguage);
                            mUpdated = true;
                        } else
                            Log.e(LOG_TAG, "Content object %s/%s row update operation failed", mUuid, mLanguage);

                    } else
                        Log.d(LOG_TAG, "Content object %s/%s is up-to-date, hash=%s", mUuid, mLanguage, hash);
                }

            }
        }
    }

    @Override
    public void visitLink(IModel.IModelLink link) {

    }

    public boolean getResult() {
        return mUpdated;
    }
}
