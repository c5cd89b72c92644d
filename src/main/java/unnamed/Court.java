/*
 * Holds the depth frame rectangle and the ball's screen centre that the canvas writes while
 * drawing and reads for wall bounces.
 */
package unnamed;

public final class Court
{
    private Court(PongCanvas owner)
    {
    }

    public Court(PongCanvas owner, AccessTag tag)
    {
        this(owner);
    }

    public int left;
    public int top;
    public int width;
    public int height;
    public int ballX;
    public int ballY;
}
