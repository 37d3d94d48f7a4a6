/*
 * Loads the actors of a scene from a packed resource and runs each fighter frame by frame. Each
 * frame, updateHits turns keys into the hit* input states and a double-tap history, while
 * startState walks the runState graph to set the same states for a computer actor. tick then
 * interprets the current action's script parts, applies any hit queued by checkCollision and
 * takeHit, and runs updatePhysics. paintAll draws trails and sprites and advances animations, and
 * each frame change refreshes the body box used for collisions. Every fighter reads and writes its
 * partner's fields and shared BattleCanvas statics, so partner must be set and linkSprites called
 * before the first tick or paint.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An {@code Actor} is a fighter or another object placed in a scene.
 *
 * <p>Its behaviour is driven by action scripts: bytecode that is interpreted
 * frame by frame. Computer-controlled actors choose their input through a
 * built-in state machine.
 */
public final class Actor {

  /** Scratch value used by the input history and the landing push-apart. */
  int historyIndex;

  /** Side of the last hit: 0 or 8. */
  int side;

  /** Hit code derived from the attacker's frame color. */
  int hitCode;

  /* Key masks tested against the input state, named for an actor facing right. */

  int maskBack = 4112;

  /**
   * While facing right, updateHits reads forward with this mask and back with maskBack; while
   * facing left it swaps the pair. The input history always records the unswapped mask, so entries
   * in inputKeys are relative to facing.
   */
  int maskForward = 8256;

  /**
   * The jump, attack, hit, charge and guard masks are used as they are, whatever the facing.
   */
  int maskJump = 16388;

  /**
   * Swapped with maskUpForward when facing left, and read with BattleCanvas.isJustPressed rather
   * than isDown.
   */
  int maskUpBack = 2;

  int maskUpForward = 8;

  int maskAttack = 33024;

  /**
   * When facing left, updateHits reads duck with maskDash and dash with maskDuck, the same way it
   * swaps forward and back.
   */
  int maskDuck = 128;

  int maskDash = 512;

  int maskHit = 65568;

  int maskCharge = 1;

  /**
   * Guard is read into hitGuard, but updateHits does not record it in inputKeys.
   */
  int maskGuard = 2048;

  /** Set to 2 after a double tap of the jump key. */
  int lastDir = 0;

  /** The history of the key codes, newest first. */
  int[] inputKeys = new int[5];

  /** The times at which the keys in {@link #inputKeys inputKeys} changed. */
  long[] inputTimes = new long[5];

  /* Input states, either read from the keys or set by the state machine. */

  int hitForward;

  /**
   * Conditions 35 and 36 of checkConditions test this for above zero and for at most zero.
   * Conditions 22 and 24 combine it with incoming shots, and runState states 47 and 75 set it to
   * 1.
   */
  int hitBack;

  /**
   * Condition 29 passes on any positive value. Condition 30 also needs active, so it holds only
   * for an actor run by the state machine, whose state 95 sets it.
   */
  int hitJump;

  /**
   * Read with isJustPressed. Condition 33 tests it for above zero and condition 34 for exactly 1;
   * state 17 sets it.
   */
  int hitUpForward;

  /**
   * Read with isJustPressed. Conditions 31 and 32 test it, and state 128 sets it.
   */
  int hitUpBack;

  /**
   * Conditions 39 and 40 test it; state 57 sets it for one tick.
   */
  int hitAttack;

  /**
   * Read with isJustPressed. Conditions 43 and 44 test it, and state 52 sets it.
   */
  int hitDash;

  /**
   * Condition 41 tests it for above zero and condition 42 for at most zero. State 22 holds it for
   * a wait of 8.
   */
  int hitDuck;

  /**
   * Conditions 45 and 46 test it; states 11, 13 and 49 set it for one tick.
   */
  int hitHit;

  /**
   * Gates the charging conditions 50 to 58 together with charge and energy. States 42, 65 and 73
   * set it.
   */
  int hitCharge;

  /**
   * Conditions 27 and 28 test it, and state 162 sets it. tick clears it, but unlike the other
   * inputs startAction does not.
   */
  int hitGuard;

  /** 1 or -1 after a double tap of a direction key, otherwise 0. */
  int turnState;

  /** A value set by the action scripts and tested by their conditions. */
  int phase;

  /** 1 while an opponent's hitting projectile is in flight, otherwise 0. */
  int incomingShot;

  /** Set by the state machine; reset every frame. */
  int stage;

  /** A value tested by the action script conditions. */
  int variant;

  /** A value set by the action scripts; reset by the opponent. */
  int rank;

  /** Bits recorded in {@link #history history} when an action ends. */
  int inputBits;

  /** A value tested by the action script conditions: 0, 1, -1, 2 or -2. */
  int hold;

  /** A combo counter set and increased by the action scripts. */
  int combo;

  /** A value tested by the action script conditions: 1 or 2. */
  int level;

  /** The opponent frame that last hit this actor. */
  int lastHitFrame;

  /** Whether the state machine controls this actor. */
  boolean active = false;

  /** Whether the input chosen by the state machine is cleared at once. */
  boolean done = false;

  /** The next state of the state machine, or -1 when it stops. */
  int nextState = -1;

  /** The frames to wait before the state machine runs again. */
  int waitTicks = -1;

  /** Selects the start state of the state machine. */
  int stateCode = 0;

  /** The next write position in {@link #history history}. */
  int historyPos = 0;

  /** The number of entries in {@link #history history}. */
  int historyCount = 0;

  /** Whether the actor faces towards increasing x. */
  boolean facingRight = false;

  /** The x-coordinate of the actor. */
  int x;

  /** The y-coordinate of the actor; 225 is the ground. */
  int posY;

  /** The horizontal speed. */
  int speedX;

  /** The vertical speed. */
  int speedY;

  /** Whether the first part of the action script has run this action. */
  boolean ready = true;

  /** The current action. */
  int action = 0;

  /** Flags set by the action scripts. */
  int scriptFlags = 0;

  /** A value set by the action scripts and tested by the opponent. */
  int trigger = 0;

  /** Action numbers looked up by index. */
  int[] actionIds = new int[21];

  /** The opponent. */
  Actor partner;

  /** A countdown set by the action scripts. */
  int delay = 0;

  /** 0 for the first player, otherwise the second. */
  int team;

  /** The hit waiting to be applied, or 0. */
  int pendingHit;

  /** The energy gained by hitting. */
  int energy = 0;

  /** The charged energy, or -1 when not charging. */
  int charge = -1;

  /** The health. */
  int health = 100;

  /** The projectile slot used by the actor, or -1. */
  int slot = -1;

  /** Attack parameters set by the action scripts. */
  byte[] attackParams = new byte[2];

  /** The attack parameters of the last hit taken. */
  byte[] lastParams = new byte[2];

  byte[] soundTable;

  /** The damage of each attack level. */
  byte[] attackDamage;

  /** Per attack level data; entry 1 sets the knock-back speed. */
  byte[][] attackBoxes;

  byte[] cacheBuffer;

  /** The number of hits landed. */
  int hitCount = 0;

  /** A counter set and increased by the action scripts. */
  int counter = 0;

  /** The number of actors in {@link #actors actors}. */
  public static int actorCount;

  /** The actors of the current scene. */
  public static Actor[] actors;

  /** The kind of the actor. */
  public int kind;

  /** Whether the actor is drawn. */
  public boolean visible;

  /** The x-coordinate of the last contact point. */
  public int contactX;

  /** The y-coordinate of the last contact point. */
  public int contactY;

  /** The maximum energy. */
  public static int maxEnergy = 100;

  /** The energy taken when charging starts. */
  public static int chargeThreshold = 25;

  /** The charge needed for the stronger special move. */
  public static int dropThreshold = 50;

  /** The full charge. */
  public static int chargeFull = 100;

  /** The energy taken per charging step. */
  public static int chargeStep = 6;

  /** Whether the physics are suspended. */
  boolean frozen = false;

  /** Whether the actor bumped into the opponent during this jump. */
  boolean bumped = false;

  /** Whether the actor was pushed and ignores velocity changes. */
  boolean stunned = false;

  /** The current animation. */
  public int animation;

  /** Whether the animation loops. */
  public boolean loop = true;

  /** Whether the animation reached its end. */
  public boolean finished;

  /** The position in the animation. */
  public int frameNo;

  /** The current sprite frame. */
  public int frame;

  /** The ticks spent on the current frame. */
  public int frameTick;

  /** Whether the image is mirrored. */
  public boolean mirrored;

  /** Whether the image is flipped upside down. */
  public boolean flipVertical;

  /** The body box of the current frame. */
  public byte[] boundsNow = new byte[4];

  /** The attack box of the other actor. */
  public static byte[] otherBounds = new byte[4];

  /** A buffer for the effect box of the current frame. */
  public byte[] boundsBuf = new byte[4];

  /** The trail slot written next. */
  public int writeSlot = 0;

  /** The trail slot drawn first. */
  public int readSlot = 0;

  /** The index of the actor's animation data. */
  public int spriteIndex;

  /** The animation data of the actor. */
  public Animation sprite;

  /** Whether the frame effect of the current action is to be spawned. */
  public boolean dropPending;

  /** The action that set {@link #dropPending dropPending}. */
  public static int dropAction = -1;

  /** A value read from the scene header. */
  public static int sceneFlag;

  /** Whether a trail is recorded while drawing. */
  public boolean hasEffect = false;

  /** Whether no trail is left to draw. */
  public boolean idle = true;

  /** Two trail images: x, y, mirrored, flipped, frame and age. */
  public int[][] trail = new int[2][6];

  /** The script bytecode. */
  byte[] code;

  /** Per action: script start and the lengths of its three parts. */
  short[][] actionTable;

  /** The script position. */
  int pc = 0;

  /** The part of the action script to run: 0, 1 or 2. */
  int actionStep = 0;

  /** The arguments of the current script instruction. */
  int[] args = new int[7];

  /** The condition bits of the current script instruction. */
  int[] bits = new int[3];

  /**
   * startAction clears this when the actor leaves the action stored at actionIds[17]; takeHit also
   * refuses hits during that action.
   */
  boolean holding;

  /** The recorded input bits of past actions. */
  int[] history = new int[16];

  /** Whether the next flash is cancelled. */
  boolean cancelFlash;

  /**
   * Loads the actors of the given scene; errors are ignored.
   *
   * @param scene an ordinal value of a scene
   */
  public static final void loadScene(final int scene) {
    // Any exception, including a missing resource, is swallowed, and the static actor list keeps
    // whatever state it had reached when reading stopped.
    try {
      // The leading slash makes the name absolute, so the lookup through String's class resolves
      // it from the root of the resource path.
      final String resourceName = "/scene.bin";
      final DataInputStream stream =
          new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
      // Takes the scene ordinal before any header value is read; every later read depends on where
      // this call leaves the stream.
      BattleCanvas.readIndexedOffset(stream, scene);
      // The header value goes to the static sceneFlag, which all actors share.
      sceneFlag = BattleCanvas.readInt(stream);
      readActors(stream);
      stream.close();
    } catch (final Exception exception) {
    }
  }

  /**
   * Reads the actors of a scene from the given stream.
   *
   * @param stream the stream to read the actor data from
   * @throws Exception if the data cannot be read
   */
  private static void readActors(final DataInputStream stream)
      throws Exception {
    // A count of zero gives an empty array, and the loops in paintAll and linkSprites then do
    // nothing.
    actorCount = BattleCanvas.readPackedUnsigned(stream);
    actors = new Actor[actorCount];
    for (int index = 0; index < actorCount; index++) {
      final Actor actor = new Actor();
      // Each actor is stored before it is read, so if readActor throws, the earlier actors are
      // complete and the later slots stay null.
      actors[index] = actor;
      actor.readActor(stream);
    }
  }

  /**
   * Reads one actor from the given stream.
   *
   * @param stream the stream to read the actor data from
   * @throws Exception if the data cannot be read
   */
  private void readActor(final DataInputStream stream) throws Exception {
    this.kind = BattleCanvas.readUByte(stream);
    this.spriteIndex = BattleCanvas.readUByte(stream);
    this.animation = BattleCanvas.readPackedUnsigned(stream);
    // Bit 0 mirrors the actor, bit 1 flips it vertically and bit 3 hides it; other bits are
    // ignored.
    final short flags = BattleCanvas.readPackedUnsigned(stream);
    this.mirrored = ((flags & 0x1) != 0);
    this.flipVertical = ((flags & 0x2) != 0);
    this.visible = ((flags & 0x8) == 0);
    // x and posY are the first two shorts; the four that follow are only read to move past them.
    this.x = BattleCanvas.readShort(stream);
    this.posY = BattleCanvas.readShort(stream);
    // These four values are read and dropped so the stream stays aligned for the trailing block.
    BattleCanvas.readShort(stream);
    BattleCanvas.readShort(stream);
    BattleCanvas.readShort(stream);
    BattleCanvas.readShort(stream);
    // A one-byte length is followed by that many bytes, which are skipped unread.
    stream.skip(BattleCanvas.readUByte(stream));
    // A kind 6 actor is handed to BattleCanvas.hud; if several are read, the last one wins.
    if (this.kind == 6) {
      BattleCanvas.hud = this;
    }
  }

