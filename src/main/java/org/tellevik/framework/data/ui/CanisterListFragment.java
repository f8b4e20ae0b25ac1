package org.tellevik.framework.data.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import java.util.Arrays;
import java.util.HashSet;

import org.tellevik.framework.data.CanisterManager;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;

import travel.opas.client.app.OpasApplication;
import travel.opas.client.base.IFragmentLifecycleExtension;
import travel.opas.client.util.Log;

/**
 * Фрагмент-список, который создает CanisterManager и управляет дочерними canister-фрагментами.
 * Слушатели дочерних фрагментов подключаются только после того, как все дочерние фрагменты готовы.
 */
public class CanisterListFragment extends ListFragment implements ICanisterFragment, ICanisterFragmentClient {
    private static final String LOG_TAG = CanisterListFragment.class.getSimpleName();

    /**
     * Set after the first onAddCanister call and never reset, so a fragment kept across activity
     * re-creation does not add its canisters twice.
     */
    private boolean mAddCanister = true;
    /**
     * True while child listeners are not added; onDetach sets it back so the next attach can add
     * them again.
     */
    private boolean mAddListeners = true;
    /**
     * Fragment tags of child canister fragments that have not yet reported ready.
     * A set, so a repeated tag counts once and a repeated ready notice for the same tag does no
     * harm.
     */
    private HashSet<String> mNotReadyList = new HashSet<>();

    private CanisterManager mCanisterManager;
    // Состояние фрагмента: запущен или остановлен
    private boolean mIsStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate() called");

        mCanisterManager = new CanisterManager(getClass().getSimpleName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "onActivityCreated() called");

        mCanisterManager.attachContext(getActivity());

        // Выполняем добавление канистров только 1 раз
        if (mAddCanister) {
            mAddCanister = false;
            onAddCanister(savedInstanceState);
        }


        // Если активити поддерживает интерфейс ICanisterFragmentClient, то сообщаем ему о том, что фрагмент готов
        FragmentActivity parentActivity = getActivity();
        // Both the host activity and a target fragment may be notified; neither excludes the
        // other.
        if (parentActivity instanceof ICanisterFragmentClient) {
            Log.d(LOG_TAG, "Notify canister client activity about this fragment ready");
            ICanisterFragmentClient client = (ICanisterFragmentClient) parentActivity;
            client.onCanisterFragmentReady(this, getTag());
        }

        // Если фрагмент имеет target-фрагмент, то сообщаем ему что данный фрагмент готов
        ICanisterFragmentClient client = (ICanisterFragmentClient) getTargetFragment();
        if (client != null) {
            Log.d(LOG_TAG, "Notify canister client fragment about this fragment ready");
            client.onCanisterFragmentReady(this, getTag());
            // target-фрагмент уведомлен, сбрасываем его
            setTargetFragment(null, 0);
        }

