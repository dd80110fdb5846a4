/*
 * Turns touches on one added view into a drag, a pinch-scale or a long-press removal, and reports
 * the start and end of each gesture to PhotoEditor. Every event goes to the GestureDetector first,
 * then the action picks the mode. One finger translates the view. A second finger switches to
 * scaling when the view is scalable, and dropping back to one finger resumes the drag. Values
 * captured at a gesture's start are the baseline that each move is measured against.
 */
package ja.burhanrashid52.photoeditor;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Moves an added view with one finger and, where allowed, scales it with two. A long press
 * removes it from the editor.
 */
class MultiTouchListener implements View.OnTouchListener {

    private static final float MIN_SCALE = 0.2f;
    private static final float MAX_SCALE = 10f;

    private final PhotoEditor photoEditor;
    private final View view;
    private final ViewType viewType;
    private final boolean scalable;
    private final GestureDetector gestureDetector;

    private float startRawX;
    private float startRawY;
    private float startTranslationX;
    private float startTranslationY;
    private float startDistance;
    private float startScale;
    /**
     * scaling: two fingers are resizing the view; rebase: the drag baseline must be taken again at
     * the next move.
     */
    private boolean scaling;
    private boolean rebase;

    MultiTouchListener(PhotoEditor photoEditor, View view, ViewType viewType, boolean scalable) {
        this.photoEditor = photoEditor;
        this.view = view;
        this.viewType = viewType;
        this.scalable = scalable;
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // A long press that fires during a pinch does not delete the view.
                if (!scaling) {
                    MultiTouchListener.this.photoEditor.removeView(MultiTouchListener.this.view, MultiTouchListener.this.viewType);
                }
            }
        });
    }

    /**
     * Finger distance in the parent's pixels: the event's points are in the view's own (scaled)
     * coordinates.
     */
    private float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy) * view.getScaleX();
    }

    private void startDrag(MotionEvent event) {
        // Raw screen coordinates are used because the view's own coordinates shift with its
        // translation, which would feed the drag back into itself.
        startRawX = event.getRawX();
        startRawY = event.getRawY();
        startTranslationX = view.getTranslationX();
        startTranslationY = view.getTranslationY();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scaling = false;
                rebase = false;
                startDrag(event);
                photoEditor.viewChangeStarted(viewType);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the step to exactly two fingers starts a pinch; a third finger keeps the
                // current baseline.
                if (scalable && event.getPointerCount() == 2) {
                    scaling = true;
                    startDistance = distance(event);
                    startScale = view.getScaleX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (scaling) {
                    if (event.getPointerCount() >= 2 && startDistance > 0) {
                        // Scale follows the ratio of finger distances since the pinch began, then
                        // is clamped: start scale 1 with a distance of 100 growing to 250 gives
                        // 2.5, and growing to 1200 gives 12, held at 10.
                        float scale = startScale * distance(event) / startDistance;
                        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                    }
                } else {
                    if (rebase) {
                        rebase = false;
                        startDrag(event);
                    }
                    view.setTranslationX(startTranslationX + event.getRawX() - startRawX);
                    view.setTranslationY(startTranslationY + event.getRawY() - startRawY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left continues as a drag from where it is at its next move.
                if (scaling && event.getPointerCount() <= 2) {
                    // The count still includes the lifting finger, so 2 means one remains; the raw
                    // baseline may belong to another finger, and reusing it would make the view
                    // jump.
                    scaling = false;
                    rebase = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scaling = false;
                // Fires at every gesture end, cancel included, so PhotoEditor can record the final
                // place.
                photoEditor.viewChangeStopped(view, viewType);
                break;
            default:
                break;
        }
        return true;
    }
}