  /** Links each actor to its animation data. */
  public static final void linkSprites() {
    // Needs Animation.animations to be filled and every spriteIndex to be a valid index. Run it
    // after loadScene and before any paint or animation call, since all of them use sprite.
    for (int index = 0; index < actorCount; index++)
      actors[index].sprite =
          Animation.animations[actors[index].spriteIndex];
  }

  /**
   * Draws the actor relative to the given view offset, records a trail image
   * if enabled and spawns the frame effect if one is pending.
   */
  public final void paint(final Graphics graphics, int x, int y) {
    // Converts the world position to a screen position by subtracting the view offset; the fixed
    // 29 is added to y only. Example: posY 225 with view y 40 draws at 214.
    x = this.x - x;
    y = this.posY - y + 29;
    // The final true is the inPlayfield flag, as in drawSpriteFull. The sprite is drawn with
    // palette 0, whereas trails use palette 1.
    this.sprite.drawFrame(graphics, x, y, this.mirrored, this.flipVertical,
        this.frame, 0, true);
    // Trail positions are stored in screen coordinates, so a trail stays where it was on screen
    // even if the view scrolls.
    if (this.hasEffect)
      pushTrail(x, y, this.mirrored, this.flipVertical, this.frame);
    // frameTick is 0 only on the first paint of each frame, because paintAll paints before
    // advanceFrame and advanceFrame resets it when the frame changes. Each new frame therefore
    // spawns its effect once while dropPending holds.
    if (this.dropPending && this.frameTick == 0) {
      // A frame without a second box yields an all-zero buffer, which applyEffect ignores.
      readBounds(this.boundsBuf);
      applyEffect(this.boundsBuf);
    }
  }

  /**
   * Draws the given frame of the actor's animation data.
   *
   * @param x            the x-coordinate
   * @param y            the y-coordinate
   * @param mirrored     whether the image is mirrored
   * @param flipVertical whether the image is flipped upside down
   * @param frame        the frame to draw
   * @param palette      the palette
   */
  public final void drawSprite(final Graphics graphics, final int x,
                               final int y,
                               final boolean mirrored, final boolean flipVertical,
                               int frame,
                               int palette) {
    // Passes false for inPlayfield, unlike paint.
    this.sprite.drawFrame(graphics, x, y, mirrored, flipVertical,
        frame, palette, false);
  }

  /**
   * Draws the given frame of the actor's animation data.
   *
   * @param x            the x-coordinate
   * @param y            the y-coordinate
   * @param mirrored     whether the image is mirrored
   * @param flipVertical whether the image is flipped upside down
   * @param frame        the frame to draw
   * @param palette      the palette
   * @param inPlayfield  whether the image is clipped to the playfield
   */
  public final void drawSpriteFull(final Graphics graphics, final int x,
                                   final int y,
                                   final boolean mirrored, final boolean flipVertical,
                                   int frame,
                                   int palette, final boolean inPlayfield) {
    this.sprite.drawFrame(graphics, x, y, mirrored, flipVertical,
        frame, palette, inPlayfield);
  }

  /** Draws all visible actors with their trails and advances their animations. */
  public static final void paintAll(final Graphics graphics, final int x,
                                    final int y) {
    // Order matters here. The trail goes under the sprite, and paint must see frameTick before
    // advanceFrame moves it, so the advanced frame shows on the next paint. Hidden actors neither
    // draw nor advance, so their animation stays where it was.
    for (int index = 0; index < actorCount; index++)
      if (actors[index].visible) {
        actors[index].paintTrail(graphics);
        actors[index].paint(graphics, x, y);
        actors[index].advanceFrame();
      }
  }

  /** Draws the trail images that are still alive. */
  public final void paintTrail(final Graphics graphics) {
    // Skips the work once both slots have aged out.
    if (this.idle)
      return;
    int deadCount = 0;
    for (int ip = 0; ip < 2; ip++) {
      // readSlot is the slot after the newest image, so the older image is drawn first and the
      // newer one lands on top.
      final int index = (this.readSlot + ip) % 2;
      // Ages 1 and 2 are drawn, while age 3 or the initial 0 counts as dead. Each pushed image is
      // therefore drawn on two later paints unless it is overwritten first. Example: an image
      // pushed with age 1 is drawn at ages 1 and 2, and age 3 stops it.
      if (this.trail[index][5] % 3 != 0) {
        this.sprite.drawFrame(graphics, this.trail[index][0],
            this.trail[index][1],
            (this.trail[index][2] == 1),
            (this.trail[index][3] == 1),
            this.trail[index][4], 1, true);
        this.trail[index][5]++;
        continue;
      }
      deadCount++;
    }
    // Both slots must be dead. While hasEffect keeps pushing each paint, idle stays false.
    if (deadCount == 2)
      this.idle = true;
  }

  /**
   * Records a trail image.
   *
   * @param left         the x-coordinate of the image
   * @param top          the y-coordinate of the image
   * @param mirrored     whether the image is mirrored
   * @param flipVertical whether the image is flipped upside down
   * @param frame        the frame
   */
  public final void pushTrail(final int left, final int top,
                              final boolean mirrored, final boolean flipVertical, final int frame) {
    // Slot 1 is shifted 5 pixels against the facing direction and slot 0 is not shifted. Example:
    // left 100 facing right gives 100 in slot 0 and 95 in slot 1.
    this.trail[this.writeSlot][0] = left - this.writeSlot * 5 * (this
        .facingRight ? 1 : -1);
    this.trail[this.writeSlot][1] = top;
    this.trail[this.writeSlot][2] = mirrored ? 1 : 0;
    this.trail[this.writeSlot][3] = flipVertical ? 1 : 0;
    this.trail[this.writeSlot][4] = frame;
    // Age starts at 1 so that paintTrail's age-modulo-3 test counts the image as alive.
    this.trail[this.writeSlot][5] = 1;
    // The slot after the one just written holds the older image, which paintTrail draws first.
    this.readSlot = (this.writeSlot + 1) % 2;
    this.writeSlot++;
    if (this.writeSlot == 2)
      this.writeSlot = 0;
    this.idle = false;
  }

  /**
   * Spawns the projectile of the current frame at the given box.
   *
   * @param effect the effect box of the frame
   */
  public final void applyEffect(final byte[] effect) {
    // An all-zero box marks a frame without an effect.
    if (effect[0] == 0 && effect[2] == 0 && effect[1] == 0 && effect[3] == 0)
      return;
    // When mirrored, the box's right edge, negated, becomes its left edge. Example: a box from -4
    // to 12 mirrored starts at -12.
    final int left = this.mirrored ? (-effect[2]) : effect[0];
    final int top = effect[1];
    // Kind 2 spawns only during animations 47 and 51, kinds 3 and 4 spawn on any frame that has a
    // box, and other kinds spawn nothing.
    switch (this.kind) {
      case 2:
        if (this.animation == 47) {
          BattleCanvas.spawnShot(this, this.x + left, this.posY + top, 12, 0, 2,
              3);
          break;
        }
        if (this.animation == 51) {
          BattleCanvas.spawnProjectile(this, this.x + left, this.posY + top, 0, 0, 3, 3,
              4100);
          break;
        }
        return;
      case 3:
        BattleCanvas.spawnShot(this, this.x + left, this.posY + top, 12, 0, 0, 1);
        return;
      case 4:
        BattleCanvas.spawnShot(this, this.x + left, this.posY + top, 12, 0, 9, 10);
        return;
    }
  }

  /**
   * Records the given key in the input history if it is held and differs
   * from the newest entry.
   *
   * @param held nonzero if the key is held
   * @param mask the key mask
   * @return <code>true</code> if the key is held; <code>false</code> otherwise
   */
  public final boolean recordInput(final int held, final int mask) {
    // A held key returns true even when nothing new is recorded, which is what stops the chain in
    // updateHits.
    if (held > 0) {
      // A key that stays held is recorded once, with the time at which it first became the newest
      // entry.
      if (this.inputKeys[0] != mask) {
        // historyIndex serves as the loop counter here; updatePhysics also uses it as scratch but
        // sets it before each use.
        this.historyIndex = 4;
        while (this.historyIndex > 0) {
          // Shifts the entries one place towards the end, dropping the oldest at index 4.
          this.inputKeys[this.historyIndex] = this.inputKeys[this
              .historyIndex - 1];
          this.inputTimes[this.historyIndex] = this.inputTimes[this
              .historyIndex - 1];
          this.historyIndex--;
        }
        this.inputKeys[0] = mask;
        // Times come from BattleCanvas.frameTime, the clock that the double-tap windows compare
        // against.
        this.inputTimes[0] = BattleCanvas.frameTime;
      }
      return true;
    }
    return false;
  }

  /**
   * Reads the keys into the input states, updates the input history and
   * detects double taps.
   */
  final void updateHits() {
    int forwardKeys;
    int backKeys;
    int upBackKeys;
    int upForwardKeys;
    int duckKeys;
    int dashKeys;
    // When the actor faces left, forward and back, up-forward and up-back, and duck and dash swap.
    // hitForward therefore always means towards the facing direction.
    if (this.facingRight) {
      forwardKeys = maskForward;
      backKeys = maskBack;
      upBackKeys = maskUpBack;
      upForwardKeys = maskUpForward;
      duckKeys = maskDuck;
      dashKeys = maskDash;
    } else {
      forwardKeys = maskBack;
      backKeys = maskForward;
      upBackKeys = maskUpForward;
      upForwardKeys = maskUpBack;
      duckKeys = maskDash;
      dashKeys = maskDuck;
    }
    // Directions, jump, attack, hit, duck, charge and guard use isDown and hold while the key is
    // down; up-back, up-forward and dash use isJustPressed.
    this.hitForward = BattleCanvas.isDown(forwardKeys) ? 1 : 0;
    this.hitBack = BattleCanvas.isDown(backKeys) ? 1 : 0;
    this.hitJump = BattleCanvas.isDown(maskJump) ? 1 : 0;
    this.hitAttack = BattleCanvas.isDown(maskAttack) ? 1 : 0;
    this.hitHit = BattleCanvas.isDown(maskHit) ? 1 : 0;
    this.hitUpBack = BattleCanvas.isJustPressed(upBackKeys) ? 1 : 0;
    this.hitUpForward = BattleCanvas.isJustPressed(upForwardKeys) ? 1 : 0;
    this.hitDuck = BattleCanvas.isDown(duckKeys) ? 1 : 0;
    this.hitDash = BattleCanvas.isJustPressed(dashKeys) ? 1 : 0;
    this.hitCharge = BattleCanvas.isDown(maskCharge) ? 1 : 0;
    this.hitGuard = BattleCanvas.isDown(maskGuard) ? 1 : 0;
    // The short-circuit order sets the priority: forward, back, jump, up-forward, up-back, attack,
    // dash, duck, hit, charge, and only the first held key is recorded. When none is held and the
    // newest entry is not already 0, a 0 entry is pushed to mark the release.
    if (!recordInput(this.hitForward, maskForward) && !recordInput(this.hitBack, maskBack) && !recordInput(this.hitJump,
        maskJump) && !recordInput(this.hitUpForward, maskUpForward) && !recordInput(this.hitUpBack, maskUpBack) && !recordInput(this
        .hitAttack, maskAttack) && !recordInput(this.hitDash, maskDash) && !recordInput(this.hitDuck, maskDuck) &&
        !recordInput(this.hitHit, maskHit) && !recordInput(this.hitCharge, maskCharge) && this.inputKeys[0] != 0) {

      for (int i = 4; i > 0; i--) {
        this.inputKeys[i] = this.inputKeys[i - 1];
        this.inputTimes[i] = this.inputTimes[i - 1];
      }
      this.inputKeys[0] = 0;
      this.inputTimes[0] = BattleCanvas.frameTime;
    }
    // Reset on every call, so a double tap counts only while the pattern below still holds.
    this.turnState = 0;
    // Needs press, release and press of the same direction, with the first press less than 900
    // frameTime units ago. Example: forward at 1000, release at 1100 and forward at 1500 give a
    // gap of 600 at 1600, so turnState is 1. It stays 1 while forward is held, until frameTime
    // reaches 1900.
    if (this.inputKeys[0] == maskForward && this.inputKeys[1] == 0 && this.inputKeys[2] == maskForward && BattleCanvas.frameTime - this.inputTimes[2] < 900L) {
      this.turnState = 1;
    } else if (this.inputKeys[0] == maskBack && this.inputKeys[1] == 0 && this.inputKeys[2] == maskBack && BattleCanvas.frameTime - this.inputTimes[2] < 900L) {
      this.turnState = -1;
    } else if (this.inputKeys[0] == maskJump && this.inputKeys[1] == 0 && this.inputKeys[2] == maskJump && BattleCanvas.frameTime - this.inputTimes[2] < 1200L && this.lastDir == 0) {
      this.lastDir = 2;
    }
  }

