/*
 * Binds one free-walking object's details into the shared outdoor details view and handles its
 * actions. The constructor casts the controller to the free-walking type and subscribes a
 * data-root listener. Reloads go through the same controller, and each update is parsed into an
 * MTG object, shown, and followed by a posted options-menu rebuild. The menu offers bookmark,
 * share, directions and report actions depending on the object's state. Audio, image, video and
 * quiz launches all carry the ".FWM" tag, and destroy must be called to drop the listener.
 */
package travel.opas.client.ui.fwm.details;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.FreeWalkingActivity;
import travel.opas.client.ui.QuizActivity;
import travel.opas.client.ui.base.controller.AudioController;
import travel.opas.client.ui.base.widget.audio.IAudioWidget;
import travel.opas.client.ui.fwm.IFreeWalkingPlaybackController;
import travel.opas.client.ui.outdoor.IBaseOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.ReportContentClickListener;
import travel.opas.client.ui.outdoor.details.AOutdoorBaseDetailsViewHolder;
import travel.opas.client.util.DirectionsUtils;
import travel.opas.client.util.ShareHelper;
import travel.opas.client.util.VideoHelper;

public class FreeWalkingViewHolder extends AOutdoorBaseDetailsViewHolder {

	private IFreeWalkingPlaybackController mPlaybackController;

