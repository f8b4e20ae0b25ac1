package travel.opas.client.statistic;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import travel.opas.client.app.OpasApplication;
import travel.opas.client.statistic.aws.AWSStatisticHelper;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Класс для сбора статистики в Google Analytics и AWS
 */
public class StatisticHelper {

	private static final String LOG_TAG = "StatisticHelper";

	/**
	 * Does nothing; stopping an activity records no statistic.
	 */
	public static void onActivityStop(Context context, boolean finishing) {
	}

	/**
	 * Отправляет просмотр экрана.
	 *
	 * @param context контекст
	 * @param screenNameResId id ресурса с именем экрана
	 */
	public static void sendScreenView(Context context, int screenNameResId) {
		if (isGaAvailable()) {
			// The screen name is stored on the shared tracker, so later hits from it also carry
			// this name until the next setScreenName call.
			Tracker tracker = OpasApplication.getTracker(context);
			// Tell the application that we are now showing screen screenName
			tracker.setScreenName(context.getString(screenNameResId));
			// Actually send the hit
			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
			// Custom dimension 9 holds the user id and is set only on screen views, not on events.
			builder.setCustomDimension(9, PreferencesHelper.getInstance(context).getUserId());
			tracker.send(builder.build());
		}
	}

	/**
	 * Does nothing; the validation failure is neither logged nor sent.
	 */
	public static void onUserValidationFailed(String imagesError, String audioError, String titleError, String descriptionError, String locationError) {
	}

	/**
	 * Вызывается при открытии объекта.
	 *
	 * @param context контекст
	 * @param type тип объекта
	 * @param title название
	 * @param uuid uuid
	 * @param language Язык контекста
	 * @param uiContext действие, приведшее к вызову
	 * @param presentationForm какая форма была выбрана при открытии
	 * @param offline вызов в offline mode
	 * @param rental используется наличие аренды
	 */
	public static void onOpen(Context context, String type, String title, String uuid, String language, String uiContext, String presentationForm, boolean offline, boolean rental) {
		Log.v(LOG_TAG, "onOpen [ type = %s, title = %s, uuid = %s,  language = %s, uiContext = %s, presentationForm = %s, offline = %s, rental = %s]",
				type, title, uuid, language, uiContext, presentationForm, offline, rental);
		if (isGaAvailable()) {
			Tracker tracker = OpasApplication.getTracker(context);
			// Slots 1 to 4 (title, uuid, language, "Offline"/"Online") match onShare and onRating.
			// Slot 5 (rental as "true"/"false") matches onShare. Slots 10 and 11 are set only
			// here.
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder("IZIDirectory", "Open").setLabel(type)
					.setCustomDimension(1, title).setCustomDimension(2, uuid).setCustomDimension(3, language)
					.setCustomDimension(4, offline ? "Offline" : "Online")
					.setCustomDimension(11, presentationForm)
					.setCustomDimension(5, Boolean.toString(rental));
			// A null uiContext leaves slot 10 unset instead of sending an empty value.
			if (uiContext != null) {
				eventBuilder.setCustomDimension(10, uiContext);
			}
			tracker.send(eventBuilder.build());
		}
		// Runs outside the GA guard, so AWS receives the event whatever isGaAvailable returns.
		AWSStatisticHelper.onOpen(context, type, title, uuid, language, uiContext, presentationForm, offline, rental);
	}

	/**
	 * Вызывается при запуске авто проигрывания контента.
	 * Все контекстные параметры такие же, как при вызове открытия.
	 *
	 * @param context контекст
	 * @param type тип объекта
	 * @param title название
	 * @param uuid uuid
	 * @param language Язык контекста
	 * @param uiContext действие, приведшее к вызову
	 * @param presentationForm какая форма была выбрана при открытии
	 * @param offline вызов в offline mode
	 * @param rental используется наличие аренды
	 */
	public static void onStartAutoPlay(Context context, String type, String title, String uuid, String language, String uiContext, String presentationForm, boolean offline, boolean rental) {
		// Auto-play goes to AWS only, with no GA hit and no log line.
		AWSStatisticHelper.onStartAutoPlay(context, type, title, uuid, language, uiContext, presentationForm, offline, rental);
	}

