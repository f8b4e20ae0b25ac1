/*
 * Builds the map pins for a tour's child objects and redraws a child's pin when the playback
 * binder reports a new state for it. The constructor decodes three unselected/selected bitmap
 * pairs and sizes four text paints so that two- and three-digit numbers fit inside the pin art.
 * getMarkerOptions picks the art for each object: the playing pin takes precedence, then the
 * numbered active pin or the visited pin, depending on the binder's child state. The listener
 * registered in the constructor is removed in onDestroy.
 */
package travel.opas.client.ui.tour.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;

import com.google.gson.JsonElement;

import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.playback.IPlaybackGroupBinder;
import travel.opas.client.playback.tour.ITourPlaybackBinder;
import travel.opas.client.ui.base.map.PinOptions;
import travel.opas.client.ui.outdoor.AOutdoorMapAdapter;

public class OutdoorTourMapAdapter extends AOutdoorMapAdapter<ITourPlaybackBinder> implements ITourPlaybackBinder.IChildChangeListener {
    /**
     * In each pair, first is the unselected bitmap and second the selected one; getMarkerOptions
     * and the icon helpers choose between them by selection.
     */
    private final Pair<Bitmap, Bitmap> mDefaultPins;
    private final Pair<Bitmap, Bitmap> mVisitedPins;
    private final Pair<Bitmap, Bitmap> mNowPlayingBitmaps;
    /**
     * Anchor fractions of the pin bitmap, x then y: normal pins are centred, and selected pins are
     * anchored near their bottom edge.
     */
    private final float[] mAnchorInfoNormal = new float[]{0.5f, 0.5f};
    private final float[] mAnchorInfoSelected = new float[]{0.5f, 0.95f};
    private final int mTextColorActive;

    /**
     * Font sizes are fixed once in the constructor, but getMarkerBitmapWithIndex sets the colour
     * on each draw, so these paints are shared and changed in place.
     */
    private TextPaint mTextPaintTwoDigits;
    private TextPaint mTextPaintThreeDigits;
    private TextPaint mTextPaintTwoDigitsSelected;
    private TextPaint mTextPaintThreeDigitsSelected;

    public OutdoorTourMapAdapter(Context context, ITourPlaybackBinder playbackBinder) {
        super(playbackBinder, playbackBinder.getChildren());

        mDefaultPins = new Pair<>(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_selected));