	/**
	 * Only the start of loading is passed to setLoading; the end of loading is handled by the
	 * update path, which switches to content or error.
	 */
	private SimpleCanisterListener mTACanisterListener = new SimpleCanisterListener(false) {
		@Override
		public void onCanisterLoading(ICanister canister, boolean loading, Bundle fetchExtras) {
			super.onCanisterLoading(canister, loading, fetchExtras);

			if (loading) {
				setLoading(true);
			}
		}

		@Override
		public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
			DataRootCanister dataRootCanister = (DataRootCanister) canister;
			IMTGObject object = null;

			// An error wins over data. If the canister has neither, nothing is shown or changed.
			if (dataRootCanister.hasError()) {
				showError();
			} else if (dataRootCanister.hasData()) {
				IDataRoot data = dataRootCanister.getData();

				if (data != null) {
					// The data root's model is required to be Model1_2, and the raw JSON payload
					// is turned into the object through that model.
					Model1_2 model = Models.ensureModel(data.getModel(), Model1_2.class);
					object = model.getMTGObject(data.getData(JsonElement.class));

					showContent();
					setMTGObject(object);

					// Posted to the view's message queue rather than called inline, so the menu is
					// invalidated after this callback returns and after setMTGObject has stored
					// the new object.
					itemView.post(new Runnable() {

						@Override
						public void run() {
							mPlaybackController.invalidateDetailsOptionsMenu();
						}
					});
				} else {
					showError();
				}
			}
		}
	};

	public FreeWalkingViewHolder(View rootView, IBaseOutdoorPlaybackController playbackController) {
		super(rootView, playbackController, false);
		// The cast throws if the controller is not a free-walking controller. The listener added
		// here stays registered until destroy().
		mPlaybackController = (IFreeWalkingPlaybackController) playbackController;
		mPlaybackController.addTACanisterListener(mTACanisterListener);
	}

	@Override
	protected void onReload() {
		// Both arguments are null; the result comes back through mTACanisterListener, not through
		// a return value.
		mPlaybackController.requestTA(null, null);
	}

	@Override
	protected AudioController createAudioController(Context context, IAudioWidget audioWidget, IMTGObject object, String contentLanguage) {
		// Hands the audio controller a free-walking launch intent that selects this object's UUID,
		// together with the fixed flags shown.
		return new AudioController(context, audioWidget, object, contentLanguage, ".FWM",
				FreeWalkingActivity.getLaunchIntentWithSelection(context, object.getUuid(), null), null, false, true);
	}

	@Override
	protected void startImageViewer() {
		StatisticHelper.onOpen(itemView.getContext(), mObject.getType(), mContent.getTitle(), mObject.getUuid(), mContent.getLanguage(), ".FWM", "Images", mContent.isDownloaded(), false);
		super.startImageViewer();
	}

	@Override
	protected void startVideo() {
		IMedia video = mContent.getFirstVideo();
		String videoUri = video.getUri();
		Context context = itemView.getContext();

		// The video starts when its media has a URI, or when the URI is null but network loading
		// is allowed; otherwise the tap does nothing.
		if (videoUri != null || Tankers.mInstance.isNetworkLoadingAllowed()) {
			VideoHelper.launchVideo(context, mObject, mContent, video, ".FWM");
		}
	}

	@Override
	public void onCreateDetailsOptionsMenu(Menu menu) {
		// No items are added until an object is set, which is why the update handler invalidates
		// the menu after setMTGObject.
		if (mObject != null) {
			final boolean isBookmarked = mContent.isBookmarked();
			// bookmark button
			MenuItem bookmarkMenuItem = menu.add(0, R.id.action_bookmark, Menu.CATEGORY_SECONDARY,
					isBookmarked ? R.string.action_bookmark_delete : R.string.action_bookmark_add);
			bookmarkMenuItem.setIcon(isBookmarked ? R.drawable.ic_action_bookmark_active_white : R.drawable.ic_action_bookmark_white);
			bookmarkMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					onToggleBookmark();
					return true; // true = consume
				}
			}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			// Share is offered only for objects that are neither hidden nor limited. It uses the
			// language of the object's first content, not mContent's language.
			if (!mObject.isHidden() && !mObject.isLimited()) {
				// share button
				menu.add(0, 2131362516, Menu.CATEGORY_SECONDARY, R.string.share).setIcon(R.drawable.ic_action_share_white).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						ShareHelper.share(mObject, mObject.getFirstContent().getLanguage(), itemView.getContext(), false);
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}

			final ILocation location = mObject.getLocation();
			// Directions are added only for a non-empty location. The location is captured when
			// the menu is built, and the item always stays in the overflow.
			if (!LocationUtils.isEmpty(location)) {
				menu.add(0, 2131362496, Menu.CATEGORY_SECONDARY, R.string.action_directions)
						.setIcon(R.drawable.ic_directions_white)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								DirectionsUtils.showDirections(itemView.getContext(), location);
								return true; // true - consumed
							};
						})
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
			}

			// The report submenu is added for every loaded object. Each of its three entries sends
			// its own reason text with the object UUID and the title, which is null when mContent
			// is unset.
			SubMenu reportSubMenu = menu.addSubMenu(0, 2131362515, Menu.CATEGORY_SECONDARY, R.string.action_report_story).setIcon(R.drawable.ic_action_report);
			Context context = itemView.getContext();
			String objectUuid = mObject.getUuid();
			{
				String title = mContent != null ? mContent.getTitle() : null;

				reportSubMenu.add(R.string.report_story_spam).setOnMenuItemClickListener(
						new ReportContentClickListener(context, context.getString(R.string.report_story_spam), objectUuid, title));
				reportSubMenu.add(R.string.report_story_low_quality).setOnMenuItemClickListener(
						new ReportContentClickListener(context, context.getString(R.string.report_story_low_quality), objectUuid, title));
				reportSubMenu.add(R.string.report_story_inappropriate).setOnMenuItemClickListener(
						new ReportContentClickListener(context, context.getString(R.string.report_story_inappropriate), objectUuid, title));
			}
		}
	}

	@Override
	public void destroy() {
		// Removes the listener added in the constructor, so the controller no longer calls into
		// this holder after it is destroyed.
		mPlaybackController.removeTACanisterListener(mTACanisterListener);
		super.destroy();
	}

	@Override
	protected void startQuiz() {
		IMedia image = mContent.getFirstImage();
		String quizUri = mContent.getQuiz().getUri();
		Context context = itemView.getContext();
		Model1_2 model = Models.ensureModel(mContent.getModel(), Model1_2.class);
		// Quiz in mode 0, with the content URI, the title, the first image URI (null without an
		// image), a context URI built from the model's scheme with the ".FWM" tag, and the object
		// already loaded.
		QuizActivity.LaunchIntentBuilder builder = new QuizActivity.LaunchIntentBuilder()
				.withMode(0)
				.withContent(mContent.getUri(), mContent.getTitle(), image != null ? image.getUri() : null)
				.withContext(UrisModel1_2.getContentUri(model.getScheme(), "izi.travel", ".FWM", "any").toString(), ".FWM", null)
				.withPreloadedObject(mObject);

		// A quiz that has its own URI is opened by that URI; otherwise it is looked up by object
		// UUID and content language.
		if (quizUri != null) {
			builder.withQuizUri(quizUri);
		} else {
			builder.withUuidAndLanguage(mObject.getUuid(), mContent.getLanguage());
		}
		StatisticHelper.onOpen(context, mObject.getType(), mContent.getTitle(), mObject.getUuid(), mContent.getLanguage(), ".FWM", "Quiz", mContent.isDownloaded(), false);
		context.startActivity(builder.build(context));
	}
}
