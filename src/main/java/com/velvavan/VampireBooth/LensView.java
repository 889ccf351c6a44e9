/*
 * An ImageView that clips its drawing before ImageView paints the image: to a centred circle when
 * the view is nearly square, or to a rounded rectangle otherwise. The path and rect are reused on
 * every draw.
 */
package com.velvavan.VampireBooth;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LensView extends ImageView {

    final Path           path   = new Path();
    RectF                rect   = new RectF();

    public LensView(Context context) {
        super(context);
    }

    public LensView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	float width=getWidth();
    	float height=getHeight();
    	float halfWidth=width*0.5f;
    	float halfHeight=height*0.5f;
    	// Circle radius is 90% of half the width; a 200-wide view gives 90.
    	float radius=width*0.5f*0.9f;
    	
    	// 縦横比が大きく異なる時は角丸矩形、ほぼ正方形の時は円で切り抜く
    	boolean roundrect=false;
    	// Over 10% difference counts as non-square; for 200 by 150, 200 > 165, so the rounded
    	// rectangle is used.
    	if(width>height*1.1f || width*1.1f <height ){
    		roundrect=true;
    	}


        path.reset();
        if(!roundrect){
        	path.addCircle(halfWidth, halfHeight, radius, Path.Direction.CW);
        }else{
        	rect.set(width*0.02f,0,width*0.98f,height*0.9f);
        	path.addRoundRect(rect, halfHeight,halfHeight,Path.Direction.CW);
        }
        canvas.clipPath(path);

        super.onDraw(canvas);
    }

}
