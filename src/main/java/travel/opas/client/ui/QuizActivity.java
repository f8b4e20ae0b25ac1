/*
 * Runs the quiz screen. LaunchIntentBuilder packs quiz, object, context, transition and quest data
 * into intent extras. The activity reads them back to build one canister fragment that loads the
 * quiz data and one UI feature that shows a QuizFragment. Answers reach the canister fragment by
 * its tag through storeResult and clearResult, and getQuiz reads the loaded data root from that
 * same canister. When a quest URI extra is present, onCreate connects an outdoor quest playback
 * client, getTotalAttempts queries it, and onDestroy disconnects it.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Transition;
import android.util.Pair;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.SharedElementCallback;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.json.IJsonParcelable;
import org.tellevik.core2.base.json.JsonParcelableHashSetFilter;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.base.IFragmentTransitionExtension;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.quest.outdoor.OutdoorQuestPlaybackNotificationClient;
import travel.opas.client.ui.quiz.IQuizActivity;
import travel.opas.client.ui.quiz.QuizCanisterFragment;
import travel.opas.client.ui.quiz.QuizFragment;
import travel.opas.client.util.Log;

/**
 * The tag "quiz_canister_fragment" links getCanisterFragmentTags, createCanisterFragment, the
 * listener methods and the lookups in storeResult, clearResult and getQuiz, so renaming it in only
 * one place breaks the others.
 */
public class QuizActivity extends ABaseUiFeatureFragmentActivity implements IQuizActivity {
    private static final String LOG_TAG = QuizActivity.class.getSimpleName();

    /**
     * Each extra key is the simple class name plus a suffix, such as
     * "QuizActivity#EXTRA_QUIZ_URI". The builder writes and the activity reads through the same
     * constants, so the two sides stay matched.
     */
    private static final String EXTRA_QUIZ_URI = QuizActivity.class.getSimpleName() + "#EXTRA_QUIZ_URI";
    private static final String EXTRA_OBJECT_URI = QuizActivity.class.getSimpleName() + "#EXTRA_OBJECT_URI";
    private static final String EXTRA_OBJECT_TITLE = QuizActivity.class.getSimpleName() + "#EXTRA_OBJECT_TITLE";
    private static final String EXTRA_OBJECT_IMAGE_URI = QuizActivity.class.getSimpleName() + "#EXTRA_OBJECT_IMAGE_URI";
    private static final String EXTRA_PRELOADED_OBJECT = QuizActivity.class.getSimpleName() + "#EXTRA_PRELOADED_OBJECT";
    private static final String EXTRA_CONTEXT_URI = QuizActivity.class.getSimpleName() + "#EXTRA_CONTEXT_URI";
    private static final String EXTRA_CONTEXT_TITLE = QuizActivity.class.getSimpleName() + "#EXTRA_CONTEXT_TITLE";
    private static final String EXTRA_CONTEXT_IMAGE_URI = QuizActivity.class.getSimpleName() + "#EXTRA_CONTEXT_IMAGE_URI";
    private static final String EXTRA_CONTEXT_CHILDREN_COUNT = QuizActivity.class.getSimpleName() + "#EXTRA_CONTEXT_CHILDREN_COUNT";
    private static final String EXTRA_USE_ENTER_TRANSITION = QuizActivity.class.getSimpleName() + "#EXTRA_USE_ENTER_TRANSITION";
    private static final String EXTRA_SHARED_ELEMENT_NAME = QuizActivity.class.getSimpleName() + "#EXTRA_SHARED_ELEMENT_NAME";
    private static final String EXTRA_MODE = QuizActivity.class.getSimpleName() + "#EXTRA_MODE";
    private static final String EXTRA_QUEST_URI = QuizActivity.class.getSimpleName() + "#EXTRA_QUEST_URI";
    private static final String EXTRA_QUIZ_EXPECTED_STATE = QuizActivity.class.getSimpleName() + "#EXTRA_QUIZ_EXPECTED_STATE";

    /**
     * This id is given to MainFeature's constructor and later passed to findFeature to get that
     * feature back inside the shared-element callback.
     */
    private static final int FEATURE_MAIN = 13;

    /** Playback client for local outdoor quest */
    private OutdoorQuestPlaybackNotificationClient mLocalOutdoorQuestPlaybackClient;

    /**
     * Both hooks are forwarded to MainFeature, which passes them on to its loaded fragment. The
     * cast holds because requestUiFeatures adds only a MainFeature, under FEATURE_MAIN.
     */
    private SharedElementCallback mSharedElementCallback = new SharedElementCallback() {
        @Override
        public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
            MainFeature mainFeature = (MainFeature) findFeature(FEATURE_MAIN);
            mainFeature.onMapSharedElements(names, sharedElements);
        }

