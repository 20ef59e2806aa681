/*
 * Draws one placeable item of a room plan (table, transat or bar type) as an Android view,
 * positioned in a MyAbsoluteLayout. Position and size are stored in unscaled units and multiplied
 * by DragView.SCALE for layout and drawing; init computes the scaled size, builds the rotated
 * background bitmap and the paints, and sets the layout params. Items with nTable above 0 are
 * numbered: onDraw adds a number badge, a people badge, up to three bookings and a selection
 * border, while items with nTable 0 show only their bitmap. getJSON writes out the same values the
 * constructor takes.
 */
package room.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import com.evvador.R;
import com.evvador.datas.bookings.Booking;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import room.DragView;
import room.DrawableContainer;
import room.MyAbsoluteLayout;

public class FormView extends View
{

    protected Bitmap background;

    protected Rect bounds;

    protected Paint nLocationPaint;

    protected Paint nLocationBackgroundPaint;

    protected Paint nPeoplePaint;

    protected Paint nPeopleBackgroundPaint;

    protected Paint nBookingPaint;

    protected Paint bookingListPaint;

    protected Paint bookingBorderPaint;

    protected Paint selectedBorderPaint;

    /**
     * Guest count shown in the small badge beside the table number; 0 hides that badge.
     */
    public int nPeople;

    /**
     * Either 0 or 90 once rotate has run; at 90 the bitmap is rotated and realWidth and realHeight
     * swap.
     */
    protected int angle;

    /**
     * Resource name of the background image, looked up by identifier or through DrawableContainer.
     */
    protected String drawable;

    /**
     * Table number; 0 marks an unnumbered item, which gets no badges, bookings or selection.
     */
    protected int nTable;

    /**
     * x and y are unscaled; getLeftPosition and getTopPosition multiply them by DragView.SCALE for
     * layout.
     */
    protected int x;

    protected int y;

    protected int width;

    protected int height;

    protected long id;

    protected Matrix matrix;

    /**
     * On-screen size after scaling and rotation, set by init() and used for the layout params and
     * for drawing.
     */
    int realWidth;

    int realHeight;

    public static final String TAG = "FormView";

    /**
     * Runs when the view gets a size while its previous size was 0x0 (see onSizeChanged).
     */
    protected Runnable sizeChangedRunnbale;

    public static final String TYPE_TABLE = "TYPE_TABLE";
    public static final String TYPE_TRANSAT = "TYPE_TRANSAT";
    public static final String TYPE_BAR = "TYPE_BAR";

    protected String type;

    protected boolean selected = false;

    /**
     * Bookings listed on the table; null until initBooking runs, and a non-empty list replaces the
     * background bitmap in onDraw.
     */
    protected ArrayList<Booking> bookings;

    protected boolean isToday = true;

    public static final int UNIT = 150;

    public static final String PLACMENT_FREE = "#333333";

    public static final String PLACMENT_OCCUPY = "#2ecc71";

    /**
     * Hex colour string for both badges, parsed with Color.parseColor in onDraw; starts as
     * PLACMENT_FREE.
     */
    public String color;

    /**
     * Duplicates this item 20 units down and right, with id 0 and, for a numbered table, the next
     * number: nTable 4 gives a copy numbered 5, while nTable 0 stays 0. People count, bookings and
     * selection start fresh in the copy.
     */
    public FormView copy()
    {
        int tableNumber = 0;
        if (nTable > 0)
        {
            tableNumber = nTable + 1;
        }
        return new FormView(0, getContext(), drawable, tableNumber, type, width, height, x + 20, y + 20, angle);
    }

    public void setnTable(int nTable)
    {
        this.nTable = nTable;
    }

    /**
     * Computes the scaled size, swapping sides at 90 degrees: width 300 and height 150 give
     * realWidth 150*SCALE and realHeight 300*SCALE. This has to come before init(true), which uses
     * realWidth and realHeight for the layout params.
     */
    public void init()
    {
        realWidth = (int) (width * DragView.SCALE);
        realHeight = (int) (height * DragView.SCALE);
        if (angle == 90)
        {
            realWidth = (int) (height * DragView.SCALE);
            realHeight = (int) (width * DragView.SCALE);
        }
        init(true);
    }

    /**
     * Toggles between 0 and 90 degrees (any other angle becomes 90), then rebuilds the bitmap and
     * layout and redraws.
     */
    public void rotate()
    {
        angle = (angle == 90) ? 0 : 90;
        init();
        invalidate();
    }

