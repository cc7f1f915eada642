/*
 * A drawing view for signatures. A touch press starts a new sub-path at the finger, and each move
 * adds a straight segment to the same Path, which is drawn on screen at every redraw. The strokes
 * reach the white backing bitmap only when updateCanvas is called, so callers must call it before
 * reading mBitmap. clearCanvas wipes both the path and the bitmap.
 */
package com.talvaza.mvtracker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/*
    Vista de firma: el dedo dibuja trazos; mBitmap guarda la firma
*/
public class CanvasView extends View {
    /**
     * Recreated blank and white on every size change, so anything copied into it before a resize
     * is lost.
     */
    public Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath = new Path();
    private Paint mPaint = new Paint();

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(4f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Other actions, such as ACTION_UP, add nothing. Returning true keeps the later events of
        // the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPath.moveTo(x, y);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mPath.lineTo(x, y);
        }
        invalidate();
        return true;
    }

    // Borra la firma
    public void clearCanvas() {
        // Resetting the path removes the on-screen strokes. Repainting white clears strokes
        // already copied into the bitmap.
        mPath.reset();
        if (mCanvas != null) {
            mCanvas.drawColor(Color.WHITE);
        }
        invalidate();
    }

    // Deja los trazos actuales en mBitmap
    public void updateCanvas() {
        // onSizeChanged must have run first so that mCanvas exists. The path is not reset here, so
        // it stays on screen after the copy.
        mCanvas.drawPath(mPath, mPaint);
    }
}
