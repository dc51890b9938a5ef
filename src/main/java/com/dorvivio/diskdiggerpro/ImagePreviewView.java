/*
 * Draws a shared preview bitmap from PreviewHandler.cache, centred in the view and scaled down to
 * fit with its aspect ratio kept. When that bitmap is missing, recycled or zero-sized, it draws a
 * bundled placeholder icon instead. Nothing is drawn in the layout editor or while
 * PreviewHandler.cacheLock is null.
 */
package com.dorvivio.diskdiggerpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import unnamed.PreviewHandler;

public class ImagePreviewView extends View {

	private Paint paint = new Paint();
	private Rect bounds = new Rect();
	
	private Bitmap placeholder;
	
	public ImagePreviewView(Context context) {
		super(context);
		loadPlaceholder();
	}

	public ImagePreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadPlaceholder();
	}
	
	private void loadPlaceholder()
	{
		placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.help_32);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (isInEditMode())
			return;
		
		if (PreviewHandler.cacheLock == null)
			return;
		
		// Falls back to the placeholder icon when no usable preview bitmap is available
		Bitmap bm = placeholder;
	
		// The checks on the cache and the draw happen within one hold of the lock, so the bitmap
		// that was checked is the one drawn.
		synchronized (PreviewHandler.cacheLock) 	
		{		
			try {
				if (PreviewHandler.cache != null && !PreviewHandler.cache.isRecycled() && PreviewHandler.cache.getWidth() > 0 && PreviewHandler.cache.getHeight() > 0)
					bm = PreviewHandler.cache;
				
				int w = bm.getWidth();
				int h = bm.getHeight();
				
				// Scale down to fit the view, keeping the aspect ratio
				if (w > getWidth())
				{
					float s = (float) getWidth() / w;
					w = getWidth();
					h *= s;
				}
				
				// Bitmaps smaller than the view are never scaled up. For example, a 400x300 bitmap
				// in a 200x100 view becomes 200x150 after the width step, then 133x100 here.
				if (h > getHeight())
				{
					float s = (float) getHeight() / h;
					h = getHeight();
					w *= s;
				}
				
				// The right and bottom edges are left plus w and top plus h, so an odd size keeps
				// its full extent.
				bounds.set(getWidth() / 2 - w / 2, getHeight() / 2 - h / 2, getWidth() / 2 - w / 2 + w, getHeight() / 2 - h / 2 + h);
				canvas.drawBitmap(bm, null, bounds, paint);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
