package galnovel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable
{

    public HorseRaceCanvas raceCanvas;                                                                   // Canvas for display drawing
    /**
     * In world units, 250 per metre by the race-type texts (500 m is 125000).
     */
    long finishLine=0;                                                      // Distance to finish line
    long playerCount=1;                                                        // Number of human players
    long difficulty=1;                                                         // Race type (1-3), sets race length
    long scrollFar=0;                                                          // Far background scroll
    long scrollMid=0;                                                          // Mid background scroll
    long scrollNear=0;                                                         // Near background scroll
    long spareN=0;                                                             // Spare numeric variable
    long markerOffset=0;                                                           // Camera position within the 50000-unit marker cycle
    String messages[] = new String[100];                               // String messages array
    /**
     * rankOrder[p] holds the horse index in place p (1..4). Like the per-horse arrays, slot 0 is
     * never filled by the ranking.
     */
    int rankOrder[] = new int[5];                                      // Horse ranking order
    int gameMode=0;                                                           // 1=arcade 2=broker
    int spareChar=0;                                                           // Spare character variable
    int spareG=0;                                                              // Spare variable G
    int roundCount=3;                                                         // Number of races
    int currentRound=0;                                                       // Current race number
    int spareBuffer[] = new int[50];                                   // Spare buffer
    String spareStrings[] = new String[10];                            // Spare string array
    int loadingMax=0;                                                         // Loading progress max
    int loadingProgress=0;                                                    // Loading progress current
    int spareM=0;                                                              // Spare variable M
    int spareZ=0;                                                              // Spare variable Z
    int spareC=0;                                                              // Spare variable C
    int spareW=0;                                                              // Spare variable W
    int spareX=0;                                                              // Spare variable X
    long timeLimit=5 * 60 * 1000;                                              // Unused (5 minutes in ms)
    long spareLongC=0;                                                         // Spare long C
    long spareLongD=0;                                                         // Spare long D
    long spareLongS=0;                                                         // Spare long S
    long spareLongR=0;                                                         // Spare long R
    long spareLongE=0;                                                         // Spare long E
    long spareLongN=0;                                                         // Spare long N
    int animFrame=0;                                                          // Animation frame counter
    int spareT=0;                                                              // Spare variable T
    int spareTry=0;                                                            // Spare try variable
    int raceTimer=0;                                                          // Delay counter after the race ends
    int eventTimer=0;                                                         // Starting gate timer
    int raceState=0;                                                          // 0=gate 1=run 3=end
    long spareNull=0;                                                          // Spare null variable
    long spareGoto=50;                                                         // Spare goto variable
    long spareLongP=0;                                                         // Spare long P
    int spareIf=0;                                                             // Spare variable IF
    int spareS=40;                                                            // Unused
    int spareAa=70;                                                            // Unused
    int spareH=10;                                                            // Unused
    int spareF=0;                                                              // Unused
    int spareAc=0;                                                             // Unused
    int bidAmounts[] = new int[5];                                     // Bid amounts per player
    int chosenHorse[] = new int[5];                                    // Chosen horse per player
    int bankroll[] = new int[5];                                       // Player bankroll
    int placement[] = new int[5];                                      // Player placement
    int horseX[] = new int[5];                                         // Horse screen X position
    int horseY[] = new int[5];                                         // Horse screen Y position
    int horseNameIndex[] = new int[5];                                 // Horse name index
    int odds[] = new int[5];                                           // Horse odds
    int eliminated[] = new int[5];                                       // Player eliminated from circuit
    int isComputer[] = new int[5];                                     // 1=computer 0=human player
    int boostRange[] = new int[5];                                     // AI speed boost range per horse
    int laneIndex[] = new int[5];                                      // Lane index per horse
    long distance[] = new long[5];                                     // Distance traveled per horse
    int strideFrame[] = new int[5];                                    // Stride frame per horse
    int rank[] = new int[5];                                           // Current ranking per horse
    int finishOrder[] = new int[5];                                    // Finish order per horse
    int speed[] = new int[5];                                          // Horse speed
    int speedAccum[] = new int[5];                                     // Speed accumulator for stride
    int rerollTimer[] = new int[5];                                   // Timer until the AI boost range is rerolled
    int fatigue[] = new int[5];                                        // Horse fatigue
    boolean finished[] = new boolean[5];                               // Has horse finished?
    int winCount[] = new int[5];                                       // Win count per horse
    boolean raceOver=false;                                                   // Game ended or aborted
    long cameraPos=0;                                                          // Camera X position

    // Thread entry: runs the menu loop.
    public void run()
    {
        runMenu();
    }

    public MainPRG()
    {
        display = Display.getDisplay(this);
        raceCanvas = new HorseRaceCanvas();
        raceCanvas.registerProduct("003");
        // The menu runs on its own thread, started once the display and canvas exist.
        new Thread(this).start();
    }

    public void startApp()
    {
        try { display.setCurrent(raceCanvas); } catch (Exception _e) {}
        // The muted flag records that sound was on when paused. Only in that case is music turned
        // back on here.
        if (!raceCanvas.soundEnabled && raceCanvas.muted)
        {
            raceCanvas.soundEnabled = true;
            raceCanvas.muted = false;
            if (!raceCanvas.isPlaying(0)) raceCanvas.playSound(0, 100, 2, 100);
        }
    }

    public void pauseApp()
    {
        // Sound is turned off and muted is set, so startApp can tell whether to resume it.
        notifyPaused();
        if (raceCanvas.soundEnabled)
        {
            raceCanvas.muted = true;
            raceCanvas.soundEnabled = false;
            if (raceCanvas.isPlaying(0)) raceCanvas.stopSound(0);
        }
    }

    public void destroyApp(boolean unconditional)
    {
        
        notifyDestroyed();
    }

    private Display display;


    public static void doNothing() {}


    public void quitApp()
    {
        notifyDestroyed();
    }


    // Updates a single horse: handles keypress acceleration, AI boosts, and fatigue.
    public void updateHorse(int i, int keyCode)
    {
        // Computer base gain per frame grows with the round: 55 in round 1, 75 in round 5.
        int baseGain = 50 + (currentRound * 5);  // Base movement increment per round

        // Uses non-short-circuit |. When the canvas is not ready, every horse, human slots
        // included, is driven by this branch.
        if (isComputer[i] == 1 | !raceCanvas.ready)
        {
            // AI control: periodically rerolls its boost range
            rerollTimer[i] += 2;                                       // Increment reroll timer
            if (rerollTimer[i] > 100)                                // Time to reroll
            {
                // A higher name index gives a larger boost range for the same roll. The factor
                // runs from 50 at index 40 to 69 at index 59, while odds fall as the index rises.
                boostRange[i] = (horseNameIndex[i] + 10) * (int)(raceCanvas.randomScaled(5) >> 1); // Reset boost
                rerollTimer[i] = 0;                                    // Reset timer
            }
            if (raceState == 1)
            {
                if (!finished[i])
                    speed[i] += (int)raceCanvas.randomScaled(boostRange[i]) + baseGain; // Add random speed + base
            }
        }
        else
        {
            // Human player control
            if (raceCanvas.isKeyDown(keyCode) & !finished[i])
            {
                // Key pressed: increase fatigue and speed
                fatigue[i] += 20;                                       // Increase fatigue when running
                // At the 2500 cap the fatigue penalty is 2500 >> 6 = 39, cutting the per-press
                // base gain from 100 to 61.
                if (fatigue[i] > 2500)                                // Cap fatigue at 2500
                    fatigue[i] = 2500;
                if (raceState == 1)
                {
                    speed[i] += (int)raceCanvas.randomScaled(50) + 100 - (fatigue[i] >> 6);
                    // Speed increases but decreases with fatigue
                }
            }
            else
            {
                // Key not pressed: recover fatigue
                fatigue[i] = fatigue[i] - (fatigue[i] >> 1);          // Fatigue decreases when not running
            }
        }

        // Friction removes an eighth plus the sign term each frame; for speed 800 the eighth is
        // 100. The snap below also zeroes any negative speed.
        speed[i] = speed[i] - (speed[i] >> 3) - raceCanvas.sign(speed[i]); // Apply friction (speed decays)
        if (speed[i] <= 10)                                           // Stop horse if speed too low
            speed[i] = 0;

        // Human horses get a flat +50 per frame while running whenever their screen X exceeds
        // 12000.
        if (horseX[i] > 12000 & isComputer[i] != 1 & raceState == 1)
            speed[i] += 50;                                             // Boost effect at certain X position
    }


    // Computes the current race ranking for all 4 horses.
    // Results stored in the global rank[] array (1=leader ... 4=last).
    public void computeRanking()
    {
        rank[1] = 1;                                             // Start with 1st place
        rank[2] = 1;                                             // Start with 1st place
        rank[3] = 1;                                             // Start with 1st place
        rank[4] = 1;                                             // Start with 1st place

        // rank[i] becomes 1 plus the number of horses strictly ahead; a horse is never behind
        // itself. A horse that has finished is ahead of every horse that has not, even once it is
        // overtaken after the line. Equal distances share a rank, and a rank number that no horse
        // holds leaves that rankOrder slot with its previous value.
        for (int i = 1; i <= 4; i++)                                // For each horse
            for (int k = 1; k <= 4; k++)                              // Compare with others
                if (distance[i] < distance[k] & finished[i] == finished[k] | finished[k] & !finished[i]) // If behind this horse
                    rank[i] += 1;                                     // Increase their rank value (worse position)

        for (int i = 1; i <= 4; i++)                                // Set rank order table
        {
            if (rank[i] == 1) rankOrder[1] = i;                    // 1st place
            if (rank[i] == 2) rankOrder[2] = i;                    // 2nd place
            if (rank[i] == 3) rankOrder[3] = i;                    // 3rd place
            if (rank[i] == 4) rankOrder[4] = i;                    // 4th place
        }
    }


    // Sorts final placements by bankroll (broker mode only).
    public void sortPlacements()
    {
        if (gameMode == 2)                                         // Broker mode: sort by bankroll
        {
            // Placements restart from player order each time, so the result depends only on the
            // current bankrolls.
            placement[1] = 1;                                   // Initialize placements
            placement[2] = 2;
            placement[3] = 3;
            placement[4] = 4;
            // Player order stands for equal bankrolls; every pair in which the later player has
            // more money moves the earlier one down a place and the later one up.
            for (int a = 1; a < playerCount; a++)               // Count places by bankroll
                for (int b = a + 1; b <= playerCount; b++)         // Compare all player pairs
                    if (bankroll[a] < bankroll[b])                  // If player B has more money
                    {
                        placement[a] += 1;                         // A drops a place
                        placement[b] -= 1;                         // B rises a place
                    }
        }
    }


    // Returns the distance of the current leader (most advanced horse).
    public long leaderDistance()
    {
        // Uses rankOrder as left by the last computeRanking. On the first frame of a race that is
        // the previous race's order. Before any ranking it is slot 0, whose distance is never
        // written.
        return distance[rankOrder[1]];                                // Return position of leader (1st place)
    }


    // Updates the starting signal animation.
    // Timer 100-150 = first start sprite, 150-160 = second start sprite, 160-170 = first start sprite again.
    // Sets raceState=1 (running) when timer reaches 150.
    public void updateEvents()
    {
        // Called only while raceState is not 1, so once the 150-159 window sets the running state,
        // the timer and these sprites stop updating.
        if (eventTimer >= 100 & eventTimer < 150)                     // First start sprite
            raceCanvas.drawSpriteCentered(7, 25, raceCanvas.height - 25);
        if (eventTimer >= 150 & eventTimer < 160)                     // Second start sprite (race start)
        {
            raceCanvas.drawSpriteCentered(8, 25, raceCanvas.height - 25);
            raceState = 1;                                              // Race starts
        }
        if (eventTimer >= 160 & eventTimer < 170)                     // First start sprite again
            raceCanvas.drawSpriteCentered(7, 25, raceCanvas.height - 25);
        
        eventTimer += (int)raceCanvas.randomScaled(4) + 4;                  // Advance event timer with variation
    }


    // Draws the distance signs (sprite 6) along the track with their labels.
    public void drawProgress()
    {
        // Periodic distance marker
        if (cameraPos < finishLine & cameraPos > 50000)
        {
            raceCanvas.drawSpriteCentered(6, (int)(markerOffset >> 7) - 25, raceCanvas.height - 5);
            // Positions are world units >> 7 (128 units per pixel). The label counts 200 per 50000
            // units, e.g. cameraPos 125000 gives 2 * 200 = 400. That matches finishLine 500 * 250
            // for the "500 m." race type.
            raceCanvas.drawText(0, (int)(markerOffset >> 7) - 25, raceCanvas.height - 12 - 5, "" + (cameraPos / 50000 * 200), 0);
        }

        // Finish sign
        raceCanvas.drawSpriteCentered(6, (int)((cameraPos - finishLine) >> 7) + 88, raceCanvas.height - 5);
        raceCanvas.drawText(0, (int)((cameraPos - finishLine) >> 7) + 88, raceCanvas.height - 12 - 5, messages[1], 0);

        // Start sign
        raceCanvas.drawSpriteCentered(6, (int)(cameraPos >> 7) + 88, raceCanvas.height - 5);
        raceCanvas.drawText(0, (int)(cameraPos >> 7) + 88, raceCanvas.height - 12 - 5, messages[0], 0);
    }


    // Scrolls the three parallax background layers based on cameraPos.
    // Near=fast (cameraPos), Mid=half (cameraPos>>1), Far=slowest (cameraPos>>2).
    // Also updates markerOffset (position within the 50000-unit repeating track).
    public void updateScenery()
    {
        // The camera closes a fifth of the gap each frame. A 1000-unit gap becomes 800 after one
        // frame and 640 after two.
        cameraPos += (leaderDistance() - cameraPos) / 5;               // Smooth camera follow (spring toward leader)
        int farWidth = raceCanvas.sprites[60].getWidth() << 7;         // Far background tile width
        int midWidth = raceCanvas.sprites[61].getWidth() << 7;         // Mid background tile width
        int nearWidth = raceCanvas.sprites[62].getWidth() << 7;         // Near background tile width
        // Tile widths are in world units (pixels << 7). Far moves at 1/4 and mid at 1/2 of camera
        // speed. Each offset is wrapped by its tile width and shifted one tile left, and three
        // consecutive copies are drawn from it.
        scrollFar = raceCanvas.positiveMod(cameraPos >> 2, farWidth) - farWidth;
        scrollMid = raceCanvas.positiveMod(cameraPos >> 1, midWidth) - midWidth;
        scrollNear = raceCanvas.positiveMod(cameraPos, nearWidth) - nearWidth;
        markerOffset = raceCanvas.positiveMod(cameraPos, 50000);

        int nearY = raceCanvas.height - raceCanvas.sprites[62].getHeight();
        raceCanvas.drawSprite(62, (int)(scrollNear >> 7), nearY);
        raceCanvas.drawSprite(62, (int)((scrollNear + (nearWidth * 1)) >> 7), nearY);
        raceCanvas.drawSprite(62, (int)((scrollNear + (nearWidth * 2)) >> 7), nearY);
        // Layers stack upward from the bottom: near on the bottom edge, mid on top of near, far on
        // top of mid.
        int midY = raceCanvas.height - raceCanvas.sprites[62].getHeight() - raceCanvas.sprites[61].getHeight();
        raceCanvas.drawSprite(61, (int)(scrollMid >> 7), midY);
        raceCanvas.drawSprite(61, (int)((scrollMid + (midWidth * 1)) >> 7), midY);
        raceCanvas.drawSprite(61, (int)((scrollMid + (midWidth * 2)) >> 7), midY);
        int farY = raceCanvas.height - raceCanvas.sprites[62].getHeight() - (raceCanvas.sprites[61].getHeight() + raceCanvas.sprites[60].getHeight());
        raceCanvas.drawSprite(60, (int)(scrollFar >> 7), farY);
        raceCanvas.drawSprite(60, (int)((scrollFar + (farWidth * 1)) >> 7), farY);
        raceCanvas.drawSprite(60, (int)((scrollFar + (farWidth * 2)) >> 7), farY);
    }


    // Draws horse status indicators (progress bars and rank) at top of screen.
    // Displays final placement when finished.
    public void drawHorseStatus(int i)
    {
        // Draw background bar
        raceCanvas.graphics.setColor(10, 30 ,10);
        raceCanvas.fillRect(10, 5 + (i * 5), raceCanvas.width - 20, 1);

        // Draw speed bar (green) and fatigue bar (red)
        raceCanvas.graphics.setColor(0, 255, 0);
        // Bars are value >> 5 pixels long: speed 800 draws 25 pixels, and capped fatigue 2500
        // draws 78.
        raceCanvas.fillRect(10, 35 + (i * 5), speed[i] >> 5, 1);
        raceCanvas.graphics.setColor(255, 0, 0);
        raceCanvas.fillRect(10, 35 + (i * 5), fatigue[i] >> 5, 1);

        // Draw progress marker
        raceCanvas.drawSpriteCentered(54 + i, 10 + (int)(raceCanvas.width - 20 - (distance[i] * (raceCanvas.width - 20) / finishLine)), (i * 5) + 5);
        if (!finished[i])
            raceCanvas.drawText(0, (int)((raceCanvas.width - 20 - (distance[i] * (raceCanvas.width - 20) / finishLine)) + 10), (i * 5), "" + rank[i], 0);
        else
            raceCanvas.drawText(0, (int)((raceCanvas.width - 20 - (distance[i] * (raceCanvas.width - 20) / finishLine)) + 10), (i * 5), "" + finishOrder[i], 0);

        // Finishing is detected here, not in moveHorse. finishOrder takes the rank computed
        // earlier in the same frame and is fixed from then on.
        if (distance[i] > finishLine)                             // Check if finished
        {
            if (!finished[i])
            {
                finished[i] = true;
                finishOrder[i] = rank[i];
            }
            else
                raceCanvas.drawSpriteCentered(5, raceCanvas.width - 10, (i * 5) + 5);
        }
        if (animFrame > 5 & !raceCanvas.ready)
        {
            raceCanvas.drawText(0, raceCanvas.width >> 1, (raceCanvas.height >> 1) + 4, messages[75], 0);
        }
    }


    // Moves a horse forward based on speed. Updates animation frame and draw position.
    // Horses <=50 speed use the standing frame.
    public void moveHorse(int i)
    {
        // The stride frame advances when the accumulator passes 30. Speed 800 adds 50 plus the
        // sign term, so it steps every frame; speed 200 adds 12 plus the sign term and steps about
        // every third frame. Frames cycle 0..2, and 3 is the standing frame.
        speedAccum[i] += (speed[i] >> 4) + raceCanvas.sign(speed[i]);  // Speed-based stride accumulator
        if (speed[i] > 50)
        {
            if (speedAccum[i] > 30)                 // Enough accumulation? Change frame
            {
                speedAccum[i] = 0;
                strideFrame[i]++;
                if (strideFrame[i] > 2)
                    strideFrame[i] = 0;
            }
        }
        else
            strideFrame[i] = 3;                     // Frame for slow/standing
        
        // Distance grows by twice the speed each frame. Screen X falls as distance grows, so
        // horses move left relative to the camera.
        distance[i] += speed[i] << 1;               // Move horse forward

        horseX[i] = (int)(58 + ((cameraPos >> 7) - (distance[i] >> 7)));  // Calculate screen X position

        // Each lane sits 3 pixels lower than the previous one, so lanes 1..4 span height - 13 to
        // height - 4.
        horseY[i] = raceCanvas.height - 16 + (laneIndex[i] * 3);         // Calculate screen Y position (with lane offset)
        
        raceCanvas.drawSprite(10 + strideFrame[i], horseX[i], horseY[i] - raceCanvas.sprites[10 + strideFrame[i]].getHeight());  // Draw the horse sprite
        // Horse i's sprite set starts at index i * 10, as loaded in runGame. Horse 1 uses set 10
        // directly.
        if (i != 1) raceCanvas.drawSprite((i * 10) + strideFrame[i], horseX[i], horseY[i] - raceCanvas.sprites[10 + strideFrame[i]].getHeight());  // Other horses overdraw with their own sprite set
    }


    // Initializes a horse for a new race: resets position, speed, fatigue, and picks a name/odds.
    // Ensures no two horses have the same name index in this race.
    public void initHorse(int i)
    {
        int unique = 0;
        rerollTimer[i] = (int)raceCanvas.randomScaled(100);  // Randomize reroll timer
        speed[i] = 0;
        // Start positions are staggered 100 units per horse, so the ranking has no ties at the
        // gate.
        distance[i] = i * 100;
        fatigue[i] = 0;
        laneIndex[i] = i;                       // Assign lane
        rank[i] = i;
        strideFrame[i] = 1;
        // finishOrder starts as the horse index. Grid and betting rows are placed by finishOrder,
        // so before a finish they list horses in index order.
        finishOrder[i] = rank[i];
        speedAccum[i] = 0;
        finished[i] = false;
        // Horses must be initialized in order 1..4: each one redraws until its name index differs
        // from every lower-numbered horse.
        while (unique==0)                       // Pick unique horse name index
        {
            if (gameMode == 1)                                          // Arcade mode: stronger horses each round
            {
                // Arcade rounds raise the base and shrink the spread. Round 1 draws from 43 with
                // spread 17; round 5 from 55 with spread 5.
                horseNameIndex[i] = (int)(raceCanvas.randomScaled(20 - (currentRound * 3)) + 40 + (currentRound * 3));
            }
            else                                                        // Broker mode
            {
                horseNameIndex[i] = (int)(raceCanvas.randomScaled(20 - (currentRound)) + 40);
            }
            // Odds fall as the index rises: index 40 gives 12:1, 50 gives 7:1, 58 gives 3:1, using
            // integer division.
            odds[i] = (100 - horseNameIndex[i] - 36) / 2;               // Calculate odds from quality
            unique = 1;
            for (int other = 1; other < i; other++)               // Check for duplicates
                unique &= (horseNameIndex[other] != horseNameIndex[i]) ? 1 : 0;
        }
    }


    // Shows keyboard control help screen. Displays instructions for each player.
    public void showKeyHelp()
    {
        boolean done = false;
        raceCanvas.clearKeys();
        raceCanvas.startFrame();
        while (!done)
        {
            raceCanvas.clearBuffer();
            raceCanvas.drawSpriteCentered(3, raceCanvas.width >> 1, raceCanvas.height >> 1);
            for (int z=1; z<=4; z++)
            {
                raceCanvas.drawText(1, 30, 29 + (z * 15), messages[19 + z], 1);
                raceCanvas.drawSpriteCentered(54 + z, 22, 37 + (z * 15));
            }
            raceCanvas.drawText(1, 10, raceCanvas.height - 11 - 9, messages[31], 1);
            if (raceCanvas.isKeyDown(Canvas.KEY_POUND) | raceCanvas.isKeyDown(Canvas.KEY_NUM5) | raceCanvas.isKeyDown(-20))
            {
                done = true;
                raceCanvas.clearKeys();
            }
            raceCanvas.flushScreen();
            raceCanvas.limitFrameRate(150);
        }
    }


    // Settles bets after a race (broker mode). Winners get payout, losers lose bet.
    public void settleBets()
    {
        for (int z = 1; z <= playerCount; z++)                     // For each player
        {
            if (finishOrder[chosenHorse[z]] == 1)          // If their bet won (1st place)
                bankroll[z] += (bidAmounts[z] * (odds[chosenHorse[z]] - 1));  // Win payout based on odds
            else                                                    // Their bet lost
                bankroll[z] += (bidAmounts[z] * -1);       // Lose their bet amount
        }
    }


    // Display race results screen with final standings and bankrolls (broker mode).
    public void showResults()
    {
        boolean done = false;

        sortPlacements();

        raceCanvas.clearKeys();
        raceCanvas.startFrame();
        while (!done)
        {
            raceCanvas.clearBuffer();
            raceCanvas.drawSpriteCentered(3, raceCanvas.width >> 1, raceCanvas.height >> 1);
            if (currentRound < 4)
            {
                raceCanvas.drawText(1,20,40,messages[70]+":",1);
                raceCanvas.drawText(1,20, 55, messages[14 + currentRound], 1);
            }
            else
            {
                raceCanvas.drawText(1,20,40,messages[71],1);
            }

            for (int z = 1; z <= playerCount; z++)                 // For each player
            {
                // & binds tighter than |, so this reads: the bet horse won, or (this player tops
                // the placement list and this is the final screen).
                if (finishOrder[chosenHorse[z]] == 1 | placement[z] == 1 & currentRound == 4)  // If won or leader at end
                    raceCanvas.drawSprite(5, 8, 63 + (placement[z] * 15));  // Draw winner icon
                if (currentRound < 4)
                {
                    raceCanvas.drawSpriteCentered(54 + chosenHorse[z], 25, 70 + (placement[z] * 15)); // Draw horse
                    raceCanvas.drawText(1, 25, 64 + (placement[z] * 15), "" + finishOrder[chosenHorse[z]], 0);
                }
                else
                {
                    raceCanvas.drawText(1, 25, 64 + (placement[z] * 15), "" + placement[z], 1);
                }
                raceCanvas.drawText(1, 40, 62 + (placement[z] * 15), "" + messages[39] + z, 1);
                raceCanvas.drawText(1, raceCanvas.width - 5, 62 + (placement[z] * 15), "$" + bankroll[z], -1);
            }

            if (raceCanvas.isKeyDown(Canvas.KEY_POUND) | raceCanvas.isKeyDown(Canvas.KEY_NUM5) | raceCanvas.isKeyDown(-20))
            {
                raceCanvas.clearKeys();
                done = true;
            }
            raceCanvas.flushScreen();
            raceCanvas.limitFrameRate(150);
        }

        raceCanvas.clearKeys();
    }


    // Displays the finishing order of all four horses.
    public void showStandings()
    {
        boolean done = false;

        raceCanvas.clearKeys();
        raceCanvas.startFrame();
        while (!done)
        {
            raceCanvas.clearBuffer();
            raceCanvas.drawSpriteCentered(3, raceCanvas.width >> 1, raceCanvas.height >> 1);
            if (animFrame > 5)
                raceCanvas.drawText(1, 10, raceCanvas.height - 11, messages[71], 1);
            for (int z = 1; z <= 4; z++)                 // For each horse
            {
                raceCanvas.drawSpriteCentered(54 + z, 66, 27 + (finishOrder[z] * 15));
                raceCanvas.drawText(1, 66, 23+(finishOrder[z]*15), "" + finishOrder[z], 0);
                raceCanvas.drawText(1, 80, 23+(finishOrder[z]*15), "" + messages[horseNameIndex[z]],1);
            }
            if (raceCanvas.isKeyDown(Canvas.KEY_POUND) | raceCanvas.isKeyDown(Canvas.KEY_NUM5) | raceCanvas.isKeyDown(-20))
            {
                raceCanvas.clearKeys();
                done = true;
            }
            raceCanvas.flushScreen();
            raceCanvas.limitFrameRate(150);
        }
        raceCanvas.clearKeys();
    }


    // Display betting screen for a player (broker mode).
    // Player selects horse and bid amount.
    public void placeBets(int iPlayer)
    {
        boolean done = false;
        // The bid unit is fixed at a fifth of the bankroll when betting opens. At 2000 the choices
        // are 400, 800, 1200 and 1600. At most four fifths can be bid, so a bankroll that starts
        // non-negative stays non-negative after a loss.
        int bidUnit = bankroll[iPlayer] / 5;
        raceCanvas.clearKeys();
        raceCanvas.startFrame();
        while (!done)
        {
            raceCanvas.clearBuffer();
            raceCanvas.drawSpriteCentered(3, raceCanvas.width >> 1, raceCanvas.height >> 1);
            raceCanvas.drawText(1, 20, 100, "" + messages[39] + iPlayer, 1);
            raceCanvas.drawText(1, raceCanvas.width - 10, 100, "$" + bankroll[iPlayer], -1);
            raceCanvas.drawText(1, 20, 22, messages[14 + currentRound], 1);
            raceCanvas.drawText(1, 20, raceCanvas.height - 20 - 10, messages[37], 1);
            for (int z = 1; z <= 4; z++)
            {
                raceCanvas.drawSpriteCentered(54+z,20, 27 + (finishOrder[z] * 15));
                raceCanvas.drawText(1, 20, 20 + (finishOrder[z] * 15), "" + finishOrder[z], 0);
                raceCanvas.drawText(1, 40, 20 + (finishOrder[z] * 15), "" + messages[horseNameIndex[z]], 1);
                raceCanvas.drawText(1, raceCanvas.width - 10, 20 + (finishOrder[z] * 15), " " + odds[z] + ":1", -1);
            }
            if (raceCanvas.isKeyDown(Canvas.KEY_NUM1)) { done = true; chosenHorse[iPlayer] = 1; }
            if (raceCanvas.isKeyDown(Canvas.KEY_NUM2)) { done = true; chosenHorse[iPlayer] = 2; }
            if (raceCanvas.isKeyDown(Canvas.KEY_NUM3)) { done = true; chosenHorse[iPlayer] = 3; }
            if (raceCanvas.isKeyDown(Canvas.KEY_NUM4)) { done = true; chosenHorse[iPlayer] = 4; }
            raceCanvas.flushScreen();
            raceCanvas.limitFrameRate(150);
        }

        done = false;
        raceCanvas.clearKeys();
        raceCanvas.startFrame();
        while (!done)
        {
            raceCanvas.clearBuffer();
            raceCanvas.drawSpriteCentered(3, raceCanvas.width >> 1, raceCanvas.height >> 1);
            raceCanvas.drawText(1, 20, 100, "" + messages[39] + iPlayer, 1);
            raceCanvas.drawText(1, raceCanvas.width - 10, 100, "$" + bankroll[iPlayer], -1);
            raceCanvas.drawSpriteCentered(54+chosenHorse[iPlayer],17, 30);
            raceCanvas.drawText(1, 25, 25, messages[horseNameIndex[chosenHorse[iPlayer]]], 1);
            raceCanvas.drawText(1, 25, raceCanvas.height - 20 - 10, messages[38], 1);
            
            for (int z = 1; z <= 4; z++)
            {
                raceCanvas.drawSprite(5, 25, 25 + (z * 15));
                raceCanvas.drawText(1, 27,25 + (z * 15), "" + z + " ", 1);
                raceCanvas.drawText(1, 55, 25 + (z * 15), " $" + (bidUnit * z), 1);
            }
            if (raceCanvas.isKeyDown(Canvas.KEY_NUM1)) {bidAmounts[iPlayer] = (bidUnit * 1); done = true;}
            if (raceCanvas.isKeyDown(Canvas.KEY_NUM2)) {bidAmounts[iPlayer] = (bidUnit * 2); done = true;}
            if (raceCanvas.isKeyDown(Canvas.KEY_NUM3)) {bidAmounts[iPlayer] = (bidUnit * 3); done = true;}
            if (raceCanvas.isKeyDown(Canvas.KEY_NUM4)) {bidAmounts[iPlayer] = (bidUnit * 4); done = true;}
            raceCanvas.flushScreen();
            raceCanvas.limitFrameRate(150);
        }
        raceCanvas.clearKeys();
    }


    // Draws the race start grid (waiting to start or race ended messages).
    public void drawStartGrid(int iState)
    {
        if (animFrame > 5)
        {
            if (iState == 1)
                raceCanvas.drawText(1, raceCanvas.width >> 1, 5, messages[35], 0);
            else
                raceCanvas.drawText(1, raceCanvas.width >> 1, 5, messages[36], 0);
        }
        if (gameMode == 1)
            raceCanvas.drawText(0, raceCanvas.width >> 1, 20, "" + messages[9] + currentRound, 0);
        for (int i = 1; i <= 4; i++)
        {
            raceCanvas.drawSpriteCentered(54 + i, (raceCanvas.width >> 1) - 40, 30 + (finishOrder[i] * 15));
            raceCanvas.drawText(1, (raceCanvas.width >> 1) - 42,25+(finishOrder[i]*15), "" + finishOrder[i], 0);
            if (isComputer[i] == 1)
                raceCanvas.drawText(1, (raceCanvas.width >> 1) - 30, 25+(finishOrder[i]*15), "" + messages[horseNameIndex[i]], 1);
            else
                raceCanvas.drawText(1, (raceCanvas.width >> 1) - 30, 25+(finishOrder[i]*15), "" + messages[39] + i, 1);
        }
    }


    // Shows the arcade round summary: level, races won per player, eliminated players struck through.
    public void showRoundSummary()
    {
        boolean done = false;
        raceCanvas.clearKeys();
        raceCanvas.startFrame();
        while (!done)
        {
            raceCanvas.clearBuffer();
            raceCanvas.drawSpriteCentered(3, raceCanvas.width >> 1, raceCanvas.height >> 1);
            // animFrame cycles 0..10, and text drawn only above 5 blinks.
            if (animFrame > 5 & raceOver)
                raceCanvas.drawText(1, 66, 40, messages[2], 0);
            raceCanvas.drawText(1, 40, 60, "" + messages[9] + currentRound, 1);
            raceCanvas.drawText(1, 40, 75, messages[14], 1);
            animFrame += 1;
            if (animFrame > 10) animFrame = 0;
            int row = 0;
            for (int z = 1; z <= 4; z++)                 // For each horse
            {
                if (isComputer[z] == 0)
                {
                    row++;
                    raceCanvas.drawSpriteCentered(54 + z, 40, 92 + (row * 10));
                    raceCanvas.drawText(1, 42, 85 + (row * 10), "" + winCount[z], -1);
                    raceCanvas.drawText(1, raceCanvas.width - 80, 85 + (row * 10),  "" + messages[39] + z, 1);
                    if (eliminated[z] == 1)
                    {
                        raceCanvas.graphics.setColor(200, 30, 10);
                        raceCanvas.fillRect(35, 94 + (row * 10), 60, 1);
                    }
                }
            }
            if (raceCanvas.isKeyDown(Canvas.KEY_POUND) | raceCanvas.isKeyDown(Canvas.KEY_NUM5) | raceCanvas.isKeyDown(-20))
            {
                raceCanvas.clearKeys();
                done = true;
            }
            raceCanvas.flushScreen();
            raceCanvas.limitFrameRate(150);
        }
    }


    // Helper: Returns true if all 4 horses have finished the race.
    public boolean allFinished()
    {
        return finished[1] & finished[2] & finished[3] & finished[4];
    }


    // MAIN RACE LOOP — runs the entire game from first round to last.
    // Loads horse sprites, initializes state, then for each round: shows grid,
    // runs the frame loop (move horses, scroll scenery, check keys), settles bets.
    public void runGame()
    {
        boolean done = false;

        // Load running sprites for each horse color (4 frames each)
        raceCanvas.loadSprite(10, "/pics/cavallo_04/cavallo_01_01");
        raceCanvas.loadSprite(11, "/pics/cavallo_04/cavallo_01_02");
        raceCanvas.loadSprite(12, "/pics/cavallo_04/cavallo_01_03");
        raceCanvas.loadSprite(13, "/pics/cavallo_04/cavallo_01_04");

        raceCanvas.loadSprite(20, "/pics/cavallo_03/cavallo_01_01");
        raceCanvas.loadSprite(21, "/pics/cavallo_03/cavallo_01_02");
        raceCanvas.loadSprite(22, "/pics/cavallo_03/cavallo_01_03");
        raceCanvas.loadSprite(23, "/pics/cavallo_03/cavallo_01_04");

        raceCanvas.loadSprite(30, "/pics/cavallo_02/cavallo_01_01");
        raceCanvas.loadSprite(31, "/pics/cavallo_02/cavallo_01_02");
        raceCanvas.loadSprite(32, "/pics/cavallo_02/cavallo_01_03");
        raceCanvas.loadSprite(33, "/pics/cavallo_02/cavallo_01_04");

        raceCanvas.loadSprite(40, "/pics/cavallo_01/cavallo_01_01");
        raceCanvas.loadSprite(41, "/pics/cavallo_01/cavallo_01_02");
        raceCanvas.loadSprite(42, "/pics/cavallo_01/cavallo_01_03");
        raceCanvas.loadSprite(43, "/pics/cavallo_01/cavallo_01_04");

        isComputer[1] = 1;
        isComputer[2] = 1;
        isComputer[3] = 1;
        isComputer[4] = 1;

        // Broker mode keeps all four horses computer-driven; players only bet. Arcade marks the
        // first playerCount horses as human.
        if (gameMode != 1)                                   // Broker mode setup
        {
            roundCount = 3;                                 // 3 races in broker mode
            for (int z = 1; z <= 4; z++)
                bankroll[z] = 2000;                         // Initial bankroll
        }
        else                                                            // Arcade mode setup
        {
            roundCount = 5;                                 // More rounds in arcade mode
            // The menu forces playerCount to 1 whenever arcade is selected, so only horse 1
            // becomes human from that menu.
            if (playerCount > 0) isComputer[1] = 0;         // Mark human players
            if (playerCount > 1) isComputer[2] = 0;
            if (playerCount > 2) isComputer[3] = 0;
            if (playerCount > 3) isComputer[4] = 0;
            
            eliminated[1] = 0;
            eliminated[2] = 0;
            eliminated[3] = 0;
            eliminated[4] = 0;
        }

        winCount[1] = 0;                                    // Reset win counts
        winCount[2] = 0;
        winCount[3] = 0;
        winCount[4] = 0;

        raceOver = false;
        currentRound = 1;
        
        while (currentRound <= roundCount)                                           // Main game loop - loop through all rounds
        {
            initHorse(1);
            initHorse(2);
            initHorse(3);
            initHorse(4);
            // Arcade keeps the race type picked in the menu; broker lengthens the race each round.
            if (gameMode != 1)
                difficulty=currentRound;                    // Broker mode: difficulty = round number
            // Set finish line distance based on difficulty
            if (difficulty == 1) finishLine = 500 * 250;
            if (difficulty == 2) finishLine = 1000 * 250;
            if (difficulty == 3) finishLine = 5000 * 250;
            // The camera starts at a tenth of the race length, e.g. 12500 for the 500 m race, and
            // springs toward the leader from there.
            cameraPos=finishLine/10;                        // Position camera

            raceTimer = 0;
            eventTimer = 0;
            raceState = 0;                                  // Starting gate state

            if (gameMode == 2)                               // Broker mode: betting phase
            {
                for (int z = 1; z <= playerCount; z++)
                    placeBets(z);                           // Each player selects bets
            }

            done = false;
            raceCanvas.startFrame();
            while (!done)
            {
                // Within a frame the scenery is drawn first, then horses and signs, then input and
                // speeds are updated. A speed change therefore shows up in movement on the next
                // frame.
                animFrame += 2;
                if (animFrame > 10) animFrame = 0;
                updateScenery();                                // Update background scrolling
                moveHorse(1);                               // Move all horses
                moveHorse(2);
                moveHorse(3);
                moveHorse(4);
                drawProgress();                             // Draw distance signs
                // Horses 1..4 run on keys 1, 3, 7 and 9, matching the help texts in messages
                // 20-23.
                updateHorse(1, Canvas.KEY_NUM1);                   // Update each horse (AI or player input)
                updateHorse(2, Canvas.KEY_NUM3);
                updateHorse(3, Canvas.KEY_NUM7);
                updateHorse(4, Canvas.KEY_NUM9);
                // computeRanking must run before drawHorseStatus, which copies rank into
                // finishOrder. It runs after updateScenery, so the camera follows the previous
                // frame's leader.
                computeRanking();                           // Compute current ranking
                
                // Every frame before the start, the timer advances by updateEvents. The grid shows
                // until the timer passes 100, then the start sprites take over.
                if (raceState == 0 & eventTimer <= 100)      // Starting gate phase
                    drawStartGrid(raceState);               // Show start grid
                if (raceState != 1)
                    updateEvents();                         // Check for race start trigger
                // While raceState is 0 this branch does nothing, so no status bars are drawn at
                // the gate. After the start, status bars are drawn until all four horses finish.
                // Then the end grid is shown, and raceTimer (+2 per frame) passes 100 after about
                // 51 frames, or key 5 / -20 ends it sooner.
                if ((allFinished() | raceState == 0))       // Check if all horses finished
                {
                    if (raceState != 0)
                    {
                        drawStartGrid(raceState);
                        raceTimer += 2;
                        if (raceTimer > 100
                                    | raceCanvas.isKeyDown(Canvas.KEY_NUM5)
                                    | raceCanvas.isKeyDown(-20))
                        {
                            raceState = 3;
                            done = true;
                        }
                    }
                }
                else
                {
                    // drawHorseStatus also detects finishing and records finishOrder. Horses can
                    // only finish while this branch runs.
                    drawHorseStatus(1);
                    drawHorseStatus(2);
                    drawHorseStatus(3);
                    drawHorseStatus(4);
                }
                // # leaves the race and also ends the whole game through raceOver.
                if (raceCanvas.isKeyDown(Canvas.KEY_POUND))
                {
                    done = true;
                    raceCanvas.clearKeys();
                    raceOver = true;
                }
                raceCanvas.flushScreen();
                raceCanvas.limitFrameRate(150);
            }

            if (!raceOver)
            {
                if (gameMode == 2)                               // Broker mode: settle bets and show results
                {
                    settleBets();
                    showResults();
                }
                if (gameMode == 1)                               // Arcade mode: check for elimination
                {
                    // Number of human horses in this race. A human must finish within that many
                    // places and not last. With one human, only 1st place avoids elimination.
                    int humanCount = 4 - (isComputer[1] + isComputer[2] + isComputer[3] + isComputer[4]);
                    if (finishOrder[1] == 1 & isComputer[1] == 0) winCount[1] += 1;  // Count wins
                    if (finishOrder[2] == 1 & isComputer[2] == 0) winCount[2] += 1;
                    if (finishOrder[3] == 1 & isComputer[3] == 0) winCount[3] += 1;
                    if (finishOrder[4] == 1 & isComputer[4] == 0) winCount[4] += 1;
                    // Eliminated if placed below the number of human players, computer-controlled, or last
                    if (finishOrder[1] > humanCount | isComputer[1] == 1 | finishOrder[1] == 4)
                        eliminated[1] = 1;
                    if (finishOrder[2] > humanCount | isComputer[2] == 1 | finishOrder[2] == 4)
                        eliminated[2] = 1;
                    if (finishOrder[3] > humanCount | isComputer[3] == 1 | finishOrder[3] == 4)
                        eliminated[3] = 1;
                    if (finishOrder[4] > humanCount | isComputer[4] == 1 | finishOrder[4] == 4)
                        eliminated[4] = 1;
                    // Arcade elimination runs before showRoundSummary so the struck-through
                    // lines and the flashing "game over" appear on that screen. Switching
                    // eliminated players to computer control runs after it, because that screen
                    // lists only horses with isComputer 0.
                    if ((eliminated[1] == 1 & eliminated[2] == 1 & eliminated[3] == 1 & eliminated[4] == 1) | currentRound >= roundCount)
                        raceOver = true;               // All eliminated or last round - game over
                    showRoundSummary();                        // Show results for this round
                    if (eliminated[1] == 1) isComputer[1] = 1;    // Mark eliminated as computer
                    if (eliminated[2] == 1) isComputer[2] = 1;
                    if (eliminated[3] == 1) isComputer[3] = 1;
                    if (eliminated[4] == 1) isComputer[4] = 1;
                }
            }
            if (raceOver)
            {
                currentRound = roundCount;              // End loop
                if (gameMode == 2)
                {
                    currentRound = 4;
                    // This runs only when the race was left with #, since the normal path settles
                    // only when raceOver is false. Bets are then settled once, against finishOrder
                    // as it stood when the race was left.
                    settleBets();                            // Settle bets
                    showResults();                          // Show final results
                }
            }
            currentRound += 1;
        }
    }


    // MAIN MENU — game entry point. Handles loading screen, menu navigation, and key help.
    // Loads sprites and sounds progressively with a progress bar.
    // Menu options: 0=Start, 1=Mode, 2=Players, 3=Difficulty, 4=Key Help, 5=Sound, 6=Quit.
    public void runMenu()
    {
        String soundState = "";                                     // Sound state suffix

        boolean done = false;
        raceCanvas.setupScreen();
        raceCanvas.clearKeys();
        loadMessages();

        // Loading screen
        loadingMax = 7;
        loadingProgress = 0;
        raceCanvas.loadSprite(2, "/pics/acc/loading");
        drawLoadingScreen();
        raceCanvas.loadSprite(3, "/pics/acc/fondo_02");
        drawLoadingScreen();
        raceCanvas.loadSprite(5, "/pics/acc/flag_01");
        raceCanvas.loadSprite(6, "/pics/acc/cartello");
        raceCanvas.loadSprite(7, "/pics/acc/start_01");
        raceCanvas.loadSprite(8, "/pics/acc/start_02");

        drawLoadingScreen();

        raceCanvas.loadSprite(50, "/pics/cavallo_01/ombra_01");

        drawLoadingScreen();

        raceCanvas.loadSprite(55, "/pics/acc/disco_04");
        raceCanvas.loadSprite(56, "/pics/acc/disco_03");
        raceCanvas.loadSprite(57, "/pics/acc/disco_02");
        raceCanvas.loadSprite(58, "/pics/acc/disco_01");

        drawLoadingScreen();

        raceCanvas.loadSprite(60, "/pics/fondo_01/fondo_01");
        raceCanvas.loadSprite(61, "/pics/fondo_01/fondo_02");
        raceCanvas.loadSprite(62, "/pics/fondo_01/fondo_03");

        drawLoadingScreen();

        raceCanvas.loadSound(0, "/sound/music.mid", "audio/midi");

        drawLoadingScreen();

        // Released only after the last loading screen, which still draws sprite 2.
        raceCanvas.sprites[2] = null;                            // Unload loading sprite

        boolean spareFull = false;                                    // Unlock check flag
        raceCanvas.ready = !spareFull | (spareFull & raceCanvas.isUnlocked());
        if (!raceCanvas.ready)
            raceCanvas.showAppCode();

        drawScanlines(0,0,0);

        raceCanvas.startFrame();
        int selected = 0;                                         // Selected menu item
        int lastItem = 6;                                         // Last menu item index (0-6)
        playerCount = 1;
        gameMode = 1;
        difficulty = 1;

        while (!done)
        {
            // Sound on/off display
            if (raceCanvas.soundEnabled)
            {
                soundState = " on";
                if (!raceCanvas.isPlaying(0)) raceCanvas.playSound(0, 100, 2, 100);
            }
            else
            {
                soundState = " off";
                if (raceCanvas.isPlaying(0)) raceCanvas.stopSound(0);
            }

            raceCanvas.clearBuffer();
            raceCanvas.drawSpriteCentered(3,raceCanvas.width >> 1,raceCanvas.height >> 1);
            animFrame += 1;
            if (animFrame > 10) animFrame = 0;
            raceCanvas.drawText(1, 15, 35, messages[3], 1);             // "start game"
            raceCanvas.drawText(1, 15, 50, messages[4], 1);             // "mode"
            raceCanvas.drawText(1, 15, 65, messages[5], 1);             // "players"
            raceCanvas.drawText(1, 15, 80, messages[6], 1);             // "racetype"
            raceCanvas.drawText(1, 15, 95, messages[7], 1);             // "keys infos"
            raceCanvas.drawText(1, 15, 110, "sound" + soundState, 1);         // "sound on/off"
            if (!raceCanvas.ready & animFrame > 5)
                raceCanvas.drawText(1, 10, 55, messages[73], 1);        // "registration"
            raceCanvas.drawText(1, 15, 125, messages[8], 1);            // "exit game"

            // Enforced every menu frame, so switching to arcade resets the player count shown.
            if (gameMode == 1) playerCount=1;                           // Arcade mode forces 1 player
            raceCanvas.drawText(1, 5 + (raceCanvas.width >> 1), 35, "", 1);
            raceCanvas.drawText(1, 5 + (raceCanvas.width >> 1), 50, ":" + messages[9 + gameMode], 1);
            raceCanvas.drawText(1, 5 + (raceCanvas.width >> 1), 65, ":" + playerCount, 1);
            raceCanvas.drawText(1, 5 + (raceCanvas.width >> 1), 80, ":" + messages[14 + (int)difficulty], 1);
            raceCanvas.drawText(1, 5 + (raceCanvas.width >> 1), 75, "", 1);
            raceCanvas.drawText(1, 5 + (raceCanvas.width >> 1), 85, "", 1);
            // The marker y of 38 + i * 15 lines up with menu rows at 35 + i * 15.
            raceCanvas.drawSprite(5, 0, 38 + (selected * 15));          // Draw selection marker

            if (isDownPressed())                  // Key8/Down to move selection
            {
                raceCanvas.clearKeys();
                selected += 1;
                if (selected > lastItem) selected = 0;                      // Wrap around
            }
            if (isUpPressed())                   // Key2/Up to move selection
            {
                raceCanvas.clearKeys();
                selected -= 1;
                if (selected < 0) selected = lastItem;                        // Wrap around
            }

            if (isSelectPressed())           // Key5/Select to activate menu item
            {
                raceCanvas.clearKeys();                                     // Menu Item 0: Start Game
                // runGame blocks until the game ends, then the menu resumes with the first item
                // selected.
                if (selected == 0) { runGame(); selected = 0; }
                if (selected == 1 & raceCanvas.ready)                      // Menu Item 1: Mode
                    { gameMode += 1; if (gameMode > 2) gameMode = 1; }
                if (selected == 2 & raceCanvas.ready)                      // Menu Item 2: Players
                    { playerCount += 1; if (playerCount > 4) playerCount=1; }
                if (selected == 3 & raceCanvas.ready)                      // Menu Item 3: Difficulty
                    { difficulty += 1; if (difficulty > 3) difficulty = 1; }
                if (selected == 4) { raceCanvas.drainAllKeys(); showKeyHelp(); }  // Menu Item 4: Keys Info
                if (selected == 5) raceCanvas.soundEnabled = !raceCanvas.soundEnabled; // Menu Item 5: Sound toggle
                if (selected == 6) done = true;                          // Menu Item 6: Exit
                raceCanvas.clearKeys();
            }

            if (raceCanvas.timingEnabled)
            {
                
            }

            // # to exit
            if (raceCanvas.isKeyDown(Canvas.KEY_POUND))
            {
                raceCanvas.clearKeys();
                done = true;
            }

            // Without the ready flag, menu items 1-3 are ignored and this notice flashes over the
            // menu instead.
            if (animFrame > 5 & !raceCanvas.ready & (selected == 1 | selected == 2 | selected == 3))
            {
                raceCanvas.graphics.setColor(0, 0, 0);
                raceCanvas.fillRect(0, (raceCanvas.height >> 1) - 2, raceCanvas.width, 15);
                raceCanvas.drawText(1, raceCanvas.width >> 1, raceCanvas.height >> 1, messages[74], 0);
            }

            raceCanvas.flushScreen();
            raceCanvas.limitFrameRate(150);
        }

        drawScanlines(0xff, 0xff, 0xff);
        notifyDestroyed();                                      // Exit the game
    }

    // Formats milliseconds as mm:ss:cc
    public String formatTime(long iMillis)
    {
        // Example: 125430 ms gives 2 min, 5 s and 43 cs, printed as "02:05:43". Minutes above 99
        // print more than two digits.
        long minutes = iMillis / 60000;                               // Minutes
        long seconds = (iMillis - (minutes * 60000)) / 1000;       // Seconds
        long centis = (iMillis - (minutes * 60000) - (seconds * 1000)) / 10;  // Centiseconds
        String minutesText = "0";
        String secondsText = "0";
        String centisText = "0";

        if (minutes < 10) minutesText = "0" + minutes; else minutesText = "" + minutes;
        if (seconds < 10) secondsText = "0" + seconds; else secondsText = "" + seconds;
        if (centis < 10) centisText = "0" + centis; else centisText = "" + centis;
        return "" + minutesText + ":" + secondsText + ":" + centisText;
    }


    // Draws the loading screen and advances its progress bar.
    private void drawLoadingScreen()
    {
        raceCanvas.canDraw = true;
        raceCanvas.clearBuffer();
        raceCanvas.graphics.setClip(0, 0, raceCanvas.width, raceCanvas.height);
        raceCanvas.graphics.setColor(0, 0, 0);
        raceCanvas.fillRect(0, 0, raceCanvas.width, raceCanvas.height);
        raceCanvas.drawSpriteCentered(2, raceCanvas.width >> 1, raceCanvas.height >> 1);
        raceCanvas.graphics.setColor(250, 170, 0);
        raceCanvas.drawRect(5,5, raceCanvas.width - 10, raceCanvas.height - 10);
        loadingProgress++;
        if (loadingProgress > loadingMax) loadingProgress = loadingMax;
        raceCanvas.graphics.setColor(0xff, 50, 0);
        // With 7 steps on a 128-pixel screen, the bar grows by about 15 pixels per step.
        raceCanvas.fillRect(10, raceCanvas.maxY - 20,  (raceCanvas.width - 20) * loadingProgress / loadingMax, 5);
        raceCanvas.graphics.setColor(200, 200, 200);
        raceCanvas.drawRect(10, raceCanvas.maxY - 20, raceCanvas.width - 20, 5);
        raceCanvas.canDraw = true;
        raceCanvas.flushScreen();
        raceCanvas.clearBuffer();
    }


    // Screen transition: fills the screen with interlaced lines of the given color.
    private void drawScanlines(int red, int green, int blue)
    {
        raceCanvas.graphics.setColor(red, green, blue);
        raceCanvas.canDraw = true;
        raceCanvas.startFrame();
        // Four passes each draw every fourth line, offset by the pass number, with a flush after
        // each pass. The screen fills in four interleaved steps.
        for (int y=0; y<=3; y++)
        {
            for (int x=y; x<=raceCanvas.height; x+=4)
            {
                raceCanvas.graphics.drawLine(0, x, raceCanvas.width, x);
            }
            raceCanvas.flushScreen();
            raceCanvas.limitFrameRate(125);
        }
    }


    // Initialize messages
    // - Menu, competition, and key-map messages
    private void loadMessages()
    {
        messages[0]="start"; // start
        messages[1]="finish"; // finish
        messages[2]="game over"; // game over
        messages[3]="start game"; // Menu Item 0: Start Game
        messages[4]="mode"; // Menu Item 1: Mode
        messages[5]="players"; // Menu Item 2: Players
        messages[6]="racetype";
        messages[7]="keys infos"; // Menu Item 4: Show Help
        messages[8]="exit game"; // Menu Item 6: Exit
        messages[9]="level:"; // game level
        messages[10]="arcade"; // 1: Arcade
        messages[11]="broker"; // 2: Broker
        messages[12]="";
        messages[13]="";
        messages[14]="races won";
        messages[15]="500 m."; //Difficulty 1
        messages[16]="1000m."; //Difficulty 2
        messages[17]="5 km."; //Difficulty 3
        messages[18]="";
        messages[19]="";
        messages[20]="key1-1Up Run";
        messages[21]="key3-2Up Run";
        messages[22]="key7-3Up Run";
        messages[23]="key9-4Up Run";
        messages[24]="";
        messages[25]="";
        messages[26]="";
        messages[27]="";
        messages[28]="";
        messages[29]="";
        messages[30]="2,8,sel  5,enter"; // Instruction
        messages[31]="# exit"; // Key # back
        messages[32]="";
        messages[33]="";
        messages[34]="";
        messages[35]="end race"; // Race Over
        messages[36]="start grid"; // Grid Start
        messages[37]="which horse:"; // Choose Horse
        messages[38]="how much bid:"; // Choose Bid
        messages[39]="player "; // player

        messages[40]="flash"; // Horse Names
        messages[41]="dartagnan";
        messages[42]="king";
        messages[43]="apocalypse";
        messages[44]="thunder";
        messages[45]="mandrake";
        messages[46]="hurricane";
        messages[47]="moltemon";
        messages[48]="el.nino";
        messages[49]="tempest";

        messages[50]="storm";
        messages[51]="strike";
        messages[52]="cancan";
        messages[53]="dargil";
        messages[54]="whirlwind";
        messages[55]="spike";
        messages[56]="lucky";
        messages[57]="bronco";
        messages[58]="sugar";
        messages[59]="gordon";
        messages[60]="soldier"; // Horse Names End

        messages[70]="results"; // Score
        messages[71]="final results:"; //Ranking
        messages[72]="next race:";

        messages[73]="registration"; // Suggest Registration
        messages[74]="no avail. in demo"; // Disabled in Demo
        messages[75]="only view in demo";
    }

    public boolean isSelectPressed() { return raceCanvas.isKeyDown(Canvas.KEY_NUM5) | raceCanvas.isKeyDown(-20); }
    public boolean isUpPressed() { return raceCanvas.isKeyDown(Canvas.KEY_NUM2) | raceCanvas.isKeyDown(-1); }
    public boolean isDownPressed() { return raceCanvas.isKeyDown(Canvas.KEY_NUM8) | raceCanvas.isKeyDown(-6); }
    public boolean isLeftPressed() { return raceCanvas.isKeyDown(Canvas.KEY_NUM4) | raceCanvas.isKeyDown(-2); }
    public boolean isRightPressed() { return raceCanvas.isKeyDown(Canvas.KEY_NUM6) | raceCanvas.isKeyDown(-5); }
}
