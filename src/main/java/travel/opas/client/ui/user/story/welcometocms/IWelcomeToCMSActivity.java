/*
 * Lets the welcome screen request a content provider invitation.
 */
package travel.opas.client.ui.user.story.welcometocms;

import travel.opas.client.ui.base.activity.background.IBackgroundTaskActivity;

interface IWelcomeToCMSActivity extends IBackgroundTaskActivity {
	void inviteContentProvider(String email, String language);
}
