/*
 * Draws the image clipped to a circle and, when a border width is set, a ring around it filled
 * with a diagonal gradient. The two setters store the border values and call invalidate, so onDraw
 * picks them up on the next frame.
 */
package cn.zenrorel.lib.call;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像，外圈为渐变色边框
 */
public class AvatarView extends ImageView {

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();
    private int mBorderWidth = 0;
    private int mBorderStartColor;
    private int mBorderEndColor;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderWidth(int borderWidth) {
        mBorderWidth = borderWidth;
        invalidate();
    }

    public void setBorderColor(int startColor, int endColor) {
        mBorderStartColor = startColor;
        mBorderEndColor = endColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The circle fits the shorter side. A 100×60 view gets radius 30, centred at (50, 30).
        float radius = Math.min(cx, cy);
        // 图片裁成边框内的圆
        mClipPath.reset();
        // The clip lies inside the border. With border 4 and radius 30, the image fills a radius
        // of 26.
        mClipPath.addCircle(cx, cy, radius - mBorderWidth, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (mBorderWidth > 0) {
            mBorderPaint.setStrokeWidth(mBorderWidth);
            // The gradient runs from the top-left corner to the bottom-right one. It is rebuilt on
            // every draw, so changes to size and colour take effect.
            mBorderPaint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(),
                    mBorderStartColor, mBorderEndColor, Shader.TileMode.CLAMP));
            // A stroke is centred on its path, so radius 28 with width 4 covers 26 to 30. The ring
            // meets the image's edge and the view's edge without a gap.
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }
}
