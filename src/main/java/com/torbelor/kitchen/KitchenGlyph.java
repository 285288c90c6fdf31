/*
 * Draws one rounded check-mark stroke, defined once on a 24 by 24 grid and stretched to the view's
 * laid-out size, and hidden from accessibility services.
 */
package com.torbelor.kitchen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class KitchenGlyph extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    KitchenGlyph(Context context, int color) {
        super(context);
        paint.setColor(color);
        paint.setStrokeWidth(1.9f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        path.moveTo(5f, 12f);
        path.lineTo(10f, 17f);
        path.lineTo(19f, 7f);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Maps the 24-unit grid onto the view, so a 48x48 view scales by 2 and the point (19,7)
        // lands at (38,14), with the stroke widening too.
        canvas.scale(getWidth() / 24f, getHeight() / 24f);
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
