/*
 * Draws a marker actor from four filled triangles anchored at a world point, plus a sprite or
 * animation chosen by state. The constructor snaps the tilt to one of three values and rotates the
 * vertices once about the anchor; draw reprojects them through the camera each frame. State is set
 * from outside: 0 shows a static sprite, and 1 plays anim 93 in drawOverlay until update moves it
 * to 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Marker2 implements Actor
{

	private int state;
	private int angle;
	
	private int[] screenPoints;

	private int[][] points;
	
	/**
	 * Returned by getBounds as x, y and 12; callers receive this same array each time.
	 */
	private int[] info = new int[ 3 ];
	
	private int x;
	private int y;
	
	public Marker2( int x, int y, int angle )
	{
		this.x = x;
		this.y = y + 4;
		
		// An input of 20 becomes -32, -20 becomes 32, and anything from -13 to 13 becomes 0.
		if( angle > 13 )
			this.angle = -32;
		else if( angle < -13 )
			this.angle = 32;
		else
			this.angle = 0;

		info[ 0 ] = this.x;
		info[ 1 ] = this.y;
		info[ 2 ] = 12;
	
		linePoints();
	}
	
	private void linePoints()
	{
		final int w = 6;
		// With x = 100 and y = 50, the first vertex is (94, 65) and the strut reaches y 78; w / 4
		// truncates to 1.
		final int h = 12;
	
		// 3 points per triangle
		points = new int[][]
		{
			// base lines
			{ this.x - w, this.y + h + w / 2 },
			{ this.x - ( w / 2 ), this.y + h },

			{ this.x + w, this.y + h + w / 2 },
			{ this.x + ( w / 2 ), this.y + h },
			
			{ this.x - ( w / 2 ), this.y + h },
			{ this.x + w, this.y + h + w / 2 },

			// strut
			{ this.x - ( w / 4 ), this.y + h + ( w / 2 ) },
			{ this.x - ( w / 4 ), this.y + h + w + 10 },
			{ this.x + ( w / 4 ), this.y + h + w + 10 },

			{ this.x - ( w / 4 ), this.y + h + ( w / 2 ) },
			{ this.x + ( w / 4 ), this.y + h + ( w / 2 ) },
			{ this.x + ( w / 4 ), this.y + h + w + 10 }
		};
		
		screenPoints = new int[ 6 ];
					
		int cos = Trig.sin( angle );
		int sin = Trig.cos( angle );
		
		// transform
		for( int i = 0; i < points.length; i++ )
		{
			// Rotates about the anchor in 12-bit fixed point; this is done once here, so draw only
			// adds the camera rotation.
			final int nx = ( ( ( points[ i ][ 0 ] - x ) * sin - ( points[ i ][ 1 ] - y ) * cos ) >> 12 ) + x;
			final int ny = ( ( ( points[ i ][ 0 ] - x ) * cos + ( points[ i ][ 1 ] - y ) * sin ) >> 12 ) + y;
			
			points[ i ][ 0 ] = nx;
			points[ i ][ 1 ] = ny;
		}
	}
	
	@Override
	public final int getState()
	{
		return state;
	}
	
	@Override
	public final void dispose()
	{
		// dispose must be the last call: draw would throw on the nulled arrays and getBounds would
		// return null.
		points = null;
		screenPoints = null;
		info = null;
	}
	
	@Override
	public final void update( int dt )
	{
		// State 1 plays anim 93 until updateAnim returns false, then loads the next anim and moves
		// to state 2, where update does nothing more.
		if( state == 1 && !GameCanvas2.instance.updateAnim( 93, dt ) )
		{
			GameCanvas2.instance.startAnim( 93, 2049, 0 );
			state = 2;
		}
	}
				
	@Override
	public final void draw( Graphics g, int cameraX, int cameraY, int angle )
	{
		final int dx = x - cameraX;
		final int dy = y - cameraY;
		
		final int cos = Trig.sin( angle );
		final int sin = Trig.cos( angle );

		final int screenX = ( ( ( dx * sin - dy * cos ) >> 12 ) + GameCanvasView.canvasWidth / 2 );
		final int screenY = ( ( ( dx * cos + dy * sin ) >> 12 ) + GameCanvasView.canvasHeight / 2 );
				
		g.setColor( 0x1e3016 );
		
		for( int i = 0; i < 4; i++ )
		{
			for( int p = 0; p < screenPoints.length; p += 2 )
			{
				// Copies triangle i's vertices from points[i * 3] onward into the shared six-int
				// buffer; p / 2 picks the vertex.
				screenPoints[ p ] = points[ i * 3 + p / 2 ][ 0 ];
				screenPoints[ p + 1 ] = points[ i * 3 + p / 2 ][ 1 ];
			}
			
			// transform
			for( int p = 0; p < screenPoints.length; p += 2 )
			{
				screenPoints[ p ] -= cameraX;
				screenPoints[ p + 1 ] -= cameraY;
				
				// The +2048 rounds to the nearest pixel before the shift.
				final int nx = ( ( screenPoints[ p ] * sin - screenPoints[ p + 1 ] * cos + 2048 ) >> 12 ) + GameCanvasView.canvasWidth / 2;
				final int ny = ( ( screenPoints[ p ] * cos + screenPoints[ p + 1 ] * sin + 2048 ) >> 12 ) + GameCanvasView.canvasHeight / 2;
				
				screenPoints[ p ] = nx;
				screenPoints[ p + 1 ] = ny;
			}
			
			GameCanvas2.fillTriangle( g, screenPoints[ 0 ], screenPoints[ 1 ], screenPoints[ 2 ], screenPoints[ 3 ], screenPoints[ 4 ], screenPoints[ 5 ] );
		}
		
		if( this.state == 0 )
		{
			// screenX and screenY, projected from the anchor, are used only by this sprite.
			GameCanvas2.extraSprites[ 0 ].draw( g, screenX, screenY, 0 );
		}
	}
	
	@Override
	public final int[] getBounds()
	{
		return info;
	}

	@Override
	public final void setState( int state )
	{
		this.state = state;
	}

	@Override
	public final void drawOverlay( Graphics g, int cameraX, int cameraY, int angle )
	{
		if( state == 1 )
		{
			final int dx = x - cameraX;
			final int dy = y - cameraY;
			
			final int cos = Trig.sin( angle );
			final int sin = Trig.cos( angle );
	
			final int screenX = ( ( ( dx * sin - dy * cos ) >> 12 ) + GameCanvasView.canvasWidth / 2 );
			final int screenY = ( ( ( dx * cos + dy * sin ) >> 12 ) + GameCanvasView.canvasHeight / 2 );

			g.setColor( 0x1e3016 );
			GameCanvas2.instance.drawAnim( g, GameCanvas2.extraSprites, 93, screenX, screenY, 0 );
		}
	}
}
