/*
 * Classifies a scanned QR code string and returns a QRCodeResult; which fields are filled tells
 * the caller what kind of code it was. parse lowercases the input, then tries the patterns in a
 * fixed order: a guide-site link naming only a museum, the same link with an exhibit number, a
 * bare exhibit number, and a browse link. Any other input that contains a dot is normalized into a
 * generic external link. Fields the chosen branch does not touch stay null, so callers tell the
 * cases apart by which field is non-null.
 */
package travel.opas.client.util;

import android.webkit.URLUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QRCodeUtils {

    private final static String LOG_TAG = QRCodeUtils.class.getSimpleName();

    /**
     * Holds the outcome of parse. rawData is the lowercased input. At most one of externalIziLink,
     * externalLink or exhibitNumber is set, and museumUUID and hostName come only with an exhibit
     * number read from a link.
     */
    public static class QRCodeResult {

        public String rawData;
        public String exhibitNumber;
        public String museumUUID;
        public String externalLink;
        public String externalIziLink;
        public String hostName;

        public QRCodeResult() {
            this.exhibitNumber = null;
            this.museumUUID = null;
            this.externalLink = null;
            this.rawData = null;
            this.externalIziLink = null;
        }
    }

    /**
     * @param acceptExhibitNumber whether a plain exhibit number (digits and dots) is accepted as input
     */
    public static QRCodeResult parse(String url, boolean acceptExhibitNumber) {
        Log.v(LOG_TAG, "parse() called: url=[%s]", url);

        // Lowercasing with a fixed locale keeps matching independent of the device language.
        // rawData receives the lowercased form, not the string as given.
        if (url != null) {
            url = url.toLowerCase(Locale.US);
        }
        final QRCodeResult result = new QRCodeResult();
        result.rawData = url;
        if (url != null) {
            // Groups: 1 - scheme, 2 - host, 3 - host prefix, 4 - museum UUID, 5 - exhibit number
            if (url.matches("^(http|https)://((izi|dev.izi|stage.izi)\\.travel)/mtgsite/([\\w\\d\\-]+)\\.mtg")) {
                // matches() has already checked the whole string, so find() is run again only to
                // read the groups. The result always uses https with the host from group 2, and
                // the museum segment abc-1 becomes /browse/abc-1.
                final Pattern iziPattern = Pattern.compile("^(http|https)://((izi|dev.izi|stage.izi)\\.travel)/mtgsite/([\\w\\d\\-]+)\\.mtg");
                final Matcher iziMatcher = iziPattern.matcher(url);
                if (iziMatcher.find()) {
                    String host = iziMatcher.group(2);
                    String museum = iziMatcher.group(4);
                    result.externalIziLink = String.format("https://%s/browse/%s", host, museum);
                }
            } else if (url.matches("^(http|https)://((izi|dev.izi|stage.izi)\\.travel)/mtgsite/([\\w\\d\\-]+)/number/([\\w\\d\\.]+)\\.mtg")) {
                // The UUID group cannot contain '/', so a numbered link never satisfies the first
                // pattern and is handled here instead. Example: .../mtgsite/abc-1/number/12.3.mtg
                // gives museumUUID abc-1 and exhibitNumber 12.3. hostName is set only in this
                // branch.
                final Pattern iziPattern = Pattern.compile("^(http|https)://((izi|dev.izi|stage.izi)\\.travel)/mtgsite/([\\w\\d\\-]+)/number/([\\w\\d\\.]+)\\.mtg");
                final Matcher iziMatcher = iziPattern.matcher(url);
                if (iziMatcher.find()) {
                    result.hostName = iziMatcher.group(2);
                    result.museumUUID = iziMatcher.group(4);
                    result.exhibitNumber = iziMatcher.group(5);
                }
            } else if (acceptExhibitNumber && url.matches("^([\\d\\.]+)$")) {
                final Pattern pattern = Pattern.compile("^([\\d\\.]+)$");
                final Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    result.exhibitNumber = matcher.group(1);
                }
            } else if (url.matches("^(http|https)://((izi|dev.izi|stage.izi)\\.travel)(/[a-z]{2})?/browse/([\\w\\d\\-]+).*")) {
                result.externalIziLink = url;
            } else {
                try {
                    // Strings without a dot are not treated as links, so every link field stays
                    // null. guessUrl completes a user-typed address into a URL. The URI round-trip
                    // rejects strings that are not valid URIs, and those are only logged.
                    if (url.contains(".")) {
                        result.externalLink = (new URI(URLUtil.guessUrl(url))).toString();
                    }
                } catch (URISyntaxException e) {
                    Log.v(LOG_TAG, "Could not guess url for " + url);
                }
            }
        }
        return result;
    }

}
