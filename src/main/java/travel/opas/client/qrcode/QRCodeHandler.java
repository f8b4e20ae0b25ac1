/*
 * Turns a scanned QR code string into an on-screen destination and reports the outcome to an
 * optional listener. handle parses the code and either starts an activity at once or, for an
 * exhibit code whose host matches the current authority, fetches the museum asynchronously. The
 * request callback then searches the museum's children for the exhibit number and opens the
 * exhibit, or reports an error and falls back to the museum screen. The museum UUID, exhibit
 * number and pending request are kept in fields between the request and its callback. cancel()
 * both aborts that request and stops every later activity launch.
 */
package travel.opas.client.qrcode;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.R;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.ui.MTGObjectDetailsActivity;
import travel.opas.client.ui.QRCodeResultActivity;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.QRCodeUtils;

public class QRCodeHandler {
    private final Context context;
    private final boolean mUseAllLanguagesIfNotFound;
    private boolean isCanceled = false;
    private IQRCodeHandlerListener listener;
    private String mMuseumUUID;
    private String mExpositionNumber;

    private static final String LOG_TAG = QRCodeHandler.class.getSimpleName();
    private Request mRequest;
    /**
     * Runs when the museum request ends, and does nothing for a canceled response. When the museum
     * is found but no exhibit matches, it reports an error and, if content exists, opens the
     * museum, so the listener can receive both onError and onFinish.
     */
    private RequestCallback mLocalRequestCallback = new RequestCallback() {
        @Override
        protected void onRequestComplete(Response response) {
            // Cleared first, so a cancel() that comes after completion has no finished request to
            // cancel.
            mRequest = null;
            boolean hasError = true;

            if (!response.isCanceled()) {
                if (response.isOk()) {
                    IMTGObject museum = Models.ensureModelDefault(Model1_2.class).getMTGObject(response.getFirst().getValue().getData(JsonElement.class));

                    IContent content = museum.getContent(PreferencesHelper.getInstance(context).getLanguages());
                    if (content != null && content.getChildren() != null) {
                        for (IMTGObject exhibit : content.getChildren()) {
                            // The comparison ignores case, so a scanned "12a" matches an exhibit
                            // located at "12A". Children without a location are skipped, and the
                            // first match wins.
                            if (exhibit.getLocation() != null && mExpositionNumber.equalsIgnoreCase(exhibit.getLocation().getNumber())) {
                                hasError = false;
                                invokeExhibitActivity(mMuseumUUID, exhibit, museum.getContentProvider());
                                break;
                            }
                        }
                    }

                    if (hasError) {
                        onError(context.getString(R.string.no_such_exhibit));

                        // Without content in the preferred languages there is no language to open
                        // the museum in, so only the error is reported.
                        if (content != null) {
                            invokeMuseumDetailsActivity(mMuseumUUID, content.getLanguage());
                        }
                    }
                }
                else {

                    // Error code 3 maps to the deprecated-API message, 4 to the unknown-museum
                    // message and any other code to a generic retrieval error. None of these start
                    // an activity, so the listener gets no onFinish.
                    switch (response.getError().getErrorCode()) {
                        case 3:
                            onError(context.getString(R.string.error_deprecated_api));
                            break;
                        case 4:
                            onError(context.getString(R.string.no_such_museum));
                            break;
                        default:
                            onError(context.getString(R.string.error_retrieving_data));
                            break;
                    }
                }
            }
        }
    };
    private QRCodeUtils.QRCodeResult data;

    public QRCodeHandler(final Context context, boolean useAllLanguagesIfNotFound) {
        this.context = context;
        this.mUseAllLanguagesIfNotFound = useAllLanguagesIfNotFound;
    }

