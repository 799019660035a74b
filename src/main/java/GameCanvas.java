/*
 * Runs a MIDP game screen as a frame-driven state machine. paint draws one frame for the current
 * state, then passes the game thread to callSerially; its run sleeps 50 ms and calls repaint, so
 * paint comes round again about twenty times a second. Key handlers change the state, the menu
 * selection, flags or level input, and the next paint acts on those changes. During play,
 * per-region dirty flags let the HUD repaint only what changed. Text and images come from a packed
 * resource index that the constructor reads before any lookup, and settings persist in a
 * three-record store.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that the canvas itself is the target of the game thread handed to
 * callSerially each frame.
 */
public class GameCanvas extends Canvas implements Runnable
{
    /**
     * needsFullRedraw makes the next menu or pause paint redraw the whole screen before the list.
     * drawPauseMenu clears it after that frame, and resetMenu, enterPause and enterGameOver set it
     * again.
     */
    private boolean paused = false, needsFullRedraw = true;
    private int score, lives;
    /**
     * stateTimer counts frames spent in the current state. paint reads it as a timeline for the
     * intro, title, game over and bonus screens. setState, the menu actions and enterGameOver
     * reset it to zero.
     */
    private int unusedCounter = 0, stateTimer = 0;
    private boolean pendingFlag = false;
    private boolean running = false, levelDone = false;
    
    private String statusText = "";
    private int helpPageCount = -1, screenWidth, screenHeight;
    private int bonusCounter = 0, threshold = 20;
    /**
     * Levels run from defaultLevel up to maxLevel. advanceLevel treats any higher number except
     * 999 as having finished the game.
     */
    private byte defaultLevel = 1, currentLevel = 1, maxLevel = 11, startLives = 5;
    private Image background;

    protected Thread gameThread;
    protected boolean started = false, ready = false;
    /**
     * Number of frames the first STARTUP screen shows before the level starts. paint then leaves
     * it at 1, so later startups show the loading text for a single frame.
     */
    private int startupTimer = 30;
    
    protected MIDlet midlet;
    protected int selectedIndex = 0, lastSelectedIndex = 0;
    private MapLoader scenes;

    private Level activeLevel;
    /**
     * Spawn point handed to each newly loaded level in loadLevel.
     */
    private byte spawnX = 23, spawnY = 0;

    private String[] menuItems = new String[5];
    private String[] volumeLabels = new String[3];
    private String[] onOffLabels = new String[2];
    private String[] pauseItems = new String[2];
    private String[] unusedItems = null;
    
    /**
     * Points at whichever list the menu shows. Code tells the lists apart with equals, which on
     * arrays compares identity, so it must be assigned one of the arrays themselves and never a
     * copy.
     */
    protected String[] activeItems = menuItems;
    /**
     * Level that the STARTUP state passes to startLevel when its countdown ends. Set by the main
     * menu and by the confirm screen.
     */
    private byte pendingLevel = -1;
    
    private int spare = 0, minIndex = 0, helpScroll = 0, baseIndex = 0;
    /**
     * Top of the menu list. drawPauseMenu places the first item 10 pixels below it and spaces the
     * items 16 pixels apart.
     */
    private final int topY = 70;
    private final byte bottomY = 120, midY = 60, marginX = 10, marginY = 10, spacing = 10;
    private final int panelWidth = 162;
    private final byte hudY = 55, hiddenY = -30, hiddenX = -30;
    
    public static final byte STATE_TITLE = 1, STATE_PLAY = 2, STATE_LEVEL_INTRO = 3, STATE_MENU = 4;
    public static final byte STATE_SHOOT = 5, STATE_BONUS = 6, STATE_STARTUP = 11, STATE_LOADING = 12;
    public static final byte STATE_SPLASH = 13, STATE_HELP = 14, STATE_OPTIONS = 15, STATE_HELP_TEXT = 16;
    public static final byte STATE_INTRO = 17, STATE_GAME_OVER = 18, STATE_PAUSE = 19, STATE_ENDING = 20;
    public static final byte STATE_CONFIRM = 21;
    /**
     * Current screen. paint and keyPressed branch on it; a value that matches no branch draws
     * nothing but still keeps the frame loop going.
     */
    protected byte state = STATE_TITLE;

    public static final byte DIFF_EASY = 0, DIFF_NORMAL = 1, DIFF_HARD = 2, DIFF_EXPERT = 3;
    
    /**
     * energy runs from 100 downward. damage lowers it unless cheat mode is on, and pickups raise
     * it to at most 100; the HUD bar reads it directly.
     */
    private int energy = 100, pendingCombo = 0, hitCount = 0, penalty = 0, bonusStep = 0;
    private int streak = 0;
    private boolean unusedFlag = false;
    /**
     * shots counts fire calls since the level began and feeds the bonus accuracy. fadeHeight is
     * the height of the black bars that the bonus screen grows.
     */
    private int shakeX = 0, shots = 0, fadeHeight = 0;
    /**
     * Set by any key during the bonus state. The screen before the next level waits for it, so a
     * key pressed earlier in the bonus already satisfies that wait.
     */
    private boolean skipRequested = false;
    private Image cachedImage;
    private boolean pendingSave = false, levelEnded = false;
    
    int fadeDelay = 15, maxFade = 15;
    /**
     * Raw key codes typed on the help screen, compared against the cheat sequence in keyPressed.
     */
    private String cheatBuffer = "";
    private boolean cheatMode = false;
    private int shownLevels = 0;
    boolean exitRequested = false, destroyed = false;
    /**
     * Furthest level reached. It is saved with the settings, used by Continue, and reset to 1 when
     * the player confirms starting over.
     */
    private int highestLevel = 1;
    private Image logoImage = null;
    /**
     * Lets the bonus screen measure damage taken. energyLost adds back every point healed by
     * pickups, so startEnergy - energy + energyLost equals the total damage over the level.
     */
    private int hintX = 0, startEnergy = 0, energyLost = 0;

    private Font font;
    
    /**
     * Dirty flags for the play HUD. Each one marks a rectangle that drawHudBars must repaint, and
     * redrawHud decides whether drawHudBars runs at all this frame.
     */
    private boolean redrawHud = true, energyDirty = true, heatDirty = true, unusedDirty = true;
    private boolean livesDirty = true, bonusDirty = true, scoreDirty = true, stackDirty = true;
    private boolean timerDirty = true, coolingDone = false;
    
    /**
     * heat rises with each shot and cools by 3 every sixth play frame. Going above 80 sets
     * overheated, which stays set until cooling brings heat back to 80 or less.
     */
    private int heat = 0;
    /**
     * Number of saved timer values in timeStack, from 0 to 2. It also scales the heat each shot
     * adds, and the HUD shows it as stackSize + 1 marks.
     */
    private byte stackSize = 0;
    private boolean overheated = false;
    private boolean spareDirty = true;
    /**
     * Play-frame counters. animTick paces cooling, and secondTick paces the refill of the timer.
     */
    private byte animTick = 0, secondTick = 0;
    /**
     * timeLeft is the HUD countdown; pushTime and the refill cap it at 99. highScore starts at
     * 1500 until a saved value replaces it.
     */
    private int timeLeft = 99, highScore = 1500;
    /**
     * Volume setting from 0 to 3, where 0 plays nothing. The third main-menu item cycles it, and
     * it is saved as the first settings record.
     */
    private int musicLevel = 1;
    private boolean menuDirty = false;
    /**
     * scrollRow starts at -10, so the ending text begins ten blank rows down. scrollOffset is the
     * pixel shift within the current row, from 0 to 16.
     */
    private int hits = 0, accuracyPercent = 0, scrollRow = -10, scrollOffset = 0;
    /**
     * 1 selects yes on the confirm screen and 0 selects no; left and right toggle it.
     */
    private int yesNoSelection = 0;
    
    private Image panelImage, footerImage;
    private Image livesIcon;
    
    private boolean backgroundDirty = false, hudRedraw = false, levelTextDirty = false;
    private boolean spareFlag = false;
    
    private BitmapFont scoreFont, timerFont, smallFont, titleFont;
 
    private Player bgmPlayer, completeJingle, deathJingle;
    
    /**
     * Vertical offsets for the intro's bouncing dot, subtracted from y 90. paint steps through the
     * table two entries per frame.
     */
    int[] bounceTable = { 0, 1, 2, 3, 5, 6, 6, 7, 8, 9, 10, 10, 11,
                12, 12, 12, 13, 13, 13, 14, 14, 14, 14, 14, 14, 14, 14,
                13, 13, 13, 12, 12, 11, 11, 10, 10, 9, 8, 7, 6, 5, 4,
                3, 2, 1, 0 };
    
    /**
     * scrollX is the dot's x position. It starts off screen at -5 and moves 2 pixels each intro
     * frame.
     */
    int bounceIndex = 0, scrollX = -5;
    /**
     * The last ten dot positions, oldest first, filled by addTrailPoint for the fading trail.
     */
    int[][] trail = new int[10][2];
    int trailCount = 0;


