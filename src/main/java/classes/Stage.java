/*
 * Holds one playable level: it loads the level from binary resource streams, advances every sprite
 * each frame, and draws the scene. load reads sections from one level stream in a fixed order
 * (sprite kinds, obstacles, sprites, items, layers), loads tile sets from a second stream in
 * between, and resolves images last. update runs in stages: camera-lift phase, visibility flags,
 * per-sprite tick, animation and obstacle physics, then movement, pairwise collisions, re-sorting
 * and camera follow with shake. render draws the near layer, items, sprites in sorted order,
 * highlight brackets, the far layer, side bars and the pause menu. The sprite array, spriteById
 * and the dirty flag are shared by loading, update and render.
 */
package classes;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage
  implements Scene
{
  /**
   * Drawn before items and sprites, so it sits behind them.
   */
  private Layer nearLayer;
  /**
   * Drawn after sprites and brackets, so it covers them.
   */
  private Layer farLayer;
  /**
   * Indexed by tile set id; ids that were not requested stay null.
   */
  private TileSet[] tileSets;
  /**
   * After load this equals the full array capacity, so loops over it also visit placeholder slots.
   */
  private int spriteCount;
  /**
   * Fixed-capacity array kept in ascending priority order; free slots hold placeholder rather than
   * null.
   */
  private Entity[] sprites;
  private Entity selected;
  public Entity focusSprite;
  public Entity anchorSprite;
  /**
   * One shared entity that fills every free slot in sprites and every removed entry in spriteById.
   */
  public Entity placeholder;
  private Image[] mainImages;
  private Image[] sideImages;
  private short baseY;
  /**
   * Shell-sort gap sequence built by readSprites; entry 0 is always 1, so the last pass is a plain
   * insertion sort.
   */
  private short[] stepTable;
  private Image[] spriteImages;
  private Image[] mirroredSpriteImages;
  /**
   * Set whenever slot contents change; update re-sorts once at its end and clears it.
   */
  private boolean dirty;
  /**
   * These three fields size the wider region in which off-screen sprites still run; recenter
   * derives them.
   */
  private short stepSize;
  private short quadStep;
  private short doubleStep;
  /**
   * Distance the drawn view is shifted up during the phase change; update steps it by 8.
   */
  public short jumpOffset;
  public boolean aligned;
  /**
   * 0 keeps the selected sprite near the view centre, 1 places it at a view edge; other values
   * give a target x of 0.
   */
  private byte alignMode;
  /**
   * Highest map level readLayer keeps.
   */
  private byte mode;
  /**
   * Highest item level readLevelIds keeps.
   */
  private byte maxLevel;
  /**
   * Index of the largest gap sortSprites starts from.
   */
  private short stepLimit;
  /**
   * Static, so the offset survives across Stage instances and reloads.
   */
  private static boolean shakeDir;
  /**
   * Added to the camera's target y; toggleShake moves it between -25 and -45.
   */
  private static short shakeOffset = -25;
  private boolean shaking;
  private boolean shakeFlipX;
  private boolean shakeFlipY;
  /**
   * Counts update calls while shaking; the shake ends at 20.
   */
  private short shakeTicks;
  public Entity pauseMenu;
  public boolean pauseMenuShown;
  /**
   * Parallel arrays: entry i of itemTypes, itemXs and itemYs describes one item.
   */
  private short[] itemTypes;
  private short[] itemXs;
  private short[] itemYs;
  /**
   * First Graphics passed to render; release resets its translation.
   */
  private Graphics cachedGraphics;
  private GameMain host;
  /**
   * 150 entries indexed by Entity.id; removed ids point at placeholder, never-filled ids are null.
   */
  private Entity[] spriteById;
  public short worldWidth;
  public short worldHeight;
  /**
   * 0 and 1 are resting states; 2 and 3 are the animated moves toward 0 and 1.
   */
  public byte phase;
  public short viewWidth;
  public short viewHeight;
  public short scrollX;
  public short scrollY;
  public Overlay overlay;
  /**
   * Camera bounds; readObstacles sets them from the level, and recenter shifts the max pair when
   * the view size changes.
   */
  private short minX;
  private short minY;
  private short maxX;
  private short maxY;
  /**
   * One row per obstacle: top, left, right, top of the wall at the left edge, top of the wall at
   * the right edge, and a sixth value read from a byte.
   */
  public short[][] obstacles;
  /**
   * Five shorts per waypoint, read by readObstacles.
   */
  public short[][] waypoints;
  
  /**
   * Trace from base -25: false gives -45 and sets shakeDir, a second false gives -25 again; true
   * returns -45 to -25 and does nothing when already at base.
   */
  public static void toggleShake(boolean restore)
  {
    if (restore)
    {
      if (!shakeDir) {
        return;
      }
      shakeOffset += 20;
      shakeDir = false;
    }
    else
    {
      // Moves by -20 or +20 so that two consecutive calls cancel out.
      shakeOffset += (shakeDir ? 20 : -20);
      shakeDir = !shakeDir;
    }
  }
  
  /**
   * Bounds set here come from a zero-size view and are replaced by readObstacles; load must run
   * before render, which reads the item arrays and layers that load creates.
   */
  public Stage(GameMain gameMain)
  {
    baseY = 160;
    host = gameMain;
    placeholder = new Blank(this);
    // From a 0x0 view this leaves maxX at -128 and maxY at -160 until readObstacles recomputes
    // them.
    recenter((short)160);
    scrollY = (scrollX = 0);
    alignMode = 0;
    sprites = new Entity[0];
    dirty = false;
  }
  
  /**
   * Values outside 0 to 2 leave mode and maxLevel unchanged; call before load, because readLayer
   * and readLevelIds filter by them.
   */
  public final void setMode(byte newMode)
  {
    switch (newMode)
    {
    case 0: 
      mode = 0;
      maxLevel = 0;
      break;
    case 1: 
      mode = 1;
      maxLevel = 1;
      break;
    case 2: 
      mode = 2;
      maxLevel = 2;
    }
  }
  
  /**
   * Width is fixed at 128; only the height varies. Changing the view size by d moves the max bound
   * by d, so the world's far edge stays reachable, e.g. height 160 to 127 raises maxY by 33.
   */
  private void recenter(short height)
  {
    maxX = ((short)(maxX + (viewWidth - 128)));
    maxY = ((short)(maxY + (viewHeight - height)));
    viewWidth = 128;
    viewHeight = height;
    
    // Wide region is 384 px across, three view widths; with height 160, quadStep is 640 and
    // doubleStep 320.
    stepSize = 384;
    quadStep = ((short)(viewHeight << 2));
    doubleStep = (short)(viewHeight << 1);
  }
  
  /**
   * Drops references to level data so they can be collected.
   */
  public final void release()
  {
    tileSets = null;
    spriteImages = null;
    mirroredSpriteImages = null;
    sprites = null;
    focusSprite = null;
    anchorSprite = null;
    placeholder = null;
    farLayer = null;
    nearLayer = null;
    sideImages = null;
    mainImages = null;
    // Needs cachedGraphics, which only render sets, so at least one render must come first.
    cachedGraphics.translate(-cachedGraphics.getTranslateX(), -cachedGraphics.getTranslateY());
  }
  
  public final Entity getSelected()
  {
    return selected;
  }
  
  /**
   * Resetting alignMode and aligned makes the camera start a fresh follow of the new target.
   */
  public final void setSelected(Entity entity)
  {
    selected = entity;
    alignMode = 0;
    aligned = false;
  }
  
  public final void setAlignMode(byte newAlignMode)
  {
    alignMode = newAlignMode;
    aligned = false;
  }
  
  public final void startShake()
  {
    shaking = true;
    shakeTicks = 0;
  }
  
  /**
   * Scans every slot, so asking about placeholder returns true whenever any slot is free.
   */
  public final boolean contains(Entity entity)
  {
    for (short s = 0; s < spriteCount; s++) {
      if (sprites[s] == entity) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Fills only the first free slot; when none is left the entity is not added and nothing signals
   * it.
   */
  public final void replaceSprite(Entity entity)
  {
    for (short s = 0; s < spriteCount; s++) {
      if (sprites[s] == placeholder)
      {
        sprites[s] = entity;
        // entity.id must be below 150, the size of spriteById.
        spriteById[entity.id] = sprites[s];
        dirty = true;
        break;
      }
    }
  }
  
  /**
   * Only the first matching slot is freed.
   */
  public final void removeSprite(Entity entity)
  {
    for (short s = 0; s < spriteCount; s++) {
      if (sprites[s] == entity)
      {
        restoreSprite(s);
        break;
      }
    }
  }
  
  private void restoreSprite(short index)
  {
    Entity entity = sprites[index];
    // Both the slot and the id entry become placeholder, so getSpriteById never returns the
    // removed entity.
    spriteById[entity.id] = (sprites[index] = placeholder);
  }
  
  /**
   * Returns placeholder for a removed id and null for an id never placed.
   */
  public final Entity getSpriteById(byte id)
  {
    return spriteById[id];
  }
  
  // Shell sort of the sprites by priority, using the gaps from gapIndex down to 0
  private void sortSprites(short[] gaps, short gapIndex)
  {
    // Uses the array length, which equals spriteCount once readSprites has sized the array.
    short length = (short)sprites.length;
    while (gapIndex >= 0)
    {
      short gap = gaps[gapIndex];
      gapIndex--;
      for (short s = gap; s < length; s++)
      {
        Entity entity = sprites[s];
        byte priority = entity.priority;
        short t;
        // Strict comparison leaves equal priorities where they are within one pass.
        for (t = (short)(s - gap); (t >= 0) && (sprites[t].priority > priority); t -= gap) {
          sprites[t + gap] = sprites[t];
        }
        sprites[(t + gap)] = entity;
      }
    }
  }
  
  /**
   * Pushes mover back out of other along x when mover was walking into it this frame; update calls
   * it after positions have been advanced.
   */
  private static void resolveCollision(Entity mover, Entity other)
  {
    if (mover.collidesWith(other) == 0) {
      return;
    }
    byte velX = mover.velocityX;
    // Overlap is measured with the current velocity; within is false only when the overlap goes
    // past this frame's step in the same direction, e.g. velX -3 with overlap -5, or velX 4 with
    // overlap 6.
    short overlap = mover.computeOverlap(other, mover.animIndex, (short)velX);
    boolean within;
    if ((overlap < 0) && (velX < 0)) {
      within = overlap >= velX;
    } else if ((overlap > 0) && (velX > 0) && (overlap > velX)) {
      within = false;
    } else {
      within = true;
    }
    // Compares aim x values; ahead means mover's aim x is at or right of other's.
    boolean ahead = mover.getAimX() >= other.getAimX();
    // Moving away from other (ahead with velX > 0, or behind with velX < 0) leaves mover
    // untouched.
    if ((within) && (velX != 0))
    {
      if (ahead)
      {
        if (velX > 0) {
          return;
        }
      }
      else if (velX < 0) {
        return;
      }
      // A solid other can accept contact by returning 0 from onContact; a non-solid other always
      // pushes without onContact being called.
      if ((other.solid) && (other.onContact(mover) == 0)) {
        return;
      }
      // Undoes this frame's step and moves a further |momentum| away, e.g. velX 3 with momentum -2
      // moves x back by 5.
      byte push = (byte)Math.abs(mover.momentum);
      mover.x = ((short)(mover.x - velX + (velX > 0 ? -push : push)));
      mover.momentum = 0;
      mover.velocityX = 0;
    }
  }
  
  /**
   * Order matters: flags before logic, all logic before movement, movement before collisions, and
   * the camera last so it follows final positions.
   */
  public final void update(GameView view)
  {
    // While the pause menu shows, only it runs; sprites, camera and layers stay frozen.
    if (pauseMenuShown)
    {
      pauseMenu.onRelease();
      pauseMenu.update();
      return;
    }
    // Each animated phase step changes jumpOffset by 8 and baseY by the opposite 8, then rebuilds
    // the view height as baseY - jumpOffset.
    switch (phase)
    {
    // From jumpOffset 33: 25, 17, 9, 1, -7, then the next call switches to phase 0.
    case 2: 
      if (jumpOffset > 0)
      {
        scrollY -= 8;
        jumpOffset -= 8;
        baseY += 8;
        recenter((short)(baseY - jumpOffset));
      }
      else
      {
        phase = 0;
      }
      break;
    // From jumpOffset 0, baseY 160: five steps reach jumpOffset 40, baseY 120, view height 80,
    // shrinking by 16 per step, then phase 1.
    case 3: 
      if (jumpOffset < 33)
      {
        scrollY += 8;
        jumpOffset += 8;
        baseY -= 8;
        recenter((short)(baseY - jumpOffset));
      }
      else
      {
        phase = 1;
      }
      break;
    }
    // onScreen drives drawing; inView decides which sprites run this frame.
    for (short s = 0; s < spriteCount; s++)
    {
      Entity entity = sprites[s];
      entity.onScreen = Utils.overlaps(entity.x, entity.y, entity.width, entity.height, scrollX, scrollY, viewWidth, viewHeight);
      // Wider region starts one view width left and 2 view heights above the scroll, spanning 384
      // px by 4 heights; without a focus sprite everything runs.
      entity.inView = (focusSprite == null) || (entity.onScreen) || (Utils.overlaps(entity.x, entity.y, entity.width, entity.height, scrollX - viewWidth, scrollY - doubleStep, stepSize, quadStep));
    }
    // A focus sprite that is not frozen gets onRelease when it has no current action or its action
    // asks for release on end.
    if ((focusSprite != null) && (!focusSprite.frozen))
    {
      Action action = focusSprite.currentAction();
      if (action != null)
      {
        if (action.releaseOnEnd) {
          focusSprite.onRelease();
        }
      }
      else
      {
        focusSprite.onRelease();
      }
    }
    // Removed or out-of-range sprites skip everything below; disposable ones among them are freed.
    for (short s = 0; s < spriteCount; s++)
    {
      Entity entity = sprites[s];
      if ((!entity.removed) && (entity.inView))
      {
        // tick runs even for frozen sprites; update does not.
        entity.tick();
        if (!entity.frozen) {
          entity.update();
        }
        
        // advance the animation
        byte[] frames = entity.stage.tileSets[entity.tileSetId].frames[entity.animIndex];
        // frames holds one duration per frame; the timer counts it down and reloads it on each
        // frame change.
        int frameCount = frames.length;
        boolean singleFrame = frameCount == 1;
        if (((!singleFrame) || (!entity.animFinished)) && (!entity.animStopped))
        {
          // The mid hook fires on the last update of the middle frame, or of the only frame; with
          // 3 frames the middle is index 1.
          if ((entity.triggersMidFrame()) && ((singleFrame) || (entity.frameIndex == frameCount >> 1)) && (entity.frameTimer == 1)) {
            entity.onMidFrame();
          }
          // A frame of duration d lasts d updates: set to d, then counted to 0, then the next
          // update advances.
          entity.frameChanged = entity.frameTimer == 0;
          if (entity.frameChanged)
          {
            entity.frameIndex++;
            entity.frameIndex %= frameCount;
            entity.frameTimer = frames[entity.frameIndex];
            entity.momentum = 0;
          }
          entity.frameTimer--;
          // Set on the update where the last frame's timer reaches 0; a single-frame animation
          // then stops advancing until animFinished is cleared.
          entity.animFinished = (entity.frameIndex == frameCount - 1) && (entity.frameTimer == 0);
        }
        
        // Velocity is adjusted here but applied only in the movement pass below, so all obstacle
        // checks use pre-move positions.
        if (entity.physics)
        {
          if (entity.isGrounded())
          {
            if (entity.hasFriction) {
              // Friction steps speed toward zero by 2 each update: 5, 3, 1, 0.
              entity.velocityX = ((byte)(Math.abs(entity.velocityX) <= 2 ? 0 : entity.velocityX > 0 ? entity.velocityX - 2 : entity.velocityX + 2));
            }
          }
          else if (entity.hasGravity) {
            // Airborne gravity adds 2 per update.
            entity.velocityY += 2;
          }
          int obstacleCount = entity.stage.obstacles.length;
          // Wall test: an edge has a wall when its top lies above the platform top; the sprite
          // must span the wall's height and be crossing that edge from its centre's side. Message
          // 2 carries the obstacle index and 1 for the left edge or 2 for the right; only the
          // first hit is sent.
          if (entity.velocityX != 0)
          {
            short centerX = entity.getAimX();
            int nextLeft = entity.x + entity.velocityX;
            int nextRight = nextLeft + entity.width;
            int bottom = entity.y + entity.height;
            for (short o = 0; o < obstacleCount; o++)
            {
              short[] obstacle = entity.stage.obstacles[o];
              short top = obstacle[0];
              short left = obstacle[1];
              short right = obstacle[2];
              short leftWallTop = obstacle[3];
              if ((leftWallTop < top) && (entity.y < top) && (bottom > leftWallTop) && (((centerX > left) && (entity.velocityX < 0) && (nextLeft < left)) || ((centerX < left) && (entity.velocityX > 0) && (nextRight > left))))
              {
                entity.onMessage((byte)2, null, new short[] { o, 1 });
                break;
              }
              short rightWallTop = obstacle[4];
              if ((rightWallTop < top) && (entity.y < top) && (bottom > rightWallTop) && (((centerX > right) && (entity.velocityX < 0) && (nextLeft < right)) || ((centerX < right) && (entity.velocityX > 0) && (nextRight > right))))
              {
                entity.onMessage((byte)2, null, new short[] { o, 2 });
                break;
              }
            }
          }
          short entityRight = (short)(entity.x + entity.width);
          // Airborne: first look for a landing, then for a head bump, each against the horizontal
          // span the sprite will occupy after this step.
          if (!entity.isGrounded())
          {
            int nextLeft = entity.x + entity.velocityX;
            int nextRight = entityRight + entity.velocityX;
            for (short o = 0; o < obstacleCount; o++)
            {
              short[] obstacle = entity.stage.obstacles[o];
              short top = obstacle[0];
              short left = obstacle[1];
              short right = obstacle[2];
              if ((nextRight > left) && (nextLeft < right))
              {
                // Distance from the sprite's feet down to the obstacle top.
                int gap = top - entity.y - entity.height;
                // Lands when this frame's fall reaches the top, e.g. feet at 70, top 75, velocityY
                // 6: gap 5, y moves down 5; a rising sprite never lands.
                if ((gap >= 0) && (gap <= entity.velocityY))
                {
                  entity.y += gap;
                  entity.obstacleIndex = o;
                  entity.platformAnchor = Short.MIN_VALUE;
                  entity.onMessage((byte)3, null, new short[] { o });
                  break;
                }
              }
            }
            // Scans obstacles from the last row back to the first.
            for (short o = (short)(obstacleCount - 1); o >= 0; o--)
            {
              short[] obstacle = entity.stage.obstacles[o];
              short top = obstacle[0];
              short left = obstacle[1];
              short right = obstacle[2];
              int gap;
              // Bumps when the top is at or above the sprite's top and the upward step reaches it,
              // e.g. y 100, top 96, velocityY -6 <= -4.
              if ((nextRight > left) && (nextLeft < right) && ((gap = top - entity.y) <= 0) && (entity.velocityY <= gap))
              {
                entity.onMessage((byte)4, null, new short[] { o });
                break;
              }
            }
          }
          else
          {
            // Reads obstacles[obstacleIndex], so a grounded sprite must have a valid index here.
            short[] platform = entity.stage.obstacles[entity.obstacleIndex];
            short platformLeft = platform[1];
            short platformRight = platform[2];
            // Walking past either end clears the index and sends message 1 with true for leaving
            // off the right end, false for the left.
            if (entityRight < platformLeft)
            {
              entity.obstacleIndex = -1;
              entity.onMessage((byte)1, null, new Boolean(false));
            }
            else if (entity.x > platformRight)
            {
              entity.obstacleIndex = -1;
              entity.onMessage((byte)1, null, new Boolean(true));
            }
            else
            {
              short platformTop = platform[0];
              short leftEdge = platform[3];
              short rightEdge = platform[4];
              // An edge with no wall (edge top equals platform top) sends message 0 once the
              // sprite pokes past it while moving that way.
              if ((leftEdge == platformTop) && (entity.velocityX < 0) && (entity.x < platformLeft)) {
                entity.onMessage((byte)0, null, null);
              } else if ((rightEdge == platformTop) && (entity.velocityX > 0) && (entityRight > platformRight)) {
                entity.onMessage((byte)0, null, null);
              }
            }
          }
        }
      }
      else if (entity.disposable)
      {
        removeSprite(entity);
      }
    }
    // Applied after all logic so that every sprite's checks saw the same positions.
    for (short s = 0; s < spriteCount; s++)
    {
      Entity entity = sprites[s];
      if ((!entity.removed) && (entity.inView))
      {
        entity.x += entity.velocityX;
        entity.y += entity.velocityY;
      }
    }
    placeholder.tick();
    // Each pair of running, collidable sprites is tested once and resolved from both sides.
    for (short s = 0; s < spriteCount; s++)
    {
      Entity first = sprites[s];
      if ((first.inView) && (first.collidable)) {
        for (int t = s + 1; t < spriteCount; t++)
        {
          Entity second = sprites[t];
          if ((second.inView) && (second.collidable) && (Utils.overlaps(first.x, first.y, first.width, first.height, second.x, second.y, second.width, second.height)))
          {
            resolveCollision(first, second);
            resolveCollision(second, first);
          }
        }
      }
    }
    // Re-sorts only when slots changed, starting from the largest gap computed for this capacity.
    if (dirty)
    {
      sortSprites(stepTable, stepLimit);
      dirty = false;
    }
    if (selected != null)
    {
      int targetX = 0;
      // Target x before clamping; any alignMode other than 0 or 1 leaves it at 0.
      switch (alignMode)
      {
      case 0: 
        int centered = selected.getAimX() - (viewWidth >> 1);
        // Mode 0 example: aim x 300, width 128 gives 236; facing left adds 25 (261), so the sprite
        // sits 25 px left of centre, and facing right the opposite.
        targetX = selected.facingLeft ? centered + 25 : centered - 25;
        break;
      case 1: 
        // Mode 1 puts the sprite's left edge 1 px inside the left view edge when facing left, or
        // its right edge at the right view edge: x 200, width 16 gives 200 + 17 - 128 = 89.
        targetX = selected.x + (selected.facingLeft ? -1 : selected.width + 1 - viewWidth);
      }
      // Example: aim y 200, height 160, offset -25 gives 95.
      short targetY = (short)(selected.getAimY() - (viewHeight >> 1) + shakeOffset);
      short clampedX = (short)targetX;
      // Clamped before shake jitter, so shaking can push the target up to 2 px past the bounds
      // until the final clamp.
      int camX = clampedX < minX ? minX : clampedX > maxX ? maxX : clampedX;
      int camY = targetY < minY ? minY : targetY > maxY ? maxY : targetY;
      // Both flips toggle together every second tick, so the jitter alternates between (-2,-2) and
      // (+2,+2) until tick 20.
      if (shaking)
      {
        if (shakeFlipX) {
          camX += 2;
        } else {
          camX -= 2;
        }
        if (shakeFlipY) {
          camY += 2;
        } else {
          camY -= 2;
        }
        shakeTicks = ((short)(shakeTicks + 1));
        if (shakeTicks % 2 == 0) {
          shakeFlipX = !shakeFlipX;
        }
        if (shakeTicks % 2 == 0) {
          shakeFlipY = !shakeFlipY;
        }
        if (shakeTicks == 20)
        {
          shaking = false;
          shakeTicks = 0;
        }
      }
      int dx = camX - scrollX;
      boolean alignedX = Math.abs(dx) <= 3;
      if ((shaking) || (!alignedX))
      {
        // Eased step: half the sprite's velocity plus a tenth of the distance plus 2 toward the
        // target, e.g. dx 50, velocityX 4 gives 2 + 5 + 2 = 9.
        int stepX = (selected.velocityX >> 1) + dx / 10 + (dx > 0 ? 2 : -2);
        // Only the forward step is capped, at 101.
        stepX = stepX > 101 ? 101 : stepX;
        scrollX = ((short)(scrollX + stepX));
      }
      int dy = camY - scrollY;
      boolean alignedY = Math.abs(dy) <= 3;
      if ((shaking) || (!alignedY))
      {
        int stepY = (selected.velocityY >> 1) + dy / 10 + (dy > 0 ? 2 : -2);
        stepY = stepY > 101 ? 101 : stepY;
        scrollY = ((short)(scrollY + stepY));
      }
      // Aligned only when both axes are within 3 px.
      aligned = ((alignedX) && (alignedY));
    }
    // Runs even with no selected sprite, keeping scroll inside the bounds at all times.
    if (scrollX < minX) {
      scrollX = minX;
    } else if (scrollX > maxX) {
      scrollX = maxX;
    }
    if (scrollY < minY) {
      scrollY = minY;
    } else if (scrollY > maxY) {
      scrollY = maxY;
    }
    // Layers animate after the camera update but before the pause check on the next call.
    Layer.animate(nearLayer);
    Layer.animate(farLayer);
  }
  
  /**
   * Direction 0 moves phase 1 to 0, direction 1 moves phase 0 to 1; other combinations do nothing.
   * Animated calls only set phase 2 or 3 and leave the stepping to update.
   */
  public final void triggerPhase(byte direction, boolean animated)
  {
    if (animated)
    {
      switch (direction)
      {
      case 0: 
        if (phase == 1)
        {
          phase = 2;
          return;
        }
        break;
      case 1: 
        if (phase == 0) {
          phase = 3;
        }
        break;
      }
      return;
    }
    // Immediate change: sets the end state in one call, shifting scrollY by 33.
    switch (direction)
    {
    case 0: 
      if (phase == 1)
      {
        scrollY = ((short)(scrollY - 33));
        jumpOffset = 0;
        baseY = 160;
        recenter((short)160);
        phase = 0;
        return;
      }
      break;
    case 1: 
      if (phase == 0)
      {
        scrollY = ((short)(scrollY + 33));
        // Phase 1 ends with baseY 127 and jumpOffset 33, so the view height becomes 94.
        jumpOffset = 33;
        baseY = 127;
        recenter((short)(baseY - jumpOffset));
        phase = 1;
      }
      break;
    }
  }
  
  /**
   * Uses the positions and flags the last update left; draws in back-to-front order.
   */
  public final void render(Graphics graphics)
  {
    short s1 = scrollX;
    short s2 = (short)(scrollY - jumpOffset);
    // Subtracting the current translation makes the result absolute: world point (scrollX, scrollY
    // - jumpOffset) lands at the screen origin.
    graphics.translate(-s1 - graphics.getTranslateX(), -s2 - graphics.getTranslateY());
    if (cachedGraphics == null) {
      cachedGraphics = graphics;
    }
    Layer.setView(nearLayer, scrollX, scrollY, viewWidth, viewHeight);
    Layer.draw(nearLayer, graphics);
    // Items outside the view are not drawn, culled by their image size.
    int itemCount = itemTypes.length;
    for (short s = 0; s < itemCount; s++)
    {
      Image image = mainImages[itemTypes[s]];
      short itemX = itemXs[s];
      short itemY = itemYs[s];
      if (Utils.overlaps(itemX, itemY, image.getWidth(), image.getHeight(), scrollX, scrollY, viewWidth, viewHeight)) {
        graphics.drawImage(image, itemX, itemY, 0);
      }
    }
    // Sorted by priority, so higher priorities are drawn over lower ones.
    for (short s = 0; s < spriteCount; s++)
    {
      Entity entity = sprites[s];
      if ((entity.drawn) && (entity.onScreen)) {
        entity.draw(graphics);
      }
    }
    // Brackets show only for sprites within 3/8 of the view of the focus sprite, 48 by 60 px for a
    // 128x160 view.
    int rangeX = viewWidth * 3 / 8;
    int rangeY = viewHeight * 3 / 8;
    for (short s = 0; s < spriteCount; s++)
    {
      Entity entity = sprites[s];
      // Each bracket is four corner marks with arms a quarter of the box's width and height; e.g.
      // a 16 px sprite with margin 1 gets pad 4, width 23 and arms 5 px.
      if ((entity.drawn) && (entity.highlighted) && (focusSprite != null) && (Math.abs(entity.deltaX(focusSprite)) < rangeX) && (Math.abs(entity.deltaY(focusSprite)) < rangeY))
      {
        // corner brackets around the highlighted sprite
        int pad = 4 * entity.margin;
        int left = entity.x - pad;
        int top = entity.y - pad;
        int width = entity.width + (pad << 1) - 1;
        int height = entity.height + (pad << 1) - 1;
        int right = left + width;
        int bottom = top + height;
        
        graphics.setColor(65280);
        
        int cornerWidth = width >> 2;
        graphics.drawLine(left, top, left + cornerWidth, top);
        graphics.drawLine(left, bottom, left + cornerWidth, bottom);
        graphics.drawLine(right - cornerWidth, top, right, top);
        graphics.drawLine(right - cornerWidth, bottom, right, bottom);
        
        int cornerHeight = height >> 2;
        graphics.drawLine(left, top, left, top + cornerHeight);
        graphics.drawLine(right, top, right, top + cornerHeight);
        graphics.drawLine(left, bottom - cornerHeight, left, bottom);
        graphics.drawLine(right, bottom - cornerHeight, right, bottom);
        
        entity.blinkTimer++;
        // The bracket's size animates per render call: growing toggles margin between 1 and 2
        // every 10 calls; otherwise margin shrinks by 1 per call until it hits 0, then restarts at
        // 1 in growing mode.
        if (entity.growing)
        {
          if (entity.blinkTimer % 10 == 0)
          {
            entity.blinkTimer = 0;
            entity.margin = ((byte)(3 - entity.margin));
          }
        }
        else
        {
          entity.blinkTimer = 0;
          entity.margin = ((byte)(entity.margin - 1));
          if (entity.margin == 0)
          {
            entity.margin = 1;
            entity.growing = true;
          }
        }
      }
    }
    // Far layer covers sprites and brackets.
    Layer.setView(farLayer, scrollX, scrollY, viewWidth, viewHeight);
    Layer.draw(farLayer, graphics);
    
    // Side bars are drawn in the same translated coordinates as the world.
    host.drawSideBars(graphics, scrollX, scrollY, viewWidth, (short)0, jumpOffset, baseY, (short)phase);
    if (pauseMenuShown) {
      pauseMenu.draw(graphics);
    }
  }
  
  public final void resume() {}
  
  public final void stop() {}
  
  /**
   * The level stream's section order is fixed; tile sets are loaded between reading sprite kinds
   * and obstacles because sprites read next may need them. Any failure is rethrown unchecked.
   */
  public final void load(String levelPath, String tileSetPath, String[] spritePaths, String layerImagePath, String itemImagePath)
  {
    try
    {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(levelPath));
      loadTileSets(tileSetPath, readSpriteIds(stream));
      readObstacles(stream);
      readSprites(stream, (byte)0);
      short[] itemIds = readLevelIds(stream);
      short[] tileIds = readItems(stream);
      stream.close();
      
      // Images load after the stream is closed, using the id lists gathered while reading.
      mainImages = Utils.loadImageSets(itemImagePath, itemIds, null)[0];
      sideImages = Utils.loadImageSets(layerImagePath, tileIds, null)[0];
      loadImages(spritePaths);
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Rebuilds sprites for a given level without touching tile sets, images, layers or items; it
   * reads only the first three sections and closes the stream.
   */
  public final void reload(String levelPath, byte level)
  {
    try
    {
      // Frees disposable sprites and those whose minLevel is at or above the new level; others
      // stay in their slots.
      for (short s = 0; s < spriteCount; s++)
      {
        Entity entity = sprites[s];
        if ((entity.disposable) || (entity.minLevel >= level)) {
          restoreSprite(s);
        }
      }
      // Returns the camera offset to its base before sprites are read again.
      toggleShake(true);
      
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(levelPath));
      // Result discarded; the call only advances the stream past the sprite-kind section.
      readSpriteIds(stream);
      readObstacles(stream);
      readSprites(stream, level);
      stream.close();
      
      placeholder.setActions(null);
      shaking = false;
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * The count is a signed byte, so at most 127 ids are read; host.filterKinds decides which
   * survive.
   */
  private short[] readSpriteIds(DataInputStream stream)
  {
    try
    {
      byte count = stream.readByte();
      short[] ids = new short[count];
      for (byte b = 0; b < count; b++) {
        ids[b] = stream.readShort();
      }
      return host.filterKinds(ids);
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Scans the tile set file record by record until every requested id has been found, so every id
   * in ids must appear in the file.
   */
  private void loadTileSets(String path, short[] ids)
  {
    try
    {
      GameMain.addLargeProgress();
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
      
      int count = ids.length;
      TileSet[] loaded = new TileSet[count];
      byte found = 0;
      // Each record begins with an id and a byte length.
      while (found < count)
      {
        short id = stream.readShort();
        byte slot;
        for (slot = 0; slot < count; slot++) {
          if (ids[slot] == id)
          {
            stream.readShort();
            found++;
            break;
          }
        }
        // Unwanted records are skipped by their length; for wanted ones the length was already
        // read and discarded.
        if (slot == count)
        {
          stream.skip(stream.readShort());
        }
        else
        {
          byte animCount = stream.readByte();
          byte stateCount = stream.readByte();
          
          TileSet tileSet = new TileSet(this, ids[slot], stateCount);
          for (byte a = 0; a < animCount; a++)
          {
            byte anim = stream.readByte();
            byte frameCount = stream.readByte();
            byte mappingCount = stream.readByte();
            for (int i = 0; i < mappingCount; i++)
            {
              byte state = stream.readByte();
              byte value = stream.readByte();
              // Fills stateMap for this animation only; states with no mapping keep the array's
              // default.
              tileSet.stateMap[state][anim] = value;
            }
            tileSet.widths[anim] = stream.readShort();
            tileSet.heights[anim] = stream.readShort();
            
            tileSet.frames[anim] = new byte[frameCount];
            byte[][] frameParts = new byte[frameCount][];
            for (byte f = 0; f < frameCount; f++)
            {
              // Frame duration byte, later counted down by update.
              tileSet.frames[anim][f] = stream.readByte();
              
              byte partCount = stream.readByte();
              // Four bytes per part: image id high byte, low byte, x offset, y offset.
              byte[] parts = new byte[partCount << 2];
              for (byte p = 0; p < partCount; p++)
              {
                short imageId = stream.readShort();
                byte offsetX = stream.readByte();
                byte offsetY = stream.readByte();
                int offset = p << 2;
                parts[offset] = ((byte)(imageId >> 8));
                parts[(offset + 1)] = ((byte)imageId);
                parts[(offset + 2)] = offsetX;
                parts[(offset + 3)] = offsetY;
              }
              frameParts[f] = parts;
            }
            tileSet.data[anim] = frameParts;
          }
          loaded[slot] = tileSet;
        }
      }
      stream.close();
      int loadedCount = loaded.length;
      // Table size comes from the id in the last slot, so ids must arrive in ascending order.
      tileSets = new TileSet[loaded[loadedCount - 1].id + 1];
      for (int i = 0; i < loadedCount; i++)
      {
        TileSet tileSet = loaded[i];
        tileSets[tileSet.id] = tileSet;
      }
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Level 0 builds the slot array and sort gaps; other levels reuse them and only read new
   * objects.
   */
  private void readSprites(DataInputStream stream, byte level)
  {
    try
    {
      short count = stream.readShort();
      if (level == 0)
      {
        // 50 spare slots beyond the stored count leave room for sprites added later through
        // replaceSprite.
        int capacity = count + 50;
        sprites = new Entity[capacity];
        spriteById = new Entity[150];
        for (short s = 0; s < capacity; s++) {
          sprites[s] = placeholder;
        }
        spriteCount = capacity;
        
        // gap sequence for the shell sort in sortSprites
        stepTable = new short[capacity >> 2];
        // Each pass appends a gap by one of two alternating formulas: 1, 5, 19, 41, 109, stopping
        // once three times the newest gap reaches capacity.
        short oddFactor = 1;
        short evenFactor = 1;
        short power = 1;
        short index = -1;
        do
        {
          short previous = index;
          index++;
          if (previous % 2 == 0)
          {
            stepTable[index] = ((short)((power << 3) - evenFactor * 6 + 1));
          }
          else
          {
            stepTable[index] = ((short)(power * 9 - oddFactor * 9 + 1));
            evenFactor <<= 1;
            oddFactor <<= 1;
          }
          power <<= 1;
        } while (3 * stepTable[index] < capacity);
        // Example capacity 60: gaps 1, 5, 19, 41 are computed, 41 stops the loop, and stepLimit 2
        // makes the sort use 19, 5, 1.
        stepLimit = ((short)(index > 0 ? index - 1 : 0));
      }
      // Each stored object is handed to the host with the level being read.
      for (short s = 0; s < count; s++) {
        host.readObject(stream, level);
      }
      dirty = true;
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Reads tile groups and both layers, marking every tile id they use, and returns the used ids in
   * ascending order.
   */
  private short[] readItems(DataInputStream stream)
  {
    try
    {
      boolean[] used = new boolean[128];
      byte[][] groupTiles = null;
      byte[][] groupValues = null;
      short groupCount;
      // Group indices are stored negated in the stream and flipped back here.
      if ((groupCount = (short)stream.readByte()) != 0)
      {
        short maxIndex = (short)-stream.readByte();
        groupTiles = new byte[maxIndex + 1][];
        groupValues = new byte[maxIndex + 1][];
        for (int i = 0; i < groupCount; i++)
        {
          // Each group lists its tile ids, then one value per tile.
          short index = (short)-stream.readByte();
          short size = (short)stream.readByte();
          groupTiles[index] = new byte[size];
          groupValues[index] = new byte[size];
          for (int k = 0; k < size; k++)
          {
            byte tile = stream.readByte();
            groupTiles[index][k] = tile;
            used[tile] = true;
          }
          for (int k = 0; k < size; k++)
          {
            byte value = stream.readByte();
            groupValues[index][k] = value;
          }
        }
      }
      // Layer ids come before either layer's maps.
      short nearId = stream.readShort();
      short farId = stream.readShort();
      nearLayer = new Layer(this, nearId, groupTiles, groupValues);
      readLayer(stream, nearLayer, used);
      
      farLayer = new Layer(this, farId, groupTiles, groupValues);
      readLayer(stream, farLayer, used);
      
      // Tile 0 is never returned.
      used[0] = false;
      int usedCount = 0;
      for (short m = 0; m < 128; m++) {
        if (used[m]) {
          usedCount++;
        }
      }
      // Two passes: count the used ids, then copy them in ascending order.
      short[] ids = new short[usedCount];
      int k = 0;
      for (short m = 0; m < 128; m++) {
        if (used[m]) {
          ids[(k++)] = m;
        }
      }
      return ids;
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Every map record is read in full even when filtered out, keeping the stream aligned for the
   * next record.
   */
  private void readLayer(DataInputStream stream, Layer layer, boolean[] used)
  {
    try
    {
      int kept = 0;
      int mapCount = layer.maps.length;
      for (int j = 0; j < mapCount; j++)
      {
        byte mapLevel = stream.readByte();
        short originX = stream.readShort();
        short originY = stream.readShort();
        short columns = stream.readShort();
        short rows = stream.readShort();
        short tileWidth = stream.readShort();
        short tileHeight = stream.readShort();
        
        // Cells come from signed bytes; only positive values count as used tiles.
        short[][] cells = new short[rows][columns];
        for (short row = 0; row < rows; row++) {
          for (short col = 0; col < columns; col++)
          {
            byte tile = stream.readByte();
            cells[row][col] = (short)tile;
          }
        }
        short groupCount = stream.readShort();
        short[][] groups = new short[groupCount][];
        // Slot 0 is left empty so group g is stored at g + 1.
        byte[] groupFlags = new byte[groupCount + 1];
        for (short g = 0; g < groupCount; g++)
        {
          groupFlags[(g + 1)] = ((byte)stream.readShort());
          short memberCount = stream.readShort();
          short[] members = new short[memberCount];
          for (short k = 0; k < memberCount; k++) {
            members[k] = stream.readShort();
          }
          groups[g] = members;
        }
        // Maps above the current mode are dropped.
        if (mapLevel <= mode)
        {
          for (short row = 0; row < rows; row++) {
            for (short col = 0; col < columns; col++)
            {
              short tile;
              if ((tile = cells[row][col]) > 0) {
                used[tile] = true;
              }
            }
          }
          Tilemap tilemap = new Tilemap(layer, originX, originY, columns, rows, tileWidth, tileHeight, cells, groupFlags);
          for (short g = 0; g < groupCount; g++)
          {
            short[] members = groups[g];
            int flag = g + 1;
            for (int k = 0; k < members.length; k++)
            {
              short cell = members[k];
              // Members are flattened cell indices, e.g. 23 with 10 columns is row 2, column 3.
              int row = cell / columns;
              int col = cell % columns;
              tilemap.cells[row][col] = ((short)-(-tilemap.cells[row][col] | flag << 11));
            }
          }
          layer.maps[(kept++)] = tilemap;
        }
      }
      // Compacts the kept maps into an exactly sized array.
      Tilemap[] trimmed = new Tilemap[kept];
      System.arraycopy(layer.maps, 0, trimmed, 0, kept);
      layer.maps = trimmed;
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Besides obstacles and waypoints, reads the camera minimum and world size, then resets the view
   * to 128x160 and derives the max bounds.
   */
  private void readObstacles(DataInputStream stream)
  {
    try
    {
      short count = stream.readShort();
      obstacles = new short[count][6];
      for (int i = 0; i < count; i++)
      {
        for (int j = 0; j < 5; j++) {
          obstacles[i][j] = stream.readShort();
        }
        // The sixth value is a byte widened to short.
        obstacles[i][5] = ((short)stream.readByte());
      }
      // Waypoint count is a signed byte.
      byte waypointCount = stream.readByte();
      waypoints = new short[waypointCount][5];
      for (int j = 0; j < waypointCount; j++) {
        for (int k = 0; k < 5; k++) {
          waypoints[j][k] = stream.readShort();
        }
      }
      minX = stream.readShort();
      minY = stream.readShort();
      worldWidth = stream.readShort();
      worldHeight = stream.readShort();
      // Example world 1000x400: maxX 872, maxY 240.
      recenter((short)160);
      maxX = ((short)(worldWidth - viewWidth));
      maxY = ((short)(worldHeight - viewHeight));
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * Gathers each distinct image id used by any frame of any loaded tile set, then loads plain and
   * mirrored images for them.
   */
  private void loadImages(String[] paths)
  {
    // At most 1000 distinct ids fit.
    short[] imageIds = new short[1000];
    boolean[] flags = new boolean[1000];
    short count = 0;
    
    int tileSetCount = tileSets.length;
    for (int i = 0; i < tileSetCount; i++) {
      if (tileSets[i] != null)
      {
        TileSet tileSet = tileSets[i];
        int animCount = tileSet.data.length;
        for (int k = 0; k < animCount; k++) {
          if (tileSet.data[k] != null)
          {
            int frameCount = tileSet.frames[k].length;
            for (byte f = 0; f < frameCount; f++)
            {
              byte[] parts = tileSet.data[k][f];
              int partCount = parts.length / 4;
              GameMain.addSmallProgress();
              for (byte p = 0; p < partCount; p++)
              {
                int offset = p << 2;
                // Masks the low byte so it is not sign-extended: bytes 1 and -12 give 256 | 244 =
                // 500.
                short imageId = (short)(parts[offset] << 8 | parts[(offset + 1)] & 0xFF);
                
                boolean seen = false;
                for (int t = 0; t < count; t++) {
                  if (imageId == imageIds[t])
                  {
                    seen = true;
                    break;
                  }
                }
                // Linear search keeps the list distinct; every flag is false here.
                if (!seen)
                {
                  imageIds[count] = imageId;
                  flags[count] = false;
                  count++;
                }
              }
            }
          }
        }
      }
    }
    // Flags are realigned to the order of the ids this returns by matching each id to its first
    // occurrence.
    short[] sortedIds = Utils.copyRange(imageIds, 0, count, 1000);
    boolean[] sortedFlags = new boolean[flags.length];
    for (int i = 0; i < sortedIds.length; i++) {
      for (int k = 0; k < imageIds.length; k++) {
        if (imageIds[k] == sortedIds[i])
        {
          sortedFlags[i] = flags[k];
          break;
        }
      }
    }
    // Index 0 holds the plain images, index 1 the mirrored ones.
    Image[][] images = Utils.loadImageSets(paths, sortedIds, sortedFlags);
    
    spriteImages = images[0];
    mirroredSpriteImages = images[1];
  }
  
  /**
   * Reads item records (type, x, y, level), keeps those at or below maxLevel, and returns the id
   * list used to load item images.
   */
  private short[] readLevelIds(DataInputStream stream)
  {
    try
    {
      short count = stream.readShort();
      short[] types = new short[count];
      short[] xs = new short[count];
      short[] ys = new short[count];
      short maxType = 0;
      short kept = 0;
      for (short s = 0; s < count; s++)
      {
        byte type = stream.readByte();
        short itemX = stream.readShort();
        short itemY = stream.readShort();
        // The trailing byte is the item's level.
        if (stream.readByte() <= maxLevel)
        {
          if (type > maxType) {
            maxType = (short)type;
          }
          types[kept] = (short)type;
          xs[kept] = itemX;
          ys[kept] = itemY;
          kept++;
        }
      }
      itemTypes = new short[kept];
      System.arraycopy(types, 0, itemTypes, 0, kept);
      itemXs = new short[kept];
      System.arraycopy(xs, 0, itemXs, 0, kept);
      itemYs = new short[kept];
      System.arraycopy(ys, 0, itemYs, 0, kept);
      // maxType is the largest kept type; render indexes mainImages by type.
      return Utils.copyRange(itemTypes, 0, kept, maxType);
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  /**
   * True when some obstacle's top lies strictly inside the box's vertical span and its x range
   * overlaps the box, e.g. y 10, height 20 hits top 15 but not 10 or 30.
   */
  public final boolean hitsObstacle(short x, short y, short width, short height)
  {
    int count = obstacles.length;
    for (short s = 0; s < count; s++)
    {
      short[] obstacle = obstacles[s];
      short top = obstacle[0];
      if ((top > y) && (top < y + height) && (obstacle[1] < x + width) && (obstacle[2] > x)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * tileSet must be a loaded id; unloaded slots are null.
   */
  public final short getTileWidth(short tileSet, short anim)
  {
    return tileSets[tileSet].widths[anim];
  }
  
  public final short getTileHeight(short tileSet, short anim)
  {
    return tileSets[tileSet].heights[anim];
  }
  
  /**
   * Static accessors give other classes in the package access to private state.
   */
  static Image[] getSpriteImages(Stage stage)
  {
    return stage.spriteImages;
  }
  
  static Image[] getMirroredSpriteImages(Stage stage)
  {
    return stage.mirroredSpriteImages;
  }
  
  static TileSet[] getTileSets(Stage stage)
  {
    return stage.tileSets;
  }
  
  /**
   * Always returns true.
   */
  static boolean markDirty(Stage stage)
  {
    stage.dirty = true;
    return true;
  }
  
  static int getSpriteCount(Stage stage)
  {
    return stage.spriteCount;
  }
  
  static Entity[] getSprites(Stage stage)
  {
    return stage.sprites;
  }
  
  static byte getMode(Stage stage)
  {
    return stage.mode;
  }
  
  static Image[] getSideImages(Stage stage)
  {
    return stage.sideImages;
  }
  
  // Rethrows checked I/O errors without declaring them
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    // The unchecked cast is erased, so the original throwable propagates unchanged and the return
    // type only lets callers write throw.
    throw (T)thrown;
  }
}
