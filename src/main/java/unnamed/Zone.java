/*
 * Holds a rectangle in 12-bit fixed point with a kind code and a visited flag, and tests a vehicle
 * against it either as a box or as a circle.
 */
package unnamed;

public class Zone
{
	private int x0, y0;
	private int x1, y1;
	
	private int kind;
	
	private boolean visited = false;
	
	public Zone( int x0, int y0, int x1, int y1, int kind )
	{
		this.x0 = x0 << 12;
		this.y0 = y0 << 12;
		
		// The last two arguments are extents, so Zone(10, 20, 5, 8, k) gives x0 = 40960 and x1 =
		// 61440.
		this.x1 = this.x0 + ( x1 << 12 );
		this.y1 = this.y0 + ( y1 << 12 );
		
		this.kind = kind;
	}

	public final int getKind()
	{
		return kind;
	}

	public final void markVisited()
	{
		this.visited = true;
	}
	
	public final boolean isVisited()
	{
		return visited;
	}	
		
	public final boolean contains( Vehicle vehicle, int type )
	{
		boolean found = true;
		
		final int x = vehicle.posX;
		final int y = vehicle.posY;
		final int radius = vehicle.radius;
		
		if( type == 0 ) // AABB
		{
			if( x <= x0 || y <= y0 || x >= x1 || y >= y1 )
				found = false;
		}
		else
		{
			final int w = ( x0 + x1 ) / 2 >> 12;
			final int h = ( y0 + y1 ) / 2 >> 12;
						
			final int dx = ( x >> 12 ) - w;
			final int dy = ( y >> 12 ) - h;
			
			// Other types compare whole units: the vehicle is inside only if it is strictly closer
			// than radius + 1 to the box centre.
			final int distance = ( radius >> 12 ) + 1;
			
			if( ( dx * dx + dy * dy ) >= ( distance * distance ) )
				found = false;
		}
		
		return found;
	}
}
