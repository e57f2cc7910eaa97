/**
 * Places a sprite at a double position and draws it shifted by a scroll offset, truncating to int;
 * the whole sprite is drawn only while both region sizes stay negative.
 */
public class SpriteNode
		extends GameBase
{
	public int     tileCol;
	public int     tileRow;
	public int     spriteId;
	public double  xPos;
	public double  yPos;
	public int     regionWidth = -1;
	public int     regionHeight = -1;
	public boolean visible = true;
	
	public int getWidth()
	{
		return canvas.getSpriteWidth(spriteId);
	}

	public void draw(int xDisplace, int yDisplace)
	{
		if (!visible) return;
		if (regionWidth < 0 && regionHeight < 0) canvas.drawSprite(spriteId, (int) (xPos) - xDisplace, (int) (yPos) - yDisplace);
		else canvas.drawImageRegion( spriteId, 0, regionWidth, regionHeight, 0, (int) (xPos) - xDisplace, (int) (yPos) - yDisplace, 0);
	}
}
