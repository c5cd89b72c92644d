/*
 * Runs a pseudo-3D pong game on its own thread. The ball moves in x, y and a depth that runs from
 * the player's plane (0) to the computer's (courtDepth), and as depth grows it is drawn smaller,
 * inside a frame that shrinks. Each frame, run reads keys, draws, moves the ball and flushes, and
 * then tick handles scoring, paddle tracking and a once-a-second frame-rate check. The hit tests
 * in bounceOffWalls use positions that drawBall and drawOpponentPaddle stored during the same
 * frame's render, so render must come before updateBall. showMenu runs inside resetBall at game
 * start and sets the paddle speeds, the ball speed and the speed-up option.
 */
package unnamed;

import Main.PongAdvance;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class PongCanvas extends GameCanvas implements Runnable
{
    /**
     * Milliseconds slept after each frame. It is reset to 50 at every serve, and tick nudges it by
     * one each second to steer the rate toward 20 frames per second.
     */
    private long frameDelay;

    /**
     * Volatile because stopGame may be called from a thread other than the game thread, while the
     * game thread reads this flag on every loop.
     */
    private volatile boolean running;
    private Thread           gameThread;

    public  PongAdvance      midlet;
    public  Graphics         graphics;

    // game loop
    public  long lastFpsTime = 0L;

    /**
     * Frames counted in the last measured second. Because lastFpsTime starts at 0, the first tick
     * closes a window at once, so the first reading is 1.
     */
    public  long fps;
    public  long frameCount = 0L;

    // game vars
    private boolean  autoTrack = false;
    /**
     * When true, tick raises baseSpeed by 5% each second, e.g. 3.0 becomes 3.15 and then 3.3075.
     * ballStep only takes the new value at the next resetBall.
     */
    private boolean  speedsUp;

    private int      screenWidth;
    /**
     * Depth change per frame for the current serve, copied from baseSpeed in resetBall.
     */
    private double   ballStep;
    private double   baseSpeed;
    /**
     * Misses the player has left. Each miss drops it by one, zero ends the game in checkRoundEnd,
     * and render draws one dot per remaining life.
     */
    private int      lives = 10;
    private int      opponentLives = 10;
    /**
     * Bounce velocities come from nextInt(randomRange) - randomRange / 2, which for 10 gives whole
     * values from -5 to 4.
     */
    private int      randomRange = 10;
    /**
     * True while depth grows toward the computer's end, false while it shrinks toward the player.
     */
    private boolean  ballGoingDown;
    private int      screenHeight;
    private int      courtDepth = 100;
    /**
     * Each resetBall flips this and copies it into ballGoingDown, so serves alternate direction.
     * Since it starts false, the first serve goes toward the computer.
     */
    private boolean  serveDown = false;
    /**
     * Multiplied by courtDepth this gives -15. ballSize divides depth by that product, shrinking
     * the ball from 20 at depth 0 to 6 at depth 100. The computer's shadow size adds twice the
     * product: 50 - 30 = 20.
     */
    private double   zoom = -0.15;
    private double   velocityX;
    /**
     * Frame inset per unit of depth. At depth 100 the depth frame sits 50 pixels in, which matches
     * the inner corners at 50 in courtLines.
     */
    private double   marginX = 0.5;
    private double   marginY = 0.5;
    private double   velocityY;
    /**
     * Screen centre, used as the origin for the ball's offsets; set in resetBall.
     */
    private int      centerX;
    private int      centerY;
    /**
     * Lateral ball position in hundredths of half the screen at depth 0: a value of 100 maps to
     * screenWidth / 2 pixels right of centre. The offset is reduced by marginX * depth * ballX /
     * courtDepth as depth grows.
     */
    private double   ballX;
    private double   ballY;
    /**
     * 0 is the player's plane and courtDepth the computer's. updateBall lets depth overshoot
     * either end by up to one step.
     */
    private double   depth;
    private int      ballBaseSize = 20;

    /**
     * The player's paddle. Its x and y are the top-left corner of a paddleWidth by paddleHeight
     * rectangle.
     */
    private Sprite   playerPaddle = new Sprite(this, null);
    /**
     * The computer's paddle. It is drawn and hit-tested as a 20-pixel square offset by half its
     * size from its x and y.
     */
    private Sprite   aiPaddle     = new Sprite(this, null);

    /**
     * bounceOffWalls sets these on a miss, and checkRoundEnd clears them only after calling
     * resetBall, so resetBall can tell a new round from a new game.
     */
    private boolean  playerMissed;
    private boolean  opponentMissed;

    private int      paddleWidth = 50;
    private int      paddleHeight = 50;

    /**
     * drawBall writes this each frame and bounceOffWalls reads it for the wall tests.
     */
    private Court    court = new Court(this, null);
    private Random   random = new Random();
    /**
     * Twelve line segments stored as x1, y1, x2, y2 quadruples; initCourtLines fills them and
     * drawTable draws them.
     */
    private int[]    courtLines = new int[48];

    // last drawn positions, used for hit tests
    private int      aiShadowX;
    private int      aiShadowY;
    private int      aiShadowSize;
    private int      ballScreenX;
    private int      ballScreenY;
    private int      ballScreenSize;

    /**
     * Passing true suppresses key events, so keys are read only by polling getKeyStates.
     */
    public PongCanvas()
    {
        super(true);
    }

    /**
     * Starts the game thread; run then sets up the screen and opens the menu through resetBall.
     */
    public final void startGame()
    {
        running    = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Only clears the flag; run's loop exits the next time it checks it.
     */
    public final void stopGame()
    {
        running = false;
    }

    public final void run()
    {
        // Full-screen mode is set before taking the Graphics and reading the size, so drawing goes
        // into the full-screen buffer and screenWidth and screenHeight cover the whole display.
        setFullScreenMode(true);
        graphics = getGraphics();

        screenWidth  = getWidth();
        screenHeight = getHeight();

        playerMissed   = false;
        opponentMissed = false;

        // Both miss flags were just cleared, so this first resetBall shows the menu.
        resetBall();
        while (running)
        {
            // The order matters: render stores the drawn positions of the ball and the computer's
            // paddle, and updateBall's hit tests use them. flushGraphics then shows the frame
            // after the ball has moved.
            readInput();
            render();
            updateBall();
            flushGraphics();

            tick();
            sleepFor(frameDelay);
        }
    }

    private void tick()
    {
        // Scoring runs first, so a miss found by this frame's updateBall resets the ball before
        // the paddles track it.
        checkRoundEnd();

        // With autoTrack on, the player's paddle follows the ball the same way the computer's
        // does.
        if (autoTrack)
        {
            trackBall(playerPaddle);
        }
        trackBall(aiPaddle);

        frameCount++;
        // Once a second the frame count becomes fps and restarts, and frameDelay moves one
        // millisecond toward 20 fps. For example, 25 frames raises a 50 ms delay to 51, 15 frames
        // lowers it to 49, and it never goes below 0.
        if (System.currentTimeMillis() - lastFpsTime >= 1000L)
        {
            lastFpsTime = System.currentTimeMillis();
            fps         = frameCount;

            if (speedsUp)
            {
                baseSpeed += (baseSpeed * 0.05);
            }
            frameCount = 0L;

            if (fps > 20L)
            {
                ++frameDelay;
            }
            else if (fps < 20L)
            {
                frameDelay = Math.max(0L, frameDelay - 1L);
            }
        }
    }

    private void readInput()
    {
        // Bit flags of keys pressed since the last call. Each direction moves the player's paddle
        // 10 pixels, clamped so that up to half of it may leave the screen, e.g. x ranges from -25
        // to screenWidth - 25.
        int keys = getKeyStates();
        if ((keys & GameCanvas.LEFT_PRESSED) != 0)
        {
            playerPaddle.x = Math.max(-paddleWidth / 2, playerPaddle.x - 10);
        }
        if ((keys & GameCanvas.RIGHT_PRESSED) != 0)
        {
            playerPaddle.x = Math.min(screenWidth - paddleWidth / 2, playerPaddle.x + 10);
        }
        if ((keys & GameCanvas.UP_PRESSED) != 0)
        {
            playerPaddle.y = Math.max(-paddleHeight / 2, playerPaddle.y - 10);
        }
        if ((keys & GameCanvas.DOWN_PRESSED) != 0)
        {
            playerPaddle.y = Math.min(screenHeight - paddleHeight / 2, playerPaddle.y + 10);
        }
        if ((keys & GameCanvas.GAME_D_PRESSED) != 0)
        {
            // The busy loop waits for the key to be released, so one press toggles once. The
            // computer's speed is tripled while autoTrack is on and divided by 3 when it goes off,
            // e.g. 2 becomes 6 and then 2 again.
            while ((keys & GameCanvas.GAME_D_PRESSED) != 0)
            {
                keys = getKeyStates();
            }

            if (autoTrack)
            {
                autoTrack   = false;
                aiPaddle.speed = aiPaddle.speed / 3;
            }
            else
            {
                autoTrack   = true;
                aiPaddle.speed = aiPaddle.speed * 3;
            }
        }
        if ((keys & GameCanvas.GAME_A_PRESSED) != 0)
        {
            // The press is waited out before pauseGame is called; otherwise pauseGame would see
            // the same press and return at once.
            while ((keys & GameCanvas.GAME_A_PRESSED) != 0)
            {
                keys = getKeyStates();
            }

            pauseGame();
        }
    }

    private void render()
    {
        // Later draws cover earlier ones: the computer's paddle sits under the table lines, and
        // the player's paddle is drawn last, on top of the ball.
        clearScreen();

        drawOpponentPaddle();
        drawTable();
        graphics.setColor(0xff0000);

        // player indicators
        for (int i = 0; i != lives; ++i)
        {
            // One 8-pixel dot per remaining life, 10 pixels apart starting at screenWidth / 2 -
            // 50, so ten lives span 98 pixels along the bottom edge. The opponent's row does the
            // same along the top.
            graphics.fillArc(i * 10 + (screenWidth / 2 - 50), screenHeight - 9, 8, 8, 0, 360);
        }

        // opponent indicators
        graphics.setColor(140, 30, 150);
        for (int i = 0; i != opponentLives; ++i)
        {
            graphics.fillArc(i * 10 + (screenWidth / 2 - 50), 1, 8, 8, 0, 360);
        }

        drawBall();
        drawPlayerPaddle();
    }

    private void sleepFor(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException exception)
        {
            // An interrupt ends the game loop by clearing running.
            stopGame();
        }
    }

    private void resetBall()
    {
        // Both flags are false only at game start, because checkRoundEnd clears the flag after
        // calling this method; so the menu appears once per game.
        if (!playerMissed && !opponentMissed)
        {
            showMenu();
        }

        initCourtLines();
        // Each serve starts with a 50 ms frame delay, the ball centred at mid depth with no
        // lateral speed, and both paddles centred. The computer's x of screenWidth / 2 - 20
        // centres its 20-pixel shadow, which is drawn 10 pixels further right and down.
        frameDelay         = 50L;
        playerPaddle.x     = screenWidth / 2 - paddleWidth / 2;
        playerPaddle.y     = screenHeight / 2 - paddleHeight / 2;
        aiPaddle.x         = screenWidth / 2 - (int) (paddleWidth + zoom * courtDepth * 2.0);
        aiPaddle.y         = screenHeight / 2 - (int) (paddleWidth + zoom * courtDepth * 2.0);
        ballX        = 0.0;
        ballY        = 0.0;
        depth        = courtDepth / 2;

        if (serveDown)
        {
            ballGoingDown = false;
            serveDown   = false;
        }
        else
        {
            ballGoingDown = true;
            serveDown   = true;
        }

        centerX    = screenWidth / 2;
        centerY    = screenHeight / 2;
        velocityX = 0.0;
        velocityY = 0.0;
        // Copying the current baseSpeed here is how a speed-up from tick reaches the ball.
        ballStep  = baseSpeed;
    }

    /**
     * Each quadruple joins a point on the screen edge to the inner rectangle about 50 pixels in,
     * giving four corner diagonals and two converging lines on each edge. For example, with width
     * 240 the second segment runs from (34, 0) to (67, 50).
     */
    private void initCourtLines()
    {
        courtLines[0] = 0;
        courtLines[1] = 0;
        courtLines[2] = 50;
        courtLines[3] = 50;
        courtLines[4] = screenWidth / 7;
        courtLines[5] = 0;
        courtLines[6] = 50 + (screenWidth - 100) / 8;
        courtLines[7] = 50;
        courtLines[8] = screenWidth - screenWidth / 7;
        courtLines[9] = 0;
        courtLines[10] = screenWidth - 50 - (screenWidth - 100) / 8;
        courtLines[11] = 50;
        courtLines[12] = screenWidth;
        courtLines[13] = 0;
        courtLines[14] = screenWidth - 51;
        courtLines[15] = 50;
        courtLines[16] = screenWidth;
        courtLines[17] = screenHeight / 7;
        courtLines[18] = screenWidth - 50;
        courtLines[19] = 50 + (screenHeight - 100) / 8;
        courtLines[20] = screenWidth;
        courtLines[21] = screenHeight - screenHeight / 7;
        courtLines[22] = screenWidth - 50;
        courtLines[23] = screenHeight - 50 - (screenHeight - 100) / 8;
        courtLines[24] = screenWidth;
        courtLines[25] = screenHeight;
        courtLines[26] = screenWidth - 51;
        courtLines[27] = screenHeight - 51;
        courtLines[28] = screenWidth - screenWidth / 7;
        courtLines[29] = screenHeight;
        courtLines[30] = screenWidth - 51 - (screenWidth - 100) / 8;
        courtLines[31] = screenHeight - 51;
        courtLines[32] = screenWidth / 7;
        courtLines[33] = screenHeight;
        courtLines[34] = 50 + (screenWidth - 100) / 8;
        courtLines[35] = screenHeight - 51;
        courtLines[36] = 0;
        courtLines[37] = screenHeight;
        courtLines[38] = 50;
        courtLines[39] = screenHeight - 51;
        courtLines[40] = 0;
        courtLines[41] = screenHeight - screenHeight / 7;
        courtLines[42] = 50;
        courtLines[43] = screenHeight - 51 - (screenHeight - 100) / 8;
        courtLines[44] = 0;
        courtLines[45] = screenHeight / 7;
        courtLines[46] = 50;
        courtLines[47] = 50 + (screenHeight - 100) / 8;
    }

    private void clearScreen()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void drawBall()
    {
        // ballSize is recomputed from depth: 20 at depth 0, 13 at depth 50 and 6 at depth 100.
        int ballSize      = (int) (ballBaseSize + depth / (zoom * courtDepth) * 2.0);
        // With screenWidth 240, ballX 50 and depth 0, the offset is 120 * 0.5 - 10 + 0 = 50. So
        // the ball's left edge is at 170 and court.ballX, its centre, at 180. A larger depth pulls
        // the offset toward the centre.
        double ballOffsetX = ((screenWidth / 2) * (ballX / 100.0)) - (ballSize / 2) + (-marginX * depth * (ballX / courtDepth));
        double ballOffsetY = ((screenHeight / 2) * (ballY / 100.0)) - (ballSize / 2) + (-marginY * depth * (ballY / courtDepth));
        court.ballX = (int) (centerX + ballOffsetX) + ballSize / 2;
        court.ballY = (int) (centerY + ballOffsetY) + ballSize / 2;
        graphics.setColor(130, 240, 240);
        // The frame around the ball's depth slice is inset 0.5 * depth on each side, e.g. 25
        // pixels at depth 50, so bounceOffWalls checks the ball's centre against the walls at its
        // current depth.
        court.left = (int) (marginX * depth);
        court.top  = (int) (marginY * depth);
        court.width  = screenWidth - court.left * 2 - 1;
        court.height = screenHeight - court.top * 2 - 1;
        graphics.drawRect(court.left, court.top, court.width, court.height);
        graphics.setColor(230, 150, 30);

        // These three values are the ball's bounding box, which bounceOffWalls tests against both
        // paddles.
        ballScreenSize = ballSize;
        ballScreenX    = (int) (centerX + ballOffsetX);
        ballScreenY    = (int) (centerY + ballOffsetY);

        graphics.fillArc(ballScreenX,
                         ballScreenY, ballSize,
                         ballSize, 0, 360);

        graphics.setColor(250, 190, 60);

        graphics.fillArc((int) (centerX + ballOffsetX + ballSize / 3.5),
                         (int) (centerY + ballOffsetY + (ballSize / 6)),
                         (int) (ballSize / 1.5),
                         (int) (ballSize / 1.5), 0, 360);

        graphics.setColor(255, 220, 160);

        graphics.fillArc((int) (centerX + ballOffsetX + (ballSize / 2)),
                         (int) (centerY + ballOffsetY + (ballSize / 3)),
                         ballSize / 3,
                         ballSize / 3, 0, 360);
    }

    private void drawPlayerPaddle()
    {
        graphics.setColor(0xff0000);
        graphics.drawRoundRect(playerPaddle.x, playerPaddle.y, paddleWidth, paddleHeight, 10, 10);
    }

    private void drawOpponentPaddle()
    {
        graphics.setColor(140, 30, 150);

        // With the current fields this is always 50 - 30 = 20. The square is placed half its size
        // right and down of aiPaddle.x and aiPaddle.y, and the same box is the computer's hit
        // area.
        aiShadowSize = (int) (paddleWidth + zoom * courtDepth * 2.0);
        aiShadowX    = aiPaddle.x + aiShadowSize / 2;
        aiShadowY    = aiPaddle.y + aiShadowSize / 2;

        graphics.fillRoundRect(aiShadowX,
                               aiShadowY,
                               aiShadowSize,
                               aiShadowSize, 5, 5);
    }

    private void drawTable()
    {
        graphics.setColor(30, 120, 30);
        // Six nested outlines, each 10 pixels inside the last, run from the screen edge to 50
        // pixels in, ending where the inner court lines meet.
        for (int i = 0; i != 6; ++i)
        {
            graphics.drawRect(10 * i, 10 * i, screenWidth - 1 - 10 * i * 2, screenHeight - 1 - 10 * i * 2);
        }

        for (int i = 0; i != 12; ++i)
        {
            graphics.drawLine(courtLines[i * 4], courtLines[i * 4 + 1], courtLines[i * 4 + 2], courtLines[i * 4 + 3]);
        }
    }

    private void updateBall()
    {
        // bounceOffWalls tests the court positions drawn this frame, which do not yet include the
        // moves just added.
        ballX += velocityX;
        ballY += velocityY;

        bounceOffWalls();
        if (ballGoingDown)
        {
            depth += ballStep;
            // Depth may pass courtDepth by up to one step, which bounceOffWalls needs in order
            // to count a miss. A larger overshoot is pulled back to courtDepth, e.g. with step 3,
            // 98 becomes 101 and stays.
            if (depth > courtDepth + ballStep)
            {
                depth = courtDepth;
            }
        }
        else
        {
            // This mirrors the far end: depth may drop below 0 by up to one step so bounceOffWalls
            // can count a player miss, e.g. with step 3, 1 becomes -2.
            depth -= ballStep;
            if (depth < -ballStep)
            {
                depth = 0.0;
            }
        }
    }

    private void bounceOffWalls()
    {
        // Each wall test reflects the ball: the frame's move is undone twice over, nudged one unit
        // inward, and the velocity flips. For example, ballY at -56 moving by -4 to -60 becomes
        // -51 with velocity 4.
        if (court.ballY <= court.top)
        {
            ballY = ballY - velocityY * 2.0 + 1.0;
            velocityY   = negate(velocityY);
        }

        if (court.ballX >= court.left + court.width)
        {
            ballX = ballX - velocityX * 2.0 - 1.0;
            velocityX   = negate(velocityX);
        }

        if (court.ballY >= court.top + court.height)
        {
            ballY = ballY - velocityY * 2.0 - 1.0;
            velocityY   = negate(velocityY);
        }

        if (court.ballX <= court.left)
        {
            ballX = ballX - velocityX * 2.0 + 1.0;
            velocityX   = negate(velocityX);
        }

        // A hit needs the ball at or past the player's plane and its last drawn box overlapping
        // the paddle rectangle. It picks a new random lateral velocity and sends the ball away.
        // Depth exactly 0 without overlap is not yet a miss; only depth below 0 is.
        if (depth <= 0.0 && ballScreenX + ballScreenSize >= playerPaddle.x && ballScreenX <= playerPaddle.x + paddleWidth && ballScreenY + ballScreenSize >= playerPaddle.y && ballScreenY <= playerPaddle.y + paddleHeight)
        {
            velocityX     = random.nextInt(randomRange) - randomRange / 2;
            velocityY     = random.nextInt(randomRange) - randomRange / 2;
            ballGoingDown = true;
        }
        else if (depth < 0.0)
        {
            // The same frame's tick then calls checkRoundEnd, which resets the ball, so a miss is
            // counted once.
            playerMissed = true;
            --lives;
        }

        // The far end mirrors this against the computer's 20-pixel shadow square, and a miss there
        // costs the opponent a life.
        if (depth >= courtDepth && ballScreenX + ballScreenSize >= aiShadowX && ballScreenX <= aiShadowX + aiShadowSize && ballScreenY + ballScreenSize >= aiShadowY && ballScreenY <= aiShadowY + aiShadowSize)
        {
            velocityX     = random.nextInt(randomRange) - randomRange / 2;
            velocityY     = random.nextInt(randomRange) - randomRange / 2;
            ballGoingDown = false;
        }
        else if (depth > courtDepth)
        {
            opponentMissed = true;
            --opponentLives;
        }
    }

    /**
     * The target is where the ball's centre would be drawn at the paddle's own depth (courtDepth
     * for the computer, 0 for the player) rather than at the ball's depth. The two ballSize / 2
     * terms cancel. Each axis then steps toward the target, normally by paddle.speed.
     */
    private void trackBall(Sprite paddle)
    {
        int    ballSize   = (int) (ballBaseSize + depth / (zoom * courtDepth) * 2.0);
        int    paddleSize = (int) (paddleWidth + zoom * courtDepth * 2.0);
        double targetX    = ballSize / 2 + centerX + (screenWidth / 2) * (ballX / 100.0) - (ballSize / 2) + (-marginX * paddle.depth * (ballX / courtDepth));
        double targetY    = ballSize / 2 + centerY + (screenHeight / 2) * (ballY / 100.0) - (ballSize / 2) + (-marginY * paddle.depth * (ballY / courtDepth));
        if (paddle.x + paddleSize < targetX)
        {
            if (targetX - paddle.x + paddleSize <= paddle.speed)
            {
                paddle.x += targetX - paddle.x + paddleSize;
            }
            else
            {
                paddle.x += paddle.speed;
            }
        }

        if (paddle.x + paddleSize > targetX)
        {
            if (paddle.x + paddleSize - targetX <= paddle.speed)
            {
                paddle.x -= paddle.x + paddleSize - targetX;
            }
            else
            {
                paddle.x -= paddle.speed;
            }
        }

        if (paddle.y + paddleSize < targetY)
        {
            if (targetY - paddle.y + paddleSize <= paddle.speed)
            {
                paddle.y += targetY - paddle.y + paddleSize;
            }
            else
            {
                paddle.y += paddle.speed;
            }
        }

        if (paddle.y + paddleSize > targetY)
        {
            if (paddle.y + paddleSize - targetY <= paddle.speed)
            {
                paddle.y -= paddle.y + paddleSize - targetY;
            }
            else
            {
                paddle.y -= paddle.speed;
            }
        }
    }

    private void checkRoundEnd()
    {
        // At zero lives, running is cleared and run's loop ends after this tick's sleep. Otherwise
        // the new serve and its direction are shown for 1 s before play resumes.
        if (playerMissed)
        {
            graphics.setColor(0xffffff);
            graphics.drawString("Whoops... The Ball Got Past", 2, screenHeight / 2, 0);
            flushGraphics();
            sleepFor(2000L);

            if (lives == 0)
            {
                clearScreen();
                graphics.setColor(0xffff00);
                graphics.drawString("Game Over!", 10, screenHeight / 2, 0);
                graphics.drawString("Computer Wins...", 10, screenHeight / 2 + 20, 0);
                running = false;
                flushGraphics();
                sleepFor(2000L);
                return;
            }

            resetBall();
            render();
            graphics.setColor(0x0000ff);
            graphics.drawString("Get Ready...", screenWidth / 2 - 30, screenHeight / 2 - 20, 0);

            // Right after resetBall, serveDown equals ballGoingDown, so the label names the
            // direction of the serve just set up.
            if (serveDown)
            {
                graphics.drawString("Ball Down", screenWidth / 2 - 25, screenHeight / 2, 0);
            }
            else
            {
                graphics.drawString("Ball Up", screenWidth / 2 - 25, screenHeight / 2, 0);
            }

            flushGraphics();
            sleepFor(1000L);
            playerMissed = false;
        }

        // Mirror of the player's case, for a miss by the computer.
        if (opponentMissed)
        {
            graphics.setColor(0xffffff);
            graphics.drawString("Yeah!! You got the Ball Past!!!", 10, screenHeight / 2,
                                0);
            flushGraphics();
            sleepFor(2000L);

            if (opponentLives == 0)
            {
                clearScreen();
                graphics.setColor(0xffff00);
                graphics.drawString("Game Over!", 10, screenHeight / 2, 0);
                graphics.drawString("You Win...", 10, screenHeight / 2 + 20, 0);
                graphics.drawString("Computer Loses!!!", 10, screenHeight / 2 + 40, 0);
                running = false;
                flushGraphics();
                sleepFor(2000L);
                return;
            }

            resetBall();
            render();
            graphics.setColor(0x0000ff);
            graphics.drawString("Get Ready...", screenWidth / 2 - 30, screenHeight / 2 - 20,
                                0);

            if (serveDown)
            {
                graphics.drawString("Ball Down", screenWidth / 2 - 25, screenHeight / 2, 0);
            }
            else
            {
                graphics.drawString("Ball Up", screenWidth / 2 - 25, screenHeight / 2, 0);
            }

            flushGraphics();
            sleepFor(1000L);
            opponentMissed = false;
        }
    }

    private static double negate(double input)
    {
        // Used to reverse a velocity after a wall hit.
        return 0.0 - input;
    }

    /**
     * Blocks the game thread in its own drawing loop until Play is chosen, then turns the choices
     * into speeds. The selections start at Medium, Normal and Yes every time the menu opens.
     */
    private void showMenu()
    {
        boolean menuOpen      = true;
        int     difficulty    = 1;
        int     row           = 0;
        int     ballSpeed     = 2;
        int     speedUpChoice = 0;

        while (menuOpen)
        {
            // The previous pass's drawing is flushed before clearing, so each pass shows what the
            // last pass drew, 50 ms apart.
            flushGraphics();
            clearScreen();
            sleepFor(50L);
            graphics.setColor(0x00ff00);
            graphics.drawString("Pong Advance 3DEE", screenWidth / 2 - 60, screenHeight / 10,
                                0);
            graphics.drawString("By Pixel Fox...", screenWidth / 2 - 60, screenHeight - 20,
                                0);
            graphics.setColor(0x00ff00);
            graphics.drawString("AI Difficulty", screenWidth / 2 + 10, screenHeight / 2 - 40,
                                0);
            graphics.drawString("Ball Speed", screenWidth / 2 + 10, screenHeight / 2 - 20,
                                0);
            graphics.drawString("Faster WRT time", screenWidth / 2 - 10, screenHeight / 2,
                                0);
            graphics.setColor(0x0000ff);
            graphics.drawString(" Play", screenWidth / 2 - 60, screenHeight / 2 - 60,
                                0);
            graphics.drawString(" Exit", screenWidth / 2 - 60, screenHeight / 2 + 20, 0);

            switch (speedUpChoice)
            {
            case 0:
                graphics.drawString("  Yes >", screenWidth / 2 - 60,
                                    screenHeight / 2, 0);
                break;

            case 1:
                graphics.drawString("< No", screenWidth / 2 - 60, screenHeight / 2, 0);
                break;
            }

            switch (difficulty)
            {
            case 0:
                graphics.drawString("  Easy >", screenWidth / 2 - 60,
                                    screenHeight / 2 - 40, 0);
                break;

            case 1:
                graphics.drawString("< Medium >", screenWidth / 2 - 60,
                                    screenHeight / 2 - 40, 0);
                break;

            case 2:
                graphics.drawString("< Hard >", screenWidth / 2 - 60,
                                    screenHeight / 2 - 40, 0);
                break;

            case 3:
                graphics.drawString("< Titan >", screenWidth / 2 - 60,
                                    screenHeight / 2 - 40, 0);
                break;

            case 4:
                graphics.drawString("< Imposible",
                                    screenWidth / 2 - 60, screenHeight / 2 - 40,
                                    0);
                break;
            }

            switch (ballSpeed)
            {
            case 0:
                graphics.drawString("  Snail >", screenWidth / 2 - 60,
                                    screenHeight / 2 - 20, 0);
                break;

            case 1:
                graphics.drawString("< Slow >", screenWidth / 2 - 60,
                                    screenHeight / 2 - 20, 0);
                break;

            case 2:
                graphics.drawString("< Normal >", screenWidth / 2 - 60,
                                    screenHeight / 2 - 20, 0);
                break;

            case 3:
                graphics.drawString("< Fast >", screenWidth / 2 - 60,
                                    screenHeight / 2 - 20, 0);
                break;

            case 4:
                graphics.drawString("< Ultra",
                                    screenWidth / 2 - 60, screenHeight / 2 - 20,
                                    0);
                break;
            }

            // row selector
            graphics.setColor(0x00ffff);
            // Rows 0 to 4 are Play, difficulty, ball speed, speed-up and Exit, placed in 20-pixel
            // steps from screenHeight / 2 - 60 to match the texts above.
            graphics.drawString("==>", screenWidth / 2 - 80,
                                screenHeight / 2 - 60 + 20 * row, 0);

            int keys = getKeyStates();
            // Fire acts only on Play and Exit; on other rows it is just waited out. Every key here
            // is waited out until released, so one press moves one step.
            if ((keys & GameCanvas.FIRE_PRESSED) != 0)
            {
                switch (row)
                {
                case 0:
                    menuOpen = false;
                    break;

                case 4:
                    // Relies on midlet having been set by PongAdvance.startApp. The key's release
                    // goes to the next screen, so the menu returns without waiting for it.
                    midlet.destroyApp(true);
                    return;
                }

                while ((keys & GameCanvas.FIRE_PRESSED) != 0)
                {
                    keys = getKeyStates();
                }
            }

            if ((keys & GameCanvas.LEFT_PRESSED) != 0)
            {
                switch (row)
                {
                case 1:
                    // Choices are clamped: difficulty and ball speed run from 0 to 4, and speed-up
                    // from 0 (Yes) to 1 (No).
                    difficulty = Math.max(0, difficulty - 1);
                    break;

                case 2:
                    ballSpeed = Math.max(0, ballSpeed - 1);
                    break;

                case 3:
                    speedUpChoice = Math.max(0, speedUpChoice - 1);
                    break;
                }

                while ((keys & GameCanvas.LEFT_PRESSED) != 0)
                {
                    keys = getKeyStates();
                }
            }

            if ((keys & GameCanvas.RIGHT_PRESSED) != 0)
            {
                switch (row)
                {
                case 1:
                    difficulty = Math.min(4, difficulty + 1);
                    break;

                case 3:
                    speedUpChoice = Math.min(1, speedUpChoice + 1);
                    break;

                case 2:
                    ballSpeed = Math.min(4, ballSpeed + 1);
                    break;
                }

                while ((keys & GameCanvas.RIGHT_PRESSED) != 0)
                {
                    keys = getKeyStates();
                }
            }

            if ((keys & GameCanvas.UP_PRESSED) != 0)
            {
                row = Math.max(0, row - 1);

                while ((keys & GameCanvas.UP_PRESSED) != 0)
                {
                    keys = getKeyStates();
                }
            }

            if ((keys & GameCanvas.DOWN_PRESSED) != 0)
            {
                row = Math.min(4, row + 1);

                while ((keys & GameCanvas.DOWN_PRESSED) != 0)
                {
                    keys = getKeyStates();
                }
            }
        }

        // Difficulty 0 to 4 gives computer speeds of 1, 2, 3, 4 and 6, before the scaling below.
        switch (difficulty)
        {
        case 0:
            aiPaddle.speed = 1;
            break;

        case 1:
            aiPaddle.speed = 2;
            break;

        case 2:
            aiPaddle.speed = 3;
            break;

        case 3:
            aiPaddle.speed = 4;
            break;

        case 4:
            aiPaddle.speed = 6;
            break;
        }

        // The player's speed matters only when autoTrack lets trackBall move the paddle; key moves
        // use a fixed 10 pixels.
        playerPaddle.speed = 15;

        // The ball speed choices map to depth steps of 1, 2, 3, 4 or 6 per frame.
        switch (ballSpeed)
        {
        case 0:
            baseSpeed = 1.0;
            break;

        case 1:
            baseSpeed = 2.0;
            break;

        case 2:
            baseSpeed = 3.0;
            break;

        case 3:
            baseSpeed = 4.0;
            break;

        case 4:
            baseSpeed = 6.0;
            break;
        }

        switch (speedUpChoice)
        {
        case 0:
            speedsUp = true;
            break;

        case 1:
            speedsUp = false;
            break;
        }

        // Speeds scale by the integer screenWidth / 150. A 240-pixel screen keeps them, 320
        // doubles them, and a width under 150 makes them 0, so tracking never moves the paddles.
        aiPaddle.speed     = screenWidth / 150 * aiPaddle.speed;
        playerPaddle.speed = screenWidth / 150 * playerPaddle.speed;
        // These are the depths trackBall uses: the computer aims at the far plane, the player at
        // the near one.
        aiPaddle.depth     = courtDepth;
        playerPaddle.depth = 0;
    }

    /**
     * Blocks the game thread, redrawing the unchanged game with a colour-cycling label every 50 ms
     * until Game A is pressed and released again.
     */
    private void pauseGame()
    {
        // colour of the pause text, shifted every frame
        int redTint   = 0;
        int greenTint = 0;
        int blueTint  = 0;

        while (true)
        {
            int keys = getKeyStates();
            if ((keys & GameCanvas.GAME_A_PRESSED) != 0)
            {
                while ((keys & GameCanvas.GAME_A_PRESSED) != 0)
                {
                    keys = getKeyStates();
                }

                return;
            }

            render();
            redTint++;
            greenTint += 2;
            blueTint += 3;

            // The channels rise by 1, 2 and 3 per frame and wrap at 256.
            graphics.setColor(redTint % 256, greenTint % 256, blueTint % 256);
            graphics.drawString("P A U S E", screenWidth / 2 - 30, screenHeight / 2, 0);
            flushGraphics();
            sleepFor(50L);
        }
    }
}