    /**
     * Creates the three MIDI players from bundled resources; only playMusic starts them. A failure
     * is printed, and any players after the failing one stay unset.
     */
    private void loadMusic()
    {
        try
        {
            bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/alph_moto_music.mid"), "audio/midi");
            completeJingle = Manager.createPlayer(getClass().getResourceAsStream("/alph_moto_complete.mid"), "audio/midi");
            deathJingle = Manager.createPlayer(getClass().getResourceAsStream("/alph_moto_die.mid"), "audio/midi");
        }
        catch(Exception e) { e.printStackTrace(); }
    }

    
    /**
     * Used after something else has covered the screen. The play paint redraws only dirty regions,
     * so without this the old screen would show through the HUD.
     */
    private void markAllDirty()
    {
        redrawHud = true;
        backgroundDirty = true;
        livesDirty = true;
        scoreDirty = true;
        energyDirty = true;
        heatDirty = true;
        hudRedraw = true;
        timerDirty = true;
        levelTextDirty = true;
    }
    
    /**
     * Ignored in cheat mode. Example: damage(30) at energy 100 leaves 70, and the bar redraws at
     * 70 * 1000 / 1470 = 47 pixels.
     */
    public void damage(int amount)
    {
        if(!this.cheatMode)
        {
            this.energy -= amount;
            this.energyDirty = true;
            this.redrawHud = true;
        }
    }
    
    public MapLoader getSceneManager()
    {
        return this.scenes;
    }
    
    /**
     * Starts a new game at levelNumber. Score and lives reset first, then advanceLevel loads the
     * level so that beginLevel has an activeLevel to start.
     */
    private void startLevel(int levelNumber)
    {
        this.score = 0;
        this.lives = 5;
        this.state = STATE_PLAY;
        this.started = false;

        this.advanceLevel(levelNumber);
        this.beginLevel(this.activeLevel, levelNumber);

        this.running = true;
        this.currentLevel = (byte)levelNumber;
    }
    
    /**
     * Resets the values for each attempt (shots, energy, timer and timer stack) and records the
     * starting energy for the bonus grade. It then starts the level's input and play and the
     * looping music. Used on a fresh start, after the bonus screen and on a retry.
     */
    private void beginLevel(Level level, int levelNumber)
    {
        this.markAllDirty();
        this.shots = 0;
        this.energy = 100;
        this.timeLeft = 99;
        this.stackSize = 0;
        this.startEnergy = this.energy;
        this.energyLost = 0;
        
        this.loadLevelSprites(levelNumber);
        
        level.resetInput();
        level.start();
        this.playMusic(0);
    }
    
    /**
     * Chooses what follows a level number. Past maxLevel with lives left (and not 999), it starts
     * the ending scroll. Within range with lives left, or exactly 999, it loads that level.
     * Otherwise lives and level return to their defaults and nothing is loaded.
     */
    private void advanceLevel(int levelNumber)
    {
        this.running = false;

        if(levelNumber > this.maxLevel && levelNumber != 999 && lives > 0)
        {
            // The ending reuses the H0, H1, ... keys. helpPageCount is read straight away because
            // getHelpCount reflects only the most recent loadStrings call.
            this.loadStrings("TEXT_END", true);
            this.helpPageCount = this.getHelpCount();
            this.state = STATE_ENDING;
            this.stateTimer = 0;
            this.fadeHeight = 0;
            this.running = true;
        }
        else if((levelNumber <= this.maxLevel && lives > 0) || levelNumber == 999)
        {
            // Drops the title background before loading so its memory can be reclaimed; drawHud
            // reloads it when needed.
            this.background = null;
            System.gc();
            this.loadLevel(levelNumber);
        }
        else
        {
            this.setLives(5);
            this.currentLevel = this.defaultLevel;
        }
    }
    
    /**
     * When load is true, fills the menu, volume and on/off labels from TEXT_Menu. When false,
     * removes those strings from the table and clears the arrays, freeing memory while a level
     * runs.
     */
    private void loadMenuText(boolean load)
    {
        if(load)
        {
            this.loadStrings("TEXT_Menu", true);
            this.menuItems[0] = this.getString("MM1");
            this.menuItems[1] = this.getString("MM2");
            
            this.menuItems[2] = this.getString("MM3") + " ";
            // The third item shows the current volume. A musicLevel outside 0 to 3 leaves only the
            // label and a trailing space.
            if(this.musicLevel == 0)
            {
                this.menuItems[2] += this.getString("OFF");
            }
            else if(this.musicLevel == 1)
            {
                this.menuItems[2] += this.getString("VOL1");
            }
            else if(this.musicLevel == 2)
            {
                this.menuItems[2] += this.getString("VOL2");
            }
            else if(this.musicLevel == 3)
            {
                this.menuItems[2] += this.getString("VOL3");
            }
            
            this.menuItems[3] = this.getString("MM4");
            this.menuItems[4] = this.getString("MM5");

            this.volumeLabels[0] = this.getString("QUIET");
            this.volumeLabels[1] = this.getString("LOUD");
            this.volumeLabels[2] = this.getString("OFF");

            this.onOffLabels[0] = this.getString("ON");
            this.onOffLabels[1] = this.getString("OFF");
            return;
        }

        this.loadStrings("TEXT_Menu", false);
        for(int i = 0; i < this.menuItems.length; ++i)
        {
            this.menuItems[i] = null;
        }

        for(int i = 0; i < this.volumeLabels.length; ++i)
        {
            this.volumeLabels[i] = null;
        }

        for(int i = 0; i < this.onOffLabels.length; ++i)
        {
            this.onOffLabels[i] = null;
        }

    }
    
