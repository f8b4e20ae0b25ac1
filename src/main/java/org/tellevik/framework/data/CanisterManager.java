/*
 * Keeps an insertion-ordered set of distinct canisters, each with its own list of listeners, and
 * passes context attach and detach, UI start and stop, persistence saves and destruction on to
 * every canister. Listeners are hooked to canisters only between onUIStart and onUIStop, and
 * attaching or detaching the context in that window throws. A canister can only be added while a
 * context is attached. Every loop over the set runs under a lock flag, and add or remove calls
 * made during a loop, for example from inside a canister callback, are queued and replayed by
 * unlockLists.
 */
package org.tellevik.framework.data;

import android.content.Context;
import android.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import travel.opas.client.util.Log;

/**
 * Manages life-cycle of canisters: which is their context and listeners
 * Support adding new canisters
 */
public class CanisterManager {
    private static final String LOG_TAG = CanisterManager.class.getSimpleName();

    /**
     * Current context while is alive
     */
    private Context mContext;

    /**
     * Tag written into every log line of this manager so messages from different owners can be
     * told apart.
     */
    private String mParentTag;

    /**
     * Set of currently available canisters
     * It is important to have a set: Each canister must be unique
     */
    private HashSet<ICanister> mCanisterSet = new LinkedHashSet<ICanister>();

    /**
     * Map of listeners for the canisters
     */
    private HashMap<ICanister, List<ICanisterListener>> mListenersList = new HashMap<ICanister, List<ICanisterListener>>();

    /**
     * True between attachListeners and detachListeners; while true, attachContext and
     * detachContext throw, and addCanisterListener attaches a new listener to its canister at
     * once.
     */
    private boolean mListenersAttached;

    /**
     * Set by lockLists and cleared by unlockLists, and both throw when the flag is already in the
     * wanted state, so locked loops must not nest. It is a plain boolean, so it guards re-entrant
     * changes during iteration, not access from other threads.
     */
    private boolean mListsLocked; //its a flag to prohibit the data modifications while we iterate it somewhere
    private LinkedList<ICanister> mAddBacklogList = new LinkedList<ICanister>(); //when we need to do modifications for locked lists
    /**
     * Canister removals deferred while locked; unlockLists replays them before queued additions.
     */
    private LinkedList<ICanister> mRemoveBacklogList = new LinkedList<ICanister>();
    /**
     * Listener additions deferred while locked; unlockLists replays them last, after the queued
     * listener removals.
     */
    private LinkedList<Pair<ICanister, ICanisterListener>> mAddListenerBacklogList = new LinkedList<Pair<ICanister, ICanisterListener>>();
    /**
     * Listener removals deferred while locked; a removal that matches a pending addition cancels
     * that addition instead of landing here.
     */
    private LinkedList<Pair<ICanister, ICanisterListener>> mRemoveListenerBacklogList = new LinkedList<Pair<ICanister, ICanisterListener>>();



    public CanisterManager(String parentTag){
        mParentTag = parentTag;
    }

    /**
     * Attach context and proxy it to the canisters
     */
    public void attachContext(Context context) {
        Log.v(LOG_TAG, "[%s] Attach context", mParentTag);

        if (mListenersAttached) {
            throw new IllegalStateException("Attaching context when the listeners are attached to canisters");
        }
        // A second attach while a context is set is only logged: the new context is ignored and
        // the canisters keep the old one.
        if (mContext == null) {
            mContext = context;

            // Locking keeps a canister that adds or removes canisters from its attachContext
            // callback from changing the set mid-iteration, which would make the HashSet iterator
            // throw ConcurrentModificationException; such changes are queued instead.
            lockLists();

            for (ICanister canister : mCanisterSet) {
                canister.attachContext(context);
            }

            unlockLists();
        } else {
            Log.w(LOG_TAG, "[%s] Context already attached", mParentTag);
        }
    }

    /**
     * Detach current context and proxy it to the canisters
     */
    public void detachContext() {
        Log.v(LOG_TAG, "[%s] Detach context", mParentTag);

        if (mListenersAttached) {
            throw new IllegalStateException("Detaching context when the listeners are attached to canisters");
        }
        if (mContext != null) {
            // The field is cleared before the loop, so an addCanister made from a detachContext
            // callback, or one replayed when this method unlocks, throws for the missing context.
            mContext = null;

            lockLists();

            for (ICanister canister : mCanisterSet) {
                canister.detachContext();
            }

            unlockLists();
        } else {
            Log.w(LOG_TAG, "[%s] Context already detached", mParentTag);
        }
    }