	/**
	 * Called when the playback of an audio or video ends. The play goes to AWS with the same
	 * context as onOpen; the tour's purchasable and purchased flags have no slot there.
	 *
	 * @param timePercents played part of the media, in percent
	 */
	public static void onPlay(Context context, String type, String title, String uuid, String uiContext, String mediaUuid, String language, String contentType,
			String activationType, String completionReason, int timePercents, boolean offline, boolean rental, boolean purchasable, boolean purchased) {
		Log.v(LOG_TAG, "onPlay [ type = %s, title = %s, uuid = %s, media = %s, language = %s, completion = %s, percents = %d]",
				type, title, uuid, mediaUuid, language, completionReason, timePercents);
		AWSStatisticHelper.onPlay(context, type, title, uuid, uiContext, mediaUuid, language, contentType, activationType, completionReason, timePercents, offline, rental);
	}

	/**
	 * Вызывается при отправке объекта.
	 *
	 * @param context контекст
	 * @param type тип объекта
	 * @param title название
	 * @param uuid uuid
	 * @param language Язык контекста
	 * @param offline вызов в offline mode
	 * @param rental используется наличие аренды
	 * @param source источник
	 */
	public static void onShare(Context context, String type, String title, String uuid, String language, boolean offline, boolean rental, String source) {
		Log.v(LOG_TAG, "onShare [ type = %s, title = %s, uuid = %s,  language = %s, offline = %s, rental = %s, source = %s]",
				type, title, uuid, language, offline, rental, source);
		if (isGaAvailable()) {
			Tracker tracker = OpasApplication.getTracker(context);
			// The source argument is not sent to GA; only the AWS call receives it.
			tracker.send(new HitBuilders.EventBuilder("IZIDirectory", "Share").setLabel(type)
					.setCustomDimension(1, title).setCustomDimension(2, uuid).setCustomDimension(3, language)
					.setCustomDimension(4, offline ? "Offline" : "Online")
					.setCustomDimension(5, Boolean.toString(rental))
					.build());
		}
		AWSStatisticHelper.onShare(context, type, title, uuid, language, offline, rental, source);
	}

	public static void onRateAppEvent(Context context, String source){
	}

	public static void onShareAppAndFollowUs(Context context, String source){
	}

	/**
	 * Вызывается при нажатии на одно из предложений в веб магазине.
	 *
	 * @param context контекст
	 * @param offer предложение
	 */
	public static void onWebshopOffer(Context context, String offer) {
		AWSStatisticHelper.onWebshopOffer(context, offer);
	}

	/**
	 * @param source источник
	 * @param duration длительность
	 */
	public static void onPlaybackSilence(Context context, String source, long duration) {
		// Only logs; no statistic is sent for silence.
		Log.v(LOG_TAG, "onPlaybackSilence %d", duration);
	}

	/**
	 * @param context контекст
	 * @param destination куда
	 */
	public static void onNavigation(Context context, String destination) {
		// Only logs; navigation is not reported to GA or AWS.
		Log.v(LOG_TAG, "onNavigation %s", destination);
	}

	/**
	 * Нажатие на событие в DashBoard.
	 *
	 * @param context контекст
	 * @param action
	 */
	public static void onDashboardSelection(Context context, String action) {
		Log.d(LOG_TAG, "onDashboardSelection %s", action);
		if (isGaAvailable()) {
			Tracker tracker = OpasApplication.getTracker(context);
			// Events under category IZIApp carry only a label, with no content dimensions.
			tracker.send(new HitBuilders.EventBuilder("IZIApp", "Dashboard").setLabel(action).build());
		}
	}

	/**
	 * Вызывается при переходе на вкладку.
	 *
	 * @param context контекст
	 * @param action
	 */
	public static void onTabSelection(Context context, String action) {
		Log.d(LOG_TAG, "onTabSelection %s", action);
		if (isGaAvailable()) {
			Tracker tracker = OpasApplication.getTracker(context);
			tracker.send(new HitBuilders.EventBuilder("IZIApp", "Tab").setLabel(action).build());
		}
	}

