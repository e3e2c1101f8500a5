/*
 * Button that paints a filled white triangle pointing down, sized from its own bounds.
 */
package lksd.BART;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.appcompat.widget.AppCompatButton;

public class CustomSpinnerTriangleButton extends AppCompatButton {
    Path path = new Path();
    Paint paint;
    Context ctx;
    public CustomSpinnerTriangleButton(Context context) {
        super(context);
        ctx = context;
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The geometry scales with height. For h 50 and w 60: size 10, a top edge at y 25 from x
        // 16 to 44, and the apex at (30, 35).
        int size = h / 5;
        canvas.drawColor(Color.TRANSPARENT);
        double dsize = size;
        int d1 = (int) (2.5*dsize); // y
        int d2 = (int) (3.5*dsize); // y
        int d3 = (w-size)/3; // x
        path.reset();
        path.moveTo(d3, d1);
        path.lineTo(w - d3, d1);
        path.lineTo(w / 2, d2);
        path.lineTo(d3, d1);
        path.close();
        canvas.drawPath(path, paint);
    }
}