    /**
     * Attach listeners and proxies it to the canisters
     */
    private void attachListeners(){
        Log.v(LOG_TAG, "[%s] Attach listeners called", mParentTag);

        if (!mListenersAttached) {
            lockLists();

            // Each canister receives every listener in its list; addCanister creates the list when
            // the canister enters the set.
            for (ICanister canister : mCanisterSet){
                List<ICanisterListener> listeners = mListenersList.get(canister);
                for (ICanisterListener listener : listeners) {
                    canister.attachListener(listener);
                }
            }

            // Set before unlocking so that listener additions queued during the loop are attached
            // to their canister when unlockLists replays them.
            mListenersAttached = true;

            unlockLists();

            Log.v(LOG_TAG, "[%s] Listeners attached successfully", mParentTag);
        } else {
            Log.w(LOG_TAG, "[%s] Listeners already attached", mParentTag);
        }
    }

    public void onUIStart(){
        Log.v(LOG_TAG, "[%s] onUiStart called", mParentTag);
        // Attach listeners before onUiStart call
        attachListeners();

        // A separate lock from the one in attachListeners, which has already unlocked and replayed
        // its backlog; locking while still locked would throw.
        lockLists();

        for (ICanister canister : mCanisterSet) {
            canister.onUiStart();
        }

        unlockLists();
    }

    public void onUIStop(){
        Log.v(LOG_TAG, "[%s] onUiStop called", mParentTag);
        // Detach listeners after onUiStop call
        lockLists();

        for (ICanister canister : mCanisterSet) {
            canister.onUiStop();
        }

        unlockLists();

        // Listeners are detached only after every canister has stopped, so they stay attached
        // while onUiStop runs.
        detachListeners();
    }

    /**
     * Detach listeners and proxy it to the canisters
     */
    private void detachListeners() {
        Log.v(LOG_TAG, "[%s] Detach listeners called", mParentTag);

        if (mListenersAttached) {
            lockLists();

            for (ICanister canister : mCanisterSet) {
                List<ICanisterListener> listeners = mListenersList.get(canister);
                for (ICanisterListener listener : listeners) {
                    canister.detachListener(listener);
                }
            }

            // Cleared before unlocking, so a replayed listener removal only drops the list entry
            // and does not call detachListener again on a listener the loop above already
            // detached.
            mListenersAttached = false;

            unlockLists();

            Log.v(LOG_TAG, "[%s] Listeners detached successfully", mParentTag);
        } else {
            Log.w(LOG_TAG, "[%s] Listeners already detached", mParentTag);
        }
    }

    /**
     * Add a canister and use current context to attach it.
     */
    public void addCanister(ICanister canister) {
        Log.v(LOG_TAG, "[%s] Add canister=" + canister.toString(), mParentTag);

        // Checked before the lock test, and again when unlockLists replays a queued add, so a
        // canister queued while the context is detached throws on replay.
        if (mContext == null) {
            throw new IllegalStateException("Adding a canister when context is not attached");
        }

        if (!mListsLocked) {
            // A new canister gets an empty listener list and then the current context; adding one
            // already in the set throws instead of resetting its list.
            if (mCanisterSet.add(canister)) {
                mListenersList.put(canister, new LinkedList<ICanisterListener>());
                canister.attachContext(mContext);
                Log.v(LOG_TAG, "[%s] The canister is added successfully", mParentTag);
            } else {
                throw new RuntimeException("Trying to add a canister already in the set");
            }
        } else {
            // Queued without a duplicate check; that check runs when unlockLists replays the add.
            mAddBacklogList.add(canister);
            Log.v(LOG_TAG, "[%s] The lists locked, added to the backlog", mParentTag);
        }
    }

    /**
     * Add a listener for a canister and proxy it to the canister, if we already attached listeners.
     */
    public void addCanisterListener(ICanister canister, ICanisterListener listener) {
        Log.v(LOG_TAG, "[%s] Add listener=%s to the canister=%s", mParentTag,
                listener.toString(), canister.toString());

        if (!mListsLocked) {
            // The canister must already have been added, since its list is created by addCanister.
            // LinkedList allows duplicates, so the same listener added twice is stored twice.
            mListenersList.get(canister).add(listener);

            // Outside the start/stop window the listener is only recorded; attachListeners hooks
            // it up at the next onUIStart.
            if (mListenersAttached) {
                canister.attachListener(listener);
            }

            Log.v(LOG_TAG, "[%s] Listener added successfully", mParentTag);
        } else {
            mAddListenerBacklogList.add(new Pair<ICanister, ICanisterListener>(canister, listener));
            Log.v(LOG_TAG, "[%s] The lists locked, added to the backlog", mParentTag);
        }
    }