        // Поиск дочерних canister-фрагментов, в случае не нахождения, создается и подключается
        String[] subFragments = getCanisterFragmentTags();
        // Null means no child fragments, so no ready notices are awaited and listeners are never
        // added from here. An empty array behaves the same.
        if (subFragments != null) {
            FragmentManager fragmentManager = getFragmentManager();
            // Создается список фрагментов на подключение. Уведомление от фрагментов-канистров должно обнулить данный список для
            // последующего завершения загрузки подключения
            for (String tag : subFragments) {
                // Every tag must be in the set before the loop below. A child that is already
                // ready calls onCanisterFragmentReady synchronously, and if later tags were not
                // yet in the set it would empty too early and add listeners before all children
                // are ready.
                mNotReadyList.add(tag);
            }

            Log.d(LOG_TAG, "Looking for fragments " + Arrays.toString(subFragments));

            for (String tag : subFragments) {
                // A fragment under this tag that does not implement ICanisterFragment throws
                // ClassCastException.
                ICanisterFragment fragment = (ICanisterFragment) fragmentManager.findFragmentByTag(tag);
                // Фрагмент уже существует
                if (fragment != null) {
                    Log.d(LOG_TAG, "Canister fragment %s exists", tag);
                    // Если фрагмент уже готов, то повторно генерируем уведомление о том, что он уже готов
                    if (fragment.isReady()) {
                        Log.d(LOG_TAG, "Canister fragment %s is ready", tag);
                        onCanisterFragmentReady(fragment, tag);
                    } else {
                        Log.d(LOG_TAG, "Canister fragment %s is not ready, wait for the onActivityCreated() executed", tag);
                        // Переключаем target-фрагмент, чтобы получить уведомление из его onActivityCreated()
                        fragment.setTargetFragment(this, 0);
                    }
                // Если фрагмента не существует, то надо его создать и уже после этого ожидать уведомление о его создании
                } else {
                    Log.d(LOG_TAG, "Canister fragment %s has to be created", tag);
                    // createCanisterFragment must return a fragment for every tag from
                    // getCanisterFragmentTags; the base version returns null and ends in the
                    // exception below.
                    fragment = createCanisterFragment(tag);
                    if (fragment != null) {
                        fragment.setFragmentAsRetain();
                        // The target is set before the commit so the child can report back once it
                        // reaches onActivityCreated. The commit is not immediate, so the notice
                        // always arrives later.
                        fragment.setTargetFragment(this, 0);
                        fragmentManager.beginTransaction().add((Fragment) fragment, tag).commit();
                    } else {
                        throw new RuntimeException("Fragnment is not created");
                    }
                }
            }
        }
    }

    @Override
    public boolean isReady() {
        // True once onAddCanister has run, that is after the first onActivityCreated.
        return !mAddCanister;
    }

    @Override
    public void onCanisterFragmentReady(ICanisterFragment fragment, String tag) {
        // After listeners are added, further notices are ignored until onDetach clears the flag.
        if (mAddListeners) {
            Log.d(LOG_TAG, "Fragment %s is ready", tag);
            mNotReadyList.remove(tag);
            // Все фрагменты подключены, теперь добавляем слушатели
            if (mNotReadyList.isEmpty()) {
                Log.d(LOG_TAG, "All fragments connected, add listeners");
                mAddListeners = false;
                onAddCanisterFragmentListeners();
            }
        }
    }

    @Override
    public void destroyCanisterFragments() {
        Log.d(LOG_TAG, "Destroy canister fragments");

        // Must return the same tags as in onActivityCreated, or children are missed here. The
        // ready state and listener flag are not reset by this method.
        String[] subFragments = getCanisterFragmentTags();
        if (subFragments != null) {
            FragmentManager fragmentManager = getFragmentManager();
            for (String tag : subFragments) {
                Log.d(LOG_TAG, "Destroy canister fragment %s", tag);
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment != null) {
                    fragmentManager.beginTransaction().remove(fragment).commit();
                } else {
                    Log.e(LOG_TAG, "Fragment with the tag=%s not found", tag);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause() called");
        // Canister data is saved on every pause.
        mCanisterManager.savePersistentData();
    }

    @Override
    public void onStart() {
        mIsStarted = true;
        // Вызывается до super.onStart()
        mCanisterManager.onUIStart();
        super.onStart();
    }

    @Override
    public void onStop() {
        // Reverse of onStart: the framework stop runs first, then the flag is cleared and the
        // canisters are stopped.
        super.onStop();
        mIsStarted = false;
        mCanisterManager.onUIStop();
    }

    @Override
    public void onActivityPostResume() {
        // Passes the host's post-resume call on to every child canister fragment; a missing child
        // is only logged.
        String[] subFragments = getCanisterFragmentTags();
        if (subFragments != null) {
            FragmentManager fragmentManager = getFragmentManager();
            for (String tag : subFragments) {
                IFragmentLifecycleExtension fragment = (ICanisterFragment) fragmentManager.findFragmentByTag(tag);
                if (fragment != null) {
                    fragment.onActivityPostResume();
                } else {
                    Log.e(LOG_TAG, "Canister fragment %s not found, on post resume failed", tag);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy() called");
        mCanisterManager.destroy();

        // Проверка утечки памяти
        OpasApplication.watchRef(getActivity(), this);
    }

    @Override
    public void onDetach() {

        // Listeners are removed only if they were added, and before the context is detached from
        // the manager.
        if (!mAddListeners) {
            onRemoveCanisterFragmentListeners();
            mAddListeners = true;
        }

        super.onDetach();
        Log.d(LOG_TAG, "onDetach() called");
        mCanisterManager.detachContext();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Управление фрагментом
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void addCanister(ICanister canister) {
        mCanisterManager.addCanister(canister);
        // Если фрагмент уже запущен, то запускаем и новый канистр
        if (mIsStarted) {
            // onUIStart has already run for the existing canisters, so a canister added while
            // started has to be started here.
            canister.onUiStart();
        }
    }

    public void addCanisterListener(ICanister canister, ICanisterListener listener) {
        mCanisterManager.addCanisterListener(canister, listener);
    }

    public void removeCanisterListener(ICanister canister, ICanisterListener listener) {
        mCanisterManager.removeCanisterListener(canister, listener);
    }

    // Управление слушателем - основной метод, который должен использоваться для работы в дочерних фрагментах, если существует Canister.
    @Override
    public boolean addCanisterListener(String canisterId, ICanisterListener listener) {
        // Returns false until onAddCanister has run or when no canister has this id. Removal below
        // has no such check.
        if (!mAddCanister) {
            ICanister canister;
            if ((canister = mCanisterManager.findCanister(canisterId)) != null) {
                addCanisterListener(canister, listener);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean removeCanisterListener(String canisterId, ICanisterListener listener) {
        ICanister canister;
        if ((canister = mCanisterManager.findCanister(canisterId)) != null) {
            removeCanisterListener(canister, listener);
            return true;
        }
        return false;
    }

    @Override
    public void setFragmentAsRetain() {
        // Child canister fragments created in onActivityCreated are retained through this call.
        setRetainInstance(true);
    }

    /**
     * Метод поиска Canister, которые присутствуют в данном фрагменте.
     */
    @Override
    public ICanister findCanister(String canisterId) {
        return mCanisterManager.findCanister(canisterId);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Методы для переопределения
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    // Инициализация Canister
    protected void onAddCanister(Bundle savedInstanceState) {
    }

    // Возможность добавить Listener-ы, когда все дочерние canister-фрагменты готовы.
    protected void onAddCanisterFragmentListeners() {
    }

    /**
     * Called from onDetach only if onAddCanisterFragmentListeners has run.
     */
    protected void onRemoveCanisterFragmentListeners() {
    }

    /**
     * Must be overridden whenever getCanisterFragmentTags returns tags.
     */
    protected ICanisterFragment createCanisterFragment(String canisterTag) {
        return null;
    }

    /**
     * Also read in destroyCanisterFragments and onActivityPostResume, so it should return the same
     * tags each time.
     */
    protected String[] getCanisterFragmentTags() {
        return null;
    }
}
