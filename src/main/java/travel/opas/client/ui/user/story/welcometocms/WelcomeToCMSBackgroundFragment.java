/*
 * Performs the CMS invitation as background task 1. It fetches the account's auth token and
 * requests the app's content providers, then invites the given email to the first provider
 * returned. If the provider request answers not-authorized, the token is invalidated and the
 * request retried once. The outcome goes into the task Bundle as a status string, plus an error
 * Bundle on failure, and is reported through notifyBackgroundTaskResult.
 */
package travel.opas.client.ui.user.story.welcometocms;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;

import java.util.Iterator;

import org.tellevik.framework.model.izi_private.IAppContentProvider;
import org.tellevik.framework.model.izi_private.json.JsonAppContentProvider;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.TankerError;
import org.tellevik.framework.utils.ConnectivityUtils;

import travel.opas.client.account.AuthTokenProvider;
import travel.opas.client.account.Authenticator;
import travel.opas.client.ui.base.fragment.background.ABackgroundTaskFragment;
import travel.opas.client.userstory.UserStoryRequestHelper;

public class WelcomeToCMSBackgroundFragment extends ABackgroundTaskFragment {

	@Override
	public boolean execute(Context context, Integer taskTag, Bundle params) {
		// The Integer tag is unboxed here, so a null tag throws NullPointerException.
		switch (taskTag) {
		case 1: {
			new ContentProviderInviteTask(context, params).execute();
			return true;
		}
		default:
			return false;
		}
	}

	private class ContentProviderInviteTask extends ABackgroundAsyncTask<Void, Void, Void> {
		TankerError mTankerError;

		ContentProviderInviteTask(@NonNull Context context, @NonNull Bundle bundle) {
			super(context, 1, bundle);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			String email = null;
			String language = null;
			String contentProviderId = null;

			Bundle params = mBundle.getBundle("extra_key_params");
			if (params != null) {
				email = params.getString("WelcomeToCMSBackgroundFragment#EXTRA_EMAIL");
				language = params.getString("WelcomeToCMSBackgroundFragment#EXTRA_LANGUAGE");
			}

			Account account = Authenticator.getAccount(mContext);
			String authToken = ensureUser(mContext, account);

			// Stays null when no token was obtained, which skips the invite step below.
			Response response = null;
			if (null != authToken) {
				response = UserStoryRequestHelper.getAppContentProvider(mContext, authToken);
				if (!response.isOk()) {
					TankerError tankerError = response.getError();

					// 9: not authorized, retry once with a fresh token
					if (tankerError.getErrorCode() == 9) {
						// Reassigned so that the invite request below also uses the refreshed
						// token.
						authToken = ensureUser(mContext, account, authToken);
						response = UserStoryRequestHelper.getAppContentProvider(mContext, authToken);
						if (!response.isOk()) {
							mTankerError = response.getError();
						}
					} else {
						mTankerError = tankerError;
					}
				}
			} else {
				if (ConnectivityUtils.isOnline(mContext)) {
					mTankerError = new TankerError(3, "PrivateTanker", 9
							, "User is not authenticated", null);
				} else {
					mTankerError = new TankerError(3, "PrivateTanker", 1
							, "No internet connection", null);
				}
			}

			// Runs only if the provider request, first or retried, succeeded. Only the first
			// provider is invited because of the break. An empty list sends no invite, leaves
			// mTankerError null and reports success.
			if (response != null && response.isOk()) {
				Iterator<JsonElement> iterator = response.getFirst().getValue().getIterator(JsonElement.class);
				while (iterator.hasNext()) {
					JsonElement element = iterator.next();
					IAppContentProvider appContentProvider = new JsonAppContentProvider(element);
					contentProviderId = appContentProvider.getUUID();
					// Overwrites the provider response with the invite response; only its error is
					// kept.
					response = UserStoryRequestHelper.inviteAppContentProvider(mContext, contentProviderId, email, language, authToken);

					if (!response.isOk()) {
						mTankerError = response.getError();
					}

					break;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);

			// error code 4 (no content) counts as success
			if (mTankerError != null && mTankerError.getErrorCode() != 4) {
				// An error Bundle accompanies the error status so listeners can read the code and
				// message.
				mBundle.putSerializable("extra_key_status", "error");
				mBundle.putBundle("extra_key_error", mTankerError.toBundle());
			} else {
				mBundle.putString("extra_key_status", "success");
			}

			// Sent for both outcomes, after super.onPostExecute has run.
			notifyBackgroundTaskResult();
		}

		private String ensureUser(@NonNull Context context, @NonNull Account account) {
			return AuthTokenProvider.blockingGetAuthTokenForAccount(context, account, 1, false);
		}

		/**
		 * Invalidates the rejected token before fetching again with the same arguments as the
		 * one-argument variant.
		 */
		private String ensureUser(@NonNull Context context, @NonNull Account account, @NonNull String authToken) {
			AuthTokenProvider.invalidateAuthToken(context, authToken);
			return AuthTokenProvider.blockingGetAuthTokenForAccount(context, account, 1, false);
		}
	}
}