    public void handle(String qrCode, IQRCodeHandlerListener listener) {
        Log.v(LOG_TAG, "handle() called: code=[%s]", qrCode);

        this.listener = listener;
        data = QRCodeUtils.parse(qrCode, false);
        final RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(context);
        final String currentAuthority = builder.getCurrentAuthority();

        // The order of checks sets the priority. A detail link wins over exhibit data. Exhibit
        // data needs both ids plus a host equal to the builder's current authority. A plain
        // external link wins only over the raw-code fallback.
        if (data.externalIziLink != null) {
            startActivity(MTGObjectDetailsActivity.getIntentWithPlaybackActivation(context, Uri.parse(data.externalIziLink), "QRCode"));
        }
        else if (data.museumUUID != null && data.exhibitNumber != null && currentAuthority != null && currentAuthority.equals(data.hostName)) {
            // Asynchronous: the listener hears back only later, from the request callback.
            processExhibit(data.museumUUID, data.exhibitNumber);
        }
        else if (data.externalLink != null) {
            //If we have external link, we should show the link.
            startActivity(QRCodeResultActivity.getLaunchIntent(context, qrCode, data.externalLink));
        }
        else {
            startActivity(QRCodeResultActivity.getLaunchIntent(context, qrCode));
        }
    }

    public void cancel() {
        Log.v(LOG_TAG, "cancel() called");

        // Never reset, so once canceled this handler starts no more activities, even if handle is
        // called again.
        isCanceled = true;

        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    private void onError(String msg) {
        Log.v(LOG_TAG, "onError() called: msg=[%s]", msg);

        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

        // The listener is optional; the toast is shown either way.
        if(listener != null) {
            listener.onError(msg);
        }
    }

    private void processExhibit(String museumUUID, String exhibitNumber) {
        String[] languages = PreferencesHelper.getInstance(context).getLanguages();

        // Example: preferred languages {"en","de"} become {"en","de","any"} before the request is
        // built.
        if (mUseAllLanguagesIfNotFound) {
            List<String> langs = new LinkedList<String>(Arrays.asList(PreferencesHelper.getInstance(context).getLanguages()));
            langs.add("any");

            languages = new String[langs.size()];
            langs.toArray(languages);
        }

        // Saved for the callback, which reads them after the request completes.
        mMuseumUUID = museumUUID;
        mExpositionNumber = exhibitNumber;
        Models.ensureModelDefault(Model1_2.class);

        Request request = new RequestBuilderModel1_2(context).appendGetMtgObject(Action.GET, museumUUID, languages, false, true, false, false,
                false, false, null, null, false, null, null)
                .build(context);

        // Kept so that cancel() can abort it; the callback clears it.
        mRequest = request;
        Tankers.mInstance.initiateRequest(request, mLocalRequestCallback, true, null);
    }

    private void invokeMuseumDetailsActivity(String museumUUID, String language) {
        Log.v(LOG_TAG, "invokeMuseumDetailsActivity() called");
        startActivity(MuseumActivity.getLaunchIntent(context, museumUUID, language, true));
    }

    private void invokeExhibitActivity(String museumUUID, IMTGObject exhibit, IContentProvider contentProvider) {
        Log.v(LOG_TAG, "invokeExhibitActivity() called");
        // The exhibit is a child of the museum, which is its playlist.
        IContent content = exhibit.getFirstContent();
        // museumUUID is passed twice, as the museum and as the playlist holding the exhibit. When
        // the exhibit has no content, the language falls back to the first preferred language,
        // which needs a non-empty preference array.
        startActivity(MuseumActivity.getLaunchIntent(context, museumUUID, museumUUID, exhibit.getUuid(),
                content != null ? content.getLanguage() : PreferencesHelper.getInstance(context).getLanguages()[0]));
    }

    /**
     * Every launch path in this class goes through here, so cancellation blocks all of them, and
     * each start is followed by onFinish.
     */
    public void startActivity(Intent intent) {
        if (!isCanceled) {
            context.startActivity(intent);
            if (listener != null) {
                listener.onFinish();
            }
        }
    }

    /**
     * onError carries the same text shown in the toast. onFinish follows each activity the handler
     * starts.
     */
    public interface IQRCodeHandlerListener {
        void onError(String msg);
        void onFinish();
    }
}