  /**
   * Selects the start state for the current state code and runs the state
   * machine until it stops, unless it is still waiting.
   */
  public final void startState() {
    // Any wait of 0 or more skips the whole machine; waitTicks N skips N + 1 calls, counting down
    // to -1. Example: a wait of 8 skips nine calls, and the tenth runs.
    if (this.waitTicks > -1) {
      this.waitTicks--;
      return;
    }
    // State codes 0 to 7 pick an entry state. Any other code leaves nextState at the -1 left by
    // the previous run, so nothing runs.
    switch (this.stateCode) {
      case 0:
        this.nextState = 14;
        break;
      case 1:
        this.nextState = 81;
        break;
      case 2:
        this.nextState = 117;
        break;
      case 3:
        this.nextState = 146;
        break;
      case 4:
        this.nextState = 12;
        break;
      case 5:
        this.nextState = 10;
        break;
      case 6:
        this.nextState = 0;
        break;
      case 7:
        this.nextState = 9;
        break;
    }
    // Each pass follows one edge. The loop ends when a leaf state sets nextState to -1, after
    // which done and waitTicks tell tick how long the chosen input lasts.
    while (this.nextState > -1)
      runState();
  }

  /** Runs one transition of the state machine. */
  public final void runState() {
    // Position tests recur below. The form with this actor further left while both are at or left
    // of 110, or further right while both are at or right of 210, means this actor is nearer the
    // stage edge. The swapped form means the partner is, and anything else, such as a fighter
    // between 110 and 210, falls to the last branch. Example: x 90 and partner 105 put this actor
    // nearer the edge.
    switch (this.nextState) {
      case 0:
        // If the partner is nearer the edge this goes to 3; if this actor is nearer, to 2;
        // otherwise it does nothing.
        if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 3;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 2;
        } else {
          this.nextState = 1;
        }
        return;
      case 1:
        // State 1 is the do-nothing leaf: it sets no input, and done makes tick clear inputs at
        // once.
        this.nextState = -1;
        this.done = true;
        return;
      case 2:
        // Health bands are inclusive, so health 0 to 25 counts as low.
        if (this.health >= 0 && this.health <= 25) {
          this.nextState = 4;
        } else {
          this.nextState = 1;
        }
        return;
      case 3:
        if (this.partner.health >= 0 && this.partner.health <= 25) {
          this.nextState = 1;
        } else {
          this.nextState = 6;
        }
        return;
      case 4:
        // Reading each draw as a percentage, 60 in 100 choose nothing and the rest set stage
        // through state 5.
        if (BattleCanvas.randomRange(0, 100) < 60) {
          this.nextState = 1;
        } else {
          this.nextState = 5;
        }
        return;
      case 5:
        // tick sets stage back to 0 every frame.
        this.stage = 1;
        this.nextState = -1;
        this.done = true;
        return;
      case 6:
        if (BattleCanvas.randomRange(0, 100) < 90) {
          this.nextState = 1;
        } else {
          this.nextState = 5;
        }
        return;
      case 7:
        if (BattleCanvas.randomRange(0, 100) < 80) {
          this.nextState = 1;
        } else {
          this.nextState = 5;
        }
        return;
      case 8:
        if (BattleCanvas.randomRange(0, 100) < 60) {
          this.nextState = 1;
        } else {
          this.nextState = 5;
        }
        return;
      case 9:
        // States 9 to 13 are fixed chains for state codes 7, 5 and 4. State 9 leads to state 5,
        // and states 10 and 12 each lead to a hit press.
        this.nextState = 5;
        return;
      case 10:
        this.nextState = 11;
        return;
      case 11:
        this.hitHit = 1;
        this.nextState = -1;
        this.done = true;
        return;
      case 12:
        this.nextState = 13;
        return;
      case 13:
        this.hitHit = 1;
        this.nextState = -1;
        this.done = true;
        return;
      case 14:
        // Dispatches on the partner's trigger, which its script sets with opcode 8. Values are
        // tested in the order 0, 1, 2, 3, 5, 6, 7, and anything else goes to state 74.
        if (partnerHasTrigger(0)) {
          this.nextState = 15;
        } else if (partnerHasTrigger(1)) {
          this.nextState = 26;
        } else if (partnerHasTrigger(2)) {
          this.nextState = 32;
        } else if (partnerHasTrigger(3)) {
          this.nextState = 76;
        } else if (partnerHasTrigger(5)) {
          this.nextState = 20;
        } else if (partnerHasTrigger(6)) {
          this.nextState = 35;
        } else if (partnerHasTrigger(7)) {
          this.nextState = 39;
        } else {
          this.nextState = 74;
        }
        return;
      case 15:
        // Distance bands on BattleCanvas.fighterGap: above 80 is far, 31 to 80 is middle and 30 or
        // less is near. The three tests cover every value.
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 40;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 18;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 16;
        } else {
          break;
        }
        return;
      case 16:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 24;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 19;
        } else {
          this.nextState = 25;
        }
        return;
      case 17:
        // Leaf states set one input and stop. With done true, as here, tick clears the input after
        // one tick, although waitTicks still pauses the machine. With done false, the input stays
        // set until waitTicks counts down to 0.
        this.hitUpForward = 1;
        this.nextState = -1;
        this.waitTicks = 8;
        this.done = true;
        return;
      case 18:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 21;
        } else {
          this.nextState = 50;
        }
        return;
      case 19:
        // Sets turnState directly, the same value a double tap of back gives in updateHits.
        this.turnState = -1;
        this.nextState = -1;
        this.done = true;
        return;
      case 20:
        // Tests the partner's script flags in order: 32768 leads to a duck, 8192 or 16384 to
        // stepping back, and anything else to state 80.
        if (partnerHasFlag(32768)) {
          this.nextState = 22;
        } else if (partnerHasFlag(8192)) {
          this.nextState = 75;
        } else if (partnerHasFlag(16384)) {
          this.nextState = 75;
        } else {
          this.nextState = 80;
        }
        return;
      case 21:
        if (this.health >= 0 && this.health <= 25) {
          this.nextState = 48;
        } else {
          this.nextState = 23;
        }
        return;
      case 22:
        // done false keeps hitDuck set through the wait of 8, so the duck is held rather than
        // tapped.
        this.hitDuck = 1;
        this.nextState = -1;
        this.waitTicks = 8;
        this.done = false;
        return;
      case 23:
        this.hitForward = 1;
        this.nextState = -1;
        this.waitTicks = 5;
        this.done = false;
        return;
      case 24:
        // The upper health band, 51 to 100, chooses state 51; any other health goes to state 17.
        if (this.health >= 51 && this.health <= 100) {
          this.nextState = 51;
        } else {
          this.nextState = 17;
        }
        return;
      case 25:
        if (this.health >= 0 && this.health <= 25) {
          this.nextState = 53;
        } else {
          this.nextState = 54;
        }
        return;
      case 26:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 43;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 27;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 28;
        } else {
          break;
        }
        return;
      case 27:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 30;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 29;
        } else {
          this.nextState = 56;
        }
        return;
      case 28:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 31;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 19;
        } else {
          this.nextState = 58;
        }
        return;
      case 29:
        this.turnState = -1;
        this.nextState = -1;
        this.done = true;
        return;
      case 30:
        if (this.health >= 0 && this.health <= 25) {
          this.nextState = 55;
        } else {
          this.nextState = 23;
        }
        return;
      case 31:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 75;
        }
        return;
      case 32:
        if (BattleCanvas.fighterGap > 30) {
          this.nextState = 33;
        } else if (BattleCanvas.fighterGap > 80) {
          this.nextState = 44;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 34;
        } else {
          break;
        }
        return;
      case 33:
        if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 17;
        } else {
          this.nextState = 59;
        }
        return;
      case 34:
        if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 19;
        } else {
          this.nextState = 60;
        }
        return;
      case 35:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 45;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 36;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 37;
        } else {
          break;
        }
        return;
      case 36:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 17;
        } else {
          this.nextState = 23;
        }
        return;
      case 37:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 38;
        } else {
          this.nextState = 19;
        }
        return;
      case 38:
        if (this.health >= 0 && this.health <= 25) {
          this.nextState = 61;
        } else {
          this.nextState = 62;
        }
        return;
      case 39:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 46;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 63;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 64;
        } else {
          break;
        }
        return;
      case 40:
        if (BattleCanvas.randomRange(0, 100) < 50) {
          this.nextState = 41;
        } else {
          this.nextState = 17;
        }
        return;
      case 41:
        // Energy bands: 51 to 100 leads to 67, 25 to 50 to a forward walk, and anything else,
        // including 0 to 24, to 66.
        if (this.energy >= 51 && this.energy <= 100) {
          this.nextState = 67;
        } else if (this.energy >= 25 && this.energy <= 50) {
          this.nextState = 23;
        } else {
          this.nextState = 66;
        }
        return;
      case 42:
        // Charges for one tick only, since done is true.
        this.hitCharge = 1;
        this.nextState = -1;
        this.done = true;
        return;
      case 43:
        if (BattleCanvas.randomRange(0, 100) < 40) {
          this.nextState = 42;
        } else {
          this.nextState = 23;
        }
        return;
      case 44:
        if (BattleCanvas.randomRange(0, 100) < 60) {
          this.nextState = 42;
        } else {
          this.nextState = 19;
        }
        return;
      case 45:
        if (BattleCanvas.randomRange(0, 100) < 60) {
          this.nextState = 42;
        } else {
          this.nextState = 17;
        }
        return;
      case 46:
        if (BattleCanvas.randomRange(0, 100) < 50) {
          this.nextState = 42;
        } else {
          this.nextState = 23;
        }
        return;
      case 47:
        // Back is held for a wait of 5; state 75 gives the same input with a wait of 10.
        this.hitBack = 1;
        this.nextState = -1;
        this.waitTicks = 5;
        this.done = false;
        return;
      case 48:
        if (BattleCanvas.randomRange(0, 100) < 10) {
          this.nextState = 47;
        } else {
          this.nextState = 22;
        }
        return;
      case 49:
        this.hitHit = 1;
        this.nextState = -1;
        this.done = true;
        return;
      case 50:
        // The second draw is independent. 30 in 100 go to 49, then 30 in 100 of the remaining 70
        // (21 overall) go to 57, and the remaining 49 go to 47.
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 57;
        } else {
          this.nextState = 47;
        }
        return;
      case 51:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 52;
        }
        return;
      case 52:
        this.hitDash = 1;
        this.nextState = -1;
        this.done = true;
        return;
      case 53:
        if (BattleCanvas.randomRange(0, 100) < 20) {
          this.nextState = 47;
        } else {
          this.nextState = 22;
        }
        return;
      case 54:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 57;
        } else {
          this.nextState = 47;
        }
        return;
      case 55:
        if (BattleCanvas.randomRange(0, 100) < 20) {
          this.nextState = 22;
        } else {
          this.nextState = 47;
        }
        return;
      case 56:
        if (BattleCanvas.randomRange(0, 100) < 60) {
          this.nextState = 69;
        } else {
          this.nextState = 70;
        }
        return;
      case 57:
        this.hitAttack = 1;
        this.nextState = -1;
        this.done = true;
        return;
      case 58:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 57;
        } else if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 75;
        } else {
          this.nextState = 49;
        }
        return;
      case 59:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 19;
        } else {
          this.nextState = 23;
        }
        return;
      case 60:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 19;
        } else if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 23;
        }
        return;
      case 61:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 47;
        } else {
          this.nextState = 22;
        }
        return;
      case 62:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 52;
        }
        return;
      case 63:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 57;
        }
        return;
      case 64:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 57;
        } else {
          this.nextState = 49;
        }
        return;
      case 65:
        // A long charge: hitCharge stays set until the wait of 20 has passed.
        this.hitCharge = 1;
        this.nextState = -1;
        this.waitTicks = 20;
        this.done = false;
        return;
      case 66:
        if (BattleCanvas.randomRange(0, 100) < 20) {
          this.nextState = 23;
        } else {
          this.nextState = 42;
        }
        return;
      case 67:
        if (BattleCanvas.randomRange(0, 100) < 20) {
          this.nextState = 19;
        } else if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 68;
        } else {
          this.nextState = 65;
        }
        return;
      case 68:
        if (BattleCanvas.randomRange(0, 100) < 20) {
          this.nextState = 47;
        } else {
          this.nextState = 42;
        }
        return;
      case 69:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 57;
        }
        return;
      case 70:
        if (this.energy >= 51 && this.energy <= 100) {
          this.nextState = 71;
        } else {
          this.nextState = 72;
        }
        return;
      case 71:
        if (BattleCanvas.randomRange(0, 100) < 10) {
          this.nextState = 42;
        } else if (BattleCanvas.randomRange(0, 100) < 10) {
          this.nextState = 47;
        } else {
          this.nextState = 65;
        }
        return;
      case 72:
        if (BattleCanvas.randomRange(0, 100) < 70) {
          this.nextState = 73;
        } else {
          this.nextState = 29;
        }
        return;
      case 73:
        this.hitCharge = 1;
        this.nextState = -1;
        this.waitTicks = 5;
        this.done = false;
        return;
      case 74:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 23;
        } else if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 22;
        } else {
          this.nextState = 49;
        }
        return;
      case 75:
        this.hitBack = 1;
        this.nextState = -1;
        this.waitTicks = 10;
        this.done = false;
        return;
      case 76:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 42;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 77;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 78;
        } else {
          break;
        }
        return;
      case 77:
        this.nextState = 79;
        return;
      case 78:
        if (BattleCanvas.randomRange(0, 100) < 40) {
          this.nextState = 22;
        } else {
          this.nextState = 49;
        }
        return;
      case 79:
        // Tests this actor's own flags, set by its script with opcode 9, not the partner's.
        if (hasFlag(32768)) {
          this.nextState = 52;
        } else {
          this.nextState = 49;
        }
        return;
      case 80:
        if (BattleCanvas.randomRange(0, 100) < 50) {
          this.nextState = 49;
        } else {
          this.nextState = 75;
        }
        return;
      case 81:
        // Entry state for state code 1. Unlike state 14, it has no branch for trigger 3 and falls
        // back to doing nothing.
        if (partnerHasTrigger(0)) {
          this.nextState = 82;
        } else if (partnerHasTrigger(1)) {
          this.nextState = 85;
        } else if (partnerHasTrigger(2)) {
          this.nextState = 87;
        } else if (partnerHasTrigger(5)) {
          this.nextState = 84;
        } else if (partnerHasTrigger(6)) {
          this.nextState = 89;
        } else if (partnerHasTrigger(7)) {
          this.nextState = 91;
        } else {
          this.nextState = 1;
        }
        return;
      case 82:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 96;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 98;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 83;
        } else {
          break;
        }
        return;
      case 83:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 113;
        } else {
          this.nextState = 99;
        }
        return;
      case 84:
        if (BattleCanvas.fighterGap > 30) {
          this.nextState = 94;
        } else if (BattleCanvas.fighterGap > 80) {
          this.nextState = 17;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 93;
        } else {
          break;
        }
        return;
      case 85:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 97;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 86;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 112;
        } else {
          break;
        }
        return;
      case 86:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 49;
        } else {
          this.nextState = 100;
        }
        return;
      case 87:
        if (BattleCanvas.fighterGap > 30) {
          this.nextState = 92;
        } else if (BattleCanvas.fighterGap > 80) {
          this.nextState = 17;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 88;
        } else {
          break;
        }
        return;
      case 88:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 110;
        } else {
          this.nextState = 102;
        }
        return;
      case 89:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 17;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 90;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 106;
        } else {
          break;
        }
        return;
      case 90:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 107;
        } else {
          this.nextState = 105;
        }
        return;
      case 91:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 114;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 115;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 116;
        } else {
          break;
        }
        return;
      case 92:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 111;
        } else {
          this.nextState = 101;
        }
        return;
      case 93:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 108;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 108;
        } else {
          this.nextState = 104;
        }
        return;
      case 94:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 109;
        } else {
          this.nextState = 103;
        }
        return;
      case 95:
        // The only leaf that sets hitJump, which condition 30 tests together with active.
        this.hitJump = 1;
        this.nextState = -1;
        this.waitTicks = 8;
        this.done = true;
        return;
      case 96:
        if (BattleCanvas.randomRange(0, 100) < 40) {
          this.nextState = 95;
        } else {
          this.nextState = 17;
        }
        return;
      case 97:
        if (BattleCanvas.randomRange(0, 100) < 40) {
          this.nextState = 95;
        } else {
          this.nextState = 17;
        }
        return;
      case 98:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 57;
        }
        return;
      case 99:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 57;
        }
        return;
      case 100:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 57;
        }
        return;
      case 101:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 57;
        }
        return;
      case 102:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 57;
        }
        return;
      case 103:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 57;
        }
        return;
      case 104:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 57;
        }
        return;
      case 105:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 49;
        } else {
          this.nextState = 57;
        }
        return;
      case 106:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 57;
        } else {
          this.nextState = 49;
        }
        return;
      case 107:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 57;
        } else {
          this.nextState = 49;
        }
        return;
      case 108:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 57;
        } else {
          this.nextState = 49;
        }
        return;
      case 109:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 57;
        } else {
          this.nextState = 49;
        }
        return;
      case 110:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 57;
        } else {
          this.nextState = 49;
        }
        return;
      case 111:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 57;
        } else {
          this.nextState = 49;
        }
        return;
      case 112:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 57;
        } else {
          this.nextState = 49;
        }
        return;
      case 113:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 57;
        } else {
          this.nextState = 49;
        }
        return;
      case 114:
        if (BattleCanvas.randomRange(0, 100) < 40) {
          this.nextState = 19;
        } else {
          this.nextState = 17;
        }
        return;
      case 115:
        if (BattleCanvas.randomRange(0, 100) < 40) {
          this.nextState = 52;
        } else {
          this.nextState = 57;
        }
        return;
      case 116:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 19;
        } else {
          this.nextState = 49;
        }
        return;
      case 117:
        // Entry state for state code 2. It uses the same trigger order as state 14, with state 1
        // as the fallback.
        if (partnerHasTrigger(0)) {
          this.nextState = 118;
        } else if (partnerHasTrigger(1)) {
          this.nextState = 121;
        } else if (partnerHasTrigger(2)) {
          this.nextState = 122;
        } else if (partnerHasTrigger(3)) {
          this.nextState = 142;
        } else if (partnerHasTrigger(5)) {
          this.nextState = 120;
        } else if (partnerHasTrigger(6)) {
          this.nextState = 124;
        } else if (partnerHasTrigger(7)) {
          this.nextState = 127;
        } else {
          this.nextState = 1;
        }
        return;
      case 118:
        if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 140;
        } else {
          this.nextState = 47;
        }
        return;
      case 119:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 47;
        } else {
          this.nextState = 23;
        }
        return;
      case 120:
        // Only two bands here: far goes to 130, and anything within 80 goes to 141.
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 130;
        } else {
          this.nextState = 141;
        }
        return;
      case 121:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 1;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 49;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 47;
        } else {
          break;
        }
        return;
      case 122:
        if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 123;
        } else {
          this.nextState = 23;
        }
        return;
      case 123:
        if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 129;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 129;
        } else {
          this.nextState = 47;
        }
        return;
      case 124:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 1;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 125;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 126;
        } else {
          break;
        }
        return;
      case 125:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 132;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 131;
        } else {
          this.nextState = 57;
        }
        return;
      case 126:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 133;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 128;
        } else {
          this.nextState = 49;
        }
        return;
      case 127:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 23;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 57;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 49;
        } else {
          break;
        }
        return;
      case 128:
        this.hitUpBack = 1;
        this.nextState = -1;
        this.waitTicks = 8;
        this.done = true;
        return;
      case 129:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 19;
        } else {
          this.nextState = 49;
        }
        return;
      case 130:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 1;
        } else {
          this.nextState = 57;
        }
        return;
      case 131:
        if (BattleCanvas.randomRange(0, 100) < 20) {
          this.nextState = 17;
        } else {
          this.nextState = 52;
        }
        return;
      case 132:
        if (BattleCanvas.randomRange(0, 100) < 20) {
          this.nextState = 47;
        } else {
          this.nextState = 57;
        }
        return;
      case 133:
        if (BattleCanvas.randomRange(0, 100) < 20) {
          this.nextState = 22;
        } else {
          this.nextState = 52;
        }
        return;
      case 134:
        // States 134 to 136 only forward. 135 leads through 134 to the up-back press in 128, and
        // 136 goes straight to a hit.
        this.nextState = 128;
        return;
      case 135:
        this.nextState = 134;
        return;
      case 136:
        this.nextState = 49;
        return;
      case 137:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 139;
        } else {
          this.nextState = 138;
        }
        return;
      case 138:
        if (BattleCanvas.randomRange(0, 100) < 30) {
          this.nextState = 57;
        } else {
          this.nextState = 49;
        }
        return;
      case 139:
        if (BattleCanvas.randomRange(0, 100) < 40) {
          this.nextState = 57;
        } else {
          this.nextState = 128;
        }
        return;
      case 140:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 119;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 135;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 47;
        } else {
          break;
        }
        return;
      case 141:
        if (hasFlag(8192)) {
          this.nextState = 49;
        } else {
          this.nextState = 47;
        }
        return;
      case 142:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 42;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 143;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 144;
        } else {
          break;
        }
        return;
      case 143:
        this.nextState = 145;
        return;
      case 144:
        this.nextState = 145;
        return;
      case 145:
        if (hasFlag(32768)) {
          this.nextState = 52;
        } else if (hasFlag(32768)) {
          this.nextState = 52;
        } else {
          this.nextState = 75;
        }
        return;
      case 146:
        // Entry state for state code 3. It checks trigger 3 before 2, sends trigger 7 straight to
        // a forward walk and falls back to stepping back.
        if (partnerHasTrigger(0)) {
          this.nextState = 147;
        } else if (partnerHasTrigger(1)) {
          this.nextState = 154;
        } else if (partnerHasTrigger(3)) {
          this.nextState = 167;
        } else if (partnerHasTrigger(2)) {
          this.nextState = 156;
        } else if (partnerHasTrigger(5)) {
          this.nextState = 150;
        } else if (partnerHasTrigger(6)) {
          this.nextState = 158;
        } else if (partnerHasTrigger(7)) {
          this.nextState = 23;
        } else {
          this.nextState = 47;
        }
        return;
      case 147:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 17;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 149;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 148;
        } else {
          break;
        }
        return;
      case 148:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 152;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 19;
        } else {
          this.nextState = 153;
        }
        return;
      case 149:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 151;
        } else {
          this.nextState = 164;
        }
        return;
      case 150:
        if (partnerHasFlag(32768)) {
          this.nextState = 22;
        } else if (partnerHasFlag(8192)) {
          this.nextState = 75;
        } else if (partnerHasFlag(16384)) {
          this.nextState = 75;
        } else {
          this.nextState = 49;
        }
        return;
      case 151:
        if (this.health >= 0 && this.health <= 25) {
          this.nextState = 22;
        } else {
          this.nextState = 163;
        }
        return;
      case 152:
        // With health 51 to 100 the dash wins at once. Otherwise each pass re-enters 152 until a
        // draw below 20 picks state 17, and the loop in startState keeps drawing.
        if (this.health >= 51 && this.health <= 100) {
          this.nextState = 52;
        } else if (BattleCanvas.randomRange(0, 100) < 20) {
          this.nextState = 17;
        } else {
          this.nextState = 152;
        }
        return;
      case 153:
        if (this.health >= 0 && this.health <= 25) {
          this.nextState = 22;
        } else {
          this.nextState = 49;
        }
        return;
      case 154:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 23;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 155;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 47;
        } else {
          break;
        }
        return;
      case 155:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 165;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 29;
        } else {
          this.nextState = 165;
        }
        return;
      case 156:
        if (BattleCanvas.fighterGap > 30) {
          this.nextState = 166;
        } else if (BattleCanvas.fighterGap > 80) {
          this.nextState = 23;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 157;
        } else {
          break;
        }
        return;
      case 157:
        if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 19;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 52;
        } else {
          this.nextState = 47;
        }
        return;
      case 158:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 161;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 159;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 160;
        } else {
          break;
        }
        return;
      case 159:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 17;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 57;
        } else {
          this.nextState = 47;
        }
        return;
      case 160:
        if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 22;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x > this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x < this.partner.x)) {
          this.nextState = 49;
        } else {
          this.nextState = 128;
        }
        return;
      case 161:
        if (BattleCanvas.randomRange(0, 100) < 70) {
          this.nextState = 1;
        } else {
          this.nextState = 162;
        }
        return;
      case 162:
        // The only leaf that sets hitGuard.
        this.hitGuard = 1;
        this.nextState = -1;
        this.done = true;
        return;
      case 163:
        if (BattleCanvas.randomRange(0, 100) < 10) {
          this.nextState = 49;
        } else {
          this.nextState = 23;
        }
        return;
      case 164:
        if (BattleCanvas.randomRange(0, 100) < 20) {
          this.nextState = 52;
        } else {
          this.nextState = 57;
        }
        return;
      case 165:
        if (BattleCanvas.randomRange(0, 100) < 20) {
          // Every branch ends in 49 or 47: about 36 in 100 go to 49 and the rest to 47.
          this.nextState = 49;
        } else if (BattleCanvas.randomRange(0, 100) < 20) {
          this.nextState = 49;
        } else if (this.x <= 110 && this.partner.x <= 110 && this.x < this.partner.x || (this
            .x >= 210 && this.partner.x >= 210 && this.x > this.partner.x)) {
          this.nextState = 47;
        } else {
          this.nextState = 47;
        }
        return;
      case 166:
        if (BattleCanvas.randomRange(0, 100) < 10) {
          this.nextState = 49;
        } else {
          this.nextState = 23;
        }
        return;
      case 167:
        if (BattleCanvas.fighterGap > 80) {
          this.nextState = 42;
        } else if (BattleCanvas.fighterGap > 30) {
          this.nextState = 168;
        } else if (BattleCanvas.fighterGap <= 30) {
          this.nextState = 169;
        } else {
          break;
        }
        return;
      case 168:
        this.nextState = 170;
        return;
      case 169:
        this.nextState = 52;
        return;
      case 170:
        if (hasFlag(32768)) {
          this.nextState = 52;
        } else {
          this.nextState = 49;
        }
        return;
    }
  }

  /**
   * Advances the actor by one frame: runs the action script, applies a
   * pending hit, runs the physics and clears the chosen input.
   */
  final void tick() {
    // The entry part runs once per action, while actionStep is still 0 and its length is nonzero.
    // Setting actionStep to 1 stops it from running again, and ready lets condition 14 pass on the
    // following per-tick run.
    if (this.actionStep == 0 && this.actionTable[this.action][1] != 0) {
      runScript();
      this.actionStep = 1;
      this.ready = true;
    }
    // A queued hit lands only while flag 1 is set by the current action's script and the partner's
    // frame differs from the one that last hit, so one attacking frame hits once. Single-player
    // mode drops the frame check. If flag 1 is clear, pendingHit stays and is tried again next
    // tick.
    if (this.pendingHit > 0 && (this.lastHitFrame != this.partner.frame || BattleCanvas.singlePlayer) && hasFlag(1)) {
      // During actionIds[13] the frame is forgotten, so the same attacking frame can hit again.
      if (this.action != this.actionIds[13]) {
        this.lastHitFrame = this.partner.frame;
      } else {
        this.lastHitFrame = 0;
      }
      // During the actions at actionIds 7, 8 and 9 the hit deals no damage and causes no reaction,
      // but it is still consumed below.
      if (this.action != this.actionIds[7] && this.action != this.actionIds[9] && this.action != this.actionIds[8])
        applyHit();
      // The attack parameters are copied even when applyHit was skipped.
      this.lastParams[0] = this.partner.attackParams[0];
      this.lastParams[1] = this.partner.attackParams[1];
      this.pendingHit = 0;
    }
    // applyHit can call startAction, which resets actionStep to 0. This second check runs the
    // reaction action's entry part in the same tick.
    if (this.actionStep == 0 && this.actionTable[this.action][1] != 0) {
      runScript();
      this.actionStep = 1;
      this.ready = true;
    }
    // Kind 4 gets a forward speed of 7 on every tick of the action at actionIds[18] once its entry
    // part has run.
    if (this.kind == 4 && this.action == this.actionIds[18] && this.actionStep == 1)
      setVelocity(7, 0);
    // The per-tick part runs every tick. ready goes false after it, so condition 14 passes only on
    // the first run after the entry part.
    if (this.actionTable[this.action][2] != 0) {
      runScript();
      this.ready = false;
    }
    // While any actor holds the freeze set by opcode 30, no actor moves, including the one that
    // set it, until opcode 31 clears it.
    if (BattleCanvas.freezingActor == null)
      updatePhysics();
    // delay counts down to -1 and stops there. Example: a delay of 2 becomes 1, 0 and then -1 over
    // three ticks.
    if (this.delay >= 0)
      this.delay--;
    // stage is reset every tick, after the scripts have tested it.
    this.stage = 0;
    // This reduces to done, or a wait that has just reached 0. Tapped inputs go after one tick,
    // and held ones go when their wait ends.
    if (this.active && (this.done || (!this.done && this.waitTicks == 0))) {
      this.hitForward = 0;
      this.hitBack = 0;
      this.hitJump = 0;
      this.hitUpForward = 0;
      this.hitUpBack = 0;
      this.hitAttack = 0;
      this.hitDash = 0;
      this.hitDuck = 0;
      this.turnState = 0;
      this.hitCharge = 0;
      this.hitGuard = 0;
      this.hitHit = 0;
    }
    // Charging marks a drained bar with -1 so that energy tests in this tick see it as empty. It
    // becomes 0 here, at the end of the tick.
    if (this.energy == -1)
      this.energy = 0;
  }

  /**
   * Ends the current action, running its closing script, and starts the
   * given one.
   *
   * @param action an ordinal value of an action to be performed
   */
  final void startAction(final int action) {
    if (this.action == this.actionIds[17] && this.holding)
      this.holding = false;
    // Leaving actionIds[10] or [11] for anything other than [11] resets the partner's rank, which
    // condition 59 tests.
    if ((this.action == this.actionIds[10] || this.action == this.actionIds[11]) && action != this.actionIds[11])
      this.partner.rank = 0;
    // With flag 128 set, a nonzero inputBits is pushed into the 16-entry ring; applyHit sets it to
    // 1 on the attacker. Flag 256 adds bit 0x4. Example: historyPos 15 writes slot 15 and wraps to
    // 0, while historyCount stops at 16.
    if (hasFlag(128) && this.inputBits != 0) {
      if (hasFlag(256)) {
        this.inputBits |= 0x4;
      }
      this.history[this.historyPos] = this.inputBits;
      this.historyPos = (this.historyPos == 15) ? 0 : (this.historyPos + 1);
      this.historyCount = (this.historyCount == 16) ? 16 : (this.historyCount + 1);
    }
    // The closing part runs with actionStep 2 while action still names the old action. The check
    // for -1 allows starting from no action.
    if (this.action != -1 && this.actionTable[this.action][3] != 0) {
      this.actionStep = 2;
      runScript();
    }
    // dropAction is static and shared by all actors. Leaving the action that armed the drop keeps
    // dropPending and hasEffect for the next action; leaving any other action clears them.
    if (dropAction != this.action) {
      this.dropPending = false;
      this.hasEffect = false;
    }
    this.action = action;
    // Script flags, attack parameters and last-hit parameters all start clear for the new action.
    clearFlags();
    this.attackParams[0] = 0;
    this.attackParams[1] = 0;
    this.lastParams[0] = 0;
    this.lastParams[1] = 0;
    // For a state-machine actor whose input was a tap (done true), the inputs are cleared;
    // hitGuard is not among them.
    if (this.active && this.done) {
      this.hitUpBack = 0;
      this.hitHit = 0;
      this.hitForward = 0;
      this.hitBack = 0;
      this.hitJump = 0;
      this.hitUpForward = 0;
      this.hitAttack = 0;
      this.hitDash = 0;
      this.hitDuck = 0;
      this.hitCharge = 0;
      this.turnState = 0;
    }
    this.hold = 0;
    this.phase = 0;
    this.inputBits = 0;
    // actionStep 0 makes the next tick run the new action's entry part.
    this.actionStep = 0;
  }

  /**
   * Sets the screen flash color and its timer, unless the flash is
   * cancelled.
   *
   * @param color   the color, or -1
   * @param duration the timer value; values below 1 give -1
   */
  final void setFlash(final int color, final int duration) {
    // A duration of 0 or less stores -1.
    if (duration > 0) {
      BattleCanvas.flashTimer = duration;
    } else {
      BattleCanvas.flashTimer = -1;
    }
    BattleCanvas.flashColor = color;
    // cancelFlash, which takeHit sets when a full charge is lost, swallows exactly one flash and
    // is then reset.
    if (this.cancelFlash) {
      BattleCanvas.flashTimer = -1;
      BattleCanvas.flashColor = -1;
      this.cancelFlash = false;
    }
  }

  /**
   * Expands a 16-bit ARGB4444 color to a 32-bit ARGB8888 color.
   *
   * @param rgb an ARGB4444 value
   * @return the ARGB8888 value
   */
  public final int expandColor(final int rgb) {
    // Multiplying a nibble by 0x11 repeats it in both halves of a byte. Example: 0xF80C gives
    // 0xFF8800CC. Masking first means a sign-extended short argument, as opcode 29 passes, gives
    // the same result.
    return ((rgb & 0xF000) >>> 12) * 0x11000000 | ((rgb & 0xF00) >>> 8) * 0x110000 | ((rgb & 0xF0) >>> 4) * 0x1100 |
        (rgb & 0xF) * 0x11;
  }

  /** Interprets the part of the current action's script chosen by the action step. */
  final void runScript() {
    int codeEnd;
    boolean running;
    int opCode;
    running = true;
    // Each action's three parts sit back to back from actionTable[action][0], with their lengths
    // in entries 1, 2 and 3. Example: start 100 and lengths 4, 10 and 6 put the entry part at 100
    // to 103, the per-tick part at 104 to 113 and the closing part at 114 to 119.
    this.pc = this.actionTable[this.action][0];
    codeEnd = 0;
    switch (this.actionStep) {
      case 0:
        codeEnd = this.pc + this.actionTable[this.action][1];
        break;
      case 1:
        this.pc += this.actionTable[this.action][1];
        codeEnd = this.pc + this.actionTable[this.action][2];
        break;
      case 2:
        this.pc += this.actionTable[this.action][1];
        this.pc += this.actionTable[this.action][2];
        codeEnd = this.pc + this.actionTable[this.action][3];
        break;
    }
    // Stops at the end of the chosen part or at opcode 1.
    while (this.pc < codeEnd && running) {
      // Each byte is an opcode followed by its 16-bit arguments. An opcode with no case consumes
      // only its own byte, so the arguments in the code must match what each case reads.
      opCode = this.code[this.pc++];
      switch (opCode) {
        // Sets finished, which condition 0 tests, as if the animation had ended.
        case 11:
          this.finished = true;
          break;
        case 1:
          running = false;
          break;
        case 0:
          // conditional jump: skip the block when the conditions fail
          if (checkConditions() == 0) {
            // checkConditions has already moved pc past the 12 condition bytes, and the 16-bit
            // offset that follows counts from the end of the offset itself. Example: offset 20
            // read at 62 jumps to 84 on failure and continues at 64 on success.
            this.pc += readShort(this.code, this.pc) + 2;
          } else {
            this.pc += 2;
          }
          break;
        case 50:
          readArgs(1);
          this.rank = this.args[0];
          break;
        case 8:
          readArgs(1);
          // The partner's state machine dispatches on this value.
          setTrigger(this.args[0]);
          break;
        case 48:
          readArgs(1);
          this.combo = this.args[0];
          break;
        case 49:
          readArgs(1);
          this.phase = this.args[0];
          break;
        case 54:
          readArgs(1);
          this.counter = this.args[0];
          break;
        case 55:
          this.counter++;
          break;
        case 46:
          this.partner.hitCount = 0;
          break;
        case 53:
          readArgs(1);
          break;
        case 52:
          readArgs(1);
          // Sets charge directly, bypassing the energy transfer of opcode 35.
          this.charge = this.args[0];
          break;
        case 51:
          readArgs(1);
          break;
        case 2:
          readArgs(2);
          // Remaps an action slot; the index must be 0 to 20 to fit actionIds.
          this.actionIds[this.args[0]] = this.args[1];
          break;
        case 3:
          readArgs(1);
          // When the old action has a closing part, running it leaves pc at or past the end of the
          // entry and per-tick parts, so the rest of this part is not run. Without one, execution
          // goes on after this instruction with action already changed.
          startAction(this.args[0]);
          break;
        case 7:
          readArgs(1);
          // Selects the state machine's entry state for its next run.
          setState(this.args[0]);
          break;
        case 4:
          readArgs(2);
          setVelocity(this.args[0], this.args[1]);
          break;
        case 6:
          readArgs(1);
          playAnimation(this.args[0]);
          break;
        case 10:
          readArgs(1);
          this.delay = this.args[0];
          break;
        case 12:
          // Opcodes 12, 13, 16 and 17 make the partner start the actions stored at its actionIds
          // 12, 14, 16 and 5.
          this.partner.startAction(this.partner.actionIds[12]);
          break;
        case 13:
          this.partner.startAction(this.partner.actionIds[14]);
          break;
        case 39:
          readArgs(1);
          separate(this.args[0]);
          break;
        case 31:
          BattleCanvas.freezingActor = null;
          break;
        case 30:
          // Freezes physics for every actor; see tick.
          BattleCanvas.freezingActor = this;
          break;
        case 15:
          readArgs(2);
          // Both values are truncated to bytes.
          this.attackParams[0] = (byte) this.args[0];
          this.attackParams[1] = (byte) this.args[1];
          break;
        case 42:
          readArgs(2);
          // Queues a hit on this actor itself, with the given code and side.
          takeHit(this.args[0], this.args[1]);
          break;
        case 16:
          this.partner.startAction(this.partner.actionIds[16]);
          break;
        case 17:
          this.partner.startAction(this.partner.actionIds[5]);
          break;
        case 34:
          // Drains 10 from the partner's energy, floored at 0. drawMask bits 4 and 8 are the ones
          // set for team 0 and the other team whenever energy changes.
          this.partner.energy -= 10;
          if (this.partner.energy < 0)
            this.partner.energy = 0;
          BattleCanvas.drawMask |= (this.partner.team == 0) ? 4 : 8;
          break;
        case 35:
          // Charging moves energy into charge. The first call (charge -1) takes chargeThreshold
          // and later calls take chargeStep; a bar too small gives what is left and is marked -1.
          // Example: energy 40 gives charge 25, 31, 37 and then 40 with energy -1, which tick
          // turns into 0, so further calls add nothing.
          if (this.charge == -1) {
            this.charge = 0;
            if (this.energy >= chargeThreshold) {
              this.charge += chargeThreshold;
              this.energy -= chargeThreshold;
            } else {
              this.charge += this.energy;
              this.energy = -1;
            }
          } else if (this.energy >= chargeStep) {
            this.charge += chargeStep;
            this.energy -= chargeStep;
          } else if (this.energy > 0) {
            this.charge += this.energy;
            this.energy = -1;
          }
          BattleCanvas.drawMask |= (this.team == 0) ? 4 : 8;
          break;
        case 36:
          this.combo++;
          break;
        case 14:
          readArgs(1);
          // Any nonzero argument freezes the actor, and updatePhysics then does nothing for it.
          if (this.args[0] == 0) {
            this.frozen = false;
            break;
          }
          this.frozen = true;
          break;
        case 5:
          readArgs(1);
          break;
        case 9:
          readArgs(1);
          // Flags accumulate until startAction clears them.
          addFlags(this.args[0]);
          break;
        case 29:
          readArgs(2);
          // -1 requests a flash with color -1; other values are ARGB4444 and are expanded.
          if (this.args[0] == -1) {
            setFlash(-1, this.args[1]);
            break;
          }
          setFlash(expandColor(this.args[0]), this.args[1]);
          break;
        case 18:
          readArgs(3);
          break;
        case 19:
          readArgs(3);
          BattleCanvas.throwPartner(this, this.args[0], this.args[1], this.args[2]);
          break;
        case 21:
          readArgs(1);
          BattleCanvas.spawnCenterEffect(this, this.args[0]);
          break;
        case 27:
          readArgs(1);
          BattleCanvas.startShake(this.args[0]);
          break;
        case 26:
          BattleCanvas.clearProjectile(this);
          break;
        case 20:
          readArgs(3);
          BattleCanvas.liftPartner(this, this.args[0], this.args[1], this.args[2]);
          break;
        case 25:
          readArgs(3);
          // The low two bits of BattleCanvas.frameTick, a value from 0 to 3, are passed as the
          // first value.
          BattleCanvas.spawnFromSky(this, BattleCanvas.frameTick & 0x3, this.args[0], this.args[1], this.args[2]);
          break;
        case 23:
          readArgs(4);
          // Starts from this actor's current position.
          BattleCanvas.throwReturning(this, this.x, this.posY, this.args[0], this.args[1], this.args[2], this.args[3]);
          break;
        case 22:
        case 28:
          // These opcodes only consume their arguments, keeping pc aligned with the next opcode.
          readArgs(4);
          break;
        case 24:
          readArgs(5);
          break;
        case 37:
        case 43:
        case 44:
        case 47:
          readArgs(1);
          break;
      }
    }
  }

  /**
   * Puts both actors on the ground the given distance apart, facing each
   * other and kept inside the view.
   *
   * @param distance the distance between the actors
   */
  final void separate(int distance) {
    // Equal positions count as this actor being on the right, facing left.
    if (this.x < this.partner.x) {
      this.facingRight = true;
      this.partner.facingRight = false;
    } else {
      this.facingRight = false;
      this.partner.facingRight = true;
    }
    this.posY = this.partner.posY = 225;
    // Integer midpoint. With an odd distance the actors still end exactly distance apart, since
    // one side takes distance / 2 and the other side the rest. Example: x 100, partner 140 and
    // distance 61 give midpoint 120, x 90 and partner 151.
    this.x = (this.x + this.partner.x) / 2;
    if (this.facingRight) {
      this.x -= distance / 2;
      this.partner.x = this.x + distance;
      // Clamps against viewX + 20 and viewX + 156, moving both actors together so the distance is
      // kept.
      if (this.x < BattleCanvas.viewX + 15 + 5) {
        this.x = BattleCanvas.viewX + 15 + 5;
        this.partner.x = this.x + distance;
      } else if (this.partner.x > BattleCanvas.viewX + 176 - 15 - 5) {
        this.partner.x = BattleCanvas.viewX + 176 - 15 - 5;
        this.x = this.partner.x - distance;
      }
    } else {
      this.x += distance / 2;
      this.partner.x = this.x - distance;
      if (this.partner.x < BattleCanvas.viewX + 15 + 5) {
        this.partner.x = BattleCanvas.viewX + 15 + 5;
        this.x = this.partner.x + distance;
      } else if (this.x > BattleCanvas.viewX + 176 - 15 - 5) {
        this.x = BattleCanvas.viewX + 176 - 15 - 5;
        this.partner.x = this.x - distance;
      }
    }
  }

  /**
   * Moves the actor, handles collisions with the opponent, gravity and the
   * view bounds, and turns the actor towards the opponent if allowed.
   */
  final void updatePhysics() {
    // A frozen actor skips movement, gravity and all clamping.
    if (this.frozen)
      return;
    if (this.speedX != 0) {
      // Collision handling applies only when the fighters are within 46 of each other.
      if (BattleCanvas.fighterGap <= 46) {
        // This actor is falling onto a grounded, still partner within 41 vertically. A negative
        // speedY moves down, since y grows towards the ground at 225.
        if (this.posY < 220 && this.speedY < 0 && this.partner.posY >= 220 && this.partner.speedY == 0 &&
            absolute(this.partner.posY - this.posY) <= 35 + 6) {
          // Away from the view edges, the partner is shoved aside once per jump with speed 20 and
          // stunned. This actor loses its speed only if it was moving towards the partner.
          if (this.partner.x > BattleCanvas.viewX + 30 && this.partner.x < BattleCanvas.viewX + 176 - 30) {
            if (!this.bumped) {
              this.bumped = true;
              if (this.speedX > 0) {
                if (this.x < this.partner.x)
                  this.speedX = 0;
                this.partner.speedX = (this.x >= this.partner.x ? -20 : 20);
                this.partner.stunned = true;
              } else if (this.speedX < 0) {
                if (this.x > this.partner.x) {
                  this.speedX = 0;
                }
                this.partner.speedX = (this.x <= this.partner.x) ? 20 : -20;
                this.partner.stunned = true;
              }
            }
          } else if (BattleCanvas.fighterGap < 15 + 8) {
            // Near an edge, this actor is pushed back instead: by 16 when closer than 23,
            // otherwise by 8.
            this.speedX = this.facingRight ? -16 : 16;
          } else {
            this.speedX = this.facingRight ? -8 : 8;
          }
          this.x += this.speedX;
        } else if (this.posY < 220 && this.speedY != 0 && this.partner.posY < 220 && this.partner.speedY != 0 &&
            absolute(this.partner.posY - this.posY) <= 35 + 6) {
          // Two airborne fighters meeting at similar heights both stop dead in both directions.
          this.speedX = this.speedY = 0;
          this.partner.speedX = this.partner.speedY = 0;
        } else if (this.speedY == 0 && this.partner.speedY == 0 && this.posY >= 220 && this.partner.posY >= 220 &&
            !this.bumped && !this.partner.bumped &&
            ((this.speedX > 0 && this.partner.x > this.x) || (this.speedX < 0 && this.partner.x < this.x))) {
          // Walking into a standing partner: if this actor has flag 2 and the partner flag 4, the
          // speed drops by one unit and is given to both through setVelocity, which treats it as
          // facing-relative. When they face opposite ways both end with the same world speed, so
          // the partner is pushed along. Otherwise both stop, and x does not change this tick.
          if (hasFlag(2) && partnerHasFlag(4)) {
            this.speedX = (this.speedX > 0) ? (this.speedX - 1) : (this.speedX + 1);
            setVelocity(this.speedX, 0);
            this.partner.setVelocity(-this.speedX, 0);
          } else {
            this.partner.speedX = this.speedX = 0;
          }
        } else {
          this.x += this.speedX;
        }
      } else {
        this.x += this.speedX;
      }
    }
    if (this.posY < 225) {
      // posY grows downwards, so a positive speedY lifts the actor, and gravity takes 3 each tick.
      // Example: upward speed 15 from setVelocity starts at 224, then goes 209, 197, 188, 182,
      // 179, 179, 182 and so on.
      this.posY -= this.speedY;
      this.speedY -= 3;
      // historyIndex is scratch here: the overlap, 46 minus the fighterGap that BattleCanvas
      // currently holds.
      this.historyIndex = 46 - BattleCanvas.fighterGap;
      // on landing too close to the opponent, push both apart
      if (this.posY >= 225 && this.historyIndex > 0) {
        // Each side moves by half the overlap. If one side passes the world bounds of 0 or 320,
        // the excess moves to the other side. Example: a gap of 30 gives an overlap of 16, and
        // each actor moves 8.
        if (this.x < this.partner.x) {
          this.x -= this.historyIndex / 2;
          this.partner.x += this.historyIndex / 2;
          if (this.x < 0) {
            this.partner.x -= this.x;
            this.x = 0;
          }
          if (this.partner.x > 320) {
            this.x -= this.partner.x - 320;
            this.partner.x = 320;
          }
        } else {
          this.x += this.historyIndex / 2;
          this.partner.x -= this.historyIndex / 2;
          if (this.x > 320) {
            this.partner.x -= this.x - 320;
            this.x = 320;
          }
          if (this.partner.x < 0) {
            this.x -= this.partner.x;
            this.partner.x = 0;
          }
        }
      }
    }
    // Landing below the ground snaps to 225 and allows another bump on the next jump.
    if (this.posY > 225) {
      this.posY = 225;
      this.speedY = 0;
      this.bumped = false;
    }
    // On the ground, horizontal speed halves each tick; at 1 or less it stops and stunned ends, so
    // setVelocity works again. Example: 20, 10, 5, 2, 1, 0. For negative speeds the arithmetic
    // shift turns -5 into -3.
    if (this.posY == 225)
      if (absolute(this.speedX) > 1) {
        this.speedX = this.speedX >> 1;
      } else {
        this.speedX = 0;
        this.stunned = false;
      }
    // Keeps x between viewX + 15 and viewX + 161.
    if (this.x < BattleCanvas.viewX + 15) {
      this.x = BattleCanvas.viewX + 15;
    } else if (this.x > BattleCanvas.viewX + 176 - 15) {
      this.x = BattleCanvas.viewX + 176 - 15;
    }
    // historyIndex is scratch again: this actor is pulled back to at most 176 from the partner.
    // Example: x 300 and partner 100 differ by 200, so x becomes 276.
    this.historyIndex = this.x - this.partner.x;
    if (this.historyIndex < -176) {
      this.x -= this.historyIndex + 176;
    } else if (this.historyIndex > 176) {
      this.x -= this.historyIndex - 176;
    }
    // If both end at the same world edge, the partner is moved one step inside so they do not sit
    // on the same edge value.
    if (this.x >= 320 && this.partner.x >= 320) {
      this.partner.x = 320 - 1;
    } else if (this.x <= 0 && this.partner.x <= 0) {
      this.partner.x = 1;
    }
    // Flag 64 lets the actor turn to face the partner. mirrored flips only when the facing
    // actually changes, and equal x counts as facing left.
    if (hasFlag(64)) {
      if (this.partner.x > this.x) {
        if (!this.facingRight)
          this.mirrored = !this.mirrored;
        this.facingRight = true;
      } else {
        if (this.facingRight)
          this.mirrored = !this.mirrored;
        this.facingRight = false;
      }
    }
  }

  /**
   * Sets the velocity of the actor unless it is stunned.
   *
   * @param forwardSpeed the horizontal speed, relative to the facing direction
   * @param upwardSpeed  the vertical speed
   */
  final void setVelocity(final int forwardSpeed, final int upwardSpeed) {
    // A stunned actor keeps its knock-back speed until ground friction stops it.
    if (this.stunned)
      return;
    this.speedX = forwardSpeed;
    // forwardSpeed is relative to facing and becomes a world speed here.
    if (!this.facingRight)
      this.speedX *= -1;
    this.speedY = upwardSpeed;
    // Lifting by 1 puts posY below 225, which lets updatePhysics treat the actor as airborne and
    // apply the speed.
    if (upwardSpeed > 0)
      this.posY--;
  }

  /**
   * Sets the specified animation.
   *
   * @param animation a numeric ID for the animation
   * @param force     whether to restart the animation if it is already set
   */
  public final void setAnimation(final int animation, final boolean force) {
    // Without force, asking for the running animation keeps its progress.
    if (!force && this.animation == animation)
      return;
    this.animation = animation;
    this.frameNo = 0;
    // boundsNow is not reloaded here; it follows the new animation once advanceFrame changes the
    // frame.
    this.frame = this.sprite.getFrameId(this.animation, 0);
    this.frameTick = 0;
    this.finished = false;
    // These three animations turn on trail recording; startAction turns it off again unless the
    // drop rule keeps it.
    if (animation == 47 || animation == 51 || animation == 53)
      this.hasEffect = true;
  }

  /**
   * Starts the specified animation from its beginning.
   *
   * @param num a numeric ID for the animation
   */
  public final void playAnimation(final int num) {
    setAnimation(num, true);
  }

  /** Runs one tick of the animation. It changes the current frame when due. */
  public final void advanceFrame() {
    this.frameTick++;
    // A frame stays for its duration in ticks. Example: with duration 3, the first two calls
    // return here and the third moves on.
    if (this.frameTick < this.sprite.getFrameDuration(this.animation, this.frameNo))
      return;
    this.frameNo++;
    // At the end, finished is set. A looping animation restarts, while a one-shot stays on its
    // last frame and sets finished again each time that frame's duration passes. Only setAnimation
    // clears finished.
    if (this.frameNo >= this.sprite.getFrameCount(this.animation)) {
      this.finished = true;
      if (this.loop) {
        this.frameNo = 0;
      } else {
        this.frameNo--;
      }
    }
    this.frame = this.sprite.getFrameId(this.animation, this.frameNo);
    this.frameTick = 0;
    // The body box is refreshed only when the frame changes.
    loadBounds();
  }

  /** Copies the body box of the current frame. */
  public final void loadBounds() {
    // frameBoxes holds eight bytes per frame: the body box first, then a second box. Each box is
    // left, top, right and bottom relative to the actor's position, as checkCollision compares
    // them.
    System.arraycopy(this.sprite.frameBoxes, this.frame * 8, this.boundsNow, 0, 4);
  }

  /**
   * Copies the second box of the current frame.
   *
   * @param bounds the array to fill
   * @return the given array
   */
  public final byte[] readBounds(final byte[] bounds) {
    // The second box serves as the attack box in checkCollision and as the effect box in paint.
    System.arraycopy(this.sprite.frameBoxes, this.frame * 8 + 4, bounds, 0, 4);
    return bounds;
  }

  /**
   * Checks whether the given actor's attack box overlaps this actor's body
   * box.
   *
   * @return 0 if there is no hit, -1 if there is one and {@code attack} is
   * false, otherwise the result of {@link #takeHit takeHit}
   */
  public final int checkCollision(final Actor actor, final boolean attack) {
    // otherBounds is a static scratch array shared by every actor, so its contents hold only until
    // the next call.
    actor.readBounds(otherBounds);
    final int dx = this.x - actor.x;
    final int dy = this.posY - actor.posY;
    // A frame with an all-zero second box cannot hit.
    if (otherBounds[2] == 0 && otherBounds[0] == 0 && otherBounds[3] == 0 && otherBounds[1] == 0) {
      return 0;
    }
    // Mirroring swaps and negates the left and right edges. Example: left -4 and right 20 become
    // left -20 and right 4.
    if (actor.mirrored) {
      byte left = (byte) -otherBounds[2];
      otherBounds[2] = (byte) -otherBounds[0];
      otherBounds[0] = left;
    }
    // This flip writes into boundsNow itself, so the mirrored box stays there until loadBounds
    // reloads it at the next frame change.
    if (this.mirrored) {
      byte left = (byte) -this.boundsNow[2];
      this.boundsNow[2] = (byte) -this.boundsNow[0];
      this.boundsNow[0] = left;
    }
    // Boxes are compared in the attacker's local coordinates, with the body box shifted by dx.
    // Example: this.x 120 and actor.x 100 give dx 20, so a body left edge of -10 sits at 10,
    // inside an attack box whose right edge is 30.
    if (otherBounds[2] < this.boundsNow[0] + dx) {
      return 0;
    }
    if (otherBounds[0] > this.boundsNow[2] + dx) {
      return 0;
    }
    if (otherBounds[3] < this.boundsNow[1] + dy) {
      return 0;
    }
    if (otherBounds[1] > this.boundsNow[3] + dy) {
      return 0;
    }
    // side is 0 when the attack box's top is lower on screen than the body's top, otherwise 8. It
    // becomes bit 0x8 of the hit and chooses between actionIds[3] and [4] in applyHit.
    this.side = (((actor.posY + otherBounds[1]) > (this.posY + this.boundsNow[1])) ? 0 : 8);
    // contactX is the centre of the body box; the shift binds after the subtraction.
    this.contactX = this.x + this.boundsNow[0] + (this.boundsNow[2] - this.boundsNow[0] >> 1);
    // The shift applies to the whole sum, so contactY is the average of the two box tops in world
    // y. Example: 225 - 60 and 225 - 50 give 340 / 2 = 170.
    this.contactY = this.posY + this.boundsNow[1] + actor.posY + otherBounds[1] >> 1;
    if (attack) {
      // The attacker's frame value picks the hit code. One listed value means no hit, the others
      // map to codes 1 to 4 or 33 to 36, and unlisted values pass through as they are.
      this.hitCode = actor.sprite.frameValues[actor.frame * 2 + 1];
      if (this.hitCode == 16776960)
        return 0;
      if (this.hitCode == 255) {
        this.hitCode = 1;
      } else if (this.hitCode == 128) {
        this.hitCode = 2;
      } else if (this.hitCode == 16711935) {
        this.hitCode = 3;
      } else if (this.hitCode == 8388736) {
        this.hitCode = 4;
      } else if (this.hitCode == 0) {
        this.hitCode = 33;
      } else if (this.hitCode == 8421504) {
        this.hitCode = 34;
      } else if (this.hitCode == 16777215) {
        this.hitCode = 35;
      } else if (this.hitCode == 16711680) {
        this.hitCode = 36;
      }
      // Masking with 0x27 keeps the strength in bits 0 to 2 plus bit 0x20. Example: 34 becomes
      // strength 2 with bit 0x20 set.
      return takeHit(this.hitCode & 0x27, this.side);
    }
    // A non-attack test only reports the overlap, but side and the contact point are still
    // updated.
    return -1;
  }

  /**
   * Registers a hit on this actor, cancelling its charge and projectile.
   *
   * @return the pending hit code, or -1 if the current action cannot be hit
   */
  final int takeHit(final int code, final int side) {
    // The action at actionIds[17] cannot be hit, and pendingHit is left unchanged.
    if (this.action == this.actionIds[17])
      return -1;
    // A hit cuts short any input the state machine was holding: done clears it on the next tick,
    // and the wait ends.
    this.done = true;
    this.waitTicks = -1;
    // Losing a full charge suppresses the next flash through cancelFlash.
    if (this.charge == chargeFull)
      this.cancelFlash = true;
    this.charge = -1;
    // The actor's projectile slot is emptied in BattleCanvas's arrays and released.
    if (this.slot >= 0) {
      BattleCanvas.projFlags[this.slot] = 0;
      BattleCanvas.projVelX[this.slot] = 0;
      BattleCanvas.projVelY[this.slot] = 0;
      this.slot = -1;
    }
    // Layout: bits 0 to 2 hold the strength, 0x8 the side, 0x10 this actor airborne, 0x20 the
    // extra code bit and 0x80 the partner airborne. Example: code 3 and side 8 with both grounded
    // give 0x0B.
    this.pendingHit = side & 0x8 | code & 0x7 | code & 0x20;
    // Airborne means more than 5 above the ground at 225.
    if (this.posY < 220) {
      this.pendingHit |= 0x10;
    }
    if (this.partner.posY < 220) {
      this.pendingHit |= 0x80;
    }
    return this.pendingHit;
  }

  /** Applies the pending hit: damage, energy, effects, knock-back and the reaction action. */
  public final void applyHit() {
    // The strength bits must be 1 or more, since type indexes the attacker's attackDamage and
    // attackBoxes.
    final int type = (this.pendingHit & 0x7) - 1;
    // Credits the attacker: its hit count rises and its inputBits becomes 1. startAction records
    // that in its history when its action ends with flag 128.
    this.partner.hitCount++;
    this.partner.inputBits = 1;
    // Practice mode skips the 0x100 drawMask bit and the damage, but the spark, energy gain,
    // flash, knock-back and reaction still happen.
    if (!BattleCanvas.practiceMode) {
      BattleCanvas.drawMask |= 0x100;
    }
    if ((this.pendingHit & 0x7) >= 1 || this.action == this.actionIds[13]) {
      BattleCanvas.startShake(0);
    }
    if (!BattleCanvas.practiceMode) {
      // Health is floored at 0. drawMask bits 1 and 2 mark a health change for team 0 and for the
      // other team.
      this.health -= this.partner.attackDamage[type];
      BattleCanvas.drawMask |= (this.team == 0) ? 1 : 2;
      if (this.health <= 0) {
        this.health = 0;
      }
    }
    // At the contact point from checkCollision, strength 1 or 2 spawns effect 6, and stronger hits
    // or actionIds[13] spawn effect 7.
    if ((this.pendingHit & 0x7) <= 2 && this.action != this.actionIds[13]) {
      BattleCanvas.spawnMoving(this, this.contactX, this.contactY, 0, 0, 6);
    } else {
      BattleCanvas.spawnMoving(this, this.contactX, this.contactY, 0, 0, 7);
    }
    // The attacker gains one and a half times the damage, capped at maxEnergy. Example: damage 7
    // gives 10.
    this.partner.energy += scaleDamage(this.partner.attackDamage[type]);
    if (this.partner.energy > maxEnergy) {
      this.partner.energy = maxEnergy;
    }
    BattleCanvas.drawMask |= (this.partner.team == 0) ? 4 : 8;
    if ((this.pendingHit & 0x7) > 2 || this.action == this.actionIds[13]) {
      // Passed straight to setFlash, not through expandColor.
      setFlash(0xFF0000, 1);
    }
    if (this.action != this.actionIds[13]) {
      // Knock-back is half of entry 1 of the attacker's attackBoxes for this strength, given to
      // this actor through setVelocity. Within 30 of a view edge the attacker is pushed instead,
      // unless bit 0x40 or 0x80 is set. Example: an entry of 20 gives 10.
      if (this.x > BattleCanvas.viewX + 30 && this.x < BattleCanvas.viewX + 176 - 30) {
        setVelocity(this.partner.attackBoxes[type][1] >> 1, 0);
      } else if ((this.pendingHit & 0x40) == 0 && (this.pendingHit & 0x80) == 0) {
        this.partner.setVelocity(this.partner.attackBoxes[type][1] >> 1, 0);
      }
      // The reaction is chosen in order: bit 0x20, then death, then flag 2048, then ground or air.
      // The first match starts its action.
      if ((this.pendingHit & 0x20) != 0) {
        startAction(this.actionIds[6]);
      } else if (this.health <= 0) {
        startAction(this.actionIds[5]);
      } else if (hasFlag(2048)) {
        // With flag 2048, strength 1 or 2 uses actionIds[2] and stronger hits use actionIds[5].
        if ((this.pendingHit & 0x7) <= 2) {
          startAction(this.actionIds[2]);
        } else if ((this.pendingHit & 0x7) > 2) {
          startAction(this.actionIds[5]);
        }
      } else if ((this.pendingHit & 0x10) == 0) {
        // On the ground, strength 1 or 2 picks actionIds[3] or [4] by side. Stronger hits, and any
        // hit in the air, use actionIds[5].
        if ((this.pendingHit & 0x7) <= 2) {
          if ((this.pendingHit & 0x8) == 0) {
            startAction(this.actionIds[3]);
          } else {
            startAction(this.actionIds[4]);
          }
        } else {
          startAction(this.actionIds[5]);
        }
      } else {
        startAction(this.actionIds[5]);
      }
    }
  }

  /**
   * Integer arithmetic rounds down. Example: 5 gives 7.
   */
  public final int scaleDamage(int baseDamage) {
    return baseDamage * 3 / 2;
  }

  /**
   * startState reads this on its next run.
   */
  public final void setState(final int state) {
    this.stateCode = state;
  }

  public final void setTrigger(final int trigger) {
    this.trigger = trigger;
  }

  public final boolean partnerHasTrigger(final int trigger) {
    return this.partner.trigger == trigger;
  }

  /**
   * Flags form a bitset in scriptFlags, which startAction clears.
   */
  public final void addFlags(final int flag) {
    this.scriptFlags |= flag;
  }

  public final void clearFlags() {
    this.scriptFlags = 0;
  }

  /**
   * Any overlap with the mask counts, so a mask with several bits passes when one of them is set.
   */
  public final boolean hasFlag(final int flag) {
    return (this.scriptFlags & flag) != 0;
  }

  public final boolean partnerHasFlag(final int flag) {
    return (this.partner.scriptFlags & flag) != 0;
  }

  public final int absolute(final int param) {
    return (param < 0) ? (-param) : param;
  }

  /** Reads a little-endian 16-bit value. */
  public final short readShort(final byte[] input, final int offset) {
    // The cast sign-extends, so jump offsets and arguments can be negative. Example: bytes 0x10
    // and 0xFF give -240.
    return (short) ((input[offset] & 0xFF) | (0xFF & input[offset + 1]) << 8);
  }

  /** Reads a little-endian 32-bit value. */
  public final int readInt(final byte[] input, final int offset) {
    // Little-endian like readShort; used for the three condition words.
    return ((input[offset] & 0xFF) | (0xFF & input[offset + 1]) << 8 | (0xFF & input[offset + 2]) << 16 | (
        0xFF & input[offset + 3]) << 24);
  }

  /**
   * Reads the 96 condition bits at the script position and tests every set
   * condition.
   *
   * @return 1 if all set conditions hold, otherwise 0
   */
  final int checkConditions() {
    // pc moves past all 12 bytes before any test, so an early return still leaves it on the jump
    // offset that runScript reads next.
    for (int i = 0; i < 3; i++) {
      this.bits[i] = readInt(this.code, this.pc);
      this.pc += 4;
    }
    // Bit index n is bit n % 32 of word n / 32.
    for (int index = 0; index < 96; index++) {
      int direction = 0;
      int word = index >> 5;
      int bit = index & 0x1F;
      // 0xFF << bit covers the eight bits from bit upwards. For bit above 24 the high bits fall
      // off the int, so only the rest of the word is tested and skipped. Example: an empty window
      // at bit 26 jumps to index 32.
      if ((this.bits[word] & 0xFF << bit) == 0) {
        // none of the next eight bits is set: skip them
        direction = (bit > 24) ? (31 - bit) : 7;
        index += direction;
      } else {
        // Every set bit must pass. A set bit with no case below leaves direction 0 and fails the
        // test.
        if ((this.bits[word] & 1 << bit) != 0) {
          switch (index) {
            case 0:
              if (this.finished) {
                direction = 1;
              }
              break;
            case 1:
              // delay counts down in tick. Condition 1 passes once it reaches 0 or -1, and
              // condition 2 passes while time remains.
              if (this.delay <= 0) {
                direction = 1;
              }
              break;
            case 2:
              if (this.delay > 0) {
                direction = 1;
              }
              break;
            case 3:
              if (!this.stunned) {
                direction = 1;
              }
              break;
            case 13:
              // Condition 13 always passes.
              direction = 1;
              break;
            case 8:
              // inputBits becomes 1 when this actor lands a hit and is reset by startAction, so
              // condition 8 means a hit has landed during this action.
              if (this.inputBits != 0) {
                direction = 1;
              }
              break;
            case 9:
              if (this.inputBits == 0) {
                direction = 1;
              }
              break;
            case 10:
              // Condition 10 means the fighters are more than 82 apart.
              if (BattleCanvas.fighterGap > 82) {
                direction = 1;
              }
              break;
            case 6:
              if (this.active) {
                direction = 1;
              }
              break;
            case 7:
              if (!this.active) {
                direction = 1;
              }
              break;
            case 46:
              if (this.hitHit == 1) {
                direction = 1;
              }
              break;
            case 45:
              if (this.hitHit > 0) {
                direction = 1;
              }
              break;
            case 44:
              if (this.hitDash == 1) {
                direction = 1;
              }
              break;
            case 43:
              if (this.hitDash > 0) {
                direction = 1;
              }
              break;
            case 40:
              if (this.hitAttack == 1) {
                direction = 1;
              }
              break;
            case 39:
              if (this.hitAttack > 0) {
                direction = 1;
              }
              break;
            case 42:
              if (this.hitDuck <= 0) {
                direction = 1;
              }
              break;
            case 41:
              if (this.hitDuck > 0) {
                direction = 1;
              }
              break;
            case 38:
              if (this.hitForward <= 0) {
                direction = 1;
              }
              break;
            case 37:
              if (this.hitForward > 0) {
                direction = 1;
              }
              break;
            case 36:
              if (this.hitBack <= 0) {
                direction = 1;
              }
              break;
            case 35:
              if (this.hitBack > 0) {
                direction = 1;
              }
              break;
            case 34:
              if (this.hitUpForward == 1) {
                direction = 1;
              }
              break;
            case 33:
              if (this.hitUpForward > 0) {
                direction = 1;
              }
              break;
            case 32:
              if (this.hitUpBack == 1) {
                direction = 1;
              }
              break;
            case 31:
              if (this.hitUpBack > 0) {
                direction = 1;
              }
              break;
            case 30:
              // Condition 30 also needs active, so it holds only for an actor run by the state
              // machine.
              if (this.active && this.hitJump == 1) {
                direction = 1;
              }
              break;
            case 29:
              if (this.hitJump > 0) {
                direction = 1;
              }
              break;
            case 23:
              if (this.stage == 2) {
                direction = 1;
              }
              break;
            case 58:
              // Conditions 56 to 58 look at a full charge. 56 passes while charging continues. 57
              // passes when charging stops (hitCharge off or energy at most 0) below full. 58
              // passes when it stops at full with variant 0.
              if ((this.hitCharge <= 0 || this.energy <= 0) && this.charge == chargeFull && this.variant == 0) {
                direction = 1;
              }
              break;
            case 59:
              // The partner's startAction resets rank when it leaves its actionIds[10] or [11].
              if (this.rank == 0) {
                direction = 1;
              }
              break;
            case 56:
              if (this.hitCharge > 0 && this.charge == chargeFull) {
                direction = 1;
              }
              break;
            case 25:
              // turnState comes from a double tap in updateHits or from states 19 and 29.
              if (this.turnState == 1) {
                direction = 1;
              }
              break;
            case 26:
              if (this.turnState == -1) {
                direction = 1;
              }
              break;
            case 65:
              if (this.hold == 0) {
                direction = 1;
              }
              break;
            case 66:
              if (this.hold == 1) {
                direction = 1;
              }
              break;
            case 67:
              if (this.hold == -1) {
                direction = 1;
              }
              break;
            case 68:
              if (this.hold == 2) {
                direction = 1;
              }
              break;
            case 69:
              if (this.hold == -2) {
                direction = 1;
              }
              break;
            case 27:
              if (this.hitGuard > 0) {
                direction = 1;
              }
              break;
            case 28:
              if (this.hitGuard <= 0) {
                direction = 1;
              }
              break;
            case 70:
              if (this.level == 1) {
                direction = 1;
              }
              break;
            case 71:
              if (this.level == 2) {
                direction = 1;
              }
              break;
            case 73:
              // Condition 73 means the actor is pressed against the view edge it faces, using the
              // same margin of 15 that updatePhysics clamps to.
              if ((!this.facingRight && this.x <= BattleCanvas.viewX + 15)
                  || (this.facingRight && this.x >= BattleCanvas.viewX + 176 - 15)) {
                direction = 1;
              }
              break;
            case 20:
              // Condition 20 means the top of a jump or a fall, since a negative speedY moves
              // down.
              if (this.speedY <= 0) {
                direction = 1;
              }
              break;
            case 21:
              // Condition 21 means exactly on the ground.
              if (this.posY == 225) {
                direction = 1;
              }
              break;
            case 47:
              // phase is set by opcode 49 and reset to 0 by startAction.
              if (this.phase == 3) {
                direction = 1;
              }
              break;
            case 48:
              if (this.phase == 1) {
                direction = 1;
              }
              break;
            case 49:
              if (this.phase == 2) {
                direction = 1;
              }
              break;
            case 24:
              // Condition 24 passes when no shot threatens (partner flag 16 clear and no incoming
              // shot) or back is not held. Condition 22 below is its opposite and needs both a
              // threat and back held.
              if ((!partnerHasFlag(16) && this.incomingShot == 0) || this.hitBack == 0) {
                direction = 1;
              }
              break;
            case 22:
              if ((!partnerHasFlag(16) && this.incomingShot <= 0) || this.hitBack <= 0) {
                break;
              }
              direction = 1;
              break;
            case 12:
              if (this.speedX == 0) {
                direction = 1;
              }
              break;
            case 14:
              // ready is true only between the entry part and the first per-tick run; see tick.
              if (this.ready) {
                direction = 1;
              }
              break;
            case 15:
              if (this.variant == 1) {
                direction = 1;
              }
              break;
            case 16:
              if (this.variant == 2) {
                direction = 1;
              }
              break;
            case 17:
              if (this.variant == 3) {
                direction = 1;
              }
              break;
            case 51:
              // Conditions 51 to 55 apply when charging stops: hitCharge released or energy at
              // most 0, including the -1 drained mark.
              if (this.hitCharge <= 0 || this.energy <= 0) {
                if (this.charge < chargeThreshold) {
                  direction = 1;
                }
              }
              break;
            case 52:
              if (this.hitCharge <= 0 || this.energy <= 0) {
                if (this.charge >= chargeThreshold) {
                  // Passing this condition arms the frame effect: paint spawns it on each new
                  // frame, and startAction keeps it into the next action. It stays armed even if a
                  // later condition in the same test fails.
                  direction = 1;
                  this.dropPending = true;
                  dropAction = this.action;
                }
              }
              break;
            case 53:
              if (this.hitCharge > 0 && this.charge >= chargeThreshold) {
                direction = 1;
              }
              break;
            case 54:
              if (this.hitCharge <= 0 || this.energy <= 0) {
                if (this.charge < dropThreshold) {
                  direction = 1;
                }
              }
              break;
            case 55:
              if (this.hitCharge <= 0 || this.energy <= 0) {
                if (this.charge >= dropThreshold) {
                  direction = 1;
                  // Kind 4 records dropAction but does not arm the frame effect.
                  if (this.kind != 4) {
                    this.dropPending = true;
                  }
                  dropAction = this.action;
                }
              }
              break;
            case 50:
              // Condition 50 means the charge input is exactly 1.
              if (this.hitCharge == 1) {
                direction = 1;
              }
              break;
            case 57:
              if ((this.hitCharge <= 0 || this.energy <= 0) && this.charge < chargeFull) {
                direction = 1;
              }
              break;
          }
          if (direction == 0) {
            return 0;
          }
        }
      }
    }
    return 1;
  }

  /** Reads the given number of 16-bit arguments at the script position. */
  final void readArgs(final int count) {
    for (int index = 0; index < count; index++) {
      // Arguments are signed 16-bit values. At most five are read, within the seven slots of args.
      this.args[index] = readShort(this.code, this.pc);
      this.pc += 2;
    }
  }
}