    /**
     * Stops and deallocates all three players. They share one try block, so an exception from one
     * player leaves the later ones untouched.
     */
    private void stopMusic()
    {
        try {

            this.bgmPlayer.stop();
            this.bgmPlayer.deallocate();

            this.completeJingle.stop();
            this.completeJingle.deallocate();

            this.deathJingle.stop();
            this.deathJingle.deallocate();
        }
        catch(Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Track 0 starts the looping background music unless it is already playing. Track 2 plays
     * completeJingle (used by startBonusRound) and track 3 plays deathJingle, each after stopping
     * everything else. Any other value, or musicLevel 0, plays nothing.
     */
    public void playMusic(int track)
    {
        try
        {
            if(this.musicLevel != 0)
            {
                if(track == 0)
                {
                    if(this.bgmPlayer.getState() != Player.STARTED)
                    {
                        // Stopping deallocates the player, so setVolume must realize it again
                        // before its VolumeControl can be fetched.
                        this.stopMusic();
                        
                        this.setVolume(this.bgmPlayer);
                        // The track plays 999 times over before stopping on its own.
                        this.bgmPlayer.setLoopCount(999);
                        this.bgmPlayer.start();
                    }
                }
                else if(track == 2)
                {
                    this.stopMusic();
                    
                    this.setVolume(this.completeJingle);
                    this.completeJingle.start();
                }
                else if(track == 3)
                {
                    this.stopMusic();
                    
                    this.setVolume(this.deathJingle);
                    this.deathJingle.start();
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Players are recreated on resume because pausing deallocates them; the old ones are closed.
     */
    public void resumeGame()
    {
        this.repaint();
        try
        {
            this.bgmPlayer.close();
            this.completeJingle.close();
            this.deathJingle.close();
        }
        catch(Exception e) { e.printStackTrace(); }
        // Only creates fresh players; nothing plays until playMusic is called.
        this.loadMusic();
    }
    
    /**
     * Realizes the player first, because controls are not available from an unrealized player.
     * Music levels 1, 2 and 3 then set volume levels 10, 60 and 150. Realize failures are ignored
     * here.
     */
    private void setVolume(Player player)
    {
        if(this.musicLevel != 0)
        {
            try
            {
                if(player.getState() != Player.REALIZED)
                {
                    player.realize();
                }
            }
            catch(Exception e) {}

            VolumeControl volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");

            if(this.musicLevel == 1)
            {
                volumeControl.setLevel(10);
            }
            else if(this.musicLevel == 2)
            {
                volumeControl.setLevel(60);
            }
            else if(this.musicLevel == 3)
            {
                volumeControl.setLevel(150);
            }
        }
    }
    
    /**
     * Replaces activeLevel with the map for levelNumber. Menu text is unloaded and the old level
     * disposed and garbage collected first, so memory is freed before the new map loads. The map
     * gets the full width and 31 pixels less than the screen height.
     */
    private void loadLevel(int levelNumber) {
        try
        {
            this.loadMenuText(false);
            if(this.activeLevel != null)
            {
                this.activeLevel.getContent().clear();
                this.activeLevel.dispose();
                this.activeLevel = null;
            }
            System.gc();
            // The level reference passed here is null, since the old level was just released
            // above.
            this.activeLevel = this.scenes.loadMap(this.activeLevel, levelNumber, this.screenWidth, this.screenHeight - 31);
            this.activeLevel.configure(38, 0, 8);
            this.loadLevelSprites(levelNumber);
            this.activeLevel.setSpawn(this.spawnX, this.spawnY);
            this.ensureThread();
        }
        catch(Exception e) { e.printStackTrace(); }
    }
 
    /**
     * Sets a background only if the level has none: levels 0 to 4 and 8 to 10 use image 3, and
     * every other number uses image 2. Called from loadLevel and again from beginLevel, where the
     * null check avoids a second load.
     */
    private void loadLevelSprites(int levelNumber)
    {
        if(this.activeLevel.getBackground() == null)
        {
            if((levelNumber >= 0 && levelNumber <= 4) || (levelNumber >= 8 && levelNumber <= 10))
            {
                /* ***** Level back ground images ***** */
                this.activeLevel.setBackground(loadImage(3));
            }
            else
            {
               this.activeLevel.setBackground(loadImage(2));
            }
        }
    }
    
    /**
     * Draws a title and then up to seven lines starting at H<helpScroll>, 8 pixels apart from y
     * 90. Each line is drawn only while its index is below helpPageCount; for example, helpScroll
     * 2 with 5 entries shows H2 to H4.
     */
    private void drawHelp(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.drawHud(graphics);

        graphics.setColor(16777215);
        this.titleFont.drawText(screenWidth / 2, 70, getString("MM4"), graphics, 2);

        for(int line = 0; line < 7; ++line)
        {
            if(line + this.helpScroll < this.helpPageCount)
            {
                this.smallFont.drawText(screenWidth / 2, line * 8 + 90, getString("H" + (line + this.helpScroll)), graphics, 2);
            }
        }

        graphics.drawLine(5, 149, screenWidth - 10, 149);
        this.smallFont.drawText(screenWidth / 2, 154, this.getString("HARR"), graphics, 2);
    }
    
    /**
     * On a full redraw, the first frame (stateTimer 0) paints the whole screen and sets stateTimer
     * to 1. Later full redraws then repaint only the area that drawClipped picks. The items are
     * drawn every frame, 16 pixels apart, with the selected one on a highlight bar.
     */
    private void drawPauseMenu(Graphics graphics)
    {
        if(this.needsFullRedraw)
        {
            if(this.stateTimer > 0)
            {
                this.drawClipped(graphics);
            }
            else
            {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.stateTimer = 1;
                if(this.state == STATE_PAUSE)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }
                else
                {
                    this.drawHud(graphics);
                }
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.needsFullRedraw = false;
        }
        else if(this.menuDirty && !this.activeItems.equals(this.pauseItems))
        {
            // menuDirty is set by any menu key, and this backdrop repaint happens only for the
            // main list; the pause list is drawn over what is already there.
            this.drawHud(graphics);
            this.menuDirty = false;
        }

        int offsetY = 10;
        for(int i = 0; i < this.activeItems.length; ++i)
        {
            // The pause caption near the bottom is drawn inside the item loop, once for each pause
            // entry.
            if(this.activeItems.equals(this.pauseItems))
            {
                graphics.setColor(16777215);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawString(this.getString("PAU"), this.screenWidth / 2, this.screenHeight - 30, 17, graphics);
            }

            if(i == this.selectedIndex)
            {
                graphics.setColor(10189595);
                graphics.fillRect(2, this.topY + offsetY - 1, this.screenWidth - 4, 16);
            }

            this.titleFont.drawText(this.screenWidth / 2, this.topY + offsetY, this.activeItems[i], graphics, 2);
            offsetY += 16;
        }

        this.lastSelectedIndex = this.selectedIndex;
    }
    
    /**
     * Narrows a full-screen clip to the rectangle at x 0, y 70, 120 by 60 before redrawing the
     * backdrop. A clip already narrowed by the caller is kept.
     */
    private void drawClipped(Graphics graphics)
    {
        if(graphics.getClipWidth() == this.screenWidth && graphics.getClipHeight() == this.screenHeight)
        {
            graphics.setClip(0, 70, 120, 60);
        }

        this.drawHud(graphics);
    }
    
    /**
     * Only flags the score digits; the next play paint draws them.
     */
    public void addScore(int points)
    {
        this.score += points;
        this.redrawHud = true;
        this.scoreDirty = true;
    }
    
    public boolean isOverheated()
    {
        return overheated;
    }
    
    /**
     * Appends while fewer than ten points are stored. Once full, it shifts every entry one slot
     * toward the front, dropping the oldest, and writes the new point in the last slot.
     */
    private void addTrailPoint(int x, int y)
    {
        if(this.trailCount < this.trail.length)
        {
            this.trail[this.trailCount][0] = x;
            this.trail[this.trailCount][1] = y;
            ++this.trailCount;
            return;
        }

        for(int i = 0; i < this.trail.length - 1; ++i)
        {
            this.trail[i][0] = this.trail[i + 1][0];
            this.trail[i][1] = this.trail[i + 1][1];
        }
        
        this.trail[this.trail.length - 1][0] = x;
        this.trail[this.trail.length - 1][1] = y;
    }
    
    /**
     * One frame per call; the closing callSerially line re-queues the game thread, whose run waits
     * out the frame and calls repaint, so this loop repeats every frame for as long as paint is
     * running.
     */
    public void paint(Graphics graphics) {

        try {
            
            // Play frame: draw any dirty HUD parts, draw the level, then advance the cooling and
            // timer counters. While overheated, drawHudBars runs every frame even if no flag asked
            // for it.
            if(gameThread != null && state == STATE_PLAY)
            {
                if(redrawHud || overheated)
                {
                    this.drawHudBars(graphics);
                }

                /* ---------- Paint Active Level ---------- */
                if(activeLevel != null) activeLevel.draw(graphics, 0);
                /* ---------------------------------------- */

                if(animTick >= 5)
                {
                    // animTick runs from 0 to 5, so cooling happens every sixth frame. Example:
                    // heat 90 cools to 87, 84 and 81; at 78 overheated clears and coolingDone is
                    // set.
                    animTick = 0;

                    if(heat > 0)
                    {
                        redrawHud = true;
                        heatDirty = true;
                        heat -= 3;

                        if(heat <= 80 && overheated)
                        {
                            overheated = false;
                            coolingDone = true;
                        }
                    }
                }
                else
                {
                    animTick++;
                }

                // secondTick counts 20 frames and is reset only when a point is added. While the
                // timer stack is empty and timeLeft is under 99, timeLeft therefore gains 1 every
                // 21 frames; otherwise the counter waits at 20.
                if(secondTick >= 20)
                {
                   if(stackSize == 0 && timeLeft < 99)
                   {
                        secondTick = 0;

                        timeLeft++;
                        redrawHud = true;
                        timerDirty = true;
                   }
                }
                else
                {
                    secondTick++;
                }
            }
            else if(this.state == STATE_INTRO)
            {
                // The first intro frame clears the screen and makes sure the thread exists. Later
                // frames clear only the band from y 75 to 105, where the text and dot move.
                if(this.stateTimer == 0)
                {
                    this.ensureThread();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                else
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 75, screenWidth, 30);
                }

                graphics.setColor(0xFFFFFF);
                graphics.fillRect(scrollX, 90 -  bounceTable[bounceIndex], 2, 2);

                // Clipping at the dot's x shows only the text left of the dot, so the text appears
                // as the dot travels across.
                graphics.setClip(0, 0, scrollX, screenHeight);
                if(scrollX == 0) scrollX = 1;

                smallFont.setClipLimit(scrollX);
                smallFont.setSpacing(3);
                smallFont.drawText(screenWidth / 2, 80, "glimmerworks", graphics, 2);
                smallFont.setSpacing(0);
                smallFont.setClipLimit(0);

                addTrailPoint(scrollX, 90 -  bounceTable[bounceIndex]);
                for(int i = 0; i < trailCount; i++)
                {
                    // Older trail points are darker. The point k steps back from the newest has
                    // its green and blue lowered by (k + 1) * 20, so with ten points the oldest
                    // drops by 200.
                    graphics.setColor(0x00, 0xFF - (trailCount - i) * 20, 0xFF - (trailCount - i) * 20);
                    graphics.fillRect(trail[i][0], trail[i][1], 2, 2);
                }

                scrollX += 2;
                bounceIndex += 2;

                // bounceTable has 46 entries. Stepping by 2, the index visits the even entries 0
                // to 44 and then wraps to 0.
                if(bounceIndex >= bounceTable.length - 1) bounceIndex = 0;
                
                this.stateTimer++;
                
                // After 121 frames the intro hands over to the title screen.
                if(this.stateTimer > 120)
                {
                    this.state = STATE_TITLE;
                    this.stateTimer = 0;
                }
            }
            else if(this.state == STATE_ENDING)
            {
                // Each ending frame clears the screen, draws rules at y 40 and 100, and clips the
                // text to the 60-pixel band between them.
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setFont(this.font);
                graphics.setColor(16777215);
                graphics.drawLine(0, 40, screenWidth, 40);
                graphics.drawLine(0, 100, screenWidth, 100);

                graphics.setClip(0, 40, screenWidth, 60);
                int lineOffset = 0;
                // Six rows 17 pixels apart, all shifted up by scrollOffset. Rows with a negative
                // index or empty text are skipped, which gives the ten blank rows at the start.
                for(int row = 0; row < 6 && this.scrollRow + row <= this.helpPageCount - 1; ++row)
                {
                    int lineY = lineOffset + this.scrollOffset * -1;
                    String line = this.getString("H" + (this.scrollRow + row));
                    if(this.scrollRow + row >= 0 && !line.equals(""))
                    {
                        graphics.drawString(line, screenWidth / 2, lineY + 40, 17);
                    }

                    lineOffset += 17;
                }

                // After 17 frames the text has moved a full row, so the offset resets and the next
                // row becomes the top one.
                ++this.scrollOffset;
                if(this.scrollOffset == 17)
                {
                this.scrollOffset = 0;
                ++this.scrollRow;
                }
                
                // The scroll ends when scrollRow passes helpPageCount + 1; with 20 entries that
                // happens at row 22. The ending text is unloaded, game over is shown, and the
                // counters reset for another run.
                if(this.scrollRow > this.helpPageCount + 1)
                {
                    this.loadStrings("TEXT_END", false);
                    this.enterGameOver();
                    this.scrollRow = -10;
                    this.scrollOffset = 0;
                    Display.getDisplay(midlet).callSerially(this.gameThread);
                }
            }
            else if (this.state == STATE_TITLE)
            {
                // The backdrop shows for 41 frames before LOADING. The loading label is drawn only
                // on that last frame.
                this.drawHud(graphics);

                ++this.stateTimer;
                if(this.stateTimer > 40)
                {
                    this.stateTimer = 0;
                    this.background = null;
                    setState(STATE_LOADING);

                    smallFont.drawText(this.getWidth() / 2, 100, this.getString("LDD"), graphics, 2);
                }
                
            }
            else if(this.state == STATE_CONFIRM)
            {
                // The selected answer is drawn in the larger title font and the other in the small
                // font, at opposite edges.
                this.drawHud(graphics);
                
                this.smallFont.drawText(this.screenWidth / 2, 90, this.getString("D1"), graphics, 2);
                this.smallFont.drawText(this.screenWidth / 2, 100, this.getString("D2"), graphics, 2);

                if(this.yesNoSelection == 1)
                {
                    this.titleFont.drawText(15, 120, this.getString("YES"), graphics, 0);
                    this.smallFont.drawText(this.screenWidth - 15, 120, this.getString("NO"), graphics, 1);
                }
                else
                {
                    this.titleFont.drawText(this.screenWidth - 15, 120, this.getString("NO"), graphics, 1);
                    this.smallFont.drawText(15, 120, this.getString("YES"), graphics, 0);
                }
            }
            else if(this.state == STATE_GAME_OVER)
            {
                // The score is compared before the high score is updated, so the new-record line
                // stays up for all 41 frames. Afterwards the score is saved, the level disposed
                // and the main menu loaded.
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                graphics.setFont(this.font);
                graphics.setColor(16777215);

                this.titleFont.drawText(screenWidth / 2, 40, this.getString("GO"), graphics, 2);
                this.smallFont.drawText(screenWidth / 2, 60, this.getString("FS"), graphics, 2);
                this.smallFont.drawText(screenWidth / 2, 72, "" + this.score, graphics, 2);

                if(this.score > this.highScore)
                {
                    this.smallFont.drawText(screenWidth / 2, 92, this.getString("NHS"), graphics, 2);
                }

                ++this.stateTimer;
                
                if(this.stateTimer > 40)
                {
                    if(this.score > this.highScore)
                    {
                        this.highScore = this.score;
                    }

                    this.saveSettings();
                    this.stateTimer = 0;

                    if(this.activeLevel != null)
                    {
                        this.activeLevel.dispose();
                        this.activeLevel = null;
                    }

                    this.loadMenuText(true);
                    this.state = STATE_MENU;
                }
            }
            else if(this.state == STATE_HELP_TEXT)
            {
                this.drawHelp(graphics);
            }
            else if(this.state == STATE_LOADING)
            {
                // LOADING lasts one frame: it loads scene 1 through the scene manager, switches to
                // the menu and asks for another paint.
                System.gc();
                this.scenes.loadLevel(1);
                setState(STATE_MENU);
                this.repaint();
            }
            else if(this.state == STATE_MENU)
            {
                // Rebuilds the thread if quitGame cleared it, before the menu is drawn.
                this.ensureThread();
                this.drawPauseMenu(graphics);
            }
            else if(this.state == STATE_PAUSE)
            {
                // The paused level is drawn as a preview beneath the pause list.
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                activeLevel.drawPreview(graphics, 80, screenWidth, 70);
                this.drawPauseMenu(graphics);
            }
            else if(this.state == STATE_BONUS)
            {
                // The bonus screen is a timeline on stateTimer. Frames 1 to 49 fade and 50 shows
                // loading labels. Then 51 to 79 show shots, 80 to 129 hits, 130 to 179 accuracy,
                // 180 to 219 the accuracy bonus and 220 to 259 the damage grade. From 400 on, the
                // next level loads and is announced.
                int remainder = 0;
                // Hits and accuracy are computed only on frame 0 and kept in fields. remainder is
                // local, so the 99-to-100 step below can apply only on that frame. Example: 150
                // shots and 149 hits give 99, and 100000 % 150 is 100, so it stays 99.
                if(this.stateTimer == 0 && this.shots > 0)
                {
                    // Accuracy is hits*100/shots, rounded down.
                    remainder = 100000 % this.shots;
                    this.hits = activeLevel.getHitCount();
                    this.accuracyPercent = this.hits * 100 / this.shots;
                }

                if(remainder == 1 && this.accuracyPercent == 99)
                {
                    this.accuracyPercent = 100;
                }

                int winStart = 50;
                int winHits = 80;
                int winAccuracy = 130;
                int winBonus = 180;
                int winTotal = 220;
                int winTotalEnd = 260;
                int winNextLevel = 400;
                
                // Frame 1 releases the level and loads the bonus texts.
                if(this.stateTimer == 1)
                {
                    if(this.activeLevel != null)
                    {
                        this.activeLevel.dispose();
                        this.activeLevel = null;
                    }
                    this.loadStrings("TEXT_BL", true);
                }

                if(this.stateTimer >= 0 && this.stateTimer < winNextLevel)
                {
                    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                    graphics.setColor(0);

                    // While fading, the black bars grow one pixel per frame from the top and the
                    // bottom.
                    if(this.stateTimer > 0 && this.stateTimer < winStart)
                    {
                        if(this.activeLevel != null)
                        {
                            this.activeLevel.setAnimating(false);
                            this.activeLevel.draw(graphics, 0);
                            this.activeLevel.setAnimating(true);
                        }

                        graphics.setColor(0);
                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                        graphics.fillRect(0, 0, this.getWidth(), this.fadeHeight);
                        graphics.fillRect(0, this.getHeight() - this.fadeHeight, this.getWidth(), this.fadeHeight);
                        ++this.fadeHeight;
                    }
                    else if(this.stateTimer == winStart)
                    {
                        this.smallFont.drawText(this.screenWidth / 2, 150, this.getString("SCO"), graphics, 2);
                        this.smallFont.drawText(this.screenWidth / 2, 160, this.getString("LDD"), graphics, 2);
                        // With no shots there is nothing to rate, so the timeline jumps to the
                        // damage grade at 220. Returning early skips the increment and the exit
                        // check at the end of paint, so the thread is re-queued here.
                        if(this.shots == 0)
                        {
                            this.stateTimer = winTotal;
                            Display.getDisplay(midlet).callSerially(this.gameThread);
                            return;
                        }
                    }
                    else if(this.stateTimer > winStart && this.stateTimer < winHits)
                    {
                        graphics.fillRect(0, 0, this.getWidth(), this.fadeHeight);
                        this.smallFont.drawText(this.screenWidth / 2, 10, this.getString("SFF"), graphics, 2);
                        this.smallFont.drawText(this.screenWidth / 2, 20, "" + this.shots, graphics, 2);
                    }
                    else if(this.stateTimer >= winHits && this.stateTimer < winAccuracy)
                    {
                        graphics.fillRect(0, 0, this.getWidth(), this.fadeHeight);
                        this.smallFont.drawText(this.screenWidth / 2, 10, this.getString("SHH"), graphics, 2);
                        this.smallFont.drawText(this.screenWidth / 2, 20, "" + this.hits, graphics, 2);
                    }
                    else if(this.stateTimer >= winAccuracy && this.stateTimer < winBonus)
                    {
                        graphics.fillRect(0, 0, this.getWidth(), this.fadeHeight);
                        this.smallFont.drawText(this.screenWidth / 2, 10, this.getString("HR"), graphics, 2);
                        this.smallFont.drawText(this.screenWidth / 2, 20, "" + this.accuracyPercent + " %", graphics, 2);
                    }
                    else if(this.stateTimer >= winBonus && this.stateTimer < winTotal)
                    {
                        graphics.fillRect(0, 0, this.getWidth(), this.fadeHeight);
                        this.smallFont.drawText(this.screenWidth / 2, 10, this.getString("BON"), graphics, 2);
                        this.smallFont.drawText(this.screenWidth / 2, 20, "" + this.accuracyPercent + " x 10 = " + this.accuracyPercent * 10, graphics, 2);
                        // Added once, on frame 219; for example, 87 percent adds 870.
                        if(this.stateTimer == winTotal - 1)
                        {
                            this.score += this.accuracyPercent * 10;
                        }
                    }
                    else if(this.stateTimer >= winTotal && this.stateTimer < winTotalEnd)
                    {
                        graphics.fillRect(0, 0, this.getWidth(), this.fadeHeight);
                        int grade = 0;
                        // Damage over the level. Example: starting at 100, hit down to 70, then
                        // healed by 20 to 90, gives 100 - 90 + 20 = 30, which is grade 1. Zero
                        // damage gives grade 3, up to 20 gives 2, up to 40 gives 1, and anything
                        // more gives none.
                        int used = this.startEnergy - this.energy + this.energyLost;

                        if(used == 0)
                        {
                            grade = 3;
                        }
                        else if(used <= 20)
                        {
                            grade = 2;
                        }
                        else if(used <= 40)
                        {
                            grade = 1;
                        }

                        if(grade >= 1)
                        {
                            if(grade == 1)
                            {
                                this.smallFont.drawText(this.screenWidth / 2, 10, this.getString("G1"), graphics, 2);
                                this.smallFont.drawText(this.screenWidth / 2, 20, "100 " + this.getString("BON") + " " + this.getString("POI"), graphics, 2);
                                // Points are added only on frame 220, while the text stays up for
                                // the whole grade window.
                                if(this.stateTimer == winTotal)
                                {
                                    this.score += 100;
                                }
                            }
                            else if(grade == 2)
                            {
                                this.smallFont.drawText(this.screenWidth / 2, 10, this.getString("G2"), graphics, 2);
                                this.smallFont.drawText(this.screenWidth / 2, 20, "300 " + this.getString("BON") + " " + this.getString("POI"), graphics, 2);
                                if(this.stateTimer == winTotal)
                                {
                                    this.score += 300;
                                }
                            }
                            else if(grade == 3)
                            {
                                this.smallFont.drawText(this.screenWidth / 2, 10, this.getString("G3"), graphics, 2);
                                this.smallFont.drawText(this.screenWidth / 2, 20, "500 " + this.getString("BON") + " " + this.getString("POI"), graphics, 2);
                                if(this.stateTimer == winTotal)
                                {
                                    this.score += 500;
                                }
                            }
                        }
                        else
                        {
                            // With no grade the timer goes to 259, which the check below turns
                            // into 400 in this same frame.
                            this.stateTimer = winTotalEnd - 1;
                        }
                        
                        // Frame 259 leaps to 400 to start the next level.
                        if(this.stateTimer == winTotalEnd - 1)
                        {
                            this.stateTimer = winNextLevel;
                            Display.getDisplay(midlet).callSerially(this.gameThread);
                            return;
                        }
                    }

                    ++this.stateTimer;
                }
                else
                {
                    // Frame 400 moves to the next level: advanceLevel loads its map, or starts the
                    // ending past maxLevel. Progress is saved only for levels up to maxLevel.
                    if(this.stateTimer == winNextLevel)
                    {
                        ++this.currentLevel;
                        this.advanceLevel(this.currentLevel);

                        if(this.currentLevel > this.highestLevel && this.currentLevel <= this.maxLevel)
                        {
                            this.highestLevel = this.currentLevel;
                            this.saveSettings();
                        }
                        
                        this.stateTimer++;

                        Display.getDisplay(midlet).callSerially(this.gameThread);
                        return;
                    }
                    
                    // Frame 401 draws the next-level text once. Frame 402 holds until a key has
                    // set skipRequested, and 403 resumes play.
                    if(this.stateTimer == winNextLevel + 1)
                    {
                        this.stateTimer++;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, this.getWidth(), this.fadeHeight);
                        graphics.fillRect(0, this.getHeight() - this.fadeHeight, this.getWidth(), this.fadeHeight);

                        this.smallFont.drawText(this.screenWidth / 2, 10, this.getString("BL1"), graphics, 2);
                        this.smallFont.drawText(this.screenWidth / 2, 20, this.getString("BL2") + " " + this.currentLevel, graphics, 2);

                        this.smallFont.drawText(this.screenWidth / 2, 150, this.getString("HIT"), graphics, 2);
                    }
                    else if(this.stateTimer == winNextLevel + 2)
                    {
                        if(this.skipRequested)
                        {
                            this.skipRequested = false;
                            this.fadeHeight = 0;
                            ++this.stateTimer;
                        }
                    }
                    else if(this.stateTimer == winNextLevel + 3)
                    {
                        // Unloads the bonus texts, and beginLevel resets energy, timer and shots
                        // for the new level.
                        this.stateTimer = 0;
                        this.levelDone = false;
                        this.state = STATE_PLAY;
                        this.markAllDirty();

                        this.loadStrings("TEXT_BL", false);
                        this.beginLevel(this.activeLevel, this.currentLevel);

                        Display.getDisplay(midlet).callSerially(this.gameThread);
                        return;
                    }
                }
            }
            else if(this.state == STATE_STARTUP)
            {
                // Shows the loading text for startupTimer frames, then starts pendingLevel.
                this.ensureThread();
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawHud(graphics);
                if(this.startupTimer > 0)
                {
                    --this.startupTimer;
                    this.smallFont.drawText(this.screenWidth / 2, 90, this.getString("II1"), graphics, 2);
                    this.smallFont.drawText(this.screenWidth / 2, 100, this.getString("II2"), graphics, 2);
                    this.smallFont.drawText(this.screenWidth / 2, 140, this.getString("STARTUP"), graphics, 2);
                    this.smallFont.drawText(this.screenWidth / 2, 150, this.getString("LDD") + " " + this.getString("LEVEL") + " " + this.pendingLevel, graphics, 2);
                }
                else
                {
                    this.startupTimer = 1;
                    this.startLevel(this.pendingLevel);
                }
            }
        }
        catch(Exception e) { e.printStackTrace(); }

        // Checked after the state's drawing. destroyGame releases resources and calls the MIDlet's
        // quit; the frame is still re-queued below.
        if(this.exitRequested)
        {
            this.running = false;
            this.destroyGame();
        }
        
        Display.getDisplay(midlet).callSerially(this.gameThread);
    }
    
    /**
     * Stores musicLevel, highestLevel and highScore as text in records 1 to 3 of options9; the
     * constructor reads them back in the same order.
     */
    private void saveSettings()
    {
        String[] values = new String[3];
        values[0] = String.valueOf(this.musicLevel);
        values[1] = String.valueOf(this.highestLevel);
        values[2] = String.valueOf(this.highScore);

        this.saveRecords("options9", values);
    }
    
    /**
     * Invoked through callSerially, so it runs in series with key and paint events, and the sleep
     * delays those too.
     */
    public void run()
    {
        // Paces the paint loop to 20 frames a second.
        try { Thread.sleep(50); } catch(InterruptedException e) {}
        this.repaint();
    }
    
    /**
     * Called after a death. It costs a life unless cheat mode is on, resets the player, and
     * restarts the level while lives remain; otherwise it goes to game over. With one life left,
     * lives drop to 0 and game over follows.
     */
    public void retryLevel()
    {
        if(this.lives > 0 && !this.cheatMode)
        {
            this.setLives(--this.lives);
        }

        this.activeLevel.resetPlayer();
        
        if(this.lives > 0)
        {
            this.state = STATE_PLAY;
            this.beginLevel(this.activeLevel, this.currentLevel);
        }
        else
        {
            this.enterGameOver();
        }

        this.markAllDirty();
        this.running = true;
    }
    
    public void requestExit()
    {
        this.exitRequested = true;
    }
    
    /**
     * Releases the level, texts, images and scenes, sets exitRequested through requestExit, and
     * then calls the MIDlet's quit.
     */
    public void destroyGame()
    {
        this.destroyed = true;
        if(this.activeLevel != null)
        {
            this.activeLevel.dispose();
        }

        this.activeLevel = null;
        this.statusText = null;

        for(int i = 0; i < this.volumeLabels.length; ++i)
        {
            this.volumeLabels[i] = null;
        }

        for(int i = 0; i < this.onOffLabels.length; ++i)
        {
            this.onOffLabels[i] = null;
        }

        for(int i = 0; i < this.pauseItems.length; ++i)
        {
            this.pauseItems[i] = null;
        }

        for(int i = 0; i < this.menuItems.length; ++i)
        {
            this.menuItems[i] = null;
        }
        this.background = null;
        this.scenes.release();
        this.cachedImage = null;

        this.requestExit();
        System.gc();
        ((Alphaman)this.midlet).quit();
    }
    
    /**
     * Starts the bonus timeline in paint at frame 0 and plays completeJingle.
     */
    public void startBonusRound()
    {
        this.state = STATE_BONUS;
        this.playMusic(2);
        this.stateTimer = 0;
        System.gc();
    }
    
    /**
     * Type 0 adds the value to the score, type 1 adds energy capped at 100, and type 2 grants a
     * life. Only the energy actually healed counts toward energyLost, so a 30-point pickup at
     * energy 90 adds 10. Other types only flag the HUD.
     */
    public void onItemCollected(GameEvent event)
    {
        int type = event.getInfo().getType();
        int value = event.getInfo().getValue();
        if(type == 0)
        {
            this.score += value;
            this.scoreDirty = true;
        }
        else if(type == 1)
        {
            int previousEnergy = this.energy;
            if(this.energy + value > 100)
            {
                this.energy = 100;
            }
            else
            {
                this.energy += value;
            }

            this.energyLost += this.energy - previousEnergy;
            this.energyDirty = true;
        }
        else if(type == 2)
        {
            ++this.lives;
            this.livesDirty = true;
        }

        this.redrawHud = true;
    }
    
    /**
     * Saved timeLeft values; pushTime fills at most indexes 0 and 1.
     */
    private int[] timeStack;
    /**
     * Saves the current timer and replaces it with time, capped at 99, up to two levels deep. Once
     * two are saved, further calls add to the current timer instead. Example: timeLeft 40 and
     * pushTime(150) saves 40 and sets 99.
     */
    public void pushTime(int time)
    {
        if(stackSize < 2)
        {
            timeStack[stackSize] = timeLeft;
            stackSize = (byte)(stackSize + 1);

            if(time < 100)
            { timeLeft = time; }
            else
            { timeLeft = 99; }
        }
        else
        {
            timeLeft = timeLeft + time;
        }

        redrawHud = true;
        stackDirty = true;
        timerDirty = true;
    }
    
    public int getStackSize()
    {
        return stackSize;
    }
    
    public int getTime()
    {
        return timeLeft;
    }
    
    /**
     * Restores the most recently saved timer value. With nothing saved, only the HUD is flagged.
     */
    public void popTime()
    {
        if(stackSize > 0)
        {
            stackSize = (byte)(stackSize - 1);
            timeLeft = timeStack[stackSize];
        }

        redrawHud = true;
        stackDirty = true;
        timerDirty = true;
    }
 
    /**
     * Each shot costs one timer unit and counts toward accuracy. Heat rises by (stackSize + 1) *
     * 3, so 6 per shot with one saved timer; above 80, isOverheated starts reporting true.
     */
    public void fire()
    {
        timeLeft--;
        shots++;

        if(heat + (stackSize + 1) <= 100)
        {
            heat += (stackSize + 1) * 3;
            redrawHud = true;
            heatDirty = true;
        }

        if(heat > 80) overheated = true;

        redrawHud = true;
        timerDirty = true;
    }
    
    public int getEnergy()
    {
        return energy;
    }
    
    /**
     * Switches to game over with the timer at 0 and music stopped; levelEnded records that a level
     * was active. The game-over frames in paint dispose the level later.
     */
    private void enterGameOver()
    {
        this.running = false;
        this.stateTimer = 0;
        this.state = STATE_GAME_OVER;
        this.stopMusic();

        if(this.activeLevel != null)
        {
            this.levelEnded = true;
        }

        System.gc();
        this.needsFullRedraw = true;
        this.running = true;
    }
    
    /**
     * Every state change made through here restarts that state's frame timeline.
     */
    public void setState(int newState)
    {
        stateTimer = 0;
        this.state = (byte)newState;
    }
    
    /**
     * Creates the repaint thread only once; later calls only set running. It is not started:
     * paint hands it to callSerially each frame, and a Thread that has ended would run nothing.
     */
    public void ensureThread()
    {
        if(gameThread == null)
        {
            this.gameThread = new Thread(this);
        }

        this.running = true;
    }
    
    /**
     * Keys are routed by state; in confirm, left and right toggle yes/no and fire confirms.
     */
    protected void keyPressed(int keyCode)
    {
        int gameAction = this.getGameAction(keyCode);
        if(this.state == STATE_PLAY)
        {
            this.handleGameKey(gameAction, keyCode);
        }
        else if(this.state == STATE_CONFIRM)
        {
            if(gameAction != LEFT && gameAction != RIGHT)
            {
                if(gameAction == FIRE)
                {
                    // Yes also wipes saved progress before the new game. Either answer then starts
                    // from defaultLevel.
                    if(this.yesNoSelection == 1)
                    {
                        this.highestLevel = 1;
                        this.saveSettings();
                    }

                    this.pendingLevel = this.defaultLevel;
                    this.state = STATE_STARTUP;
                }
            }
            else if(this.yesNoSelection == 0)
            {
                this.yesNoSelection = 1;
            }
            else
            {
                this.yesNoSelection = 0;
            }
        }
        else if(this.state == STATE_MENU || this.state == STATE_PAUSE)
        {
            this.handleMenuKey(gameAction, keyCode);
        }
        else if(this.state == STATE_BONUS)
        {
            this.skipRequested = true;
        }
        else if(this.state == STATE_HELP_TEXT)
        {
            // In MIDP the key codes for digits, star and pound equal their character codes, so
            // star 7 4 7 4 pound spells the sequence. The buffer clears only after passing ten
            // characters, so a stray key first blocks a match; for example, 1 followed by the
            // sequence gives 1*7474#.
            this.cheatBuffer = this.cheatBuffer + (char)keyCode;
            if(this.cheatBuffer.toUpperCase().equals("*7474#"))
            {
                this.cheatBuffer = "";
                this.resetMenu();
                this.stateTimer = 0;
                this.loadStrings("TEXT_HELP", false);
                this.state = STATE_MENU;
                // Toggles, so entering the sequence again turns it off. Cheat mode stops damage
                // and life loss, enables the pound key, and shows a label in drawHud.
                this.cheatMode = !this.cheatMode;
                return;
            }

            if(this.cheatBuffer.length() > 10)
            {
                this.cheatBuffer = "";
            }

            // Keys that did not complete the sequence still scroll or close the help screen.
            this.handleHelpKey(gameAction, keyCode);
        }
    }

    /**
     * During play, releasing a direction or any of keys 1, 2, 3, 4, 6 or 8 stops movement; other
     * releases are ignored.
     */
    protected void keyReleased(int keyCode)
    {
        int gameAction = this.getGameAction(keyCode);
        if(this.state == STATE_PLAY && (gameAction == UP || gameAction == DOWN || gameAction == LEFT || gameAction == RIGHT || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == KEY_NUM8) && this.activeLevel != null)
        {
            this.activeLevel.stopMoving();
        }

    }
    
    /**
     * Stops music. During play it opens the pause menu, and on the title screen it quits; other
     * states are left unchanged.
     */
    protected void onPause()
    {
        this.stopMusic();
        if(this.state == STATE_PLAY)
        {
            this.enterPause();
        }
        else if(this.state == STATE_TITLE)
        {
            this.quitGame();
        }

    }
    
    /**
     * Clears the thread reference so that ensureThread would build a new one, then calls the
     * MIDlet's destroyApp.
     */
    private void quitGame()
    {
        this.running = false;
        this.gameThread = null;
        ((Alphaman)this.midlet).destroyApp(false);
    }
    
    /**
     * Up and down move the selection with wraparound, so up from 0 goes to the last item. Fire
     * acts on the selected entry of whichever list is active. menuDirty is set after any key.
     */
    private void handleMenuKey(int gameAction, int keyCode)
    {
        if(gameAction == UP || keyCode == KEY_NUM2)
        {
            if(this.selectedIndex > 0)
            {
                --this.selectedIndex;
            }
            else
            {
                this.selectedIndex = this.activeItems.length - 1;
            }
        }
        else if(gameAction == DOWN || keyCode == KEY_NUM8)
        {
            if(this.selectedIndex < this.activeItems.length - 1)
            {
                ++this.selectedIndex;
            }
            else
            {
                this.selectedIndex = 0;
            }
        }
        else if(gameAction == FIRE || keyCode == KEY_NUM5)
        {
            this.stateTimer = 0;
            if(this.activeItems.equals(this.menuItems))
            {
                if(this.selectedIndex == 0)
                {
                    // Continue starts at the furthest level reached.
                    this.pendingLevel = (byte)this.highestLevel;
                    this.state = STATE_STARTUP;
                }
                else if(this.selectedIndex == 1)
                {
                    // Asks first only when there is saved progress to lose.
                    if(this.highestLevel > 1)
                    {
                        this.state = STATE_CONFIRM;
                    }
                    else
                    {
                        this.pendingLevel = this.defaultLevel;
                        this.state = STATE_STARTUP;
                    }
                }
                else if(this.selectedIndex == 2)
                {
                    // Cycles the volume 0, 1, 2, 3 and back to 0, rebuilding the label and saving
                    // at once. A player gets the new level the next time playMusic calls
                    // setVolume.
                    this.menuItems[2] = this.getString("MM3") + " ";
                    if(this.musicLevel == 0)
                    {
                        this.musicLevel = 1;
                        this.menuItems[2] += this.getString("VOL1");
                    }
                    else if(this.musicLevel == 1)
                    {
                        this.musicLevel = 2;
                        this.menuItems[2] += this.getString("VOL2");
                    }
                    else if(this.musicLevel == 2)
                    {
                        this.musicLevel = 3;
                        this.menuItems[2] += this.getString("VOL3");
                    }
                    else if(this.musicLevel == 3)
                    {
                        this.musicLevel = 0;
                        this.menuItems[2] += this.getString("OFF");
                    }
                    this.saveSettings();
                }
                else if(this.selectedIndex == 3)
                {
                    // Help text is loaded on entry and counted for scrolling.
                    this.loadStrings("TEXT_HELP", true);
                    this.helpPageCount = this.getHelpCount();
                    this.state = STATE_HELP_TEXT;
                }
                else if(this.selectedIndex == 4)
                {
                    this.quitGame();
                }
            }
            else if(this.activeItems.equals(this.pauseItems))
            {
                // Pause entry 0 resumes the level. Entry 1 abandons it and returns to the main
                // menu with score, level and lives reset.
                this.paused = false;
                if(this.selectedIndex == 0)
                {
                    this.activeItems = this.menuItems;
                    this.state = STATE_PLAY;
                    this.markAllDirty();
                    this.activeLevel.resetInput();
                    this.running = true;
                    this.playMusic(0);
                }
                else if(this.selectedIndex == 1)
                {
                    this.activeLevel.dispose();
                    this.activeLevel = null;
                    this.loadMenuText(true);
                    this.resetMenu();
                    this.score = 0;
                    this.currentLevel = this.defaultLevel;
                    this.setLives(5);

                    this.stateTimer = 0;
                    this.state = STATE_MENU;
                }
            }
        }

        this.menuDirty = true;
    }
    
    /**
     * Returns to the top of the main list and forces a full redraw of it.
     */
    private void resetMenu()
    {
        this.selectedIndex = 0;
        this.helpScroll = 0;
        this.needsFullRedraw = true;
        this.activeItems = this.menuItems;
    }

    /**
     * Requires an activeLevel. Stops music, switches to the pause list with the first entry
     * selected, and pauses the level's input and play.
     */
    public void enterPause()
    {
        this.stopMusic();
        this.needsFullRedraw = true;
        this.paused = true;
        this.selectedIndex = 0;
        this.activeItems = this.pauseItems;
        this.running = false;
        this.activeLevel.resetInput();
        this.activeLevel.pause();
        this.state = STATE_PAUSE;
    }
    private void handleGameKey(int gameAction, int keyCode)
    {
        // Star pauses; 1 and 3 jump diagonally; pound jumps straight to the bonus screen only in
        // cheat mode.
        if(keyCode == KEY_STAR)
        {
            this.enterPause();
        }
        else if(gameAction == UP || keyCode == KEY_NUM2)
        {
            this.activeLevel.jump();
        }
        else if(gameAction == DOWN || keyCode == KEY_NUM8)
        {
            this.activeLevel.duck();
        }
        else if(gameAction == LEFT || keyCode == KEY_NUM4)
        {
            this.activeLevel.moveLeft(true);
        }
        else if(keyCode == KEY_NUM1)
        {
            this.activeLevel.jump();
            this.activeLevel.moveLeft(true);
        }
        else if(keyCode == KEY_NUM3)
        {
            this.activeLevel.jump();
            this.activeLevel.moveRight(true);
        }
        else if(gameAction == RIGHT || keyCode == KEY_NUM6)
        {
            this.activeLevel.moveRight(true);
        }
        else if(gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_NUM7)
        {
            this.activeLevel.fire();
        }
        else if(gameAction == GAME_D)
        {
            this.activeLevel.fire();
        }
        else if(keyCode == KEY_POUND)
        {
            if(this.cheatMode)
            {
                this.startBonusRound();
            }
        }
        this.repaint();
    }
    
    /**
     * Scrolling stops once helpScroll + 4 reaches helpPageCount; 10 entries allow helpScroll up to
     * 6, while drawHelp shows up to seven lines. Fire unloads the help text and returns to the
     * main menu.
     */
    private void handleHelpKey(int gameAction, int keyCode)
    {
        if(gameAction == UP || keyCode == KEY_NUM2)
        {
            if(this.helpScroll > 0)
            {
                --this.helpScroll;
            }
        }
        else if(gameAction == DOWN || keyCode == KEY_NUM8)
        {
            if(this.helpScroll + 4 < this.helpPageCount)
            {
                ++this.helpScroll;
            }
        }
        else if(gameAction == FIRE || keyCode == KEY_NUM5)
        {
            this.cheatBuffer = "";
            this.resetMenu();
            this.stateTimer = 0;
            this.loadStrings("TEXT_HELP", false);
            this.state = STATE_MENU;
        }
        
        this.repaint();
    }

    
    public void setLives(int count)
    {
        this.lives = count;
    }
    
    /**
     * RecordStore IDs start at 1, so values[i - 1] goes to record i. An existing store is
     * overwritten in place, and a new one is filled with addRecord. Errors are swallowed, so a
     * failed save gives no sign.
     */
    private void saveRecords(String name, String[] values)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if(store.getNumRecords() > 0)
            {
                for(int i = 1; i <= values.length; i++)
                {
                    store.setRecord(i, values[i - 1].getBytes(), 0, values[i - 1].getBytes().length);
                }
            }
            else
            {
                for(int i = 1; i <= values.length; i++)
                {
                    store.addRecord(values[i - 1].getBytes(), 0, values[i - 1].getBytes().length);
                }
            }
            
            store.closeRecordStore();
        }
        catch(Exception e) {}
    }
    
    /**
     * Returns count strings from records 1 to count. If the store is missing or a read fails, that
     * entry and every later one stay null; the constructor checks for null before parsing.
     */
    public String[] loadRecords(String name, int count)
    {
        String[] values = new String[count];

        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            for(int i = 0; i < count; i++)
            {
                values[i] = new String(store.getRecord(i + 1));
            }

            store.closeRecordStore();
        }
        catch(Exception e) {}

        return values;
    }
    
    /**
     * Leaves the system font and the fixed color set on graphics for any later calls.
     */
    public void drawString(String text, int x, int y, int anchor, Graphics graphics)
    {
        graphics.setFont(font);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, anchor);
    }
    
