/*
 * Holds per-request state for content-provider operations: a cancellation signal, lazily opened
 * databases, a FIFO queue of pending operations and a stack of executed ones. execute skips an
 * operation once the signal is cancelled and records successful ones when rollback is requested. A
 * request ends with one of two calls. rollbackAllOperations undoes recorded operations newest
 * first and ends the transaction without marking it successful. finishAllOperations finishes them
 * oldest first and commits. Only one transaction may be open at a time.
 */
package travel.opas.client.download.cp;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CancellationSignal;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Stack;

import travel.opas.client.download.cp.operations.IContentProviderOperation;
import travel.opas.client.util.Log;

public class ContentProviderContext {
    private static final String LOG_TAG = "ContentProviderContext";

    private final CancellationSignal mCancellationSignal;
    private final SQLiteOpenHelper mDatabaseOpenHelper;

    /**
     * Operations executed with rollbackOnError that succeeded; a stack, so undo runs in reverse
     * order of execution.
     */
    private final Stack<IContentProviderOperation> mOperations = new Stack<>();
    /**
     * Pending operations, handed out by dequeue in the order they were enqueued.
     */
    private LinkedList<IContentProviderOperation> mOperationsQueue = new LinkedList<>();
    private SQLiteDatabase mWritableDatabase;
    private SQLiteDatabase mReadableDatabase;

    public ContentProviderContext(CancellationSignal cancellationSignal, SQLiteOpenHelper databaseOpenHelper) {
        mCancellationSignal = cancellationSignal;
        mDatabaseOpenHelper = databaseOpenHelper;
    }

    public void beginTransaction(){
        if (mWritableDatabase == null){
            mWritableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        }
        // A nested transaction is rejected, since rollbackAllOperations and finishAllOperations
        // each call endTransaction only once.
        if (mWritableDatabase.inTransaction()){
            throw new RuntimeException("Requested transaction when in transaction");
        }

        mWritableDatabase.beginTransaction();
    }

    public SQLiteDatabase getWritableDatabase(){
        if (mWritableDatabase == null){
            mWritableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        }
        return mWritableDatabase;
    }

    public SQLiteDatabase getReadableDatabase(){
        if (mReadableDatabase == null){
            mReadableDatabase = mDatabaseOpenHelper.getReadableDatabase();
        }
        return mReadableDatabase;
    }

    public void enqueue(IContentProviderOperation operation){
        mOperationsQueue.add(operation);
    }

    public IContentProviderOperation dequeue(){
        if (mOperationsQueue.isEmpty() == false){
            IContentProviderOperation operation = mOperationsQueue.getFirst();
            // Removes the head that was just read, so an operation enqueued twice comes out once
            // per call.
            mOperationsQueue.remove(operation);
            return operation;
        }
        return null;
    }


    public boolean execute(IContentProviderOperation operation, boolean rollbackOnError){
        boolean result = false;

        try{
            if(!isCanceled()){
                // When the context is cancelled this returns false without running the operation,
                // the same result as a failed operation.
                result = operation.execute();

                if(result && rollbackOnError){
                    mOperations.push(operation);
                }
            }
        }catch (RuntimeException ex){
            // The exception is rethrown after logging, and nothing is undone here; the caller
            // decides whether to call rollbackAllOperations.
            Log.e(LOG_TAG, "Got exception while executing operation %s", operation.toString());
            throw ex;
        }

        return result;
    }

    public boolean isCanceled() {
        // A context built without a signal is never cancelled.
        return mCancellationSignal == null? false : mCancellationSignal.isCanceled();
    }

    public void throwIfCancelled(){
        if(mCancellationSignal != null){
            mCancellationSignal.throwIfCanceled();
        }
    }

    public CancellationSignal getCancellationSignal() {
        return mCancellationSignal;
    }

    public void rollbackAllOperations(){

        while(!mOperations.isEmpty()){
            IContentProviderOperation operation = mOperations.pop();
            // Popping undoes the newest operation first: after A then B, B.rollback runs before
            // A.rollback.
            operation.rollback();
        }

        if(mWritableDatabase != null && mWritableDatabase.inTransaction()){
            // The transaction is ended without setTransactionSuccessful, so SQLite discards the
            // changes made since beginTransaction.
            mWritableDatabase.endTransaction();
        }

    }

    public void finishAllOperations(){

        // Reversing puts the oldest operation on top, so pop finishes operations in the order they
        // ran: A, then B.
        Collections.reverse(mOperations);
        while(!mOperations.isEmpty()){
            IContentProviderOperation operation = mOperations.pop();
            operation.finish();
        }

        if(mWritableDatabase != null && mWritableDatabase.inTransaction()){
            // Marking the transaction successful before ending it commits every change made since
            // beginTransaction.
            mWritableDatabase.setTransactionSuccessful();
            mWritableDatabase.endTransaction();
        }

    }
}
