/*
 * Runs the world map scene: a step-by-step loader fills in the map image, sprites and entrance
 * trigger boxes. Then each frame moves the hero with the held keys, keeps a camera offset clamped
 * to the map, and draws the map, entrance arrows and hero. Each entrance's state is read from
 * GameScreen.missionData through nodeSceneIds, and entrances whose state is 5 are neither drawn
 * nor enterable. While GameScreen.screenState is 1, update, render and key input go to
 * FieldDirector instead.
 */
package unnamed;

import controller.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMapScreen extends Scene {
  public Animation heroSprite = null;
  public Animation swordSprite = null;
  public Animation exitArrowSprite = null;
  public Image mapImage = null;
  public int heroScreenX = 0;
  public int heroScreenY = 0;
  /**
   * Hero position in map-image pixels; heroScreenX and heroScreenY are this plus the camera
   * offset.
   */
  public int heroX = 0;
  public int heroY = 0;
  /**
   * Chooses which sideways direction moveHero tries when the pressed direction is blocked; it
   * flips when that retry is blocked too.
   */
  public boolean altDirection = false;
  /**
   * Maps each entrance index to its index in GameScreen.missionData; render and onKey read it for
   * every entrance, so it must be set before they run, and release sets it to null.
   */
  public static int[] nodeSceneIds = null;
  public int tick = 0;
  /**
   * 各关卡入口在大地图上的坐标。
   */
  public int[][] nodePositions = {
    {249, 212}, {171, 193}, {132, 135}, {229, 133},
    {346, 259}, {55, 259}, {339, 96}, {354, 182},
    {200, 86}, {73, 172}, {200, 246}, {60, 95}
  };
  /** 每个入口的触发范围：左、上、右、下。 */
  public int[][] nodeBounds = new int[12][4];
  /**
   * Per-entrance target when the mission state is 9 or below: scene id for
   * GameConfig.sceneId, entry for GameConfig.entryId.
   */
  public int[][] nodeEntries = {
    {1,1},{5,0},{11,1},{16,0},{21,0},{26,0},{33,0},{58,0},{48,0},{42,0},{53,0},{64,0}
  };
  /** 任务状态大于 9 时使用的目标：场景、入口。 */
  public int[][] portalEntries = {{24,1}, {7,0}};
  public int mapOffsetX = 0;
  public int mapOffsetY = 0;

	public WorldMapScreen(GameCanvas canvas) {
  }

	/**
	 * Does one loading step per call, chosen by stepCount, and returns true only at step 16, which
	 * leaves stepCount unchanged; numbers with no case just advance it. The hero position (step 1)
	 * must exist before the camera (2) and screen position (3), and exitArrowSprite is created at
	 * 9 before its action is set at 11.
	 */
	public final boolean load() {
    switch (stepCount) {
     case 0:
      mapImage = DrawUtil.loadImage("/worldmap.png");
      DrawUtil.loadImage("/yingzi.png");
      break;
     case 1:
      // GameConfig.entryId indexes nodePositions here, so it must be 0 to 11 when this scene
      // opens.
      heroX = nodePositions[GameConfig.entryId][0];
      heroY = nodePositions[GameConfig.entryId][1];
      break;
     case 2:
      updateCamera();
      break;
     case 3:
      updateScreenPos();
      break;
     case 4:
      heroSprite = new Animation("/animationFile/hero01", 0);
      swordSprite = new Animation("/animationFile/yujian", 0);
      break;
     case 5:
      heroSprite.setAction(5);
      break;
     case 7:
      for (int i = 0; i < nodePositions.length; i++) {
        // Each box is 40 px square around its entrance, e.g. {249, 212} gives 229, 192, 269, 232.
        nodeBounds[i][0] = nodePositions[i][0] - 20;
        nodeBounds[i][1] = nodePositions[i][1] - 20;
        nodeBounds[i][2] = nodePositions[i][0] + 20;
        nodeBounds[i][3] = nodePositions[i][1] + 20;
      }
      break;
     case 9:
      exitArrowSprite = new Animation("/animationFile/exitArrow", 0);
      break;
     case 11:
      exitArrowSprite.setAction(1);
      break;
     case 12:
      GameScreen.uiImages[10] = DrawUtil.loadImage("/gamemenu/block.png");
      GameScreen.uiImages[11] = DrawUtil.loadImage("/systemmenu/0.png");
      break;
     case 13:
      FieldDirector.init();
      break;
     case 16:
      // Step 13 runs FieldDirector.init first; a musicId of 3 would give "3.mid".
      GameConfig.soundPlayer.fileName = new StringBuffer().append(FieldDirector.musicId).append(".mid").toString();
      FieldDirector.musicCounter = 0;
      if (GameConfig.soundEnabled) {
        GameConfig.soundPlayer.stop();
        GameConfig.soundPlayer.setLoopCount(-1);
        GameConfig.soundPlayer.play();
      }
      return true;
     }
     stepCount++;
     return false;
  }

	public final void update() {
    switch (GameScreen.screenState) {
     case 1:
      FieldDirector.update();
      break;
     default:
      moveHero(ActionUtil.keyState, true);
      // Wraps so tick % 8 keeps cycling frames.
      if (++tick > 1000000) {
        tick = 0;
      }
      break;
     }
     // The arrow animation advances even while FieldDirector has control.
     exitArrowSprite.update();
  }

   /**
    * Bits 1, 2, 4, 8 are up, down, left, right, checked in that order, moving 4 px. A blocked step
    * with old true retries once sideways with old false; if that is blocked too, only altDirection
    * flips, and the camera and sprite are not updated.
    */
   private void moveHero(int direction, boolean old) {
     int moveDirection = -1;
     if ((direction & 1) != 0) {
       moveDirection = 0;
       // Allowed area: y from 60 to map height minus 40, x from 15 to map width minus 15.
       if (heroY - 4 < 60) {
         if (old) {
           moveHero(altDirection ? 8 : 4, false);
           return;
         }
         altDirection = !altDirection;
         return;
       }
       heroY -= 4;
     } else if ((direction & 2) != 0) {
       moveDirection = 1;
       if (heroY + 4 > mapImage.getHeight() - 40) {
         if (old) {
           moveHero(altDirection ? 8 : 4, false);
           return;
         }
         altDirection = !altDirection;
         return;
       }
       heroY += 4;
     } else if ((direction & 4) != 0) {
       moveDirection = 2;
       if (heroX - 4 < 15) {
         if (old) {
           moveHero(altDirection ? 1 : 2, false);
           return;
         }
         altDirection = !altDirection;
         return;
       }
       heroX -= 4;
     } else if ((direction & 8) != 0) {
       moveDirection = 3;
       if (heroX + 4 > mapImage.getWidth() - 15) {
         if (old) {
           moveHero(altDirection ? 1 : 2, false);
           return;
         }
         altDirection = !altDirection;
         return;
       }
       heroX += 4;
     }
     updateCamera();
     updateScreenPos();
     if (moveDirection >= 0) {
       // Actions 4 to 7 are the walking versions of up, down, left, right.
       if (heroSprite.action != moveDirection + 4) {
         heroSprite.setAction(moveDirection + 4);
       }
     } else {
       if (heroSprite.action < 4) {
         heroSprite.setAction(heroSprite.action % 4);
       }
     }
     heroSprite.update();
   }

  public final void render(Graphics graphics) {
    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    graphics.drawImage(mapImage, mapOffsetX, mapOffsetY, 0);
    for (int node = 0; node < nodePositions.length; node++) {
      // Arrow anchors at entrance y plus 7 on screen; those above the hero are drawn before him
      // and the rest after, so he overlaps correctly. E.g. entrance y 212 with mapOffsetY -100
      // anchors at 119 and draws at 89.
      if (GameScreen.missionData[nodeSceneIds[node]] != 5 && nodeBounds[node][1] + 20 + mapOffsetY + 7 < heroScreenY) {
        exitArrowSprite.draw(graphics, nodeBounds[node][0] + 20 + mapOffsetX, nodeBounds[node][1] + 20 + mapOffsetY + 7 - 30);
      }
    }
    drawHero(graphics);
    for (int node = 0; node < nodePositions.length; node++) {
      if (GameScreen.missionData[nodeSceneIds[node]] != 5 && nodeBounds[node][1] + 20 + mapOffsetY + 7 >= heroScreenY) {
        exitArrowSprite.draw(graphics, nodeBounds[node][0] + 20 + mapOffsetX, nodeBounds[node][1] + 20 + mapOffsetY + 7 - 30);
      }
    }
    switch (GameScreen.screenState) {
     case 1:
      FieldDirector.paint(graphics);
      break;
     default:
      DrawUtil.drawSoftKeyBar(graphics);
      graphics.setColor(0xffffff);
      graphics.drawString("\u8fdb\u5165", 0, GameConfig.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
      break;
    }
  }

  private void drawHero(Graphics graphics) {
    swordSprite.setFrame(tick % 8);
    swordSprite.draw(graphics, heroScreenX, heroScreenY);
    // Uses heroSprite only for facing: action 5 (walking down) gives 5 % 4 + 2 = 3.
    GameScreen.heroAnimation.setAction(heroSprite.action % 4 + 2);
    GameScreen.heroAnimation.setFrame(tick % 8);
    GameScreen.heroAnimation.draw(graphics, heroScreenX, heroScreenY - 37);
  }

	public final void onKey(int keyCode) {
      switch (GameScreen.screenState) {
       case 1:
        FieldDirector.handleKey(keyCode);
        break;
       default:
        if (keyCode == -5 || keyCode == -6) {
          for (int i = 0; i < nodeBounds.length; i++) {
            // No break, so every entrance box holding the hero sets the target and calls
            // changeState.
            if (heroX >= nodeBounds[i][0] && heroY >= nodeBounds[i][1] && heroX <= nodeBounds[i][2] && heroY <= nodeBounds[i][3] && GameScreen.missionData[nodeSceneIds[i]] != 5) {
              if (GameScreen.missionData[nodeSceneIds[i]] > 9) {
                // Only states 10 and 11 have rows, picking row 0 or 1.
                GameConfig.sceneId = portalEntries[GameScreen.missionData[nodeSceneIds[i]] - 10][0];
                GameConfig.entryId = portalEntries[GameScreen.missionData[nodeSceneIds[i]] - 10][1];
                System.out.println(new StringBuffer().append("\u5230\u54ea\u4e2a\u573a\u666f  ").append(GameConfig.sceneId).toString());
                System.out.println(new StringBuffer().append("\u5230\u54ea\u4e2a\u5165\u53e3  ").append(GameConfig.entryId).toString());
              } else {
                GameConfig.sceneId = nodeEntries[i][0];
                GameConfig.entryId = nodeEntries[i][1];
              }
              GameMIDlet.instance.changeState(4);
            }
          }
        }
        break;
      }
  }

  public final void onKeyReleased(int keyCode) {}

	/**
	 * Drops the map, UI images and nodeSceneIds and resets screenState and tick; nodeSceneIds must
	 * be set again before the next render.
	 */
	public final void release() {
      System.out.println("释放大地图");
      mapImage = null;
      FieldDirector.release();
      GameConfig.soundPlayer.stop();
      GameScreen.screenState = 0;
      GameConfig.soundOn = false;
      nodeSceneIds = null;
      tick = 0;
      GameConfig.soundPlayer.stop();
      GameScreen.uiImages[10] = null;
      GameScreen.uiImages[11] = null;
  }

  /**
   * Puts the hero at the horizontal centre and 20 px below the vertical centre, then clamps so the
   * map covers the screen. E.g. screen width 240, map width 400, heroX 380: -260 becomes -160 and
   * the hero draws at x 220. A map narrower than the screen ends at 0.
   */
  private void updateCamera() {
    mapOffsetX = -(heroX - GameConfig.halfWidth);
    mapOffsetY = -(heroY - GameConfig.halfHeight - 20);
    if (GameConfig.screenWidth - mapOffsetX > mapImage.getWidth()) {
      mapOffsetX = GameConfig.screenWidth - mapImage.getWidth();
    }
    if (GameConfig.screenHeight - mapOffsetY > mapImage.getHeight()) {
      mapOffsetY = GameConfig.screenHeight - mapImage.getHeight();
    }
    if (mapOffsetX > 0) {
      mapOffsetX = 0;
    }
    if (mapOffsetY > 0) {
      mapOffsetY = 0;
    }
  }

  /**
   * Must run after updateCamera so it uses the current offset.
   */
  private void updateScreenPos() {
    heroScreenX = heroX + mapOffsetX;
    heroScreenY = heroY + mapOffsetY;
  }
}