    /**
     * Common backdrop for the menus and text screens. It clears the screen, draws the title
     * background (reloading image 0 after a level dropped it) and the high score at top right, and
     * adds a version line built from the first two characters of the loaded version string.
     */
    private void drawHud(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        
        if(this.background == null)
        {this.background = this.loadImage(0);}
        
        graphics.drawImage(this.background, 0, 0, 20);
        String versionSuffix = this.getVersion().substring(0, 2);
        graphics.setColor(7240584);
        graphics.setFont(this.font);

        this.smallFont.drawText(this.screenWidth - 3, 3, this.getString("HSC") + ": " + this.highScore, graphics, 1);

        graphics.setColor(7240584);
        graphics.drawString("v1.03" + versionSuffix, this.screenWidth - 3, this.screenHeight - 20, 24);
        if(this.cheatMode)
        {
            this.drawString("cheat", 3, 3, 20, graphics);
        }
    }
    
    /**
     * padNumber(5, 42) gives 00042. A value already width digits or longer comes back unchanged.
     */
    private String padNumber(int width, int value)
    {
        String text = String.valueOf(value);
        for(int length = text.length(); length < width; ++length)
        {
            text = "0" + text;
        }

        return text;
    }
    
    /**
     * Repaints only the HUD rectangles whose flags are set. Each first restores its background
     * with drawBackgroundRegion, then draws its lives, score, energy, heat, timer or level number
     * and clears its flag.
     */
    private void drawHudBars(Graphics graphics)
    {
        if(this.backgroundDirty)
        {
            drawBackgroundRegion(graphics,0,0, this.getWidth(), this.getHeight());
            this.backgroundDirty = false;
        }

        if(this.livesDirty)
        {
            this.drawBackgroundRegion(graphics, 3, 14, 40, 8);
            if(this.livesIcon == null)
            {
                this.livesIcon = this.loadImage(6);
            }

            for(int i = 0; i < this.lives; ++i)
            {
                graphics.drawImage(this.livesIcon, 5 + i * 7, 14, 20);
            }

            this.livesDirty = false;
        }

        if(this.scoreDirty)
        {
            this.drawBackgroundRegion(graphics, 128, 1, 48, 13);
            this.scoreFont.drawText(174, 2, this.padNumber(5, this.score), graphics, 1);
            this.scoreDirty = false;
        }
        
        int barUnit;
        int barLength;
        int x;
        int[] colors;
        if(this.energyDirty)
        {
            this.drawBackgroundRegion(graphics, 18, 3, 72, 8);
            // Scales in thousandths: 100000 / 68 is 1470, so energy 100 gives 68 pixels and 50
            // gives 34. The clip keeps the lines within that length.
            barUnit = 100000 / 68;
            barLength = this.energy * 1000/ barUnit;
            graphics.setClip(19, 5, barLength, 4);
            colors = new int[3];

            // The bar's colors change below 20 and below 50 energy.
            if(this.energy < 20)
            {
                colors[0] = 7739159;
                colors[1] = 12592421;
                colors[2] = 11018272;
            }
            else if(this.energy < 50)
            {
                colors[0] = 10971172;
                colors[1] = 14060862;
                colors[2] = 13664557;
            }
            else
            {
                colors[0] = 1658880;
                colors[1] = 4045056;
                colors[2] = 3249664;
            }

            graphics.setColor(colors[0]);
            graphics.drawLine(20, 5, barLength + 19, 5);
            graphics.setColor(colors[1]);
            graphics.drawLine(20, 6, barLength + 19, 6);
            graphics.setColor(colors[2]);
            graphics.drawLine(20, 7, barLength + 19, 7);
            graphics.setColor(colors[0]);
            graphics.drawLine(20, 8, barLength + 19, 8);
            this.energyDirty = false;
        }

        if(this.heatDirty)
        {
            this.drawBackgroundRegion(graphics, 48, 13, 41, 7);
            // Same scaling over 39 pixels: the unit is 2564, so heat 80 gives 31 pixels and 100
            // gives 39.
            barUnit = 100000 / 39;
            barLength = this.heat * 1000 / barUnit;
            colors = new int[3];

            // Heat colors change at 30 and at 80; 80 is also the overheat threshold used in fire.
            if(this.heat < 30)
            {
                colors[0] = 1658880;
                colors[1] = 4045056;
                colors[2] = 4045056;
            }
            else if(this.heat < 80)
            {
                colors[0] = 10971172;
                colors[1] = 14060862;
                colors[2] = 13664557;
            }
            else
            {
                colors[0] = 7739159;
                colors[1] = 12592421;
                colors[2] = 11018272;
            }

            graphics.setClip(49, 14, barLength, 4);
            graphics.setColor(colors[0]);
            graphics.drawLine(49, 14, barLength + 49, 14);
            graphics.setColor(colors[1]);
            graphics.drawLine(49, 15, barLength + 49, 15);
            graphics.setColor(colors[2]);
            graphics.drawLine(49, 16, barLength + 49, 16);
            graphics.setColor(colors[0]);
            graphics.drawLine(49, 17, barLength + 49, 17);
            this.heatDirty = false;
        }

        Frame hudIcon = null;
        Frame stackMark = null;
        Image iconImage = null;

        // Draws the three-digit timer, the stack depth plus one, and one mark per depth level 6
        // pixels apart from x 107, using frames from the player's entity. timerDirty clears only
        // when the HUD icon frame exists, so without it this block repeats on every HUD pass.
        if(this.timerDirty)
        {
            this.drawBackgroundRegion(graphics, 95, 1, 33, 22);
            this.timerFont.drawText(108, 3, this.padNumber(3, this.timeLeft), graphics, 0);
            this.timerFont.drawText(98, 13, this.padNumber(1, this.stackSize + 1), graphics, 0);
            hudIcon = this.activeLevel.getWorld().getPlayer().getEntity().getInfo().getFrame(0, FrameIds.HUD_ICON);
            stackMark = this.activeLevel.getWorld().getPlayer().getEntity().getInfo().getFrame(0, FrameIds.STACK_MARK);
            x = 107;

            for(int i = 0; i < this.stackSize + 1; ++i)
            {
                graphics.setClip(x, 13, stackMark.getWidth(), stackMark.getHeight());
                graphics.drawImage(stackMark.getImage(), x, 13 - stackMark.getOffsetY(), 20);
                x += 6;
            }

            if(hudIcon != null)
            {
                iconImage = hudIcon.getImage();
                graphics.setClip(96, 2, hudIcon.getWidth(), hudIcon.getHeight());
                graphics.drawImage(iconImage, 96, 2 - hudIcon.getOffsetY(), 20);
                this.timerDirty = false;
            }
        }

        // The level number is shown two digits wide with tighter spacing, which is reset
        // afterwards so other text keeps normal spacing.
        if(this.levelTextDirty)
        {
            this.drawBackgroundRegion(graphics, 128, 13, 47, 9);
            this.smallFont.setSpacing(-1);
            this.smallFont.drawText(129, 14, this.getString("LEV"), graphics, 0);
            this.smallFont.drawText(174, 14, "" + this.padNumber(2, this.currentLevel), graphics, 1);
            this.smallFont.setSpacing(0);
            this.levelTextDirty = false;
        }

        this.redrawHud = false;
    }
    