    /**
     * With background true, rebuilds the rotation matrix, the bitmap, the layout params and, for
     * numbered tables, the text and border paints; in either case it recreates the fill and border
     * paints used for the badges and the booking list.
     */
    public void init(boolean background)
    {
        if (background)
        {
            matrix = new Matrix();
            matrix.postRotate(angle);

            if (nTable == 0)
            {
                // Unnumbered items load the image by resource name, scale it and rotate it; if
                // loading fails, the exception is ignored and the layout params are still set.
                try
                {
                    this.background = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(drawable, null, getContext().getPackageName()));
                    this.background = Bitmap.createScaledBitmap(this.background, (int) (width * DragView.SCALE), (int) (height * DragView.SCALE), true);
                    this.background = Bitmap.createBitmap(this.background, 0, 0, this.background.getWidth(), this.background.getHeight(), matrix, true);
                } catch (Exception ignore)
                {
                }
                setLayoutParams(new MyAbsoluteLayout.LayoutParams(realWidth, realHeight, getLeftPosition(), getTopPosition()));
            } else
            {
                // Numbered tables take their bitmap from DrawableContainer, passing whether the
                // item is rotated, and apply the matrix only at 90 degrees.
                Bitmap source = DrawableContainer.getInstance(getContext().getApplicationContext()).getBitmap(drawable, (angle == 90));
                this.background = Bitmap.createScaledBitmap(source, (int) (width * DragView.SCALE), (int) (height * DragView.SCALE), true);
                if (angle == 90)
                {
                    this.background = Bitmap.createBitmap(this.background, 0, 0, this.background.getWidth(), this.background.getHeight(), matrix, true);
                }


                setLayoutParams(new MyAbsoluteLayout.LayoutParams(realWidth, realHeight, getLeftPosition(), getTopPosition()));


                // Text paints are centred, so the x given to drawText is the badge centre; they
                // are built only for numbered tables, which are the only ones onDraw uses them
                // for.
                nLocationPaint = new Paint();
                nLocationPaint.setColor(Color.WHITE);
                nLocationPaint.setTextSize(25f);
                nLocationPaint.setAntiAlias(true);
                nLocationPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                nLocationPaint.setTextAlign(Paint.Align.CENTER);
                bounds = new Rect();
                nLocationPaint.getTextBounds(String.valueOf(nTable), 0, String.valueOf(nTable).length(), bounds);


                nPeoplePaint = new Paint();
                nPeoplePaint.setColor(Color.WHITE);
                nPeoplePaint.setTextSize(15f);
                nPeoplePaint.setAntiAlias(true);
                nPeoplePaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                nPeoplePaint.setTextAlign(Paint.Align.CENTER);
                bounds = new Rect();
                nPeoplePaint.getTextBounds(String.valueOf(nTable), 0, String.valueOf(nTable).length(), bounds);

                nBookingPaint = new Paint();
                nBookingPaint.setColor(Color.BLACK);
                nBookingPaint.setTextSize(17f);
                nBookingPaint.setAntiAlias(true);
                nBookingPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                bounds = new Rect();
                nBookingPaint.getTextBounds(String.valueOf(nTable), 0, String.valueOf(nTable).length(), bounds);


                selectedBorderPaint = new Paint();
                selectedBorderPaint.setColor(getResources().getColor(R.color.green));
                selectedBorderPaint.setStyle(Paint.Style.STROKE);
                selectedBorderPaint.setStrokeWidth(6f);

            }
        }

        // The colours of these badge fills are set on each onDraw, from the colour string or
        // black.
        nLocationBackgroundPaint = new Paint();
        nLocationBackgroundPaint.setStyle(Paint.Style.FILL);

        nPeopleBackgroundPaint = new Paint();
        nPeopleBackgroundPaint.setStyle(Paint.Style.FILL);

        bookingListPaint = new Paint();
        bookingListPaint.setStyle(Paint.Style.FILL);
        bookingListPaint.setColor(getResources().getColor(R.color.light_grey));

