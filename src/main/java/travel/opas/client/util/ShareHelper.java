package travel.opas.client.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.R;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.statistic.StatisticHelper;

public class ShareHelper {
    
    private static final String LOG_TAG = ShareHelper.class.getSimpleName();
    
    /**
     * Arguments in order: title, authority, uuid, language code. The link part matches the url
     * built separately in the share methods.
     */
    private static final String SHARE_OBJECT_FORMAT_STRING = "%s " + "#izistory" + " " + "https://%s/browse/%s?lang=%s";
    /**
     * Arguments in order: reviewer name, review text, authority, uuid, language code.
     */
    private static final String SHARE_REVIEW_FORMAT_STRING = "#izistory" + " %s. %s " + "https://%s/browse/%s?lang=%s";

    /**
     * Arguments in order: parent title, title, authority, uuid, language code, which gives "parent
     * - title" before the tag.
     */
    private static final String SHARE_OBJECT_WITH_PARENT_TITLE_FORMAT_STRING = "%s - %s #izistory " + "https://%s/browse/%s?lang=%s";


    /**
     * Same as the five-argument share, with origin fixed to object details.
     */
    public static boolean share(IMTGObject object, String languageCode, Context context, boolean rental) {
        return share(object, languageCode, context, rental, "object details");
    }

    public static boolean share(IMTGObject object, String languageCode, Context context, boolean rental, String origin) {
        // The object can be shared only if it has content with a title in languageCode. A missing
        // object and a missing translation both return false with the same log message.
        IContent content = (object != null) ? object.getContent(languageCode) : null;
        String title = (content != null) ? content.getTitle() : null;
        
        boolean result = true;
        
        if (object != null && title != null) {
            RequestBuilderModel1_2 model = new RequestBuilderModel1_2(context);
            String authority = model.getCurrentAuthority();
            
            String text = String.format(SHARE_OBJECT_FORMAT_STRING, title, authority, object.getUuid(), languageCode);
            String url = String.format("https://%s/browse/%s?lang=%s", authority, object.getUuid(), languageCode);

            // content is non-null here because the non-null title came from it.
            StatisticHelper.onShare(context, object.getType(), title, object.getUuid(), languageCode, content.isDownloaded(), rental, origin);

            result = sendIntent(context, text, url, title);
        } else {
            Log.e(LOG_TAG, "Unable to share link. Object is null");
            
            result = false;
        }
        
        return result;
    }

    /**
     * Like the overload with origin, but puts parentTitle before the title when it is non-null and
     * always reports origin object details. It also logs a separate message when the object lacks
     * the language.
     */
    public static boolean share(IMTGObject object, String parentTitle, String languageCode, Context context, boolean rental) {
        IContent content = (object != null) ? object.getContent(languageCode) : null;
        String title = (content != null) ? content.getTitle() : null;

        boolean result = false;

        if (object != null) {
            if(title != null) {
                RequestBuilderModel1_2 model = new RequestBuilderModel1_2(context);
                String authority = model.getCurrentAuthority();

                String url = String.format("https://%s/browse/%s?lang=%s", authority, object.getUuid(), languageCode);

                StatisticHelper.onShare(context, object.getType(), title, object.getUuid(), languageCode, content.isDownloaded(), rental, "object details");

                String text = parentTitle != null ? String.format(SHARE_OBJECT_WITH_PARENT_TITLE_FORMAT_STRING, parentTitle, title, authority, object.getUuid(), languageCode) : String.format(SHARE_OBJECT_FORMAT_STRING, title, authority, object.getUuid(), languageCode);
                result = sendIntent(context, text, url, title);
            }else{
                Log.e(LOG_TAG, "Unable to share link. Object is not available on provided language");
            }
        } else {
            Log.e(LOG_TAG, "Unable to share link. Object is null");
        }

        return result;
    }

    /**
     * Requires reviewText, objectUUID and objectTitle. reviewerName is not checked, so a null name
     * is formatted as the word null. A null objectType or origin is reported to statistics as not
     * provided.
     */
    public static boolean shareReview(String reviewText, String reviewerName, String objectUUID, String objectTitle, String languageCode, String objectType, Context context, boolean rental, boolean objectDownloaded, String origin) {
        boolean result = true;
        String shareObjectType = objectType;
        String shareOrigin = origin;

        if(reviewText != null && objectUUID != null && objectTitle != null){
            RequestBuilderModel1_2 model = new RequestBuilderModel1_2(context);
            String authority = model.getCurrentAuthority();

            String sharePostText = String.format(SHARE_REVIEW_FORMAT_STRING, reviewerName, reviewText, authority, objectUUID, languageCode);

            String url = String.format("https://%s/browse/%s?lang=%s", authority, objectUUID, languageCode);


            if(shareObjectType == null){
                shareObjectType = "not provided";
            }

            if(shareOrigin == null){
                shareOrigin = "not provided";
            }
            StatisticHelper.onShare(context, shareObjectType, objectTitle, objectUUID, languageCode, objectDownloaded, rental, shareOrigin);

            result = sendIntent(context, sharePostText, url, objectTitle);
        }else{
            Log.e(LOG_TAG, "Unable to share link. Object is null");

            result = false;
        }

        return result;

    }
    
    /**
     * Makes one explicit intent per activity that handles text/plain sends, so each target can get
     * its own text. Returns false when no activity takes the send.
     */
    private static boolean sendIntent(Context context, String text, String url, String title) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        
        // queryIntent only discovers which activities accept a text/plain send; it is never
        // started itself.
        Intent queryIntent = new Intent(Intent.ACTION_SEND);
        queryIntent.setType("text/plain");
        queryIntent.putExtra(Intent.EXTRA_TEXT, text);
        
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(queryIntent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            String packageName = activityInfo.packageName;
            String className = activityInfo.name;
            
            // A fresh intent per target lets the text differ by package. Here url is used only for
            // the one package that receives just the tag and link.
            Intent targetIntent = new Intent(Intent.ACTION_SEND);
            targetIntent.setType("text/plain");
            
            // Facebook ignores prefilled text, so only the tag and link are passed
            if(TextUtils.equals(packageName, "com.facebook.katana")){
                targetIntent.putExtra(Intent.EXTRA_TEXT, "#izistory " + url);
            }else{
                targetIntent.putExtra(Intent.EXTRA_TEXT, text);
            }

            // Naming the activity sends the intent to exactly the activity that was resolved; the
            // package alone is the fallback when no class name is known.
            if (className != null) {
                targetIntent.setComponent(new ComponentName(packageName, className));
            } else {
                targetIntent.setPackage(packageName);
            }
            
            // LabeledIntent carries the label resource from the target's package, so the chooser
            // can show that label for the extra entries.
            if (resolveInfo.labelRes > 0) {
                targetedShareIntents.add(new LabeledIntent(targetIntent, packageName, resolveInfo.labelRes, 0));
            } else {
                targetedShareIntents.add(targetIntent);
            }
        }
        
        if (targetedShareIntents.isEmpty()) {
            Log.e(LOG_TAG, "Unable to share link. No share targets found");
            return false;
        }

        // The first targeted intent becomes the chooser's base intent and the rest are added as
        // initial intents, so all resolved activities are offered. The chooser title fills the
        // share_link_via string with the object title.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), String.format(context.getString(R.string.share_link_via), title));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Intent[targetedShareIntents.size()]));
        context.startActivity(chooserIntent);
        return true;
    }
}