	public static void onSearchRegionSelection(Context context, String action) {
		Log.d(LOG_TAG, "onSearchRegionSelection %s", action);
		if (isGaAvailable()) {
			Tracker tracker = OpasApplication.getTracker(context);
			tracker.send(new HitBuilders.EventBuilder("IZIApp", "SearchScreen").setLabel(action).build());
		}
	}

	public static void onFWMPlaybackStopped(Context context, long duration) {
	}

	public static void onFWMPlaybackStarted(Context context) {
	}

	/**
	 * Only logs, like the other free-walking events.
	 */
	public static void onFwmPlaybackLoadingError(int errorCode) {
		Log.v(LOG_TAG, "onFwmPlaybackLoadingError %d", errorCode);
	}

	public static void onLocationPermissionRequest(Context context) {
		Log.d(LOG_TAG, "onLocationPermissionRequest");
		if (isGaAvailable()) {
			Tracker tracker = OpasApplication.getTracker(context);
			// The action names the step of the permission flow, and the label is always
			// "Location".
			tracker.send(new HitBuilders.EventBuilder("IZIApp", "Request").setLabel("Location").build());
		}
	}

	public static void onLocationPermissionGranted(Context context) {
		Log.d(LOG_TAG, "onLocationPermissionGranted");
		if (isGaAvailable()) {
			Tracker tracker = OpasApplication.getTracker(context);
			tracker.send(new HitBuilders.EventBuilder("IZIApp", "Granted").setLabel("Location").build());
		}
	}

	public static void onLocationPermissionDenied(Context context) {
		Log.d(LOG_TAG, "onLocationPermissionDenied");
		if (isGaAvailable()) {
			Tracker tracker = OpasApplication.getTracker(context);
			tracker.send(new HitBuilders.EventBuilder("IZIApp", "Denied").setLabel("Location").build());
		}
	}

	public static void onLeaveFeaturedGuides(Context context, int viewedCount) {
		Log.v(LOG_TAG, "On leaving featured guides %d", viewedCount);
	}

	public static void onRating(Context context, String title, String uuid, String language, boolean offline, String ratingText, int rating) {
		// The boolean and int are turned into strings here to fit the %s placeholders.
		Log.v(LOG_TAG, "onRating [title = %s, uuid= %s, language = %s, offline = %s, text = %s, rating = %s]", title, uuid, language, Boolean.toString(offline), ratingText, Integer.toString(rating));
		if (isGaAvailable()) {
			Tracker tracker = OpasApplication.getTracker(context);
			// The star rating goes in the event value rather than a dimension. Slot 5 (rental) is
			// not set for reviews.
			HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder("IZIDirectory", "Review").setValue(rating)
					.setCustomDimension(1, title).setCustomDimension(2, uuid)
					.setCustomDimension(3, language).setCustomDimension(4, offline ? "Offline" : "Online");
			// Null or empty review text sends the event with no label.
			if (ratingText != null && ratingText.length() > 0) {
				eventBuilder.setLabel(ratingText);
			}
			tracker.send(eventBuilder.build());
		}
		AWSStatisticHelper.onReview(context, title, uuid, language, offline, ratingText, rating);
	}

	public static void onNowPlayingNotification(Context context, String message) {
	}

	public static void onNowPlaying(Context context) {
	}

	public static void onUserStoryPublishingStarted(boolean existingStory) {
	}

	public static void onUserStoryPublished(String uuid, String language, String title, int imageCount, int descriptionLength) {
	}

	public static void onUserStoryShareScreen(String action) {
	}

	public static void onUserStorySaved(boolean imageOrderChanged, boolean languageChanged) {
	}

	public static void onUserStoryDeleted(String id, String language, String title) {
	}

	public static void onUserStoryImageAdded(Context context, Uri imageUri, boolean imported) {
	}

	/**
	 * The install's AppsFlyer media source becomes the campaign source of the tracker's later hits.
	 */
	public static void setAppsFlyerMediaSource(Tracker tracker, String mediaSource) {
		tracker.set("&cs", mediaSource);
	}

	/**
	 * Always returns true.
	 */
	public static boolean isCrashlyticsAvailable() {
		return true;
	}

	/**
	 * Always returns true, so every GA guard in this class passes and GA hits are always built.
	 */
	public static boolean isGaAvailable() {
		return true;
	}