        mVisitedPins = new Pair<>(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_visited),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_visited_selected));

        mNowPlayingBitmaps = new Pair<>(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_playing),
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_outdoor_map_pin_playing_selected));

        // The box the number must fit in is a fraction of the default pin; for example, a 100x120
        // pin gives dx 63 and dy 50.4, and "99" and "999" are the widest strings with two and
        // three digits.
        float dx = mDefaultPins.first.getWidth() * 0.63f;
        float dy = mDefaultPins.first.getHeight() * 0.42f;
        mTextPaintTwoDigits = createTextPaint(Integer.toString(99), dx, dy);
        mTextPaintThreeDigits = createTextPaint(Integer.toString(999), dx, dy);
        // The selected pin uses smaller fractions of its own bitmap, so its paints are sized
        // separately.
        dx = mDefaultPins.second.getWidth() * 0.52f;
        dy = mDefaultPins.second.getHeight() * 0.36f;
        mTextPaintTwoDigitsSelected = createTextPaint(Integer.toString(99), dx, dy);
        mTextPaintThreeDigitsSelected = createTextPaint(Integer.toString(999), dx, dy);

        mTextColorActive = context.getResources().getColor(R.color.bright_blue);

        playbackBinder.registerChildChangeListener(this);
    }

    @Override
    public ILocation getSelectedItemLocation() {
        int selectedItem = getSelectedItem();
        // A negative index means nothing is selected, so no location is returned.
        if(selectedItem >= 0) {
            JsonElement data = getItem(JsonElement.class, selectedItem);
            return Models.ensureModel(getModel(), Model1_2.class).getLocation(data);
        } else {
            return null;
        }
    }

    @Override
    public PinOptions getMarkerOptions(int position) {
        Bitmap icon = null;
        float[] anchor = null;

        JsonElement data = getItem(JsonElement.class, position);

        IMTGObject obj = Models.ensureModel(getModel(), Model1_2.class).getMTGObject(data);
        ILocation location = obj.getLocation();
        boolean selected = position == getSelectedItem();

        // Objects for which isTA is false keep a null icon and end up as an empty pin at their
        // location.
        if (obj.isTA()) {
            boolean isPlaying = mPlaybackBinder.isChildPlaying(obj.getUuid());

            if (isPlaying) {
                Pair<Bitmap, Bitmap> pins = mNowPlayingBitmaps;
                icon = selected ? pins.second : pins.first;
            } else {
                switch (mPlaybackBinder.getChildObjectState(obj.getUuid())) {
                    case ACTIVE:
                        icon = getActiveTaIcon(mDefaultPins, obj, selected);
                        break;
                    case COMPLETE:
                        icon = getCompletedTaIcon(mVisitedPins, obj, selected);
                        break;
                    // Any other child state leaves the icon null, so the object gets an empty pin.
                    default:
                        break;
                }
            }

            anchor = selected ? mAnchorInfoSelected : mAnchorInfoNormal;
        }

        // Because icon is only set inside the isTA branch, which also sets anchor, anchor is never
        // null here.
        if(icon != null && location != null) {
            PinOptions result = new PinOptions(icon, location.getLatitude(), location.getLongitude());
            result.setAnchor(anchor[0], anchor[1]);
            return result;
        } else {
            // When there is no location, the empty pin is placed at 0,0.
            return location != null ? PinOptions.getEmpty(location.getLatitude(), location.getLongitude()) : PinOptions.getEmpty(0, 0);
        }
    }

    @Override
    public void onDestroy() {
        mPlaybackBinder.unregisterChildChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onChildNewState(ITourPlaybackBinder group, String childObjectUuid, IPlaybackGroupBinder.ChildObjectState state) {
        notifyItemChangedByUuid(childObjectUuid);
    }

    private Bitmap getActiveTaIcon(Pair<Bitmap, Bitmap> pins, IMTGObject obj, boolean selected) {
        // A hidden object in the ACTIVE state gets no icon, and so gets only an empty pin.
        if (obj.isHidden()) {
            return null;
        }

        Bitmap result;

        int number = getNumber(obj);

        result = selected ? pins.second : pins.first;
        // These are the text centre offsets inside the pin; they differ from the fitting box used
        // to size the paints.
        float dx = result.getWidth() * (selected ? 0.485f : 0.5f);
        float dy = result.getHeight() * (selected ? 0.4f : 0.485f);

        // getNumber returns -1 when the number is missing or not an integer, and any value of 0 or
        // less leaves the plain pin. Above 99 the three-digit paint is used, so 100 is drawn with
        // a three-digit paint and 42 with a two-digit one.
        if (number > 0) {
            if (number > 99) {
                result = getMarkerBitmapWithIndex(result, number,
                        selected ? mTextPaintThreeDigitsSelected : mTextPaintThreeDigits,
                        mTextColorActive, dx, dy);
            } else {
                result = getMarkerBitmapWithIndex(result, number,
                        selected ? mTextPaintTwoDigitsSelected : mTextPaintTwoDigits,
                        mTextColorActive, dx, dy);
            }
        }

        return result;
    }

    private Bitmap getCompletedTaIcon(Pair<Bitmap, Bitmap> pins, IMTGObject obj, boolean selected) {
        Bitmap result = null;

        // Hidden items are shown only once they have been visited.
        if (!obj.isHidden() || mPlaybackBinder.hasVisited(obj.getUuid())) {
            result = selected ? pins.second : pins.first;
        }

        return result;
    }

    /**
     * The location number is parsed as a decimal integer; a null location gives -1, and a null or
     * non-numeric string throws NumberFormatException, which is also mapped to -1.
     */
    private int getNumber(IMTGObject obj) {
        try {
            ILocation location = obj.getLocation();
            return location != null ? Integer.valueOf(location.getNumber()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private Bitmap getMarkerBitmapWithIndex(Bitmap mapMarker, int number, TextPaint textPaint, int textColor, float dx, float dy) {
        int bitmapHeight = mapMarker.getHeight();
        // The number is drawn onto a new bitmap of the same size and config, so the shared decoded
        // pin stays unchanged for other markers.
        Bitmap mutableBitmap = Bitmap.createBitmap(mapMarker.getWidth(), bitmapHeight, mapMarker.getConfig());

        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(mapMarker, 0, 0, null);

        String textToDraw = Integer.toString(number);
        Rect bounds = new Rect();
        textPaint.getTextBounds(textToDraw, 0, textToDraw.length(), bounds);
        textPaint.setColor(textColor);

        // The paint is centre-aligned, so dx is the text's centre x. drawText takes the baseline
        // as y, so adding half the text height puts the glyphs roughly centred on dy; with integer
        // division, a height of 15 adds 7.
        dy += bounds.height() / 2;

        canvas.drawText(Integer.toString(number), dx, dy, textPaint);
        return mutableBitmap;
    }

    private TextPaint createTextPaint(String text, float dx, float dy) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.SANS_SERIF);

        // Grow the font until the text no longer fits, then step back one size.
        Rect bounds = new Rect();
        // Worked case: the first size tried is 16. If the text still fits at 20 but overflows at
        // 21, the loop exits at 21 and steps back to 20. If 16 already overflows, the result is
        // 15, which is not itself measured.
        int fontSize = 15;
        do {
            textPaint.setTextSize(++fontSize);
            textPaint.getTextBounds(text, 0, text.length(), bounds);
        } while(bounds.width() <= dx && bounds.height() <= dy);
        fontSize -= 1;
        textPaint.setTextSize(fontSize);
        return textPaint;
    }
}
