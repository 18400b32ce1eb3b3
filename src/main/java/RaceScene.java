/*
 * Runs one race as a pseudo-3D road view. buildRace loads the HUD, roadside, effect and sky
 * images, reads one track's point list, generates per-segment roadside tile data and a minimap,
 * and places the cars on a staggered grid. Each frame, update advances every car, re-sorts them by
 * track position and steps the countdown, curve-warning and finish phases. render then draws sky,
 * road, roadside objects, cars, rain, minimap and HUD in that order. drawRoad writes the projected
 * rows into roadEdges and cameraZ, which getRoadEdge and drawRoadside read back in the same frame;
 * a track segment is 2000 << 8 position units long.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScene {
   /**
    * Subtracted from the road's starting centre line in drawRoad, so it shifts the whole drawn
    * road sideways.
    */
   public static int horizonOffset;
   /**
    * Set from PngCanvas.frameDuration at the start of each update, and used to step the cars, the
    * countdown and every phase and message timer.
    */
   public static int frameTime;
   /**
    * Per-segment slope from loadTrack, stored as a multiple of 15 between -60 and 60.
    */
   public static byte[] segmentSlopes = new byte[256];
   /**
    * Number of loaded segments, at most 256 (the length of trackPoints and segmentSlopes). Many
    * methods index modulo this value, so it must be positive before they run; one lap is
    * segmentCount * 2000 << 8 position units.
    */
   public static int segmentCount;
   public static int raceLaps = 3;
   public static int carCount;
   /**
    * A value of 1 makes buildRace set attractMode. A value of 2 hides the opponents' minimap dots
    * and turns off the stop prompt in updateRace.
    */
   public static int gameState = 0;
   /**
    * While below 2, buildRace loads car sprites. At 1 it also selects pixel budget 2 and is then
    * advanced to 2, so later builds skip the sprite loading.
    */
   public static int raceStage;
   /**
    * Count of cars already finished. sortCarsByDistance starts numbering the unfinished cars from
    * it, and buildRace resets it to 0.
    */
   public static int finishCount;
   public static int outOfFuelCount;
   public static boolean attractMode = false;
   public static Car player;
   public static Car rivalCar;
   /**
    * Copied from Car.pool by buildRace and reordered every frame by sortCarsByDistance. After the
    * first sort, an index here no longer matches the same slot in carOrder.
    */
   public static Car[] cars = new Car[20];
   public static ImageBank effectSheet;
   public static ImageBank referenceSheet;
   public static ImageBank speedGauge;
   public static ImageBank timerDisplay;
   public static ImageBank lapCounter;
   public static ImageBank barGraph;
   public static ImageBank hudPanel;
   public static ImageBank statusIcon;
   /**
    * One bank per pair of car models, indexed by model / 2. buildRace fills slots it did not load
    * with banks it did load, so several slots can share one bank.
    */
   public static ImageBank[] carSprites = new ImageBank[10];
   public static String message;
   /**
    * Milliseconds left for the current phase. It is held at 2500 while a curve warning is active
    * and counts down by frameTime otherwise.
    */
   private static int phaseTimer;
   /**
    * 0 is none, 1 and 2 are curve warnings for the two turn directions, 3 is finished or out of
    * fuel, and 4 is the stop prompt near the end of a lap.
    */
   private static int phase;
   /**
    * Player track position at which the current curve warning ends.
    */
   private static int phaseEnd;
   /**
    * Set to 4200 by buildRace and reduced by frameTime. While it is positive, updateRace skips
    * every race check and drawHud shows the countdown images.
    */
   public static int countdown;
   /**
    * Set to 3000 once the finish message starts; update requests screen 77 when it drops below 0.
    */
   public static int messageTimer;
   public static boolean messageShown;
   /**
    * Eleven 24x24 cuts taken left to right from startN.png by loadHud.
    */
   public static Image countdownFrame0;
   public static Image countdownFrame1;
   public static Image countdownFrame2;
   public static Image countdownFrame3;
   public static Image countdownFrame4;
   public static Image countdownFrame5;
   public static Image countdownFrame6;
   public static Image countdownFrame7;
   public static Image countdownFrame8;
   public static Image countdownFrame9;
   public static Image countdownFrame10;
   public static boolean warningEnabled;
   public static Image startImage;
   /**
    * Counts HUD frames during the countdown. Frame 0 is drawn every frame, and frames 1 to 10 are
    * drawn over it only on the exact counts 10, 15 and so on up to 55.
    */
   public static int animFrame = 0;
   public static boolean playRaceMusic = false;
   /**
    * Roadside kinds used for random filler. A trackData byte holds the left-side kind in its low
    * nibble and the right-side kind in its high nibble.
    */
   private static final byte[] tileChoices = new byte[]{1, 2, 0};
   private static int mapWidth;
   private static int mapExtent;
   /**
    * Fixed-point 8.8 factor from track coordinates to minimap pixels, set by buildMinimap.
    */
   private static int mapScale;
   public static int minimapWidth;
   public static int minimapHeight;
   public static ImageBank minimap;
   /**
    * One {x, y} point per segment from /maps. A segment's heading is the direction from its point
    * to the next one.
    */
   private static short[][] trackPoints = new short[segmentSlopes.length][2];
   /**
    * Horizontal sky scroll, kept in 0..175, the screen width.
    */
   private static int scrollOffset;
   /**
    * Screen row that bounds the sky. drawRoad only raises it to its farthest row, and setCompact
    * resets it to 0.
    */
   private static int horizonHeight;
   public static boolean lightning;
   public static int skyFrame;
   public static int groundColor;
   public static int lineColorIndex;
   /**
    * Index into trackSettings and the track number given to loadTrack.
    */
   public static int trackId = 0;
   public static int seasonLength = 4;
   public static int lineColor;
   private static ImageBank skyBuffer;
   private static ImageBank skyLayers;
   private static ImageBank hillSprites;
   /**
    * Number of rain lines drawn per frame when lightning is on; buildSkyLayer re-rolls it with
    * randomBetween(10, 15).
    */
   private static int dropCount = 7;
   /**
    * Three nibble-packed tile bytes per segment, filled by buildTrackData and read by
    * drawRoadside.
    */
   private static byte[] trackData = new byte[segmentSlopes.length * 3];
   /**
    * Pairs {first frame, frame count} in envSprites for each roadside kind, stored at index 2 *
    * (kind - 1).
    */
   private static int[] envTable;
   private static int trackDataLength;
   private static ImageBank envSprites;
   /**
    * The first column of each row equals the row's index.
    */
   public static final byte[][] vehicleTable = new byte[][]{{0, 5, 4, 4, 4, 5, 5}, {1, 3, 4, 3, 4, 3, 4}, {2, 4, 4, 3, 5, 3, 4}, {3, 4, 4, 3, 3, 3, 4}, {4, 3, 3, 4, 4, 3, 5}, {5, 3, 3, 4, 3, 3, 4}, {6, 3, 4, 3, 3, 3, 3}, {7, 4, 3, 3, 3, 3, 3}, {8, 4, 4, 4, 2, 2, 2}, {9, 3, 3, 3, 3, 3, 1}};
   /**
    * Car model for each grid slot, filled by addCar and addPlayerCar after clearCars.
    */
   public static int[] carOrder = new int[20];
   public static boolean initialized = false;
   /**
    * Full-circle tables indexed by degree, scaled so 256 is 1.0, built from the quarter tables by
    * buildRace.
    */
   public static short[] sinTable = new short[360];
   public static short[] cosTable = new short[360];
   /**
    * Packed 0xRRGGBB values, selected by column 2 of trackSettings.
    */
   private static final int[] lineColors = new int[]{16711680, 4240448, 255};
   private static final int[] shadeColors;
   /**
    * One row per track. buildRace reads column 0 as the sky hill frame, column 1 as the ground
    * colour and column 2 as the lineColors index.
    */
   private static final int[][] trackSettings;
   /**
    * Slot in carOrder of the player's car; -1 until addPlayerCar runs.
    */
   public static int playerIndex;
   public static int rivalIndex;
   /**
    * Projection constants from setCompact. The compact view uses larger values, so the road looks
    * wider and reaches higher.
    */
   private static long projectionScale;
   private static long projectionDepth;
   /**
    * Lowest screen row the road fills. In compact mode it is raised by half the HUD panel height.
    */
   private static int groundLimit;
   public static boolean compact;
   /**
    * Road edges {left, right, y} for 3 segments x 32 rows, rewritten by drawRoad every frame.
    */
   private static short[][] roadEdges;
   /**
    * Depth of the camera within the player's current segment, -fraction * 2000, written by
    * drawRoad.
    */
   private static int cameraZ;
   /**
    * Screen x at a lane across the road, written by getRoadEdge.
    */
   public static int curveOffset;
   /**
    * Nearness of the last position passed to getRoadEdge, from 256 nearest to 0 farthest. It
    * chooses roadside frames and the shading of gate tiles.
    */
   public static int blendLevel;
   /**
    * Quarter-wave tables for 0 to 90 degrees, 91 entries each, scaled by 256.
    */
   public static final short[] sinQuarter;
   public static final short[] cosQuarter;

   /**
    * Loads two sheets, each only while its bank is still null. The reference sheet takes its nine
    * frames from images 0 to 8, and each resource buffer is released once its frames are copied.
    */
   private static final void loadEffects() {
      if (referenceSheet == null) {
         PngCanvas.loadResource("/ref");
         referenceSheet = ImageBank.createFrames(9);

         for(int frame = 0; frame < 9; ++frame) {
            ImageBank.setFrame(referenceSheet, frame, frame, 0);
         }

         PngCanvas.releaseBuffer();
      }

      if (effectSheet == null) {
         PngCanvas.loadResource("/fx");
         effectSheet = ImageBank.loadSheet(0, 2, 1, 0);
         PngCanvas.releaseBuffer();
      }

   }

   /**
    * Cuts the countdown strip into eleven images and builds the three-frame HUD panel in a palette
    * chosen by the player's car model. The other HUD banks load only on the first call, while
    * timerDisplay is still null.
    */
   private static final void loadHud() {
      try {
         startImage = Image.createImage("/startN.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      countdownFrame0 = Image.createImage(startImage, 0, 0, 24, 24, 0);
      countdownFrame1 = Image.createImage(startImage, 24, 0, 24, 24, 0);
      countdownFrame2 = Image.createImage(startImage, 48, 0, 24, 24, 0);
      countdownFrame3 = Image.createImage(startImage, 72, 0, 24, 24, 0);
      countdownFrame4 = Image.createImage(startImage, 96, 0, 24, 24, 0);
      countdownFrame5 = Image.createImage(startImage, 120, 0, 24, 24, 0);
      countdownFrame6 = Image.createImage(startImage, 144, 0, 24, 24, 0);
      countdownFrame7 = Image.createImage(startImage, 168, 0, 24, 24, 0);
      countdownFrame8 = Image.createImage(startImage, 192, 0, 24, 24, 0);
      countdownFrame9 = Image.createImage(startImage, 216, 0, 24, 24, 0);
      countdownFrame10 = Image.createImage(startImage, 240, 0, 24, 24, 0);
      PngCanvas.loadResource("/hud");
      if (hudPanel != null) {
         hudPanel.release();
      }

      hudPanel = ImageBank.createFrames(3);
      // Palette 13 + model / 2 makes the panel follow the player's car bank, so the player must be
      // registered before this runs.
      ImageBank.beginSharedPalette(13 + carOrder[playerIndex] / 2);
      ImageBank.setFrame(hudPanel, 0, 5, 0);
      // Frame 2 uses the same source image as frame 0, with transform flag 8192.
      ImageBank.setFrame(hudPanel, 2, 5, 8192);
      ImageBank.setFrame(hudPanel, 1, 6, 0);
      ImageBank.endSharedPalette();
      // A non-null timerDisplay means every other HUD bank already exists, so only the resource
      // buffer needs releasing.
      if (timerDisplay != null) {
         PngCanvas.releaseBuffer();
      } else {
         ImageBank.loadSingle(0, 0);
         ImageBank.loadSingle(1, 0);
         ImageBank.loadSingle(10, 0);
         barGraph = ImageBank.loadSheet(3, 5, 1, 0);
         lapCounter = ImageBank.loadSheet(2, 2, 1, 0);
         ImageBank.loadSheet(7, 2, 1, 0);
         ImageBank.loadSheet(8, 2, 1, 0);
         statusIcon = ImageBank.loadSheet(9, 5, 1, 0);
         speedGauge = ImageBank.loadSheet(11, 1, 2, 0);
         timerDisplay = ImageBank.loadSingle(12, 0);
         PngCanvas.releaseBuffer();
      }

   }

   /**
    * Splits a millisecond count into minutes, seconds and milliseconds, for example 83456 to
    * "01:23:456". Minutes wrap at 60. The text goes into TextLayout's shared buffer, and a null
    * prefix appends the digits to whatever the buffer already holds.
    */
   public static final StringBuffer formatLapTime(TextLayout layout, String prefix, int time) {
      int millis = time % 1000;
      int seconds = time / 1000 % 60;
      int minutes = time / 60000 % 60;
      if (prefix != null) {
         TextLayout.setText(prefix);
      }

      TextLayout.appendPadded(minutes, 2).append(':');
      TextLayout.appendPadded(seconds, 2).append(':');
      return TextLayout.appendPadded(millis, 3);
   }

   /**
    * Builds the same format as formatLapTime, but in TextLayout's alternate buffer.
    */
   public static final StringBuffer formatLapTimeBuffered(TextLayout layout, String prefix, int time) {
      int millis = time % 1000;
      int seconds = time / 1000 % 60;
      int minutes = time / 60000 % 60;
      if (prefix != null) {
         TextLayout.setAltText(prefix);
      }

      TextLayout.appendPaddedAlt(minutes, 2).append(':');
      TextLayout.appendPaddedAlt(seconds, 2).append(':');
      return TextLayout.appendPaddedAlt(millis, 3);
   }

   /**
    * Adds up the heading changes across the three segment joints that start three segments ahead,
    * wrapping at the lap end. From segment 10 it compares headings 13 to 14, 14 to 15 and 15 to
    * 16.
    */
   private static int curveAhead(int segment) {
      int current = (segment + 3) % segmentCount;
      int total = 0;

      for(int step = 0; step < 3; ++step) {
         int next = (current + 1) % segmentCount;
         total += CarRacingGame.angleDiff(segmentHeading(current), segmentHeading(next));
         current = next;
      }

      return total;
   }

   /**
    * Turns the curve sum into a direction, using 60 as the dead zone in either sign.
    */
   public static final int curveDirection() {
      int curve = curveAhead(player.segment);
      if (curve < -60) {
         return -1;
      } else {
         return curve > 60 ? 1 : 0;
      }
   }

   /**
    * Steps the race phases once per frame, after the cars have moved. Finishing or running out of
    * fuel fixes phase 3. Otherwise the stop prompt and the curve warnings may start, and any
    * active phase is timed out by phaseTimer.
    */
   private static final void updateRace() {
      warningEnabled = Sprite.valueTable[3] == 0;
      if (countdown > 0) {
         countdown = Math.max(0, countdown - frameTime);
      } else {
         if (player.finishPlace < 0 && !player.outOfFuel) {
            // The window from segment segmentCount - 13 to segmentCount - 3 is the stretch that
            // buildTrackData fills with finish-area tiles. The prompt shows only once per lap and
            // never in attract mode or game state 2.
            if (player.segment >= segmentCount - 13 && player.segment <= segmentCount - 3 && player.finishPlace < 0 && player.stopPhase == 0 && !player.stoppedThisLap && gameState != 2 && !attractMode) {
               phase = 4;
               phaseTimer = 2500;
               // Key bit 16 under player control starts stopPhase 1, and keyState is cleared so
               // the press is used only once.
               if (player.controlMode == 1 && (CarRacingGame.keyMask & 16) != 0) {
                  CarRacingGame.keyState = 0;
                  player.stopPhase = 1;
               }
            }
         } else {
            // The timer is re-armed every frame while the player is finished, so phase 3 persists.
            phase = 3;
            phaseTimer = 2500;
            message = player.outOfFuel ? Sprite.altNameTable[26] : Sprite.altNameTable[25];
            if (!messageShown) {
               // The 3000 timer starts only once the rival has finished, or at once when rivalMode is
               // false. It stays at 0 until started, and update acts once it drops below
               // 0.
               if (!CarRacingGame.rivalMode || rivalCar.finishPlace >= 0) {
                  messageShown = true;
                  messageTimer = 3000;
               }
            } else {
               messageTimer -= frameTime;
            }
         }

         // Curve warnings may replace only phases 0 to 2, never the finish or stop phases. 2560000
         // is five segments (5 * 512000) past the player's current position.
         if (warningEnabled && phase <= 2) {
            int direction = curveDirection();
            if (direction != 0) {
               int warning = direction < 0 ? 1 : 2;
               if (warning != phase) {
                  // A warning only starts when the direction changes, so a long bend does not keep
                  // pushing phaseEnd forward.
                  phaseEnd = player.trackPos + 2560000;
                  phase = warning;
               }
            }
         }

         // A curve warning stays at a full timer until the player passes phaseEnd, then ends at
         // once.
         if (phase == 1 || phase == 2) {
            if (player.trackPos > phaseEnd) {
               phase = 0;
               phaseTimer = 0;
            } else {
               phaseTimer = 2500;
            }
         }

         // Phases 3 and 4 expire 2500 ms after they were last re-armed.
         if (phase != 0) {
            phaseTimer -= frameTime;
            if (phaseTimer < 0) {
               phase = 0;
               phaseTimer = 0;
            }
         }

      }
   }

   /**
    * Draws the lap-time box, starts or stops the race music by screen, then draws the compact
    * panel and bar graph, the speed readout and needle, the lap count and either the countdown or
    * the current phase icon.
    */
   private static final void drawHud(Graphics graphics) {
      initialized = false;
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 65, 57);
      graphics.setColor(255, 255, 255);
      graphics.drawString("CURRENT", 2, 3, 0);
      graphics.drawString("FASTEST", 2, 27, 0);
      formatLapTime(CarRacingGame.hudFont, "", player.lapTime);
      TextLayout.drawBuffer(graphics, 32, 15);
      formatLapTime(CarRacingGame.hudFont, "", player.bestLapTime);
      TextLayout.drawBuffer(graphics, 32, 40);
      // Music plays only while the screen is 70 and stops on any other screen, so this check runs
      // every frame.
      if (CarRacingGame.screenId == 70) {
         if (playRaceMusic && CarRacingGame.soundOn) {
            MusicPlayer.play(0);
         }
      } else {
         MusicPlayer.stop(0);
      }

      if (compact) {
         int panelX = player.shakeOffset;
         int panelY = 208 - hudPanel.frameHeight(0);
         hudPanel.drawFrameAt(graphics, 0, panelX, panelY);
         int barX = panelX + hudPanel.frameWidth(0);
         hudPanel.drawFrameAt(graphics, 1, barX, panelY);
         hudPanel.drawFrameAt(graphics, 2, barX + hudPanel.frameWidth(1), panelY);
         graphics.setColor(1905170);
         int barTop = panelY + hudPanel.frameHeight(1);
         graphics.fillRect(barX, barTop, hudPanel.frameWidth(1), 208 - barTop);
         // Shifts the bar graph by the player's sideSlide. With bar height 10 and sideSlide 750,
         // slide is -1280, so the first bar rises 2.5 pixels and each later bar sits one pixel
         // lower, a slanted row.
         int slide = (barGraph.frameHeight(0) * player.sideSlide << 8) / -1500;
         int barY = (barTop << 8) + slide / 2;
         int step = slide / 5;

         for(int bar = 0; bar < 5; ++bar) {
            barGraph.drawFrameAt(graphics, bar, barX, barY >> 8);
            barY -= step;
            barX += barGraph.frameWidth(bar);
         }
      }

      speedGauge.frameWidth(0);
      speedGauge.frameHeight(0);
      if (compact) {
         timerDisplay.getImageWidth();
      }

      timerDisplay.getImageWidth();
      graphics.setClip(0, 0, 176, 208);
      if (player.fuel < 10000 && PngCanvas.frameParity) {
         graphics.setColor(255, 255, 255);
      }

      // The gauge box is five menu-font characters wide and two lines plus 2 pixels high.
      int gaugeWidth = CarRacingGame.menuFont.charWidths[0] * 5;
      int gaugeHeight = CarRacingGame.menuFont.lineHeight * 2 + 2;
      int right;
      int inset;
      if (compact) {
         right = 176;
         inset = gaugeWidth;
      } else {
         right = 176 - gaugeWidth;
         inset = 4;
      }

      int speedX = right - inset;
      int speedY = 208 - gaugeHeight;
      CarRacingGame.drawSpeedometer();
      graphics.setColor(255, 69, 0);
      TextLayout.setText("").append(player.speed / 10);
      graphics.drawString(String.valueOf(player.speed / 10), speedX + 10, speedY + 5, 0);
      // The needle angle is 90 + speed / 20 degrees; 90 points straight down because screen y
      // grows downward. Speed 600 gives 120. Any angle of 360 or more becomes its remainder,
      // capped at 30.
      int needle = 90 + (player.speed / 10 >> 1);
      if (needle >= 360) {
         needle -= 360;
         if (needle > 30) {
            needle = 30;
         }
      }

      graphics.setColor(16728128);
      // Dividing the 256-scaled table values by 20 gives a needle about 12 pixels long from its
      // pivot at (125, 193).
      graphics.drawLine(125, 193, 125 + cosTable[needle] / 20, 193 + sinTable[needle] / 20);
      lapCounter.frameWidth(0);
      int lapSize = lapCounter.frameHeight(0);
      TextLayout.setText("").append(player.lapCount);
      if (compact) {
         int lapX = lapSize + 4;
         int lapY = 208 - lapSize - 2;
         graphics.setColor(0);
         graphics.fillRect(lapX + 1, lapY, lapSize, lapSize);
         TextLayout.drawBuffer(graphics, lapX + 4, lapY + 3);
      } else {
         timerDisplay.getImageWidth();
         speedGauge.frameWidth(0);
      }

      if (countdown > 0) {
         graphics.drawImage(countdownFrame0, 76, 104, 20);
         if (animFrame == 10) {
            graphics.drawImage(countdownFrame1, 76, 104, 20);
         }

         if (animFrame == 15) {
            graphics.drawImage(countdownFrame2, 76, 104, 20);
         }

         if (animFrame == 20) {
            graphics.drawImage(countdownFrame3, 76, 104, 20);
         }

         if (animFrame == 25) {
            graphics.drawImage(countdownFrame4, 76, 104, 20);
         }

         if (animFrame == 30) {
            graphics.drawImage(countdownFrame5, 76, 104, 20);
         }

         if (animFrame == 35) {
            graphics.drawImage(countdownFrame6, 76, 104, 20);
         }

         if (animFrame == 40) {
            graphics.drawImage(countdownFrame7, 76, 104, 20);
         }

         if (animFrame == 45) {
            graphics.drawImage(countdownFrame8, 76, 104, 20);
         }

         if (animFrame == 50) {
            graphics.drawImage(countdownFrame9, 76, 104, 20);
         }

         if (animFrame == 55) {
            graphics.drawImage(countdownFrame10, 76, 104, 20);
         }

         ++animFrame;
      } else if (player.stopPhase != 0) {
         animFrame = 0;
         switch (player.stopPhase) {
            case 2:
         }
      } else if (phase != 0) {
         animFrame = 0;
         switch (phase) {
            case 1:
               statusIcon.drawFrameCentered(graphics, PngCanvas.frameParity ? 0 : 1, 88, 104);
               break;
            case 2:
               statusIcon.drawFrameCentered(graphics, PngCanvas.frameParity ? 2 : 3, 88, 104);
               break;
            case 3:
               if (!player.outOfFuel) {
                  if (PngCanvas.frameParity) {
                     statusIcon.drawFrameCentered(graphics, 4, 88, 104);
                  }

                  // Overwrites the message chosen by updateRace with a fixed text, drawn below the
                  // blinking icon.
                  message = "结束";
                  TextLayout.drawText(graphics, message, 88, 104 + statusIcon.frameHeight(0) / 2 + 2 + 8);
               }
         }
      }

   }

   /**
    * Reads the /maps header, seeks to the track's table entry (track + 1), then reads the segment
    * count, map width and extent, and one point and slope per segment.
    */
   public static final void loadTrack(int track) {
      PngCanvas.loadResource("/maps");
      seasonLength = PngCanvas.readUShort();
      PngCanvas.seekTableEntry(track + 1);
      segmentCount = PngCanvas.readInt();
      mapWidth = PngCanvas.readUShort();
      mapExtent = PngCanvas.readUShort();
      PngCanvas.readUShort();

      for(int segment = 0; segment < segmentCount; ++segment) {
         trackPoints[segment][0] = (short)PngCanvas.readUShort();
         trackPoints[segment][1] = (short)PngCanvas.readUShort();
         // The unsigned byte is cast to signed, divided by 15, clamped to ±4 and stored times 15.
         // Raw 200 becomes -56, then -3, then -45.
         byte raw = (byte)PngCanvas.readUByte();
         byte slope = (byte)(raw / 15);
         if (slope > 4) {
            slope = 4;
         } else if (slope < -4) {
            slope = -4;
         }

         segmentSlopes[segment] = (byte)(slope * 15);
      }

      PngCanvas.releaseBuffer();
   }

   /**
    * Generates three tile bytes per segment. The start grid comes first, then random filler with
    * curve signs up to segmentCount - 13, then finish-area tiles up to segmentCount - 2, then
    * random filler to the end. It reads headings through curveAhead, so loadTrack must already
    * have run.
    */
   public static final boolean buildTrackData() {
      int pos = 0;
      int unusedCount = 0;

      // These nine pairs cover the first six segments. 80 puts kind 5 on the right and 5 puts it
      // on the left, and drawRoadside shows kind 5 as kind 3 once the countdown ends.
      while(pos < 18) {
         trackData[pos++] = 80;
         trackData[pos++] = 5;
      }

      // Kind 9 in the low nibble is drawn by drawRoadside as filled rectangles rather than a
      // sprite.
      trackData[pos] = 9;
      ++pos;
      int curveEnd = (segmentCount - 13) * 3;
      trackDataLength = segmentCount * 3;

      while(pos < curveEnd) {
         // pos / 3 converts a tile index to its segment. A sharp curve ahead gets two random tiles
         // followed by eleven sign tiles, cut short at curveEnd.
         int curve = curveAhead(pos / 3);
         if (curve > 60 || curve < -60) {
            int sign = curve > 60 ? 70 : 68;
            trackData[pos++] = (byte)(tileChoices[CarRacingGame.nextRandom() % tileChoices.length] | tileChoices[CarRacingGame.nextRandom() % tileChoices.length] << 4);
            trackData[pos++] = (byte)(tileChoices[CarRacingGame.nextRandom() % tileChoices.length] | tileChoices[CarRacingGame.nextRandom() % tileChoices.length] << 4);
            int signEnd = Math.min(pos + 2 + 9, curveEnd);

            while(pos < signEnd) {
               trackData[pos++] = (byte)sign;
            }
         }

         // Values 33 to 36 out of 0 to 63 give a 4 in 64 chance of tile 10.
         int roll = CarRacingGame.nextRandom() & 63;
         if (roll > 32 && roll < 37) {
            trackData[pos++] = 10;
         } else {
            trackData[pos++] = (byte)(tileChoices[CarRacingGame.nextRandom() % tileChoices.length] | tileChoices[CarRacingGame.nextRandom() % tileChoices.length] << 4);
         }
      }

      // finishEnd is (segmentCount - 2) * 3. The byte -125 has low nibble 3 and high nibble 8,
      // which drawRoadside draws as kind 7 at the road edge.
      int finishEnd = (segmentCount - 3 + 1) * 3;

      while(pos < finishEnd) {
         trackData[pos++] = -125;
         trackData[pos++] = 3;
      }

      for(; pos < trackDataLength; ++pos) {
         trackData[pos] = (byte)(tileChoices[CarRacingGame.nextRandom() % tileChoices.length] | tileChoices[CarRacingGame.nextRandom() % tileChoices.length] << 4);
      }

      return true;
   }

   /**
    * Scales the track outline into a minimap image at most 99 pixels wide and 45 high. 10496 is 41
    * << 8, so mapExtent maps to about 41 pixels; extent 400 gives scale 26 and 40 pixels.
    */
   public static final void buildMinimap() {
      mapScale = 10496 / mapExtent;
      minimapWidth = Math.min(95, mapWidth * mapScale >> 8) + 4;
      minimapHeight = 45;
      if (minimap != null) {
         minimap.release();
      }

      PngCanvas.beginImage(minimapWidth, minimapHeight, 3, true);
      PngCanvas.setPaletteColor(0, 16711935);
      PngCanvas.setPaletteColor(1, 0);
      PngCanvas.setPaletteColor(2, 16777215);
      // The whole image is cleared to palette entry 0 before the outline is drawn.
      PngCanvas.fillAll(0);
      int x = trackPoints[0][0] * mapScale >> 8;
      int y = trackPoints[0][1] * mapScale >> 8;

      // The loop runs to segmentCount inclusive so the last line closes back to point 0. Each edge
      // is drawn once in colour 1, offset by one pixel as a shadow, then in colour 2.
      for(int point = 1; point <= segmentCount; ++point) {
         int nextX = trackPoints[point % segmentCount][0] * mapScale >> 8;
         int nextY = trackPoints[point % segmentCount][1] * mapScale >> 8;
         PngCanvas.drawLine(x + 1, y + 1, nextX + 1, nextY + 1, 1);
         PngCanvas.drawLine(x, y, nextX, nextY, 2);
         x = nextX;
         y = nextY;
      }

      minimap = ImageBank.createFromBuffer();
   }

   /**
    * Fills a 4x4 square around the segment's point, in the same screen placement as the minimap
    * image.
    */
   private static final void drawMinimapDot(Graphics graphics, int segment) {
      int x = 176 - minimapWidth - 1 + (trackPoints[segment][0] * mapScale >> 8) - 2;
      int y = (trackPoints[segment][1] * mapScale >> 8) - 1 - 1;
      graphics.fillRect(x, y, 4, 4);
   }

   /**
    * Places the title sprite at track point 6, offset by the caller's origin.
    */
   private static void drawFinishMarker(Graphics graphics, int x, int y) {
      int markerX = x + (trackPoints[6][0] * mapScale >> 8);
      int markerY = y + (trackPoints[6][1] * mapScale >> 8);
      CarRacingGame.titleSprite.drawImageAt(graphics, markerX, markerY);
   }

   /**
    * The clip limits the minimap image to its box. Opponents' dots are drawn first, then the
    * rival's, then the player's, so the player's dot always sits on top.
    */
   private static final void drawMinimapAndCars(Graphics graphics) {
      int left = 176 - minimapWidth - 1;
      graphics.setClip(left, 1, minimapWidth, minimapHeight);
      minimap.drawImageAt(graphics, left, 1);
      graphics.setClip(0, 0, 176, 208);
      drawFinishMarker(graphics, 176 - minimapWidth - 3, -2);
      if (!attractMode && gameState != 2) {
         graphics.setColor(16711680);

         for(int index = 0; index < carCount; ++index) {
            Car car;
            if ((car = cars[index]) != player && car != rivalCar) {
               drawMinimapDot(graphics, car.segment);
            }
         }
      }

      if (rivalCar != null) {
         graphics.setColor(255);
         drawMinimapDot(graphics, rivalCar.segment);
      }

      graphics.setColor(16777215);
      drawMinimapDot(graphics, player.segment);
   }

   /**
    * Re-rolls the rain count, loads the sky and hill frames once, then repaints skyBuffer by
    * tiling the normal or lightning layer across 176 pixels and placing hill frame skyFrame at the
    * bottom left.
    */
   private static final void buildSkyLayer() {
      dropCount = CarRacingGame.randomBetween(10, 15);
      if (skyLayers == null) {
         skyLayers = ImageBank.createFrames(2);
         hillSprites = ImageBank.createFrames(3);
         PngCanvas.loadResource("/sky");
         ImageBank.setFrame(skyLayers, 0, 1, 0);
         ImageBank.beginSharedPalette(0);
         ImageBank.setFrame(skyLayers, 1, 1, 0);
         ImageBank.endSharedPalette();
         ImageBank.setFrame(hillSprites, 0, 2, 0);
         ImageBank.setFrame(hillSprites, 1, 3, 0);
         ImageBank.setFrame(hillSprites, 2, 4, 0);
         PngCanvas.releaseBuffer();
      }

      if (skyBuffer == null) {
         // The buffer is made once, as tall as layer 0, and is repainted on every call.
         skyBuffer = ImageBank.createBlank(176, skyLayers.frameHeight(0));
      }

      Graphics skyGraphics = skyBuffer.getGraphics();
      int hillX = 0;
      int layer = lightning ? 1 : 0;

      for(int x = 0; x < 176; x += skyLayers.frameWidth(layer)) {
         skyLayers.drawFrameAt(skyGraphics, layer, x, 0);
      }

      hillSprites.drawFrameAt(skyGraphics, skyFrame, hillX, skyLayers.frameHeight(layer) - hillSprites.frameHeight(skyFrame));
   }

   /**
    * On roughly one in several frames out of every 16, when lightning is on, the sky area is
    * flashed with a solid fill. Otherwise the sky scrolls two pixels per frame in the player's
    * turning direction and is drawn in two clipped pieces so it wraps.
    */
   private static final void drawSky(Graphics graphics) {
      if (lightning && (PngCanvas.frameCount & 15) == 0 && CarRacingGame.randomBetween(0, 8) == 0) {
         graphics.setClip(0, 0, 176, 208);
         graphics.setColor(-1);
         graphics.fillRect(0, 0, 176, horizonHeight);
      } else {
         scrollOffset += player.speed != 0 && player.finishPlace < 0 ? CarRacingGame.sign(player.angleOffset) * 2 : 0;
         if (scrollOffset < 0) {
            scrollOffset = 175;
         } else if (scrollOffset >= 176) {
            scrollOffset = 0;
         }

         int skyY = horizonHeight - skyBuffer.getImageHeight();

         while(scrollOffset < 0) {
            scrollOffset += 176;
         }

         // With scrollOffset 40, split is 136. The first piece shows buffer x 40 onward on screen
         // x 0 to 135, and the second shows the buffer's start on screen x 136 to 175.
         int split = 176 - scrollOffset;
         graphics.setClip(0, 0, split, horizonHeight);
         skyBuffer.drawBackground(graphics, -scrollOffset, skyY);
         if (scrollOffset != 0) {
            graphics.setClip(split, 0, scrollOffset, horizonHeight);
            skyBuffer.drawBackground(graphics, split, skyY);
            graphics.setClip(0, 0, 176, 208);
         }

      }
   }

   /**
    * Loads every roadside frame once. envTable records where each kind's frames start, so counts
    * of 3 and 2 give {0, 3, 3, 2}. Frame f comes from image f + 1.
    */
   private static final void loadEnvironment() {
      if (envTable != null) {
         return;
      }

      PngCanvas.loadResource("/env");
      PngCanvas.seekTableEntry(0);
      int groups = PngCanvas.readUShort();
      int total = 0;
      envTable = new int[groups * 2];

      for(int group = 0; group < groups; ++group) {
         int frames = PngCanvas.readUShort();
         envTable[2 * group + 0] = total;
         envTable[2 * group + 1] = frames;
         total += frames;
      }

      envSprites = ImageBank.createFrames(total);

      for(int frame = 0; frame < total; ++frame) {
         ImageBank.setFrame(envSprites, frame, frame + 1, 0);
      }

      PngCanvas.releaseBuffer();
   }

   /**
    * Fills a rectangle given in road-relative 8.8 units, where 256 is the road's full width in
    * this row. With a span of 128, x of 430 starts 215 pixels right of the left edge. A negative
    * height grows upward from the row's base.
    */
   private static final void fillSegment(Graphics graphics, int x, int y, int width, int height, short[] edge) {
      int span = edge[1] - edge[0];
      int left = edge[0] + (span * x >> 8);
      int scaledWidth = span * width >> 8;
      int baseY = edge[2] + (span * y >> 8);
      int scaledHeight = span * height >> 8;
      if (scaledHeight < 0) {
         graphics.fillRect(left, baseY + scaledHeight, scaledWidth, -scaledHeight);
      } else {
         graphics.fillRect(left, baseY, scaledWidth, scaledHeight);
      }
   }

   /**
    * Maps a kind from 1 to 7 to a frame within its group, with nearer objects using lower frames.
    * With 4 frames and blendLevel 64, (192 * 4) >> 8 gives frame 3.
    */
   private static final int roadsideFrame(int kind) {
      kind += -1;
      int frames = envTable[2 * kind + 1];
      int frame = (256 - blendLevel) * frames >> 8;
      if (frame < 0) {
         frame = 0;
      } else if (frame >= frames) {
         frame = frames - 1;
      }

      return envTable[2 * kind] + frame;
   }

   /**
    * Draws roadside objects for nine trackData entries, starting nine ahead of the player and
    * walking back, so nearer objects cover farther ones. Each entry spans 666 << 8 units, about
    * three per segment. For example, getLapPos() = 5,120,000 gives 20000 / 666 = 30, so entries 39
    * down to 31.
    */
   private static final void drawRoadside(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      // Divides the lap position by 256 and then by 666 to get the trackData entry under the
      // player.
      int start = (player.getLapPos() >> 8) / 666;
      int remaining = 9;
      start += 9;
      int slot = start;

      while(true) {
         int index;
         short[] edge;
         // an off-screen slot is skipped, and counts against the remaining count
         do {
            if (remaining-- <= 0) {
               return;
            }
            index = slot-- % trackDataLength;
         } while((edge = getRoadEdge(666 * index << 8, 0)) == null);

         // Side 0 uses the low nibble at the left edge, and side 1 uses the high nibble at the
         // right edge.
         for(int side = 0; side < 2; ++side) {
            int tile = trackData[index];
            if (side != 0) {
               tile >>= 4;
            }

            int kind = tile & 15;
            if (kind >= 1) {
               if (kind == 5 && countdown == 0) {
                  kind = 3;
               }

               // Gate tiles (kind 9) are drawn only while closer than blendLevel 230, shaded by
               // blendLevel, as two posts and a crossbar above the road.
               if (kind >= 8 && blendLevel < 230) {
                  graphics.setClip(0, 0, 176, 208);
                  int shade = CarRacingGame.clamp(blendLevel - 1, 0, 255);
                  if (kind != 8 && kind == 9) {
                     setShadedColor(graphics, 8421504, shade);
                     fillSegment(graphics, -200, 0, 25, -300, edge);
                     fillSegment(graphics, 430, 0, 25, -300, edge);
                     graphics.setColor(0);
                     fillSegment(graphics, -200, -300, 640, 100, edge);
                  }
               }

               if (kind == 8) {
                  kind = 7;
               }

               if (kind > 0 && kind < 8) {
                  // This must come after getRoadEdge, which set blendLevel for this entry.
                  int frame = roadsideFrame(kind);
                  int x;
                  // Kind 7 sits exactly on the road edge. Other kinds are pushed outward by their
                  // frame width.
                  if (kind == 7) {
                     x = side == 0 ? edge[0] : edge[1];
                  } else {
                     x = side == 0 ? edge[0] - envSprites.frameWidth(frame) : edge[1] + envSprites.frameWidth(frame);
                  }

                  short y = edge[2];
                  envSprites.drawFrameOnGround(graphics, frame, x, y);
               }
            }
         }

         // Adding trackDataLength keeps the slot non-negative for the modulo. After index 0, the
         // next entry is the last one in the data.
         slot = index - 1 + trackDataLength;
      }
   }

   /**
    * Starts a new grid. addCar and addPlayerCar then append models in grid order, up to the 20
    * slots of carOrder.
    */
   public static final void clearCars() {
      carCount = 0;
   }

   public static final void addCar(int model) {
      carOrder[carCount++] = model;
   }

   /**
    * Records this car's grid slot as the player's.
    */
   public static final void addPlayerCar(int model) {
      playerIndex = carCount;
      carOrder[carCount++] = model;
   }

   /**
    * Builds the trig tables, loads every race asset under progress and pixel-budget control,
    * places the cars on the grid and resets the race state. The grid must be filled and trackId
    * set before this runs.
    */
   public static final void buildRace() {
      // Each of 0 to 89 fills four quadrants by symmetry. For angle 30, sin[120] = sinQuarter[60]
      // = 221 and cos[120] = -cosQuarter[60] = -128.
      for(int angle = 0; angle < 90; ++angle) {
         sinTable[angle] = sinQuarter[angle];
         sinTable[angle + 90] = sinQuarter[90 - angle];
         sinTable[angle + 180] = (short)(-sinQuarter[angle]);
         sinTable[angle + 270] = (short)(-sinQuarter[90 - angle]);
         cosTable[angle] = cosQuarter[angle];
         cosTable[angle + 270] = cosQuarter[90 - angle];
         cosTable[angle + 180] = (short)(-cosQuarter[angle]);
         cosTable[angle + 90] = (short)(-cosQuarter[90 - angle]);
      }

      initialized = true;
      ImageBank.beginProgress(160);
      ImageBank.tickProgress();
      ImageBank.collectGarbage();
      ImageBank.setPixelBudget(0);
      loadHud();
      loadEnvironment();
      loadEffects();
      buildSkyLayer();
      ImageBank.setPixelBudget(1);
      loadTrack(trackId);
      buildTrackData();
      // This is set after the track is built, so attract mode does not change track generation.
      attractMode = gameState == 1;
      ImageBank.setPixelBudget(0);
      buildMinimap();
      ImageBank.setPixelBudget(1);
      // Up to 6 distinct car sprite banks are loaded. The player's comes first, the rival's second
      // when rivalMode is set, then the others in grid order. Two models share one bank (model / 2).
      ImageBank[] loaded = new ImageBank[6];
      System.arraycopy(Car.pool, 0, cars, 0, 20);
      if (raceStage < 2) {
         if (raceStage == 1) {
            ImageBank.setPixelBudget(2);
         }

         // The player's bank decides all sprite loading. If it is already present, none of the
         // other banks are loaded either.
         int playerSprite = carOrder[playerIndex] / 2;
         if (carSprites[playerSprite] == null) {
            PngCanvas.loadResource("/carO");
            ImageBank.beginSharedPalette(playerSprite);
            carSprites[playerSprite] = ImageBank.createFrames(10);

            for(int frame = 0; frame < 10; ++frame) {
               ImageBank.setFrame(carSprites[playerSprite], frame, 10 + frame, 0);
            }

            ImageBank.endSharedPalette();
            loaded[0] = carSprites[playerSprite];
            int loadedCount = 1;
            if (CarRacingGame.rivalMode) {
               int rivalSprite = carOrder[rivalIndex] / 2;
               if (carSprites[rivalSprite] == null) {
                  ImageBank.beginSharedPalette(rivalSprite);
                  carSprites[rivalSprite] = ImageBank.createFrames(10);

                  for(int frame = 0; frame < 10; ++frame) {
                     ImageBank.setFrame(carSprites[rivalSprite], frame, 10 + frame, 0);
                  }

                  ImageBank.endSharedPalette();
               }

               loaded[1] = carSprites[rivalSprite];
               loadedCount = 2;
            }

            for(int car = 0; car < carCount && loadedCount < 6; ++car) {
               int sprite = carOrder[car] / 2;
               if (carSprites[sprite] == null) {
                  ImageBank.beginSharedPalette(sprite);
                  carSprites[sprite] = ImageBank.createFrames(10);

                  for(int frame = 0; frame < 10; ++frame) {
                     ImageBank.setFrame(carSprites[sprite], frame, 10 + frame, 0);
                  }

                  ImageBank.endSharedPalette();
                  loaded[loadedCount++] = carSprites[sprite];
               }
            }

            PngCanvas.releaseBuffer();
            int next = 1;

            // Empty slots take entries from loaded in turn, cycling 1 through 5 and then back to
            // 0.
            for(int slot = 0; slot < carSprites.length; ++slot) {
               if (carSprites[slot] == null) {
                  carSprites[slot] = loaded[next++];
                  next %= 6;
               }
            }
         }
      }

      int index = 0;

      // gridRow counts down while index counts up, so the first car starts farthest forward. With
      // 4 cars the offsets are 256, 192, 128 and 64, and the lanes alternate -128 and 128 by index
      // parity.
      for(int gridRow = carCount - 1; index < carCount; --gridRow) {
         int model = carOrder[index];
         Car car = cars[index];
         int offset = 0;
         int lane = 0;
         if (!attractMode) {
            offset = 64 * (gridRow + 1);
            lane = (index & 1) == 0 ? -128 : 128;
         }

         car.initPosition(offset, lane);
         car.setSprites(carSprites[model / 2]);
         car.setPlacement(model, index == playerIndex || index == rivalIndex);
         ++index;
      }

      // cars has not been sorted yet, so cars[playerIndex] still matches carOrder[playerIndex].
      player = cars[playerIndex];
      player.controlMode = 1;
      rivalCar = null;
      messageShown = false;
      countdown = 4200;
      messageTimer = 0;
      phaseTimer = 0;
      phase = 0;
      outOfFuelCount = 0;
      finishCount = 0;
      skyFrame = trackSettings[trackId][0];
      groundColor = trackSettings[trackId][1];
      lineColorIndex = trackSettings[trackId][2];
      lineColor = lineColors[lineColorIndex];
      resetView();
      if (raceStage == 1) {
         raceStage = 2;
      }

      ImageBank.endProgress();
      if (CarRacingGame.screenId == 70) {
         ImageBank.resetPixelBudget();
      }

   }

   /**
    * Orders cars by descending trackPos with a pairwise swap sort. Unfinished cars are then
    * numbered upward from finishCount, and finished cars keep their finishPlace. With finishCount
    * 2, three unfinished cars get places 2, 3 and 4.
    */
   private static final void sortCarsByDistance() {
      for(int first = 0; first < carCount - 1; ++first) {
         for(int second = first + 1; second < carCount; ++second) {
            Car ahead = cars[first];
            Car behind = cars[second];
            if (ahead.trackPos < behind.trackPos) {
               cars[first] = behind;
               cars[second] = ahead;
            }
         }
      }

      int place = finishCount;

      for(int index = 0; index < carCount; ++index) {
         Car car = cars[index];
         if (car.finishPlace < 0) {
            car.place = place++;
         } else {
            car.place = car.finishPlace;
         }
      }

   }

   private static final void updateCars() {
      for(int index = 0; index < carCount; ++index) {
         Car car = cars[index];
         // Control mode 1 reads the held-key mask, mode 2 reads the pressed keys, and any other
         // mode gets no input.
         car.inputFlags = car.controlMode == 1 ? CarRacingGame.keyMask : (car.controlMode == 2 ? CarRacingGame.pressedKeys : 0);
         car.update(frameTime);
      }

      sortCarsByDistance();
   }

   /**
    * Allows at most six visible opponents. The scan runs from the hindmost car forward, so when
    * too many are visible, the ones farthest ahead are hidden. Drawing then runs front to back, so
    * cars farther behind are painted over those ahead. In attract mode only the player is drawn.
    */
   private static final void drawCars(Graphics graphics) {
      int slotsLeft = 6;
      if (!attractMode) {
         int index = carCount;

         while(index-- > 0) {
            Car car;
            if ((car = cars[index]) != player) {
               if (car.isVisible()) {
                  car.visible = slotsLeft > 0;
                  --slotsLeft;
               } else {
                  car.visible = false;
               }
            }
         }
      }

      for(int index = 0; index < carCount; ++index) {
         Car car;
         if ((car = cars[index]) == player) {
            car.draw(graphics);
         } else if (!attractMode) {
            car.drawOnRoad(graphics);
         }
      }

   }

   /**
    * Cars are moved before updateRace so that the phases see this frame's positions and places.
    * Nothing advances while a pending action is set.
    */
   public static final void update() {
      if (CarRacingGame.pendingAction == 0) {
         frameTime = PngCanvas.frameDuration;
         updateCars();
         updateRace();
         // While stopPhase is 0, a view setting changed elsewhere is applied. Otherwise key bit 1
         // << 20 flips the setting, and keyState is cleared so the toggle fires only once.
         if (player.stopPhase == 0 && Sprite.valueTable[53] == 1 != compact) {
            resetView();
         } else if ((CarRacingGame.keyState & 1048576) != 0) {
            Sprite.valueTable[53] ^= 1;
            resetView();
            CarRacingGame.keyState = 0;
         }

         if (messageTimer < 0 && !CarRacingGame.isTransitioning()) {
            CarRacingGame.requestScreen(77);
         }

      }
   }

   /**
    * The draw order matters. drawRoad fills roadEdges and cameraZ, which drawRoadside reads,
    * and the minimap and HUD are drawn last so they sit on top.
    */
   public static final void render(Graphics graphics) {
      if (PngCanvas.paused) {
         // Pausing switches the screen id, which also makes drawHud stop the music.
         CarRacingGame.screenId = 150;
      }

      if (CarRacingGame.pendingAction == 0) {
         drawSky(graphics);
         drawRoad(graphics);
         drawRoadside(graphics);
         drawCars(graphics);
         if (lightning) {
            graphics.setColor(255, 255, 255);

            // Each drop is a short slanted line, 3 pixels left and 6 pixels down from a random
            // point.
            for(int drop = 0; drop < dropCount; ++drop) {
               int x = CarRacingGame.randomBetween(0, 176);
               int y = CarRacingGame.randomBetween(0, 208);
               graphics.drawLine(x, y, x - 3, y + 6);
            }
         }

         drawMinimapAndCars(graphics);
         drawHud(graphics);
      }
   }

   /**
    * A non-compact view gives the road a horizon at 208 - 26624/256 = 104. The compact view gives
    * 208 - 33280/256 = 78 and stops the road above part of the HUD panel.
    */
   public static final void setCompact(boolean enabled) {
      compact = enabled;
      if (compact) {
         groundLimit = 208 - (hudPanel != null ? hudPanel.frameHeight(0) / 2 : 0);
         projectionScale = 123200L;
         projectionDepth = 33280L;
      } else {
         groundLimit = 208;
         projectionScale = 90112L;
         projectionDepth = 26624L;
      }

      // Resetting this makes drawRoad recompute the sky's lower bound for the new projection.
      horizonHeight = 0;
   }

   public static final void resetView() {
      setCompact(Sprite.valueTable[53] == 1);
   }

   /**
    * Perspective divide by depth + 65537, which is never zero for depth above -65537. Adding 22528
    * (88 << 8) centres x 0 on the 176-pixel screen.
    */
   public static final int projectX(int x, int depth) {
      return (int)(projectionScale * x / (1 + depth + 65536) + 22528L >> 8);
   }

   /**
    * Depth 0 maps to row 208, the screen bottom. Rows rise toward the horizon as depth grows.
    */
   private static int projectY(int depth) {
      return (int)(-projectionDepth * depth / (1 + depth + 65536)) + 53248 >> 8;
   }

   /**
    * Quadratic Bézier with t from 0 to 256. The shift by 7 doubles the middle weight. At t = 128
    * the weights are 64, 128 and 64, which gives (start + 2 * control + end) / 4.
    */
   private static final int quadraticBlend(int start, int control, int end, int t) {
      long inverse = 256 - t;
      return (int)(start * (inverse * inverse >> 8) + control * (t * inverse >> 7) + (long)end * (t * t >> 8) >> 8);
   }

   /**
    * Scales each channel by level / 256 and clamps it to 255. Level 128 halves the colour, and
    * levels above 256 brighten it.
    */
   private static final void setShadedColor(Graphics graphics, int color, int level) {
      int blue = color & 255;
      int green = color >> 8 & 255;
      int red = color >> 16 & 255;
      int r = red * level >> 8;
      int g = green * level >> 8;
      int b = blue * level >> 8;
      if (r > 255) {
         r = 255;
      }

      if (g > 255) {
         g = 255;
      }

      if (b > 255) {
         b = 255;
      }

      graphics.setColor(r, g, b);
   }

   /**
    * Scales and clamps like setShadedColor. On track page 1 it then replaces light colours (every
    * channel at least 159) and colours with only a blue channel by fixed colours.
    */
   private static final void setKerbColor(Graphics graphics, int color, int level) {
      int blue = color & 255;
      int green = color >> 8 & 255;
      int red = color >> 16 & 255;
      int r = red * level >> 8;
      int g = green * level >> 8;
      int b = blue * level >> 8;
      if (r > 255) {
         r = 255;
      }

      if (g > 255) {
         g = 255;
      }

      if (b > 255) {
         b = 255;
      }

      if (r >= 159 && r <= 255 && g >= 159 && g <= 255 && b >= 159 && b <= 255 && CarRacingGame.trackPage == 1) {
         r = 255;
         g = 140;
         b = 0;
      }

      if (r == 0 && g == 0 && b >= 100 && b <= 255 && CarRacingGame.trackPage == 1) {
         r = 255;
         g = 228;
         b = 196;
      }

      graphics.setColor(r, g, b);
   }

   /**
    * Draws the road as 3 segments of 32 rows, nearest first. Each row's projected edges go into
    * roadEdges slot (part << 5) + step for getRoadEdge and drawRoadside. A row is 16000
    * deep, so 32 rows make 512000 = 2000 << 8, one segment.
    */
   private static final void drawRoad(Graphics graphics) {
      int rowY = 0;
      int segment = player.getSegment();
      // Heading differences from the player to the previous, current and next segments become
      // lateral offsets in world units, (diff * 500 << 8) / 40 per segment.
      int prevCurve = (CarRacingGame.angleDiff(player.heading >> 4, segmentHeading(segment - 1)) * 500 << 8) / 40;
      int curve = (CarRacingGame.angleDiff(player.heading >> 4, segmentHeading(segment + 0)) * 500 << 8) / 40;
      int nextCurve = (CarRacingGame.angleDiff(player.heading >> 4, segmentHeading(segment + 1)) * 500 << 8) / 40;
      // The road is 128000 wide, so starting the left edge at -64000 centres it. It is shifted by
      // the part of the curve already driven through this segment.
      int center = -64000 - (player.getFraction() * curve >> 8) - horizonOffset;
      int prevCenter = center - prevCurve;
      int nextCenter = center + curve;
      int depth;
      // The first row starts behind the camera by the fraction already travelled, which keeps row
      // spacing fixed to the track as the player moves.
      cameraZ = depth = -(player.getFraction() * 2000);
      graphics.setClip(0, 0, 176, 208);
      int spare = 0;

      for(int part = 0; part < 3; ++part) {
         int lastY = projectY(depth);

         for(int step = 0; step < 32; ++step) {
            int from;
            int mid;
            int to;
            int t;
            // Rows 0 to 15 blend the second half of the previous joint's curve with t from 128 to
            // 248. Rows 16 to 31 blend the first half of the next joint's curve with t from 0 to
            // 120.
            if (step < 16) {
               from = prevCenter + prevCurve / 2;
               mid = center;
               to = center + curve / 2;
               t = 128 + (step << 3);
            } else {
               from = center + curve / 2;
               mid = nextCenter;
               to = nextCenter + nextCurve / 2;
               t = step - 16 << 3;
            }

            int leftWorld = quadraticBlend(from, mid, to, t);
            int rightWorld = leftWorld + 128000;
            int left = projectX(leftWorld, depth);
            int right = projectX(rightWorld, depth);
            rowY = projectY(depth + 16000);
            short[] edge = roadEdges[(part << 5) + step];
            // A row that is reversed or too wide for a short gets the sentinel -32768, which
            // getRoadEdge skips. Its y is left unchanged.
            if (left <= right && left >= -32768 && right <= 32767) {
               edge[0] = (short)left;
               edge[1] = (short)right;
               edge[2] = (short)rowY;
            } else {
               edge[0] = -32768;
               edge[1] = 32767;
            }

            // Only rows that sit above the previous row are filled, so hidden rows behind a crest
            // are skipped.
            if (left <= right && rowY <= lastY) {
               // Shade grows with depth. At depth 160000, (10 * 3 + 80) * 2 = 220.
               int shade = (depth / 16000 * 3 + 80) << 1;
               if (shade < 0) {
                  shade = 0;
               }

               // Splits the 32 rows into four bands of 8. Bands 0 and 2 use lineColor for the
               // kerbs, and bands 1 and 3 use a fixed colour, giving alternating stripes.
               int band = step * 4 >> 5;
               int stripeColor = band != 0 && band != 2 ? 16777215 : lineColor;
               int top = Math.max(0, rowY);
               int bottom = Math.min(groundLimit, lastY);
               int width = right - left;
               int height = bottom - top;
               if (height > 0) {
                  // Each kerb is one sixteenth of the row's width.
                  int kerb = width >> 4;
                  if (CarRacingGame.trackPage == 1) {
                     setShadedColor(graphics, groundColor, shade);
                     if (left > 0) {
                        graphics.fillRect(0, rowY, left, height);
                     }

                     if (right < 176) {
                        graphics.fillRect(right, rowY, 176 - right, height);
                     }

                     graphics.setColor(80, 100, 144);
                     graphics.fillRect(left + kerb, rowY, width - (kerb << 1), height);
                     setKerbColor(graphics, stripeColor, shade);
                     graphics.fillRect(left, rowY, kerb, height);
                     graphics.fillRect(left + width - kerb, rowY, kerb, height);
                  }

                  if (CarRacingGame.trackPage == 2) {
                     graphics.setColor(34, 139, 34);
                     if (left > 0) {
                        graphics.fillRect(0, rowY, left, height);
                     }

                     if (right < 176) {
                        graphics.fillRect(right, rowY, 176 - right, height);
                     }

                     graphics.setColor(184, 120, 11);
                     graphics.fillRect(left + kerb, rowY, width - (kerb << 1), height);
                     graphics.setColor(139, 69, 19);
                     graphics.fillRect(left, rowY, kerb, height);
                     graphics.fillRect(left + width - kerb, rowY, kerb, height);
                  }

                  if (CarRacingGame.trackPage == 3) {
                     graphics.setColor(255, 184, 25);
                     if (left > 0) {
                        graphics.fillRect(0, rowY, left, height);
                     }

                     if (right < 176) {
                        graphics.fillRect(right, rowY, 176 - right, height);
                     }

                     graphics.setColor(255, 184, 25);
                     graphics.fillRect(left + kerb, rowY, width - (kerb << 1), height);
                     setKerbColor(graphics, stripeColor, shade);
                     graphics.fillRect(left, rowY, kerb, height);
                     graphics.fillRect(left + width - kerb, rowY, kerb, height);
                  }

                  if (CarRacingGame.trackPage == 4) {
                     graphics.setColor(255, 184, 25);
                     if (left > 0) {
                        graphics.fillRect(0, rowY, left, height);
                     }

                     if (right < 176) {
                        graphics.fillRect(right, rowY, 176 - right, height);
                     }

                     graphics.setColor(255, 184, 25);
                     graphics.fillRect(left + kerb, rowY, width - (kerb << 1), height);
                     setKerbColor(graphics, stripeColor, shade);
                     graphics.fillRect(left, rowY, kerb, height);
                     graphics.fillRect(left + width - kerb, rowY, kerb, height);
                  }
               }
            }

            lastY = rowY;
            depth += 16000;
         }

         // Shifts the three-joint curve window forward one segment, so the next part continues
         // from the current centre line.
         ++segment;
         segment %= segmentCount;
         prevCenter = center;
         center = nextCenter;
         nextCenter += nextCurve;
         prevCurve = curve;
         curve = nextCurve;
         nextCurve = (CarRacingGame.angleDiff(player.heading >> 4, segmentHeading(segment + 1)) * 500 << 8) / 40;
      }

      // Keeps the farthest row reached, which is the horizon for drawSky.
      horizonHeight = Math.max(horizonHeight, rowY);
   }

   /**
    * Wraps by at most one lap in either direction, so the segment must be between -segmentCount
    * and 2 * segmentCount - 1. The point difference is scaled by 16 before angleOf.
    */
   public static final int segmentHeading(int segment) {
      if (segment < 0) {
         segment += segmentCount;
      } else if (segment >= segmentCount) {
         segment -= segmentCount;
      }

      int next = (segment + 1) % segmentCount;
      return CarRacingGame.angleOf(trackPoints[next][0] - trackPoints[segment][0] << 4, trackPoints[next][1] - trackPoints[segment][1] << 4);
   }

   /**
    * Maps a track position to the road row drawn this frame and returns its {left, right, y} edge.
    * Returns null when the position is outside -51..819 rows of 2000 units, or when every farther
    * row is empty. It reads cameraZ and roadEdges, so it only means something after drawRoad
    * in the same frame. As side effects it sets blendLevel (256 nearest, 0 at the far limit) and
    * curveOffset.
    */
   public static final short[] getRoadEdge(int position, int lane) {
      int distance = trackDistance(player.getLapPos(), position);
      // row counts 2000-unit steps from the camera, while scaled counts them from the player,
      // which is the basis for blendLevel.
      int row = (distance - cameraZ) / 2000;
      int scaled = distance / 2000;
      if (scaled <= 819 && scaled >= -51) {
         // With scaled at 384, (435 << 8) / 870 = 128, so blendLevel is 128.
         blendLevel = 256 - (scaled + 51 << 8) / 870;
         // Eight 2000-unit rows collapse into one road slot (row * 32 >> 8), because
         // drawRoad advances 16000 per slot. For example, row 40 lands in slot 5.
         int index = CarRacingGame.clamp(row << 5 >> 8, 0, 95);

         // Rows that drawRoad marked with the sentinel are skipped by moving to farther rows.
         while(index < 96 && roadEdges[index][0] == -32768) {
            ++index;
         }

         if (index >= 96) {
            return null;
         } else {
            short[] edge = roadEdges[index];
            // Lane -256 gives the left edge, 0 the centre and 256 the right edge. With edges 40
            // and 120, lane 0 gives 80.
            curveOffset = edge[0] + ((edge[1] - edge[0]) * (lane + 256) >> 9);
            return edge;
         }
      } else {
         return null;
      }
   }

   /**
    * Returns the signed shortest distance from one lap position to another. With 10 segments (a
    * lap of 5,120,000), moving from 5,000,000 to 100,000 gives +220,000, forward across the line.
    */
   private static int trackDistance(int from, int to) {
      int high;
      int low;
      if (from > to) {
         high = from;
         low = to;
      } else {
         high = to;
         low = from;
      }

      int diff = high - low;
      int lapLength = segmentCount * 2000 << 8;
      if (diff <= lapLength >> 1) {
         if (to > from) {
            return diff;
         } else {
            return -diff;
         }
      } else {
         int wrapped = lapLength - diff;
         if (to > from) {
            return -wrapped;
         } else {
            return wrapped;
         }
      }
   }

   static {
      shadeColors = new int[]{5263440, 9474192, 7368816};
      trackSettings = new int[][]{{0, 2129952, 2, 0}, {2, 2150432, 0, 0}, {0, 2129952, 1, 0}, {2, 2150432, 0, 0}, {0, 4235328, 0, 0}, {1, 4235328, 0, 0}, {2, 4235328, 0, 0}, {1, 4235328, 2, 0}, {2, 4235328, 0, 0}, {1, 2150432, 2, 0}, {0, 2129952, 2, 0}, {2, 2150432, 0, 0}, {0, 2129952, 0, 0}, {0, 4235328, 0, 0}, {2, 4235328, 1, 0}, {0, 2129952, 0, 0}, {1, 4235328, 2, 0}, {0, 2129952, 0, 0}, {1, 4235328, 0, 0}, {1, 2150432, 1, 0}};
      playerIndex = -1;
      rivalIndex = -1;
      compact = false;
      // 96 rows, which is 3 parts times 32 steps, as drawRoad indexes them.
      roadEdges = new short[96][3];
      // Each cos entry a equals sin entry 90 - a. Both tables peak at 256.
      short[] sin = new short[91];
      sin[0] = 0;
      sin[1] = 4;
      sin[2] = 8;
      sin[3] = 13;
      sin[4] = 17;
      sin[5] = 22;
      sin[6] = 26;
      sin[7] = 31;
      sin[8] = 35;
      sin[9] = 40;
      sin[10] = 44;
      sin[11] = 48;
      sin[12] = 53;
      sin[13] = 57;
      sin[14] = 61;
      sin[15] = 66;
      sin[16] = 70;
      sin[17] = 74;
      sin[18] = 79;
      sin[19] = 83;
      sin[20] = 87;
      sin[21] = 91;
      sin[22] = 95;
      sin[23] = 100;
      sin[24] = 104;
      sin[25] = 108;
      sin[26] = 112;
      sin[27] = 116;
      sin[28] = 120;
      sin[29] = 124;
      sin[30] = 128;
      sin[31] = 131;
      sin[32] = 135;
      sin[33] = 139;
      sin[34] = 143;
      sin[35] = 146;
      sin[36] = 150;
      sin[37] = 154;
      sin[38] = 157;
      sin[39] = 161;
      sin[40] = 164;
      sin[41] = 167;
      sin[42] = 171;
      sin[43] = 174;
      sin[44] = 177;
      sin[45] = 181;
      sin[46] = 184;
      sin[47] = 187;
      sin[48] = 190;
      sin[49] = 193;
      sin[50] = 196;
      sin[51] = 198;
      sin[52] = 201;
      sin[53] = 204;
      sin[54] = 207;
      sin[55] = 209;
      sin[56] = 212;
      sin[57] = 214;
      sin[58] = 217;
      sin[59] = 219;
      sin[60] = 221;
      sin[61] = 223;
      sin[62] = 226;
      sin[63] = 228;
      sin[64] = 230;
      sin[65] = 232;
      sin[66] = 233;
      sin[67] = 235;
      sin[68] = 237;
      sin[69] = 238;
      sin[70] = 240;
      sin[71] = 242;
      sin[72] = 243;
      sin[73] = 244;
      sin[74] = 246;
      sin[75] = 247;
      sin[76] = 248;
      sin[77] = 249;
      sin[78] = 250;
      sin[79] = 251;
      sin[80] = 252;
      sin[81] = 252;
      sin[82] = 253;
      sin[83] = 254;
      sin[84] = 254;
      sin[85] = 255;
      sin[86] = 255;
      sin[87] = 255;
      sin[88] = 255;
      sin[89] = 255;
      sin[90] = 256;
      sinQuarter = sin;
      short[] cos = new short[91];
      cos[0] = 256;
      cos[1] = 255;
      cos[2] = 255;
      cos[3] = 255;
      cos[4] = 255;
      cos[5] = 255;
      cos[6] = 254;
      cos[7] = 254;
      cos[8] = 253;
      cos[9] = 252;
      cos[10] = 252;
      cos[11] = 251;
      cos[12] = 250;
      cos[13] = 249;
      cos[14] = 248;
      cos[15] = 247;
      cos[16] = 246;
      cos[17] = 244;
      cos[18] = 243;
      cos[19] = 242;
      cos[20] = 240;
      cos[21] = 238;
      cos[22] = 237;
      cos[23] = 235;
      cos[24] = 233;
      cos[25] = 232;
      cos[26] = 230;
      cos[27] = 228;
      cos[28] = 226;
      cos[29] = 223;
      cos[30] = 221;
      cos[31] = 219;
      cos[32] = 217;
      cos[33] = 214;
      cos[34] = 212;
      cos[35] = 209;
      cos[36] = 207;
      cos[37] = 204;
      cos[38] = 201;
      cos[39] = 198;
      cos[40] = 196;
      cos[41] = 193;
      cos[42] = 190;
      cos[43] = 187;
      cos[44] = 184;
      cos[45] = 181;
      cos[46] = 177;
      cos[47] = 174;
      cos[48] = 171;
      cos[49] = 167;
      cos[50] = 164;
      cos[51] = 161;
      cos[52] = 157;
      cos[53] = 154;
      cos[54] = 150;
      cos[55] = 146;
      cos[56] = 143;
      cos[57] = 139;
      cos[58] = 135;
      cos[59] = 131;
      cos[60] = 128;
      cos[61] = 124;
      cos[62] = 120;
      cos[63] = 116;
      cos[64] = 112;
      cos[65] = 108;
      cos[66] = 104;
      cos[67] = 100;
      cos[68] = 95;
      cos[69] = 91;
      cos[70] = 87;
      cos[71] = 83;
      cos[72] = 79;
      cos[73] = 74;
      cos[74] = 70;
      cos[75] = 66;
      cos[76] = 61;
      cos[77] = 57;
      cos[78] = 53;
      cos[79] = 48;
      cos[80] = 44;
      cos[81] = 40;
      cos[82] = 35;
      cos[83] = 31;
      cos[84] = 26;
      cos[85] = 22;
      cos[86] = 17;
      cos[87] = 13;
      cos[88] = 8;
      cos[89] = 4;
      cos[90] = 0;
      cosQuarter = cos;
   }
}