        @Override
        public void onSharedElementStart(List<String> sharedElementNames,
                                         List<View> sharedElements,
                                         List<View> sharedElementSnapshots) {
            MainFeature mainFeature = (MainFeature) findFeature(FEATURE_MAIN);
            mainFeature.onSharedElementsStart(sharedElementNames, sharedElements, sharedElementSnapshots);
        }
    };

    /**
     * Collects launch options with fluent setters. Only build checks them and turns them into
     * extras.
     */
    public static class LaunchIntentBuilder {
        /**
         * The default 0 matches the default used when createFragment reads EXTRA_MODE, so leaving
         * the mode unset and reading a missing extra give the same value.
         */
        private int mode = 0;
        private String uuid;
        private String language;
        private String quizUri;
        private String objectUri;
        private String objectTitle;
        private String objectImageUri;
        private IMTGObject preloadedObject;
        private String contextUri;
        private String contextTitle;
        private String contextImageUri;
        private boolean useEnterTransition;
        private String sharedElementName;
        private String questContentUri;
        /**
         * Defaults to 0, the same default createFragment uses when it reads
         * EXTRA_QUIZ_EXPECTED_STATE.
         */
        private int quizExpectedState = 0;

        public LaunchIntentBuilder() {
        }

        public LaunchIntentBuilder withMode(int mode) {
            this.mode = mode;
            return this;
        }

        /**
         * uuid and language are used only as a fallback: build derives the quiz and object URIs
         * from them when those were not set directly.
         */
        public LaunchIntentBuilder withUuidAndLanguage(String uuid, String language) {
            this.uuid = uuid;
            this.language = language;
            return this;
        }

        public LaunchIntentBuilder withQuizUri(String quizUri) {
            this.quizUri = quizUri;
            return this;
        }

        public LaunchIntentBuilder withContent(String objectUri, String objectTitle, String objectImageUri) {
            this.objectUri = objectUri;
            this.objectTitle = objectTitle;
            this.objectImageUri = objectImageUri;
            return this;
        }

        public LaunchIntentBuilder withContext(String contextUri, String contextTitle, String contextImageUri) {
            this.contextUri = contextUri;
            this.contextTitle = contextTitle;
            this.contextImageUri = contextImageUri;
            return this;
        }

        public LaunchIntentBuilder withPreloadedObject(IMTGObject preloadedObject) {
            this.preloadedObject = preloadedObject;
            return this;
        }

        /**
         * Besides storing the name, this turns on the postponed enter transition in onCreate and
         * selects the QuizFragment.newInstance overload that takes the shared element name.
         */
        public LaunchIntentBuilder withEnterTransition(String sharedElementName) {
            this.useEnterTransition = true;
            this.sharedElementName = sharedElementName;
            return this;
        }

        /**
         * Set quest URI from which quiz was called. Used to connect to the quest playback
         * for reading the quiz answer attempts.
         */
        public LaunchIntentBuilder withQuestContentUri(String questUri) {
            this.questContentUri = questUri;
            return this;
        }

        /** Expected state of the quiz. */
        public LaunchIntentBuilder withExpectedState(int expectedState) {
            quizExpectedState = expectedState;
            return this;
        }

        /**
         * Throws IllegalArgumentException when objectTitle is null, or when the quiz or object URI
         * is missing and uuid and language are not both set. For example, withUuidAndLanguage("u",
         * "en") plus a title, with no URIs, yields both URIs built from the model scheme, the
         * current authority, "u" and "en".
         */
        public Intent build(Context context) {
            Intent intent = new Intent(context, QuizActivity.class);

            // The authority is computed on every build, even when both URIs were given and it is
            // not needed.
            String authority = new RequestBuilderModel1_2(context).getCurrentAuthority();

            if (quizUri == null) {
                if (uuid != null && language != null) {
                    Model1_2 model = Models.mInstance.getModel(Model1_2.class);
                    Uri uri = UrisModel1_2.getQuizUri(model.getScheme(), authority, uuid, language);
                    // The derived URI is written back into the builder field, so a later build
                    // call on the same builder reuses it instead of deriving it again.
                    quizUri = uri.toString();
                } else {
                    throw new IllegalArgumentException("quizUri is null");
                }
            }
            intent.putExtra(EXTRA_QUIZ_URI, quizUri);

            if (objectUri == null) {
                if (uuid != null && language != null) {
                    Model1_2 model = Models.mInstance.getModel(Model1_2.class);
                    Uri uri = UrisModel1_2.getContentUri(model.getScheme(), authority, uuid, language);
                    objectUri = uri.toString();
                } else {
                    throw new IllegalArgumentException("objectUri is null");
                }
            }
            intent.putExtra(EXTRA_OBJECT_URI, objectUri);

            if (objectTitle == null) {
                throw new IllegalArgumentException("objectTitle is null");
            }
            intent.putExtra(EXTRA_OBJECT_TITLE, objectTitle);

            if (objectImageUri != null) {
                intent.putExtra(EXTRA_OBJECT_IMAGE_URI, objectImageUri);
            }

            // The context title and image are stored only together with a context URI. Without one
            // they are dropped even if they were set.
            if (contextUri != null) {
                intent.putExtra(EXTRA_CONTEXT_URI, contextUri);
                if (contextTitle != null) {
                    intent.putExtra(EXTRA_CONTEXT_TITLE, contextTitle);
                }
                if (contextImageUri != null) {
                    intent.putExtra(EXTRA_CONTEXT_IMAGE_URI, contextImageUri);
                }
            }

            // createCanisterFragment reads this back under the same key with getParcelableExtra
            // and gets null when no object was preloaded.
            if (preloadedObject != null) {
                IJsonParcelable jsonParcelable = preloadedObject;
                jsonParcelable.addToIntent(intent, EXTRA_PRELOADED_OBJECT,
                        new JsonParcelableHashSetFilter(PredefinedPaths1_2.SET_MTGOBJECT_QUIZ, JsonRoot.RESERVED_FIELDS));
            }

            // These four extras are always written. The shared element name may be null when
            // withEnterTransition was never called.
            intent.putExtra(EXTRA_USE_ENTER_TRANSITION, useEnterTransition);
            intent.putExtra(EXTRA_SHARED_ELEMENT_NAME, sharedElementName);
            intent.putExtra(EXTRA_MODE, mode);
            intent.putExtra(EXTRA_QUIZ_EXPECTED_STATE, quizExpectedState);

            if (questContentUri != null) {
                intent.putExtra(EXTRA_QUEST_URI, questContentUri);
            }

            return intent;
        }
    }

    @Override
    protected String[] getCanisterFragmentTags() {
        // Only one canister fragment is requested, so createCanisterFragment gets only this tag.
        return new String[] { "quiz_canister_fragment" };
    }

    @Override
    protected ICanisterFragment createCanisterFragment(String tag) {
        // The preloaded object (possibly null) and the quiz, context and object URIs from the
        // launch intent go to the canister fragment. Any other tag gets null.
        if ("quiz_canister_fragment".equals(tag)) {
            return QuizCanisterFragment.getInstance((IMTGObject) getIntent().getParcelableExtra(EXTRA_PRELOADED_OBJECT),
                    getIntent().getStringExtra(EXTRA_QUIZ_URI),
                    getIntent().getStringExtra(EXTRA_CONTEXT_URI),
                    getIntent().getStringExtra(EXTRA_OBJECT_URI));
        }
        return null;
    }

    @Override
    protected UiFeatureManager createUiManager(List<IUiFeature> features) {
        // Gives the feature manager the quiz layout and the container id into which feature
        // fragments are placed.
        return new UiFeatureManager(this, features, R.layout.activity_quiz2, R.id.content_frame);
    }

    @Override
    protected void requestUiFeatures(List<IUiFeature> features) {
        features.add(new MainFeature());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setCustomLayout(R.layout.activity_translucent_toolbar);

        Log.v(LOG_TAG, "onCreate() called");
        super.onCreate(savedInstanceState);
        setupToolbar();

        // The enter transition is postponed and the callback registered only on first creation.
        // After a recreation savedInstanceState is non-null, so neither happens.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra(EXTRA_USE_ENTER_TRANSITION, false)) {
                supportPostponeEnterTransition();
                setEnterSharedElementCallback(mSharedElementCallback);
            }
        }

        // Connect to playback service
        String uri = getIntent().getStringExtra(EXTRA_QUEST_URI);
        // The quest URI is split into the quest's uuid and language to build the playback client,
        // which connects at once. Until its binder is available, getTotalAttempts returns 0.
        if (uri != null) {
            Pair<String, String> uuidLanguagePair = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(Uri.parse(uri));
            mLocalOutdoorQuestPlaybackClient = new OutdoorQuestPlaybackNotificationClient(this, uuidLanguagePair.first, uuidLanguagePair.second, null, LOG_TAG);
            mLocalOutdoorQuestPlaybackClient.connect();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "onStart()");
        // Sent on every onStart, so returning to the screen from another activity reports the
        // screen view again.
        StatisticHelper.sendScreenView(this, R.string.ga_screen_quiz);
    }

    @Override
    public void onBackPressed() {
        // A back press is reported as "Back", while the toolbar close button in setupToolbar
        // reports "Up".
        StatisticHelper.onNavigation(this, "Back");
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The playback client is released after the base class teardown.
        super.onDestroy();
        destroyClient();
    }

    /**
     * Safe to call more than once: the field is set to null, so a second call does nothing and
     * getTotalAttempts then returns 0.
     */
    public void destroyClient() {
        // A client still connecting is disconnected too, so its pending binding is released.
        if (mLocalOutdoorQuestPlaybackClient != null) {
            mLocalOutdoorQuestPlaybackClient.disconnect();
            mLocalOutdoorQuestPlaybackClient = null;
        }
    }

    @Override
    public void addQuizCanisterListener(ICanisterListener listener) {
        // The listener is attached to the canister tagged "quiz_canister_tag" inside the fragment
        // tagged "quiz_canister_fragment". getQuiz looks up the same pair.
        addCanisterListener("quiz_canister_fragment", "quiz_canister_tag", listener);
    }

    @Override
    public void removeQuizCanisterListener(ICanisterListener listener) {
        removeCanisterListener("quiz_canister_fragment", "quiz_canister_tag", listener);
    }

    /**
     * Sends the given answer together with every identifying extra from the launch intent.
     * Optional extras that are missing arrive as null.
     */
    @Override
    public void storeResult(String answer) {
        Intent intent = getIntent();
        String quizUri = intent.getStringExtra(EXTRA_QUIZ_URI);
        String objectUri = intent.getStringExtra(EXTRA_OBJECT_URI);
        String objectTitle = intent.getStringExtra(EXTRA_OBJECT_TITLE);
        String objectImageUri = intent.getStringExtra(EXTRA_OBJECT_IMAGE_URI);
        String contextUri = intent.getStringExtra(EXTRA_CONTEXT_URI);
        String contextTitle = intent.getStringExtra(EXTRA_CONTEXT_TITLE);
        String contextImageUri = intent.getStringExtra(EXTRA_CONTEXT_IMAGE_URI);
        // Read with default 0 when the extra is absent from the intent.
        int contextChildrenCount = intent.getIntExtra(EXTRA_CONTEXT_CHILDREN_COUNT, 0);

        // Every placeholder is %s, which is why the count is converted with Integer.toString
        // first.
        Log.d(LOG_TAG, "Store answer, quizUri=%s objectUri=%s objectTitle=%s objectImageUri=%s contextUri=%s contextTitle=%s contextImageUri=%s contextChildrenCount=%s",
                quizUri,
                objectUri,
                objectTitle,
                objectImageUri,
                contextUri,
                contextTitle,
                contextImageUri,
                Integer.toString(contextChildrenCount));

        QuizCanisterFragment fragment = (QuizCanisterFragment) getSupportFragmentManager().findFragmentByTag("quiz_canister_fragment");
        // If the canister fragment cannot be found, the answer is not stored and only an error is
        // logged.
        if (fragment != null) {
            fragment.storeResult(quizUri,
                    objectUri,
                    objectTitle,
                    objectImageUri,
                    answer,
                    contextUri,
                    contextTitle,
                    contextImageUri,
                    contextChildrenCount);
        } else {
            Log.e(LOG_TAG, "Fragment %s not found", "quiz_canister_fragment");
        }
    }

    @Override
    public void clearResult() {
        // Clearing needs only the quiz and context URIs, unlike storeResult, which sends every
        // extra.
        Intent intent = getIntent();
        String quizUri = intent.getStringExtra(EXTRA_QUIZ_URI);
        String contextUri = intent.getStringExtra(EXTRA_CONTEXT_URI);

        Log.d(LOG_TAG, "Clear answer, quizUri=%s contextUri=%s", quizUri, contextUri);
        QuizCanisterFragment fragment = (QuizCanisterFragment) getSupportFragmentManager().findFragmentByTag("quiz_canister_fragment");
        if (fragment != null) {
            fragment.clearResult(quizUri, contextUri);
        } else {
            Log.e(LOG_TAG, "Fragment %s not found", "quiz_canister_fragment");
        }
    }

    @Override
    public IQuiz getQuiz() {
        // Returns null until the canister exists and has data. The cast relies on this canister
        // being a DataRootCanister.
        DataRootCanister canister = (DataRootCanister) findCanister("quiz_canister_fragment", "quiz_canister_tag");
        if (canister != null && canister.hasData()) {
            IDataRoot dataRoot = canister.getData();

            // Gets a Model1_2 for the data root's model, parses the root JSON into an MTG object,
            // and returns the quiz of that object's first content.
            Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
            IMTGObject mtgObject = model.getMTGObject(dataRoot.getData(JsonElement.class));

            return mtgObject.getFirstContent().getQuiz();
        }
        return null;
    }

    /**
     * The single UI feature of this screen. It hosts one QuizFragment under the tag
     * "quiz_fragment" and relays shared-element callbacks to it.
     */
    private class MainFeature extends AUiFeatureOneFragment {

        public MainFeature() {
            super(FEATURE_MAIN, true);
        }

        @Override
        protected Fragment createFragment() {
            // Each extra is read with the same default the builder uses, so a missing value gives
            // mode 0, state 0 and no transition.
            Intent intent = QuizActivity.this.getIntent();
            String sharedElementName = intent.getStringExtra(EXTRA_SHARED_ELEMENT_NAME);
            boolean useEnterTransition = QuizActivity.this.getIntent().getBooleanExtra(EXTRA_USE_ENTER_TRANSITION, false);
            int mode = intent.getIntExtra(EXTRA_MODE, 0);
            int expectedState = intent.getIntExtra(EXTRA_QUIZ_EXPECTED_STATE, 0);

            // The shared element name is passed only when the enter transition is enabled.
            // Otherwise the two-argument overload is used.
            if (useEnterTransition) {
                return QuizFragment.newInstance(mode, expectedState, sharedElementName);
            } else {
                return QuizFragment.newInstance(mode, expectedState);
            }
        }

        @Override
        protected String getFragmentTag() {
            return "quiz_fragment";
        }

        @Override
        public void onUiFeatureStart() {
            super.onUiFeatureStart();
            // Hide the title
            QuizActivity.this.getSupportActionBar().setDisplayOptions(~ActionBar.DISPLAY_SHOW_TITLE,
                    ActionBar.DISPLAY_SHOW_TITLE);
        }

        /**
         * The window's enter transition is replaced by the one the fragment returns. If the loaded
         * fragment does not implement IFragmentTransitionExtension, nothing is changed.
         */
        void onSharedElementsStart(List<String> names, List<View> sharedElements, List<View> sharedElementSnapshots) {
            Fragment fragment = getLoadedFragment();
            if (fragment instanceof IFragmentTransitionExtension) {
                IFragmentTransitionExtension transitionFragment = (IFragmentTransitionExtension) fragment;
                Transition transition = transitionFragment.onSharedElementStart(names, sharedElements, sharedElementSnapshots);
                QuizActivity.this.getWindow().setEnterTransition(transition);
            }
        }

        /**
         * The fragment receives the live names list and view map so it can adjust the
         * shared-element mapping. Fragments without the extension interface are skipped.
         */
        void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
            Fragment fragment = getLoadedFragment();
            if (fragment instanceof IFragmentTransitionExtension) {
                IFragmentTransitionExtension transitionFragment = (IFragmentTransitionExtension) fragment;
                transitionFragment.onMapSharedElements(names, sharedElements);
            }
        }
    }

    /**
     * Uses a close icon as navigation. A tap reports "Up" and finishes this activity.
     */
    private void setupToolbar() {
        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_action_close_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticHelper.onNavigation(QuizActivity.this, "Up");
                finish();
            }
        });
    }

    /**
     * Takes the object's uuid from the object URI extra. Returns null only when that extra is
     * missing, which build never allows.
     */
    private String getObjectUUID() {
        String objectUri = getIntent().getStringExtra(EXTRA_OBJECT_URI);
        if (objectUri != null) {
            Uri uri = Uri.parse(objectUri);
            Pair<String, String> uuidAndLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
            return uuidAndLanguage.first;
        }
        return null;
    }

    /**
     * Returns 0 when there is no quest URI extra, the client has been destroyed, its binder is not
     * available yet, or the object uuid is null. Otherwise it returns the attempt count the quest
     * playback binder holds for this object's uuid.
     */
    @Override
    public int getTotalAttempts() {
        String uuid = getObjectUUID();
        IOutdoorQuestBinder binderLocal = mLocalOutdoorQuestPlaybackClient != null ? mLocalOutdoorQuestPlaybackClient.getPlaybackBinder() : null;
        if (uuid != null && binderLocal != null) {
            return binderLocal.getQuizAnswerAttempts(uuid);
        } else {
            return 0;
        }
    }
}