	public static void onQrScannerOpen(boolean googleServices) {
	}

	public static void onDeepLink(String linkType) {
	}

	public static void onTourPlaybackEvent(Context context, String state, String tourUuid, String language, String title, boolean offline, String type) {
	}

	public static void onTourStoppedEvent(String state, String title, String type, int progressSteps, int totalSteps, long duration) {
	}

	public static void onTourDestroyedWhenPlaying(String text) {
	}

	public static void onItineraryItemSelected(String itineraryId, int position) {
	}

	public static void onItineraryExpanded(String itineraryId, boolean manual) {
	}

	public static void onMapSwitch(String uuid, boolean offlineMapDisplayed) {
	}

	public static void onServerSearch(Context context, String subscription) {
	}

	public static void onExploreList(Context context, int firstPageOffset, boolean hasObjects, String reason, boolean filtered) {
	}

	public static void onContentPurchase(Context context, String result, String uuid, String productId) {
		AWSStatisticHelper.onContentPurchase(context, result, uuid, productId);
	}

	public static void onAdFreePurchase(Context context, String result, int months) {
		Log.d(LOG_TAG, "onAdFreePurchase  " + result  + " " + months);
		if (isGaAvailable()) {
			Tracker tracker = OpasApplication.getTracker(context);
			// months is sent unchanged as the integer event value, and the result becomes the label.
			tracker.send(new HitBuilders.EventBuilder("IZIApp", "Donation").setLabel(result).setValue(months).build());
		}
		AWSStatisticHelper.onAdFreePurchase(context, result, months);
	}

	public static void onAdError(Context context, String adUnitId, int errorCode) {
		AWSStatisticHelper.onAdError(context, adUnitId, errorCode);
	}

	public static void onAdClick(Context context, String adUnitId) {
		AWSStatisticHelper.onAdClick(context, adUnitId);
	}
	/**
	 * Reports ad load failures and clicks for one ad slot to AWS, tagged with the ad unit id given
	 * at construction. Each callback calls its base method first.
	 */
	public static class StatisticAdListener extends AdListener {

		private final Context context;
		private final String adUnitId;

		public StatisticAdListener(Context context, String adUnitId) {
			this.context = context;
			this.adUnitId = adUnitId;
		}

		@Override
		public void onAdFailedToLoad(LoadAdError error) {
			super.onAdFailedToLoad(error);
			// The SDK's numeric error code is forwarded as is; the error message is dropped.
			StatisticHelper.onAdError(context, adUnitId, error.getCode());
		}

		@Override
		public void onAdClicked() {
			super.onAdClicked();
			StatisticHelper.onAdClick(context, adUnitId);
		}

		@Override
		public void onAdOpened() {
			super.onAdOpened();
			// Opening an ad is reported through the same click event as onAdClicked, so both
			// callbacks feed one click count.
			StatisticHelper.onAdClick(context, adUnitId);
		}
	}

	/**
	 * For full-screen ads only clicks and show failures are reported. Dismissal and impressions
	 * record nothing.
	 */
	public static class StatisticFullScreenContentCallback extends FullScreenContentCallback {

		private final Context context;
		private final String adUnitId;

		public StatisticFullScreenContentCallback(Context context, String adUnitId) {
			this.context = context;
			this.adUnitId = adUnitId;
		}

		@Override
		public void onAdClicked() {
			super.onAdClicked();
			StatisticHelper.onAdClick(context, adUnitId);
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {
			super.onAdFailedToShowFullScreenContent(adError);
			StatisticHelper.onAdError(context, adUnitId, adError.getCode());
		}
	}

	/**
	 * Only a failed interstitial load is reported. onAdLoaded is not overridden, so successful
	 * loads record nothing.
	 */
	public static class StatisticInterstitialAdLoadCallback extends InterstitialAdLoadCallback {

		private final Context context;
		private final String adUnitId;

		public StatisticInterstitialAdLoadCallback(Context context, String adUnitId) {
			this.context = context;
			this.adUnitId = adUnitId;
		}

		@Override
		public void onAdFailedToLoad(LoadAdError adError) {
			super.onAdFailedToLoad(adError);
			StatisticHelper.onAdError(context, adUnitId, adError.getCode());
		}
	}
}