        bookingBorderPaint = new Paint();
        bookingBorderPaint.setStyle(Paint.Style.STROKE);
        bookingBorderPaint.setColor(getResources().getColor(R.color.light_black));
        bookingBorderPaint.setStrokeWidth(4f);

    }

    public void setLeftPosition(int pos)
    {
        x = pos;
    }

    public void setTopPosition(int pos)
    {
        y = pos;
    }

    /**
     * Converts the stored unscaled x to pixels for layout; setLeftPosition takes unscaled units.
     */
    public int getLeftPosition()
    {
        return (int) (x * DragView.SCALE);
    }

    public int getTopPosition()
    {
        return (int) (y * DragView.SCALE);
    }


    /**
     * Stores the unscaled geometry, starts with no people and the free colour, then runs init() to
     * build the bitmap, paints and layout params.
     */
    public FormView(long id, Context context, String drawable, int nTable, String type, int width, int height, int x, int y, int angle)
    {
        super(context);
        this.nTable = nTable;
        this.x = x;
        this.y = y;
        this.nPeople = 0;
        this.type = type;
        this.color = PLACMENT_FREE;
        this.angle = angle;
        this.id = id;
        this.width = width;
        this.height = height;
        this.drawable = drawable;

        init();
    }

    public String getType()
    {
        return type;
    }

    /**
     * Reads the sale method id stored under ROOM_PLAN_TYPE_SM_ followed by the type, or 0 when
     * nothing is stored.
     */
    public long getIdSaleMethod()
    {
        String key = LocalPreferenceConstant.ROOM_PLAN_TYPE_SM_ + type;
        return LocalPreferenceManager.getInstance(getContext()).getLong(key, 0);
    }

    /**
     * Does not call init, so no bitmap, paints or layout params exist after this constructor
     * alone.
     */
    protected FormView(Context context)
    {
        super(context);
        nTable = 0;
        selected = false;
        isToday = true;
        angle = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // A previous size of 0x0 means the view is being laid out for the first time, so the
        // runnable does not run again on later resizes.
        if (oldw == 0 && oldh == 0)
        {
            if (sizeChangedRunnbale != null)
            {
                sizeChangedRunnbale.run();
            }
        }
    }

    /**
     * Only numbered tables get a fresh empty list; addBooking needs this call first, since
     * bookings starts as null.
     */
    public void initBooking(boolean today)
    {
        if (nTable > 0)
        {
            isToday = today;
            bookings = new ArrayList<>();
        }

    }

    public void addBooking(Booking booking)
    {
        if (nTable > 0)
        {
            bookings.add(booking);
        }

    }

    /**
     * Back to null, so onDraw shows the background bitmap again and shows the people badge
     * regardless of isToday.
     */
    public void resetBookings()
    {
        bookings = null;
    }

    @Override
    public void setSelected(boolean isSelected)
    {
        // Selection is ignored on unnumbered items, so they never draw a border.
        if (nTable > 0)
        {
            selected = isSelected;
        }
    }

    public void setPeople(int n)
    {
        nPeople = n;
    }

    public void setColor(String color)
    {
        this.color = color;
    }

    public int getnTable()
    {
        return nTable;
    }

    public long getCloudId()
    {
        return id;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The background is hidden while a booking list is shown.
        if (background != null && (bookings == null || bookings.isEmpty()))
        {
            canvas.drawBitmap(background, 0, 0, null);
        }
        if (nTable > 0)
        {
            int centerCircleY = 0;
            boolean peopleCircle = false;
            // The people badge shows only when there are guests and either no booking list is set
            // up or the list is for today.
            if ((bookings == null || isToday) && nPeople > 0)
            {
                peopleCircle = true;
            }

            // With bookings, the number badge (radius 25) moves to the top at y 25 to leave room
            // for the list; otherwise it sits at mid-height.
            if (bookings != null && !bookings.isEmpty())
            {
                centerCircleY = 25;
            } else
            {
                centerCircleY = realHeight / 2;
            }

            // Bookings for another day paint both badges black instead of the status colour.
            if (bookings != null && !isToday)
            {
                nLocationBackgroundPaint.setColor(getResources().getColor(com.lornerex.R.color.black));
                nPeopleBackgroundPaint.setColor(getResources().getColor(com.lornerex.R.color.black));
            } else
            {
                nLocationBackgroundPaint.setColor(Color.parseColor(color));
                nPeopleBackgroundPaint.setColor(Color.parseColor(color));
            }
            canvas.drawCircle(realWidth / 2, centerCircleY, 25, nLocationBackgroundPaint);
            // The +10 and +5 offsets move the text baseline down so the digits sit inside their
            // circles.
            canvas.drawText(String.valueOf(nTable), realWidth / 2, centerCircleY + 10, nLocationPaint);
            if (peopleCircle)
            {
                // The people badge, radius 12, is centred 25 px to the right of the number badge's
                // centre.
                canvas.drawCircle(realWidth / 2 + 25, centerCircleY, 12, nPeopleBackgroundPaint);
                canvas.drawText(String.valueOf(nPeople), realWidth / 2 + 25, centerCircleY + 5, nPeoplePaint);
            }

            if (bookings != null && !bookings.isEmpty())
            {

                int y = 60;
                // The list box spans y 40 to 110 with 10 px side margins; rows start at baseline
                // 60 and step by 20, so the three rows sit at 60, 80 and 100.
                canvas.drawRect(10, 40, realWidth - 10, 110, bookingListPaint);
                canvas.drawRect(10, 40, realWidth - 10, 110, bookingBorderPaint);
                // Only the first three bookings are listed
                int nbrBookings = 3;
                for (Booking booking : bookings)
                {
                    if (nbrBookings == 0)
                    {
                        break;
                    }

                    canvas.drawText(booking.getHourExecutionText() + " (" + booking.getN_people() + ")", 20, y, nBookingPaint);
                    y += 20;
                    nbrBookings--;

                }
            }

            if (selected)
            {
                canvas.drawRect(0, 0, realWidth, realHeight, selectedBorderPaint);
            }
        }

    }

    public View getView()
    {
        return this;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    /**
     * Writes the unscaled position and size, not pixels, along with id, angle, table number and
     * drawable; the fixed form key names the class.
     */
    public JSONObject getJSON() throws JSONException
    {
        JSONObject params = new JSONObject();
        params.put("form", "FormView");
        params.put("left", x);
        params.put("top", y);
        params.put("type", type);
        params.put("width", width);
        params.put("height", height);
        params.put("id", id);
        params.put("angle", angle);
        params.put("n_table", nTable);
        params.put("drawable", drawable);
        return params;
    }


}
