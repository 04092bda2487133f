/*
 * Names a rectangular zone of kind 1 by an integer id. getLabel maps ids 1 to 13 to string indexes
 * read through GameCanvas2.instance.readString, and maps any other id to a fixed error text.
 */
package unnamed;

public final class Hotspot extends Zone
{
	private int hotspotId;
	
	public Hotspot( int x0, int y0, int x1, int y1, int hotspotId )
	{
		// Every hotspot passes kind 1 to Zone.
		super( x0, y0, x1, y1, 1 );
		this.hotspotId = hotspotId;
	}
	
	public final String getLabel()
	{
		String str;
		
		// The indexes skip values, e.g. id 3 reads 51 but id 4 reads 55, so they cannot be derived
		// from the id.
		switch( hotspotId )
		{
			case 1:
				str = GameCanvas2.instance.readString( 48 );
				break;
			
			case 2:
				str = GameCanvas2.instance.readString( 50 );
				break;

			case 3:
				str = GameCanvas2.instance.readString( 51 );
				break;

			case 4:
				if( GameCanvas2.altControls )
					str = GameCanvas2.instance.readString( 55 );
				else
					str = GameCanvas2.instance.readString( 55 );
				break;

			case 5:
				str = GameCanvas2.instance.readString( 57 );
				break;
				
			case 6:
				str = GameCanvas2.instance.readString( 59 );
				break;

			case 7:
				if( GameCanvas2.altControls )
					str = GameCanvas2.instance.readString( 63 );
				else
					str = GameCanvas2.instance.readString( 63 );
				break;

			case 8:
				str = GameCanvas2.instance.readString( 64 );
				break;

			case 9:
				str = GameCanvas2.instance.readString( 65 );
				break;

			case 10:
				str = GameCanvas2.instance.readString( 66 );
				break;

			case 11:
				str = GameCanvas2.instance.readString( 67 );
				break;

			case 12:
				str = GameCanvas2.instance.readString( 68 );
				break;

			case 13:
				str = GameCanvas2.instance.readString( 69 );
				break;

			// Zero, negative ids and ids above 13 land here without an exception.
			default:
				str = "Invalid hotspot id";
				break;
		}
		
		return str;
	}

	public final int getHotspotId()
	{
		return hotspotId;
	}
}
