/*
 * Serves the quiz results model through a content-provider style interface backed by
 * DbHelperModelQuizResults. init must run first: it loads the model, opens the database so the
 * tables exist, and moves results from the legacy quiz.db into the new tables before deleting that
 * file. Insert and delete run a writer or deleter visitor over the quizresult node. The visitor
 * queues operations on a fresh ContentProviderContext inside a transaction, and the queue is
 * drained and then committed or rolled back; on success a local broadcast reports the quiz. Query
 * returns the reader's JSON as one cursor row.
 */
package travel.opas.client.model.quizresults.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.quizresults.ModelQuizResults;
import org.tellevik.framework.model.quizresults.UrisModelQuizResults;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.IContentProviderOperation;
import travel.opas.client.download.db.IModelDownloadContentProvider;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.Log;

public class ModelQuizResultsDownloadProvider implements IModelDownloadContentProvider {

    private static final String LOG_TAG = "ModelQuizResultsDownloadProvider";

    /**
     * Action names are prefixed with the fully qualified class name and extra names with the
     * simple class name, so receivers should match these constants rather than literal strings.
     */
    public static final String ACTION_QUIZ_INSERTED = ModelQuizResultsDownloadProvider.class.getName() + ".ACTION_QUIZ_INSERTED";
    public static final String ACTION_QUIZ_DELETED = ModelQuizResultsDownloadProvider.class.getName() + ".ACTION_QUIZ_DELETED";
    public static final String EXTRA_QUIZ_URI = ModelQuizResultsDownloadProvider.class.getSimpleName() + ".EXTRA_QUIZ_URI";
    public static final String EXTRA_OBJECT_URI = ModelQuizResultsDownloadProvider.class.getSimpleName() + ".EXTRA_OBJECT_URI";
    public static final String EXTRA_CONTEXT_URI = ModelQuizResultsDownloadProvider.class.getSimpleName() + ".EXTRA_CONTEXT_URI";
    public static final String EXTRA_QUIZ_ANSWER = ModelQuizResultsDownloadProvider.class.getSimpleName() + ".EXTRA_QUIZ_ANSWER";

    /**
     * Set only by init; getModelScheme, getSchemesSupported, insert, query and delete read them,
     * so init has to be called before those.
     */
    private ModelQuizResults mModel;
    private String[] mSchemes;
    private DbHelperModelQuizResults mDbHelper;
    private Context mContext;

    @Override
    public String getModelScheme() {
        return mModel.getScheme();
    }

    @Override
    public String[] getSchemesSupported() {
        return mSchemes;
    }

    @Override
    public void init(Context context) {
        Models.mInstance.ensureInitialized();
        mModel = Models.mInstance.getModel(ModelQuizResults.class);
        // Exactly one scheme, the model's own, is reported as supported.
        mSchemes = new String[] {mModel.getScheme()};
        mContext = context;
        // open the database so that the tables are created at start
        mDbHelper = new DbHelperModelQuizResults(context, mModel);
        mDbHelper.getWritableDatabase();  
        
        // convert old database 
        File oldQuizes = context.getDatabasePath("quiz.db");
        // Conversion runs only while the legacy file exists and is readable; once it is deleted,
        // later starts skip this block.
        if(oldQuizes.exists() && oldQuizes.canRead()) {
            Log.d(LOG_TAG, "Convert old database");
            try {
                // convert old quiz results from old database
                OldQuizResultsProvider oldQuizProvider = new OldQuizResultsProvider();
                // A null selection reads every row of the old results table.
                List<QuizResult> oldResults = oldQuizProvider.getResults(context, null, null);
                if(oldResults != null) {
                    Models.mInstance.ensureInitialized();
                    ModelQuizResults quizModel = Models.mInstance.getModel(ModelQuizResults.class);
                    Model1_2 aggModel = Models.ensureModelDefault(Model1_2.class);
                    String authority = new RequestBuilderModel1_2(context).getCurrentAuthority();
                    // Each old row becomes one insert whose quiz and content URIs are built from
                    // the row's object UUID and language, with the current authority. The old
                    // table is unique on object_uuid and language, so there is at most one result
                    // per pair.
                    for(QuizResult oldResult : oldResults) {
                        // construct new JSON that corresponds to the new model
                        JsonObject json = quizModel.createJsonRoot(UrisModel1_2.getQuizUri(aggModel.getScheme(), authority, oldResult.getObjectUuid(), oldResult.getLanguage()).toString(), 
                                UrisModel1_2.getContentUri(aggModel.getScheme(), authority, oldResult.getObjectUuid(), oldResult.getLanguage()).toString(), 
                                "",
                                null,
                                oldResult.getAnswer(), null, null, null, 0);
                        JsonRoot root = new JsonRoot(json, quizModel);
                        // insert new quiz results 
                        insert(UrisModelQuizResults.getQuizResultsUri(), root);
                    }
                }
            }
            catch(Throwable e) {
                Log.e(LOG_TAG, e);
            }
            finally {
                // remove old database
                try {
                    // Runs whether or not the conversion succeeded, so the conversion is attempted
                    // at most once.
                    context.deleteDatabase("quiz.db");
                }
                catch(Throwable ex) 
                {
                    Log.e(LOG_TAG, ex);
                }
            }
        }
    }

