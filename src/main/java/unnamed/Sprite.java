/*
 * Position, step speed and depth of one paddle, set and moved by the canvas.
 */
package unnamed;

public final class Sprite
{
    private Sprite(PongCanvas owner)
    {
    }

    public Sprite(PongCanvas owner, AccessTag tag)
    {
        this(owner);
    }

    public int x;
    public int y;
    public int speed;
    public int depth;
}