    /**
     * Restores a HUD rectangle by clipping to it and redrawing the full panel and footer images,
     * so only the clipped part changes. Both images load on first use.
     */
    private void drawBackgroundRegion(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
        if(this.panelImage == null)
        {
            this.panelImage = this.loadImage(5);
            this.footerImage = this.loadImage(10);
        }
        graphics.drawImage(this.panelImage, 0, 0, 20);
        graphics.drawImage(this.footerImage, 0, this.screenHeight - 32, 20);
    }
    
    /**
     * Reads a version string and an entry count, then the entries. Type 1 holds a key and an
     * ignored int, and the key maps to /<name>_<key>.dat. Type 2 lists images as two strings each.
     * Sizes are stored in reading order, so the n-th image's size lands in resourceSizes[n]. End
     * of file simply stops reading.
     */
    public void loadResourceIndex(String name)
    {
        try
        {
            this.resourceName = name;
            Object owner = new Object();
            InputStream input = owner.getClass().getResourceAsStream("/" + name);
            DataInputStream stream = new DataInputStream(input);
            this.version = stream.readUTF();
            int entryCount = stream.readInt();
            int imageIndex = 0;
            for(int i = 0; i < entryCount; ++i)
            {
                int entryType = stream.readInt();
                if(entryType == 1)
                {
                    String key = stream.readUTF();
                    stream.readInt();
                    this.resourceFiles.put(key, "/" + name + "_" + key + ".dat");
                }
                else if(entryType == 2)
                {
                    int imageCount = stream.readInt();
                    for(int j = 0; j < imageCount; ++j)
                    {
                        stream.readUTF();
                        String descriptor = stream.readUTF();
                        // The characters from position 5 up to the underscore are parsed as a
                        // number and discarded, and the part after the underscore is the size. For
                        // example, abcde7_1024 gives a size of 1024.
                        int separator = descriptor.indexOf("_");
                        Integer.parseInt(descriptor.substring(5, separator));
                        int size = Integer.parseInt(descriptor.substring(separator + 1, descriptor.length()));
                        this.resourceSizes[imageIndex] = size;
                        ++imageIndex;
                    }
                }
            }
            stream.close();
        }
        catch(EOFException e) {}
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
    
    public String getVersion()
    {
        return this.version;
    }
    
    /**
     * Reads exactly the byte count recorded for index from /ext<index>.dat and decodes it, so
     * loadResourceIndex must have run first. Returns null if anything fails.
     */
    public Image loadImage(int index)
    {
        Image image = null;
        
        try
        {
            String path = "/ext" + index + ".dat";
            Object owner = new Object();
            InputStream input = owner.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(input);
            byte[] data = new byte[this.resourceSizes[index]];
            stream.readFully(data);
            image = Image.createImage(data, 0, data.length);
            stream.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return image;
    }
    
    /**
     * Reads key/value pairs from the file registered under name until the stream ends, which
     * DataInputStream signals with EOFException, an IOException. Loading adds and counts the
     * pairs; unloading removes the same keys. The count resets on every call, so getHelpCount is 0
     * after an unload or an unknown name.
     */
    public void loadStrings(String name, boolean load) {
        String path = (String)this.resourceFiles.get(name);
        this.helpEntryCount = 0;
        if(path != null)
        {
            Object owner = new Object();
            InputStream input = owner.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(input);
            
            try
            {
                while(true) {
                    String key = stream.readUTF();
                    String value = stream.readUTF();
                    if(load) {
                        ++this.helpEntryCount;
                        this.stringTable.put(key, value);
                    }
                    else {
                        this.stringTable.remove(key);
                    }
                }
            }
            catch(IOException e) { }
            try
            {
                stream.close();
            }
            catch(IOException e) { }
        }
    }
    
    public int getHelpCount()
    {
        return this.helpEntryCount;
    }
    
    /**
     * A missing key yields an empty string, so unloaded text draws as nothing instead of failing.
     */
    public String getString(String key)
    {
        String value = (String)this.stringTable.get(key);
        if(value == null)
        {
            return "";
        }
        else
        {
            return value;
        }
    }
    
    /**
     * Filled by loadResourceIndex and loadStrings. stringTable maps text keys to strings,
     * resourceFiles maps section names to paths, and resourceSizes holds byte sizes for up to 11
     * images.
     */
    private String resourceName;
    private Hashtable stringTable;
    private String version;
    private int[] resourceSizes;
    private Hashtable resourceFiles;
    /**
     * Number of pairs added by the most recent loading call to loadStrings.
     */
    int helpEntryCount;
    
    /**
     * Order matters. The tables exist before loadResourceIndex fills them, and the index is read
     * before any loadStrings or loadImage call, since both depend on it. Saved settings then
     * override the defaults, the menu and pause texts are built, and fonts are made from images 9,
     * 7, 4 and 8. loadMusic sits outside the try, so it runs even if setup fails.
     */
    public GameCanvas(MIDlet midlet) {

        try {

            this.stringTable = new Hashtable();
            this.resourceFiles = new Hashtable();
            this.resourceSizes = new int[11];

            this.midlet = midlet;
            this.timeStack = new int[3];
            this.loadResourceIndex("export.dat");
            this.loadStrings("TEXT_Perm", true);

            screenWidth = this.getWidth();
            screenHeight = this.getHeight();

            this.score = 0;
            this.lives = 5;

            // Missing records stay null and keep the field defaults. A record that is not a number
            // throws, which skips the rest of this try block.
            String[] settings = this.loadRecords("options9", 3);
            if(settings[0] != null)
            {
                this.musicLevel = Integer.parseInt(settings[0]);
            }
            if(settings[1] != null)
            {
                this.highestLevel = Integer.parseInt(settings[1]);
            }
            if(settings[2] != null)
            {
                this.highScore = Integer.parseInt(settings[2]);
            }

            this.loadMenuText(true);
            this.pauseItems[0] = this.getString("P1");
            this.pauseItems[1] = this.getString("P2");
            
            this.scenes = new MapLoader(this);
            // The thread is made before the fonts are built; it runs only once paint hands it on.
            this.ensureThread();

            int[] titleCharMap = { 228, 26, 246, 27, 252, 28, 196, 26, 214, 27, 220, 28, 46, 29 };
            this.titleFont = new BitmapFont(this.loadImage(9), 14, 14, 1, 33);
            this.titleFont.setCharMap(titleCharMap);

            int[] smallCharMap = { 228, 64, 246, 65, 252, 66, 223, 67, 196, 64, 214, 65, 220, 66, 46, 13 };
            this.smallFont = new BitmapFont(this.loadImage(7), 7, 7, 0, 1);
            this.smallFont.setCharMap(smallCharMap);

            this.scoreFont = new BitmapFont(this.loadImage(4), 9, 11, 0);
            this.scoreFont.setBaseOffset(16);

            this.timerFont = new BitmapFont(this.loadImage(8), 7, 8, -1);
            this.timerFont.setBaseOffset(16);

            this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        catch(Exception e) { e.printStackTrace(); }

        this.loadMusic();
    }
}
