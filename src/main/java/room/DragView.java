package room;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

import room.components.FormView;

/**
 * The plan of one room: its places (FormView) at their positions. Plan units are turned into
 * pixels with SCALE. A tap or a long press on a place goes to the listener; in edit mode a place
 * is moved by dragging it.
 */
public class DragView extends MyAbsoluteLayout {

    /** Pixels per plan unit, set by the screen before the places are built. */
    public static float SCALE = 1f;

    public interface OnFormListener {
        void onFormClick(FormView form);

        void onFormLongClick(FormView form);

        void onFormMoved(FormView form);
    }

    private final ArrayList<FormView> forms = new ArrayList<>();
    private OnFormListener listener;
    private boolean editMode = false;

    public DragView(Context context) {
        super(context);
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFormListener(OnFormListener listener) {
        this.listener = listener;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public ArrayList<FormView> getForms() {
        return forms;
    }

    public void clearForms() {
        forms.clear();
        removeAllViews();
    }

    public void removeForm(FormView form) {
        forms.remove(form);
        removeView(form);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void addForm(FormView form) {
        forms.add(form);
        addView(form);

        GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The scroll views around the plan must not take a drag of a place.
                if (editMode)
                    getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null)
                    listener.onFormClick(form);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null)
                    listener.onFormLongClick(form);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!editMode)
                    return false;
                LayoutParams params = (LayoutParams) form.getLayoutParams();
                params.x = Math.max(0, params.x - (int) distanceX);
                params.y = Math.max(0, params.y - (int) distanceY);
                form.setLayoutParams(params);
                return true;
            }
        });

        form.setOnTouchListener((v, event) -> {
            boolean handled = detector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (editMode) {
                    // The new position goes back to the place in plan units.
                    LayoutParams params = (LayoutParams) form.getLayoutParams();
                    form.setLeftPosition(Math.round(params.x / SCALE));
                    form.setTopPosition(Math.round(params.y / SCALE));
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (listener != null)
                        listener.onFormMoved(form);
                }
            }
            return handled || editMode;
        });
    }
}
