/*
 * Projects world coordinates onto the canvas for triangle fills and view culling. setGraphics,
 * setAngle and setOffset store shared state; each draw or visibility call subtracts the offset,
 * rotates by the cached Trig values in 12-bit fixed point and adds the canvas centre. setGraphics
 * must come before any drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projector
{
	/**
	 * Computed once when the class loads, so later changes to the canvas size are not seen here.
	 */
	private static final int HALF_WIDTH = GameCanvasView.canvasWidth >> 1;
	private static final int HALF_HEIGHT = GameCanvasView.canvasHeight >> 1;
	
	private Graphics graphics;
	private int sin, cos;
	
	private int angle;
	private int offsetX, offsetY;
	
	public final void clearGraphics()
	{
		graphics = null;
	}
	
	public final void setColor( int color )
	{
		// setGraphics must come first; after clearGraphics this call has no target.
		this.graphics.setColor( color );
	}
			
	public final void setOffset( int x, int y )
	{
		offsetX = x;
		offsetY = y;
	}
		
	/**
	 * Projects corners a, b and c and fills the one triangle between them, truncating without the
	 * +2048 rounding that isVisible uses.
	 */
	public final void drawTransformedLine( int ax, int ay, int bx, int by, int cx, int cy )
	{
		final int cos = this.cos;
		final int sin = this.sin;
		final int offsetX = this.offsetX;
		final int offsetY = this.offsetY;
		
		final int dax = ax - offsetX;
		final int day = ay - offsetY;
		
		final int dbx = bx - offsetX;
		final int dby = by - offsetY;
		
		final int dcx = cx - offsetX;
		final int dcy = cy - offsetY;
		
		final int x1 = ( ( dax * sin - day * cos ) >> 12 ) + HALF_WIDTH;
		final int y1 = ( ( dax * cos + day * sin ) >> 12 ) + HALF_HEIGHT;
		
		final int x2 = ( ( dbx * sin - dby * cos ) >> 12 ) + HALF_WIDTH;
		final int y2 = ( ( dbx * cos + dby * sin ) >> 12 ) + HALF_HEIGHT;
		
		final int x3 = ( ( dcx * sin - dcy * cos ) >> 12 ) + HALF_WIDTH;
		final int y3 = ( ( dcx * cos + dcy * sin ) >> 12 ) + HALF_HEIGHT;
		
		GameCanvas2.fillTriangle( graphics, x1, y1, x2, y2, x3, y3 );
	}

	public final void setGraphics( Graphics g )
	{
		this.graphics = g;
	}

	/**
	 * Fills a triangle strip from x,y pairs: two seed pairs, then numPoints more pairs, each
	 * forming a triangle with the previous two, so 4 + 2 * numPoints shorts are read. For start 0
	 * and numPoints 2 it reads indexes 0 to 7 and fills (p0,p1,p2) then (p1,p2,p3).
	 */
	public final void drawPolyline( short[] points, int start, int numPoints )
	{
		final int cos = this.cos;
		final int sin = this.sin;
		final int offsetX = this.offsetX;
		final int offsetY = this.offsetY;
		
		final int dax = points[ start + 0 ] - offsetX;
		final int day = points[ start + 1 ] - offsetY;
		final int dbx = points[ start + 2 ] - offsetX;
		final int dby = points[ start + 3 ] - offsetY;

		int x1 = ( ( dax * sin - day * cos ) >> 12 ) + HALF_WIDTH;
		int y1 = ( ( dax * cos + day * sin ) >> 12 ) + HALF_HEIGHT;
		
		int x2 = ( ( dbx * sin - dby * cos ) >> 12 ) + HALF_WIDTH;
		int y2 = ( ( dbx * cos + dby * sin ) >> 12 ) + HALF_HEIGHT;
		
		start += 4;
			
		final Graphics graphics = this.graphics;
			
		for( int i = 0; i < numPoints; i += 1, start += 2 )
		{
			final int dcx = points[ start + 0 ] - offsetX;
			final int dcy = points[ start + 1 ] - offsetY;
			
			final int x3 = ( ( dcx * sin - dcy * cos ) >> 12 ) + HALF_WIDTH;
			final int y3 = ( ( dcx * cos + dcy * sin ) >> 12 ) + HALF_HEIGHT;
			
			GameCanvas2.fillTriangle( graphics, x1, y1, x2, y2, x3, y3 );
					
			x1 = x2;
			y1 = y2;
			
			x2 = x3;
			y2 = y3;
		}
	}
	
	/**
	 * Treats (ax, ay) and (bx, by) as opposite world corners and returns false as soon as one test
	 * finds a projected corner past a canvas edge; otherwise it returns true.
	 */
	public final boolean isVisible( int ax, int ay, int bx, int by )
	{
		final int angle = this.angle;		
		final int sin = this.sin;
		final int cos = this.cos;
		final int offsetX = this.offsetX;
		final int offsetY = this.offsetY;

		final int dax = ax - offsetX;
		final int day = ay - offsetY;
		
		final int dbx = bx - offsetX;
		final int dby = by - offsetY;

		final int x0topleft =	( ( dax * sin - day * cos + 2048 ) >> 12 ) + HALF_WIDTH;
		final int y0topleft =	( ( dax * cos + day * sin + 2048 ) >> 12 ) + HALF_HEIGHT;
		final int x0bottomright = ( ( dbx * sin - dby * cos + 2048 ) >> 12 ) + HALF_WIDTH;
		final int y0bottomright = ( ( dbx * cos + dby * sin + 2048 ) >> 12 ) + HALF_HEIGHT;
		// The mixed corners pair a coordinate of a with one of b, so all four box corners are
		// projected.
		final int x0topright =	( ( dbx * sin - day * cos + 2048 ) >> 12 ) + HALF_WIDTH;
		final int y0topright =	( ( dbx * cos + day * sin + 2048 ) >> 12 ) + HALF_HEIGHT;
		final int x0bottomleft = ( ( dax * sin - dby * cos + 2048 ) >> 12 ) + HALF_WIDTH;
		final int y0bottomleft = ( ( dax * cos + dby * sin + 2048 ) >> 12 ) + HALF_HEIGHT;
		
		// The sign of the angle picks which corner is tested against which edge; at zero the
		// rotation is skipped and the offset coordinates are compared directly.
		if( angle < 0 )
		{
			if( x0topleft > GameCanvasView.canvasWidth ) return false;
			if( x0bottomright < 0	) return false;
			if( y0topright > GameCanvasView.canvasHeight ) return false;
			if( y0bottomleft < 0 ) return false;
		}
		else if( angle > 0 )
		{
			if( x0bottomleft > GameCanvasView.canvasWidth ) return false;
			if( x0topright < 0 ) return false;
			if( y0topleft > GameCanvasView.canvasHeight ) return false;
			if( y0bottomright < 0 ) return false;
		}
		else
		{
			if( dax * 100 / 100 + HALF_WIDTH > GameCanvasView.canvasWidth ) return false;
			if( dbx * 100 / 100 + HALF_WIDTH < 0 ) return false;
			if( day * 100 / 100 + HALF_HEIGHT > GameCanvasView.canvasHeight ) return false;
			if( dby * 100 / 100 + HALF_HEIGHT < 0 ) return false;
		}
				
		return true;
	}

	/**
	 * Caches the Trig lookups so per-point transforms need none; angle itself is read only by
	 * isVisible.
	 */
	public final void setAngle( int angle )
	{
		this.cos = Trig.sin( angle );
		this.sin = Trig.cos( angle );
		
		this.angle = angle;
	}
}
