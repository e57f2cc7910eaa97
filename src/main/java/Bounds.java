/**
 * Holds an origin and an extent as four integers; the full constructor copies each argument
 * unchanged.
 */
final class Bounds
{
	int originX;
	int originY;
	int extentX;
	int extentY;

	public Bounds()
	{
	}
	
	public Bounds(int originX, int originY, int extentX, int extentY)
	{
		this.originX = originX;
		this.originY = originY;
		this.extentX = extentX;
		this.extentY = extentY;
	}
}