    @Override
    public Uri insert(Uri uri, CancellationSignal providerCancellationSignal) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, IDataRoot json) {
        int match = ModelQuizResults.sUriMatcher.match(uri);
        // 3: quiz results URI
        if(match == 3) {
            // The provider context is built per call around the shared database helper, with its
            // own CancellationSignal.
            ContentProviderContext providerContext = new ContentProviderContext(new CancellationSignal(), mDbHelper);
            try {
                providerContext.beginTransaction();
                ModelQuizResultsWriter modelWriter = new ModelQuizResultsWriter(providerContext, mModel, json);
                // The writer only queues operations while visiting; nothing is written until the
                // loop below executes them in the order dequeue returns them.
                mModel.findNodeByPath("quizresult").visit(modelWriter);
                // execute pending operations
                while(!providerContext.isCanceled()) {
                    IContentProviderOperation op = providerContext.dequeue();
                    if(op == null) {
                        break;
                    }
                    providerContext.execute(op, true);
                }
                if(providerContext.isCanceled()) {
                    Log.w(LOG_TAG, "Insert operation was cancelled for %s", uri);
                    // On cancellation, the operations already run are rolled back and null is
                    // returned to report the failure.
                    providerContext.rollbackAllOperations();
                    return null;
                }
                else {
                    providerContext.finishAllOperations();
                    Log.d(LOG_TAG, "Insert operation finished successfully for %s", uri);
                    // Broadcast values are read back from the submitted JSON, not from the
                    // database. The quizresult object needs uri, object_uri and a non-empty
                    // context array whose first element has context_uri and answer, and a missing
                    // member throws. Only that first context is reported.
                    JsonObject jsonData = json.getData(JsonElement.class).getAsJsonObject().getAsJsonObject("quizresult").getAsJsonObject();
                    String quizUri =  jsonData.getAsJsonPrimitive("uri").getAsString();
                    String objectUri =  jsonData.getAsJsonPrimitive("object_uri").getAsString();
                    String contextUri = jsonData.getAsJsonArray("context").get(0).getAsJsonObject().getAsJsonPrimitive("context_uri").getAsString();
                    String answer = jsonData.getAsJsonArray("context").get(0).getAsJsonObject().getAsJsonPrimitive("answer").getAsString();
                    // send broadcast message
                    sendInsertBroadcast(quizUri, objectUri, contextUri, answer);
                    // Returns the request URI itself, not a row URI.
                    return uri;
                }
            }
            catch(RuntimeException e) {
                Log.e(LOG_TAG, "Got exception while writing data for %s, exception %s", uri, e.getMessage());
                providerContext.rollbackAllOperations();
                // Rethrows after the rollback so the caller sees the failure.
                throw e;
            }
        }
        else {
            Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
            return null;
        }
    }

    @Override
    public List<Uri> getRootOkUris(String selection, String[] selectionArgs) {
        return null;
    }
    
    /**
     * Wraps the serialized JSON as one row of (scheme, json). If serialization throws, the error
     * is logged and a cursor with those two columns and no rows is returned instead of null, so
     * callers should check the row count.
     */
    private MatrixCursor putIntoCursor(JsonRoot root) {
        MatrixCursor mc = new MatrixCursor(new String[] { "scheme", "json" }, 1);
        // get JSON from root
        String json;
        try {
            // quiz results JSON object
            json = root.getData(String.class);
        }
        catch(Exception ex) {
            Log.e(LOG_TAG, ex);
            json = null;
        }
        if(json != null) {
            mc.newRow().add(getModelScheme()).add(json);
        }
        return mc;
    }

    @Override
    public Cursor query(Uri uri, Uri notifyUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal providerCancellationSignal) {
        int match = ModelQuizResults.sUriMatcher.match(uri);
        // 3: quiz results URI
        if(match == 3) {
            // construct JSON from DB, then JSONCursor out of JsonObject
            ContentProviderContext providerContext = new ContentProviderContext(new CancellationSignal(), mDbHelper);
            // selection and selectionArgs are passed to the reader; notifyUri, projection,
            // sortOrder and the caller's cancellation signal are not used here.
            ModelQuizResultsReader modelReader = new ModelQuizResultsReader(providerContext, mModel, selection, selectionArgs);
            mModel.findNodeByPath("quizresult").visit(modelReader);
            JsonArray outerQuizResults = modelReader.getResultAsJsonArray();
            // A null array from the reader makes query return null, the same as an unknown URI.
            if(outerQuizResults != null) {
                return putIntoCursor(new JsonRoot(outerQuizResults, mModel));
            }
        }
        else {
            Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
        }
        return null;
    }

    @Override
    public File openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = ModelQuizResults.sUriMatcher.match(uri);
        // 3: quiz results URI
        if(match == 3) {
            // clear table
            if(selection == null || selection.isEmpty()) {
                // Calls dropAllTables on the helper; this path uses no provider context and sends
                // no broadcast.
                mDbHelper.dropAllTables();
            }
            else {
                // delete quiz/context according to selection and args
                ContentProviderContext providerContext = new ContentProviderContext(new CancellationSignal(), mDbHelper);
                try {
                    providerContext.beginTransaction();
                    // The constructor throws IllegalArgumentException when the selection yields no
                    // quiz URI. That is a RuntimeException, so the catch below rolls back the
                    // transaction already begun and rethrows it.
                    ModelQuizResultsDeleter modelDeleter = new ModelQuizResultsDeleter(providerContext, mModel, selection, selectionArgs);
                    mModel.findNodeByPath("quizresult").visit(modelDeleter);
                    // execute pending operations
                    while(!providerContext.isCanceled()) {
                        IContentProviderOperation op = providerContext.dequeue();
                        if(op == null) {
                            break;
                        }
                        providerContext.execute(op, true);
                    }
                    if(providerContext.isCanceled()) {
                        Log.w(LOG_TAG, "Delete operation was cancelled for %s", uri);
                        providerContext.rollbackAllOperations();
                        return 0;
                    }
                    else {
                        providerContext.finishAllOperations();
                        Log.d(LOG_TAG, "Delete all operation finished successfully for %s", uri);
                        // send broadcast message (discover quizUri & contextUri from the selection)
                        if(selectionArgs != null && selectionArgs.length > 0) {
                            // get required data
                            String quizUri = null;
                            String contextUri = null;
                            if(selection.startsWith("uri")) {
                                quizUri = selectionArgs[0];
                            }
                            else if(selection.startsWith("context_uri")) {
                                contextUri = selectionArgs[0];
                            }
                            if(selectionArgs.length > 1) {
                                if(quizUri == null && selection.indexOf("uri") > 0) {
                                    quizUri = selectionArgs[1];
                                }
                                if(contextUri == null && selection.indexOf("context_uri") > 0) {
                                    contextUri = selectionArgs[1];
                                }
                            }
                            sendDeleteBroadcast(quizUri, contextUri);
                        }
                        // Deleted rows are not counted; every path of this method returns 0.
                        return 0;
                    }
                }
                catch(RuntimeException e) {
                    Log.e(LOG_TAG, "Got exception while writing data for %s, exception %s", uri, e.getMessage());
                    providerContext.rollbackAllOperations();
                    throw e;
                }
            }
        }
        else {
            Log.w(LOG_TAG, "Unexpected URI %s", uri.toString());
            return 0;
        }
        return 0;
    }
    
    /**
     * LocalBroadcastManager delivers only to receivers registered in this process. The answer
     * extra is always set, and the context extra only when it is non-null.
     */
    private void sendInsertBroadcast(String quizUri, String objectUri, String contextUri, String answer) {
        Log.d(LOG_TAG, "Send quiz results insert broadcast, quizUri=%s objectUri=%s contextUri=%s", quizUri, objectUri, contextUri);
        // send broadcast message to indicate that the quiz is inserted
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent(ACTION_QUIZ_INSERTED);
        intent.putExtra(EXTRA_QUIZ_URI, quizUri);
        intent.putExtra(EXTRA_OBJECT_URI, objectUri);
        intent.putExtra(EXTRA_QUIZ_ANSWER, answer);
        if(contextUri != null) {
            intent.putExtra(EXTRA_CONTEXT_URI, contextUri);
        }
        manager.sendBroadcast(intent);
    }

    /**
     * The context extra is added only for a context delete, so its absence tells receivers that
     * the whole quiz result was targeted.
     */
    private void sendDeleteBroadcast(String quizUri, String contextUri) {
        Log.d(LOG_TAG, "Send quiz results delete broadcast, quizUri=%s contextUri=%s", quizUri, contextUri); 
        // send broadcast message to indicate that the quiz is deleted
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent(ACTION_QUIZ_DELETED);
        intent.putExtra(EXTRA_QUIZ_URI, quizUri);
        if(contextUri != null) {
            intent.putExtra(EXTRA_CONTEXT_URI, contextUri);
        }
        manager.sendBroadcast(intent);
    }
    
    /**
     * Container for a quiz result of the old database, holds question and the answer.
     */
    @Deprecated
    class QuizResult {

	    private String question;
	    private String answer;
	    private boolean correct;
	    private String objectUuid;
	    private String language;
	
	    public QuizResult(String question, String answer, boolean correct, String objectUuid, String language) {
	        this.question = question;
	        this.answer = answer;
	        this.correct = correct;
	        this.objectUuid = objectUuid;
	        this.language = language;
	    }
	
	    public String getAnswer() {
	        return answer;
	    }
        
        public String getObjectUuid() {
	        return objectUuid;
	    }
        
        public String getLanguage() {
	        return language;
	    }
	}

	/**
	 * Opens the legacy quiz.db at version 1. onCreate builds the results table only when the
	 * database has no schema yet, and the UNIQUE (object_uuid, language) ON CONFLICT REPLACE
	 * clause keeps one row per object and language, with a newer row replacing the older one.
	 */
	@Deprecated
	class OldQuizResultsDatabase extends SQLiteOpenHelper {
	
	    OldQuizResultsDatabase(Context context) {
	        super(context, "quiz.db", null, 1);
	    }
	
	    @Override
	    public void onCreate(SQLiteDatabase sqLiteDatabase) {
	        Log.d(LOG_TAG, "onCreate() called");
	        sqLiteDatabase.execSQL("CREATE TABLE results ("
		    	+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
		      	+ "question TEXT NOT NULL,"
			    + "answer TEXT NOT NULL,"
			    + "correct INTEGER NOT NULL,"
			    + "object_uuid TEXT NOT NULL,"
			    + "language TEXT NOT NULL,"
			    + "UNIQUE (object_uuid, language) ON CONFLICT REPLACE)");
	    }
	
	    @Override
	    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	        // Upgrades only log; the schema is left unchanged.
	        Log.d(LOG_TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);
	    }
	}
	
	/**
	 * Reads the legacy table; within this file it is called only from init during the conversion.
	 */
	@Deprecated
	private class OldQuizResultsProvider  {

	    /**
	     * Returns all saved results filtered by selection query.
	     *
	     * @return List of filtered results.
	     */
	    private List<QuizResult> getResults(Context context, String selection, String[] selectionArgs) {
	        List<QuizResult> results = new LinkedList<>();
	
	        SQLiteOpenHelper quizDB = new OldQuizResultsDatabase(context);
	        SQLiteDatabase quizDBDatabase = quizDB.getReadableDatabase();
	        Cursor cursor = null;
	        try {
	            // Null columns select every column. An empty table makes moveToFirst false and
	            // leaves the list empty.
	            cursor = quizDBDatabase.query("results", null, selection, selectionArgs, null, null, null);
	            if (cursor.moveToFirst()){
	                // Column indices are resolved once before the loop because they are the same
	                // for every row.
	                int questionColumn = cursor.getColumnIndex("question");
	                int answerColumn = cursor.getColumnIndex("answer");
	                int correctColumn = cursor.getColumnIndex("correct");
	                int objectUuidColumn = cursor.getColumnIndex("object_uuid");
	                int languageColumn = cursor.getColumnIndex("language");
	
	                do {
	                    String question = cursor.getString(questionColumn);
	                    String answer = cursor.getString(answerColumn);
	                    int correctInt = cursor.getInt(correctColumn);
	                    // Only a stored 1 counts as correct; 0 or any other value gives false.
	                    boolean correct = correctInt == 1;
	                    String objectUuid = cursor.getString(objectUuidColumn);
	                    String language = cursor.getString(languageColumn);
	
	                    QuizResult quizResult = new QuizResult(question, answer, correct, objectUuid, language);
	                    results.add(quizResult);
	                } while (cursor.moveToNext());
	            }
	        } finally {
	            // The cursor and the helper are closed even if the query throws, so the legacy
	            // database is not left open when init deletes it.
	            if(cursor != null) {
	                cursor.close();
	            }
	            quizDB.close();
	        }
	        return results;
	    }
	}

}
