/*
 * Builds each place bitmap at most once and serves it from a map keyed by the name, with "_90"
 * appended for a rotated request. One process-wide instance shares that map, and getInstance and
 * getBitmap are synchronized, so concurrent callers never draw the same key twice.
 */
package room;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import java.util.HashMap;

/**
 * The art of the room plan's places, drawn once per name and kept. A name is a drawable of the
 * app; with rotated90 its variant "name_90" is taken when there is one. An unknown name gets a
 * plain rounded block, so a plan made on a newer version still shows.
 */
public class DrawableContainer {

    private static final int DEFAULT_SIZE = 150;

    private static DrawableContainer instance;

    private final Context context;
    /**
     * Keyed by the requested name, not by the drawable found: a "_90" request with no rotated art
     * caches the plain bitmap under "name_90", so later calls skip both lookups.
     */
    private final HashMap<String, Bitmap> bitmaps = new HashMap<>();

    private DrawableContainer(Context context) {
        this.context = context;
    }

    public static synchronized DrawableContainer getInstance(Context context) {
        if (instance == null)
            instance = new DrawableContainer(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    public synchronized Bitmap getBitmap(String name, boolean rotated90) {
        String key = rotated90 ? name + "_90" : name;
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            // Only a rotated request tries "name_90" first. An id of 0 means no such drawable, so
            // the plain name is tried next, and a second 0 gives the placeholder.
            int id = rotated90 ? getDrawableId(name + "_90") : 0;
            if (id == 0)
                id = getDrawableId(name);
            bitmap = id != 0 ? draw(id) : drawPlaceholder();
            bitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    private int getDrawableId(String name) {
        if (name == null || name.isEmpty())
            return 0;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private Bitmap draw(int id) {
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), id, null);
        if (drawable == null)
            return drawPlaceholder();
        // A drawable with no intrinsic size, such as a plain color, reports -1 and is drawn at 150
        // by 150 pixels.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_SIZE;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private Bitmap drawPlaceholder() {
        Bitmap bitmap = Bitmap.createBitmap(DEFAULT_SIZE, DEFAULT_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(141, 110, 99));
        canvas.drawRoundRect(new RectF(8, 8, DEFAULT_SIZE - 8, DEFAULT_SIZE - 8), 16, 16, paint);
        return bitmap;
    }
}