    /**
     * Remove a listener for a canister and proxy it to the canister, if we already attached listeners.
     */
    public void removeCanisterListener(ICanister canister, ICanisterListener listener) {
        Log.v(LOG_TAG, "[%s] Remove listener=%s of the canister=%s", mParentTag,
                listener.toString(), canister.toString());

        if (mListsLocked) {
            Pair<ICanister,ICanisterListener> pairToRemove = null;
            // Pairs are compared by identity. Example: adding (c, l) and then removing (c, l)
            // during one locked loop empties the add backlog, so nothing is replayed for that
            // pair.
            for (Pair<ICanister,ICanisterListener> toAdd : mAddListenerBacklogList) {
                if (toAdd.first == canister && toAdd.second == listener) {
                    pairToRemove = toAdd;
                    break;
                }
            }
            if (pairToRemove != null) {
                mAddListenerBacklogList.remove(pairToRemove);
                Log.v(LOG_TAG, "[%s] The canister listener removed from the backlog", mParentTag);
            } else {
                mRemoveListenerBacklogList.add(new Pair<ICanister, ICanisterListener>(canister, listener));
                Log.v(LOG_TAG, "[%s] The lists locked, added to the remove backlog", mParentTag);
            }
        } else {
            // List.remove drops only the first occurrence of the listener.
            mListenersList.get(canister).remove(listener);

            if (mListenersAttached) {
                canister.detachListener(listener);
            }

            Log.v(LOG_TAG, "[%s] The listener removed successfully", mParentTag);
        }
    }

    /**
     * Remove a canister and detaches listeners from it
     */
    public void removeCanister(ICanister canister) {
        Log.v(LOG_TAG, "[%s] Remove canister called, canister=" + canister.toString(), mParentTag);

        if (!mListsLocked) {
            // Listeners are detached from the canister before it leaves the set and map and before
            // its context is detached.
            for (ICanisterListener listener : mListenersList.get(canister)) {
                canister.detachListener(listener);
            }
            mCanisterSet.remove(canister);
            mListenersList.remove(canister);
            canister.detachContext();
        } else {
            // A pending add of the same canister is cancelled instead of queuing a removal, so an
            // add followed by a remove inside one locked loop leaves no trace.
            if (!mAddBacklogList.remove(canister)) {
                mRemoveBacklogList.add(canister);
                Log.v(LOG_TAG, "[%s] The lists locked, added to the remove backlog", mParentTag);
            } else {
                Log.v(LOG_TAG, "[%s] The canister removed from the backlog", mParentTag);
            }
        }
    }

    public void savePersistentData() {
        if (mContext == null) {
            throw new IllegalStateException("Saving persistent data when activity is not attached");
        }

        lockLists();

        for (ICanister canister : mCanisterSet) {
            canister.savePersistentData();
        }

        unlockLists();
    }

    /**
     * Linear scan in insertion order with a case-insensitive tag match; the first match wins and
     * null means no match. It does not lock, so it can be called from inside a locked loop.
     */
    public ICanister findCanister(String tag){
        ICanister found = null;
        for (ICanister canister : mCanisterSet){
            if (canister.getTag().equalsIgnoreCase(tag)){
                found = canister;
                break;
            }
        }
        return found;
    }

    /**
     * Called when the owner is being destroyed
     * Calls onDestroy on all stored canisters
     */
    public void destroy(){
        Log.v(LOG_TAG, "[%s] destroy called", mParentTag);

        lockLists(); //we lock lists because onDestroy can determine to stop something and remove something as well

        for (ICanister canister : mCanisterSet){
            canister.onDestroy();
        }

        unlockLists();

        // Only the listener map is cleared after unlocking; the canister set and the context are
        // kept.
        mListenersList.clear();
    }

    /**
     * Not re-entrant: a second lock throws, so code running inside a locked loop must not call a
     * method that locks again, such as savePersistentData.
     */
    private void lockLists() {
        if (mListsLocked) {
            throw new RuntimeException("Trying to lock already locked lists");
        }
        mListsLocked = true;
    }

    private void unlockLists() {
        if (!mListsLocked) {
            throw new RuntimeException("Trying to unlock already unlocked lists");
        }
        mListsLocked = false;
        // The flag is cleared first so replayed calls take their direct paths and never add to a
        // backlog, which lets each backlog be iterated while it is replayed. Order is canister
        // removals, canister additions, listener removals, listener additions. Example: if a
        // callback adds canister B and a listener for B, B gets its list before the listener is
        // added to it.
        Iterator<ICanister> removeIterator = mRemoveBacklogList.iterator();
        while (removeIterator.hasNext()) {
            ICanister c = removeIterator.next();
            removeCanister(c);
        }
        mRemoveBacklogList.clear();

        Iterator<ICanister> addIterator = mAddBacklogList.iterator();
        while (addIterator.hasNext()) {
            ICanister c = addIterator.next();
            addCanister(c);
        }
        mAddBacklogList.clear();

        for (Pair<ICanister,ICanisterListener> toRemove : mRemoveListenerBacklogList) {
            removeCanisterListener(toRemove.first, toRemove.second);
        }
        mRemoveListenerBacklogList.clear();

        for (Pair<ICanister,ICanisterListener> toAdd : mAddListenerBacklogList) {
            addCanisterListener(toAdd.first, toAdd.second);
        }
        mAddListenerBacklogList.clear();
    }
}
