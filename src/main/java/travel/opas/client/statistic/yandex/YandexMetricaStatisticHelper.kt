package travel.opas.client.statistic.yandex

import android.content.Context
import org.tellevik.framework.location.LastKnownLocationHelper
import travel.opas.client.util.ExternalServicesHelper
import java.util.Locale

/**
 * Helper class for statistics and analytics support via Yandex Metrica
 */
object YandexMetricaStatisticHelper {
    /**
     * Does nothing; user attributes are not tracked.
     *
     * @param attributeName  name of parameter to set
     * @param attributeValue new value of parameter to set
     */
    fun setUserAttribute(attributeName: String?, attributeValue: String?) {
    }

    /**
     * Builds the event parameters for a resumed screen
     *
     * @param screenName name of the screen
     */
    fun onScreenResume(screenName: String) {
        val options = HashMap<String, Any>()
        options["Name"] = screenName
    }

    /**
     * Builds the event parameters for a registration action
     *
     * @param action registration action
     */
    fun onRegistrationAction(action: String) {
        val options = HashMap<String, Any>()
        options["Description"] = action
    }

    /**
     * Builds the event parameters for an error
     *
     * @param errorCode code of error
     * @param errorMessage error description
     */
    fun onError(errorCode: String, errorMessage: String) {
        val options = HashMap<String, Any>()
        options["Code"] = errorCode
        options["Description"] = errorMessage
    }

    /**
     * Builds the play event parameters when paid content access is available.
     *
     * @param context            context
     * @param type               event type
     * @param title              title of the object
     * @param mtgObjectUuid      uuid of the object
     * @param uiContext          current screen
     * @param mediaUuid          uuid of the media
     * @param language           language of the media
     * @param contentType        type of the media
     * @param activationType     activation type
     * @param completionReason   completion reason
     * @param seconds            play progress
     * @param trialMode          access type flag
     * @param isPaid             rental flag
     * @param isAMM              must be true for the event to be built
     * @param isMembership       must be true for the event to be built
     */
    @JvmStatic
    fun onPlay(
        context: Context,
        type: String,
        title: String,
        mtgObjectUuid: String,
        uiContext: String?,
        mediaUuid: String,
        language: String,
        contentType: String,
        activationType: String,
        completionReason: String,
        seconds: Int,
        trialMode: Boolean,
        isPaid: Boolean,
        isAMM: Boolean?,
        isMembership: Boolean?
    ) {
        val externalServicesHelper = ExternalServicesHelper.getInstance(context)
        // Returns before reading location or phone data unless paid content access is on and both
        // nullable flags are exactly true; a null flag counts as false.
        if (!externalServicesHelper.hasPaidContentAccess || isMembership != true || isAMM != true || isMembership != true) {
            return
        }

        val lastKnownLocationHelper = LastKnownLocationHelper.getInstance(context)
        // Values are typed Any? so entries such as the phone number may hold null.
        val options = HashMap<String, Any?>()
        options["ContentTitle"] = title
        options["ContentType"] = contentType
        // Object and media uuids are joined with a colon, so "a1" and "b2" give "a1:b2".
        options["ContentUUID"] = "$mtgObjectUuid:$mediaUuid"
        options["ContentLanguage"] = language
        // Booleans are stored as the strings "true" or "false", not as Boolean values.
        options["AccessType"] = java.lang.Boolean.toString(trialMode)
        options["Rental"] = java.lang.Boolean.toString(isPaid)
        options["ActivationType"] = activationType
        options["CompletionReason"] = completionReason
        // Whole seconds are stored as a Double, so 42 becomes 42.0.
        options["PlayProgress"] = seconds.toDouble()
        options["Msisdn"] = externalServicesHelper.phoneNumber
        options["Type"] = type
        // Locale.US keeps a dot as the decimal separator whatever the device locale, with six
        // places: 50.4501 becomes "50.450100".
        options["Lat"] = String.format(Locale.US, "%.6f", lastKnownLocationHelper.lastKnownLatitude)
        options["Lon"] = String.format(Locale.US, "%.6f", lastKnownLocationHelper.lastKnownLongitude)
        // A null screen leaves the "UiContext" key out entirely rather than storing null.
        if (uiContext != null) {
            options["UiContext"] = uiContext
        }
    }
}
