/*
 * A ViewGroup that shows its single child turned by the angle held in that child's
 * RotateLayoutParams. setAngle only writes the angle into those params and requests layout;
 * onMeasure copies it into the layout and swaps the width and height specs for quarter turns, and
 * onLayout builds the rotation matrix and the child's rotated bounds. dispatchDraw turns the
 * canvas by the negative angle around the centre, while dispatchTouchEvent maps touch points
 * through the matrix so that they land on the child's own coordinates.
 */
package com.belritia.isokratis;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.belritia.isokratisgold.R;

public class RotateLayout extends ViewGroup {
    
    /**
     * Carries the child's rotation angle in degrees; the layout reads it in onMeasure, and 0 is
     * the default.
     */
    static public class RotateLayoutParams extends ViewGroup.LayoutParams {
        
        public RotateLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public RotateLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Reads layout_angle from XML with 0 as default, and recycles the TypedArray
            // afterwards.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RotateLayout);
            angle = ta.getInt(R.styleable.RotateLayout_layout_angle, 0);
            ta.recycle();
        }
        
        public int angle;
    }
    
    
    /**
     * Rotation by angle around the layout centre, rebuilt in onLayout; maps screen touch points
     * into child coordinates.
     */
    final private Matrix matrix = new Matrix();
    
    /**
     * Child frame in this layout's coordinates after rotation; may extend past the layout's own
     * edges.
     */
    final private Rect bounds = new Rect();
    
    final private RectF srcRect = new RectF();

    final private RectF dstRect = new RectF();
    
    /**
     * Reused buffers for mapping one touch point, so no array is allocated per event.
     */
    final private float[] srcPoints = new float[] { 0f, 0f };
    
    final private float[] dstPoints = new float[] { 0f, 0f };
    
    private int angle;
    
    /**
     * Set when onMeasure sees a new angle, forcing onLayout to rebuild the matrix and bounds.
     */
    private boolean needsLayout = true;


    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // start drawing
        setWillNotDraw(false);
    }
    

    /**
     * Only RotateLayoutParams are accepted, so any other params are converted first. The casts in
     * onMeasure, getViewLayoutParams and setAngle depend on this.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        return lp instanceof RotateLayoutParams;
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // The canvas turns by -angle while the matrix turns by +angle, so a point drawn at a child
        // position appears where the matrix sends the screen point back to it.
        canvas.rotate(-angle, getWidth() / 2.0f, getHeight() / 2.0f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        srcPoints[0] = ev.getX();
        srcPoints[1] = ev.getY();
        matrix.mapPoints(dstPoints, srcPoints);
        // The event is moved into rotated coordinates only for the children and restored
        // afterwards, so callers see the original location.
        ev.setLocation(dstPoints[0], dstPoints[1]);
        final boolean handled = super.dispatchTouchEvent(ev);
        ev.setLocation(srcPoints[0], srcPoints[1]);
        return handled;
    }

    
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new RotateLayoutParams(getContext(), attrs);
    }

    
    public int getAngle() {
        return angle;
    }


    public RotateLayoutParams getViewLayoutParams() {
        // Requires a child; the cast holds because checkLayoutParams converts other params to
        // RotateLayoutParams.
        return (RotateLayoutParams) getView().getLayoutParams();
    }

    
    public View getView() {
        // Only the first child is measured, laid out and rotated; null when there are no children.
        return getChildAt(0);
    }

    
    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // The child's dirty rectangle is in unrotated coordinates, so the whole layout is redrawn
        // to cover where it appears on screen.
        invalidate();
        return super.invalidateChildInParent(location, dirty);
    }

    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Bounds are recomputed only when the angle or the layout's frame has changed. Example:
        // 1080x1920 at 90 degrees gives bounds (-420, 420, 1500, 1500).
        if (needsLayout || changed) {

            srcRect.set(0, 0, right - left, bottom - top);
            matrix.setRotate(angle, srcRect.centerX(), srcRect.centerY());
            matrix.mapRect(dstRect, srcRect);
            dstRect.round(bounds);
            
            needsLayout = false;
        }
        
        final View view = getView();
        if (view != null) {
            view.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        final View view = getView();
        
        if (view != null) {
            
            final RotateLayoutParams lp = (RotateLayoutParams) view.getLayoutParams();
            // The angle takes effect here, so a change made by setAngle applies only on the next
            // measure pass.
            if (angle != lp.angle) {
                angle = lp.angle;
                needsLayout = true;
            }
            
            // Quarter turns swap the specs; 270 gives 270 % 180 = 90 and -90 gives -90, whose
            // absolute value is also 90.
            if (Math.abs(angle % 180) == 90) {
                // view is being rotated
                measureChild(view, heightSpec, widthSpec);
                setMeasuredDimension(
                    resolveSize(view.getMeasuredHeight(), widthSpec),
                    resolveSize(view.getMeasuredWidth(), heightSpec));
            }
            else {
                measureChild(view, widthSpec, heightSpec);
                setMeasuredDimension(
                    resolveSize(view.getMeasuredWidth(), widthSpec),
                    resolveSize(view.getMeasuredHeight(), heightSpec));
            }
            
        }
        else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    
    public void setAngle(int angle) {
        ((RotateLayoutParams) getView().getLayoutParams()).angle = angle;
        // forceLayout and requestLayout make the child, and so this layout, be measured again,
        // where onMeasure picks up the new angle.
        getView().forceLayout();
        getView().requestLayout();
        invalidate();
    }


	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams(
			android.view.ViewGroup.LayoutParams p) {
		// Params converted from another type get angle 0.
		return new RotateLayoutParams(p);
	}
}
