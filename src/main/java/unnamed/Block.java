/*
 * Models one breakable playfield block in three flavours: flat-coloured shapes (createFramed),
 * sprite-textured blocks (createSpriteBlock) and rotating animated blocks (createAnimatedBlock),
 * each built through initShape, which lays out fixed-point geometry. update advances the timed
 * behaviours. draw renders the block. checkHit and checkHitBy test a ball or bullet against the
 * circle or polygon and route hits into applyHit. applyHit lowers health, changes frames, size or
 * spin, fires events and bonuses, and calls destroy once health reaches zero. A health of 32767
 * marks an invincible block; a block linked to a parent only counts hits on chosen phases of the
 * parent's hit counter; save and load persist the mutable state in one fixed field order.
 */
package unnamed;

import app.BreakQuestMIDlet;

import framework.Rand;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final public class Block implements Persistable, Actor, IntHandler {
    /**
     * Shape codes choose both the collision geometry built in initShape and the branch taken in
     * draw, checkHit and checkHitBy; SHAPE_CIRCLE alone gets no polygon and is tested against
     * position with half the width as radius.
     */
    final static byte SHAPE_RECT = 0;
    final static byte SHAPE_CIRCLE = 1;
    final static byte SHAPE_DIAMOND = 2;
    final static byte SHAPE_TRIANGLE_UP = 3;
    final static byte SHAPE_TRIANGLE_RIGHT = 4;
    final static byte SHAPE_TRIANGLE_BOTTOM = 5;
    final static byte SHAPE_TRIANGLE_LEFT = 6;
    final static byte SHAPE_DIAGONAL_8 = 7;
    final static byte SHAPE_DIAGONAL_2 = 8;
    final static byte SHAPE_DIAGONAL_4 = 9;
    final static byte SHAPE_DIAGONAL_6 = 10;
    final static byte SHAPE_STAR_UP = 11;
    final static byte SHAPE_STAR_RIGHT = 12;
    final static byte SHAPE_STAR_BOTTOM = 13;
    final static byte SHAPE_STAR_LEFT = 14;

    /**
     * When true, destroy adds no score, and a sprite block is drawn straight to the screen
     * Graphics instead of into the shared layer image.
     */
    public boolean silent = false;
    /**
     * When true, destroy asks the world to drop this block from its list.
     */
    public boolean autoRemove = true;

    /**
     * Length of one bounce step of behaviour 2 in the units cooldown counts in; a cooldown at or
     * above it means no bounce is running.
     */
    private final static int BOUNCING_TIME = 3000;

    /**
     * Four axis-aligned unit vectors handed to Polygon for rectangles built with defaults set.
     */
    private final static Vec2[] defaultCorners = new Vec2[] {
        new Vec2(Units.zero, -Units.one),
        new Vec2(Units.one, Units.zero),
        new Vec2(Units.zero, Units.one),
        new Vec2(-Units.one, Units.zero)
    };

    /**
     * Top-left corner in fixed point (scaled by Units.shift), while position holds the centre.
     */
    public int posX, posY;

    private Vec2 position = new Vec2();

    /**
     * A colour equal to -65281 means that part (fill or outline) is not drawn.
     */
    private int fillColor, strokeColor;

    private byte shapeType;

    private byte behavior;

    /**
     * frameIndex picks the current entry of frameScales; cooldown counts up from 0 to
     * BOUNCING_TIME during a behaviour-2 bounce.
     */
    private byte frameIndex;
    private int cooldown;

    /**
     * The base size is the size at creation, and frameScales multiply it; width and height are the
     * current fixed-point size, and the pixel fields are the same values shifted down to whole
     * pixels.
     */
    private int baseWidth, baseHeight;
    private int width, height, pixelWidth, pixelHeight;

    /**
     * Fixed-point scale factors, where Units.one means unscaled, cycled through by behaviours 1
     * and 2.
     */
    private int[] frameScales;

    /**
     * collisionShape is null for circles; movedShape is the copy taken before any rotation, used
     * with collisionShape by moveShape.
     */
    public Polygon collisionShape;
    private Polygon movedShape;

    public short health; // 0 or negative denotes destroyed block, 32767 is invincibility.
    /**
     * Holds the real health while behaviour 3 has swapped in the invincible value 32767.
     */
    private short savedHealth;

    public Sprite sprite;
    private Drawable animation;
    public byte frame;
    /**
     * Chooses how a surviving hit changes frame: 0 leaves it alone, 1 derives it from remaining
     * health, 2 cycles it, and 3 steps it toward the last frame; animated blocks accept only 0 and
     * 3, and any other value throws.
     */
    private byte updateMode;
    /**
     * Negative fixed-point slope of frames per point of health, set by createSpriteBlock and used
     * by updateMode 1.
     */
    private int growth;
    /**
     * Event names passed to world.spawnSlotEffect: activeEvent on a surviving hit, deathEvent on
     * destruction.
     */
    private String activeEvent;
    private String deathEvent;
    private Board world;
    private int reward;
    /**
     * Percentage chance, from 0 to 100, that a damaging hit asks the world for a random bonus.
     */
    private byte sparkChance;
    /**
     * Health at creation; reset restores it, destroy scores it, and the health bar divides by it.
     */
    private short maxHealth;
    /**
     * Counted hits on this block; blocks linked to this one as parent read it to decide whether
     * their own hits count.
     */
    private short ticks;

    // affects hit method
    private Block parent;
    /**
     * With parent set, a hit counts only when parent.ticks modulo period equals phaseA or phaseB.
     */
    private byte period;
    private byte phaseA;
    private byte phaseB;

    // affects draw method
    private int lastFrame;
    public int layerX;

    /**
     * Notified after every counted hit, including the one that destroys the block.
     */
    public Wall listener;

    public int layerY;

    private int angle; // in fixed point
    private short angleDeg; // in degrees, rounded version of angle
    private short initialAngle; // in degrees

    /**
     * Current spin rate of an animated behaviour-4 block; each surviving hit adds spinStep to it.
     */
    private int spin;
    private int spinStep;

    /**
     * Behaviour-3 timers: delayRemaining counts down once before the first invincible phase, then
     * elapsed is compared against triggerThreshold (normal phase) or resetThreshold (invincible
     * phase).
     */
    public short delayRemaining;
    public short triggerThreshold;
    public int resetThreshold;
    private int elapsed;

    /**
     * Reused by isClear so the circle test allocates nothing per call.
     */
    private Vec2 scratchPoint = new Vec2();

    /**
     * Stays -1 unless a caller assigns a kind; getKind returns it.
     */
    public byte kind = -1;
    /**
     * hasSprite becomes true only at the end of createSpriteBlock; spriteShown records whether the
     * sprite is currently painted into Board.layerImage.
     */
    public boolean hasSprite;
    public boolean spriteShown;

    /**
     * Blocks are built only through the static factories, which each call initShape first.
     */
    protected Block() {
    }

    /**
     * Builds a coloured shape block; initShape runs with defaults, so rectangles get
     * defaultCorners, and the base size is kept so behaviours 1 and 2 can rescale from it.
     */
    final public static Block createFramed(byte shapeType, int posX, int posY,
                                           int width, int height, short health, int reward, byte sparkChance,
                                           byte behavior, Board world,
                                           int fillColor, int strokeColor, int[] frameScales,
                                           String activeEvent, String deathEvent) {
        Block b = new Block();

        b.initShape(
            shapeType, posX, posY,
            width, height,
            health, reward, sparkChance, behavior,
            world, true, activeEvent, deathEvent);

        b.fillColor = fillColor;
        b.strokeColor = strokeColor;
        b.behavior = behavior;
        b.frameScales = frameScales;
        b.baseWidth = width;
        b.baseHeight = height;
        // Starting at BOUNCING_TIME keeps behaviour 2 idle until the first hit resets cooldown to
        // 0.
        b.cooldown = BOUNCING_TIME;

        return b;
    }

    /**
     * Builds a textured block whose frame reflects damage according to updateMode; a non-zero
     * inflate recentres the collision shape on the sprite's real size and rotates it by rotate
     * degrees.
     */
    final public static Block createSpriteBlock(byte shapeType, int posX, int posY,
                                                int width, int height, short health, int reward, byte sparkChance,
                                                byte behavior, Board world, String spriteName,
                                                String activeEvent, String deathEvent,
                                                short rotate,
                                                byte updateMode, short inflate) {
        Block b = new Block();

        // Held false while the block is being built, so draw does not take the layer-image path
        // for a half-made block.
        b.hasSprite = false;
        // Default corners are used only when the shape is not inflated.
        b.initShape(
            shapeType, posX, posY,
            width, height,
            health, reward, sparkChance, behavior,
            world, (inflate == 0), activeEvent, deathEvent);
        b.frame = 0;
        b.updateMode = updateMode;
        // The sprite named BLOCKER is taken from the common resource pool, and every other name
        // from the board's pool.
        if (spriteName.equals("BLOCKER")) {
            b.sprite = (Sprite) ResourceManager.getInstance().getResource(spriteName, BreakQuestMIDlet.commonResourcesPoolId);
        } else {
            b.sprite = (Sprite) ResourceManager.getInstance().getResource(spriteName, Board.poolId);
        }
        if (b.sprite == null) {
            throw new RuntimeException(
                new StringBuffer()
                .append("Block's texture sprite couldn't be loaded. Resource name: ")
                .append(spriteName).append(".")
                .toString());
        }

        if (inflate != 0) {
            // Half the gap between the sprite size, converted to fixed point, and the block size:
            // a 20-pixel sprite over a block 16 pixels wide gives a gap of 4 pixels, so the centre
            // and shape move by 2 pixels, while posX, where the sprite is drawn, stays put.
            int deltaWidth = ((b.sprite.width << Units.shift) - width) >> 1;
            int deltaHeight = ((b.sprite.height << Units.shift) - height) >> 1;
            b.position.x += deltaWidth;
            b.position.y += deltaHeight;
            if (b.collisionShape != null) {
                b.collisionShape.translate(deltaWidth, deltaHeight);
                b.movedShape = b.collisionShape.copy();
                // The copy must exist before moveShape, which does nothing while movedShape is
                // null.
                b.moveShape(rotate);
            }
        }
        if (health <= 0) {
            throw new RuntimeException(
                "Health for texture block has to be non-negative.");
        }
        // Works out to -(frameCount / health) in fixed point; with 4 frames and a starting health
        // of 8, growth is -0.5, so updateMode 1 later gives frame 4 - 0.5 * health: 0 at health 8,
        // 1 at health 6, 3 at health 2.
        b.growth = -((b.sprite.frameCount << Units.shift) << Units.shift)
                       / (health << Units.shift);
        b.hasSprite = true;
        b.spriteShown = false;

        return b;
    }

    /**
     * Builds a rotating Drawable block; posX and posY arrive as the centre, angle is the starting
     * angle in degrees, and spin is stored as spinStep, the amount added to the spin rate per hit.
     */
    final public static Block createAnimatedBlock(byte shapeType, int posX, int posY,
        int width, int height, short health, int reward, byte sparkChance,
        byte behavior, Board world, String animationName,
        short angle, int spin, byte updateMode,
        String activeEvent, String deathEvent) {
        Block b = new Block();

        b.updateMode = updateMode;
        b.spinStep = spin;

        // Converts the centre to the top-left corner that initShape expects.
        posX -= width >> 1;
        posY -= height >> 1;
        b.initShape(
            shapeType, posX, posY,
            width, height,
            health, reward, sparkChance, behavior,
            world, false, activeEvent, deathEvent);
        b.animation = (Drawable) ResourceManager.getInstance().getResource(animationName, Board.poolId);
        if (b.animation == null) {
            throw new RuntimeException(
                new StringBuffer()
                .append("Block's texture sprite couldn't be loaded. Resource name: ")
                .append(animationName).append(".")
                .toString());
        }

        b.position.set(posX + (width >> 1), posY + (height >> 1));
        // angle keeps fixed-point precision for smooth spinning, angleDeg keeps the whole degrees
        // last applied to the shape, and initialAngle is what reset returns to.
        b.angle = angle << Units.shift;
        b.angleDeg = angle;
        b.initialAngle = angle;
        // Circles have no polygon to rotate; every other shape keeps its unrotated copy in
        // movedShape and is turned to the starting angle at once.
        if (b.shapeType != SHAPE_CIRCLE) {
            b.movedShape = b.collisionShape.copy();
            b.moveShape((short) (b.angle >> Units.shift));
        }

        return b;
    }

    // angle is in degrees.
    private void moveShape(short angle) {
        // Does nothing for circles and for shapes that were never given a copy, such as framed
        // blocks, so their collisionShape stays as initShape built it.
        if ((shapeType != SHAPE_CIRCLE) && (movedShape != null)) {
            Polygon.rotateInto(movedShape, collisionShape, position, angle);
        }
    }

    /**
     * Stores size, health and event data, then builds the collision polygon for shapeType from the
     * block's box in fixed point; it sets maxHealth from health, so the factories must pass the
     * full starting health.
     */
    private void initShape(byte shapeType, int posX, int posY,
                           int width, int height, short health, int reward, byte sparkChance,
                           byte behavior, Board world, boolean defaults,
                           String activeEvent, String deathEvent) {
        this.shapeType = shapeType;
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.pixelWidth = width >> Units.shift;
        this.pixelHeight = height >> Units.shift;
        this.health = health;
        this.reward = reward;
        this.sparkChance = sparkChance;
        this.behavior = behavior;
        this.world = world;
        // position is the box centre; circle hits, effects and rotation all use it.
        position.set(this.posX + (this.width >> 1), this.posY + (this.height >> 1));

        final int cx = (posX + (width >> 1));
        final int cy = (posY + (height >> 1));
        // Far edges sit one unit inside the box, so a block at x with width w spans x to x + w -
        // one.
        final int rw = width - Units.one;
        final int rh = height - Units.one;

        Polygon shape;
        scratchCenter.set(cx, cy);

        switch (shapeType) {
            case SHAPE_RECT: {
                final Vec2[] p = new Vec2[4];
                p[0] = new Vec2(posX, posY);
                p[1] = new Vec2(posX + rw, posY);
                p[2] = new Vec2(posX + rw, posY + rh);
                p[3] = new Vec2(posX, posY + rh);
                // Only rectangles use the defaults flag.
                shape = defaults ? new Polygon(p, defaultCorners) : new Polygon(p);
                break;
            }
            // Circles leave collisionShape null; every test on them uses position and radius
            // instead.
            case SHAPE_CIRCLE:
                shape = null;
                break;
            case SHAPE_DIAMOND: {
                final Vec2[] p = new Vec2[4];
                p[0] = new Vec2(posX + (width >> 1), posY);
                p[1] = new Vec2(posX + rw, posY + (height >> 1));
                p[2] = new Vec2(posX + (width >> 1), posY + rh);
                p[3] = new Vec2(posX, posY + (height >> 1));
                shape = new Polygon(p);
                break;
            }
            case SHAPE_TRIANGLE_UP: {
                final Vec2[] p = new Vec2[3];
                p[0] = new Vec2(posX + (width >> 1), posY);
                p[1] = new Vec2(posX + rw, posY + rh);
                p[2] = new Vec2(posX, posY + rh);
                shape = new Polygon(p);
                break;
            }
            case SHAPE_TRIANGLE_RIGHT: {
                final Vec2[] p = new Vec2[3];
                p[0] = new Vec2(posX + rw, posY);
                p[1] = new Vec2(posX + rw, posY + rh);
                p[2] = new Vec2(posX, posY + (height >> 1));
                shape = new Polygon(p);
                break;
            }
            case SHAPE_TRIANGLE_BOTTOM: {
                final Vec2[] p = new Vec2[3];
                p[0] = new Vec2(posX, posY);
                p[1] = new Vec2(posX + rw, posY);
                p[2] = new Vec2(posX + (width >> 1), posY + rh);
                shape = new Polygon(p);
                break;
            }
            case SHAPE_TRIANGLE_LEFT: {
                final Vec2[] p = new Vec2[3];
                p[0] = new Vec2(posX, posY);
                p[1] = new Vec2(posX + rw, posY + (height >> 1));
                p[2] = new Vec2(posX, posY + rh);
                shape = new Polygon(p);
                break;
            }
            case SHAPE_DIAGONAL_8: {
                final Vec2[] p = new Vec2[3];
                p[0] = new Vec2(posX, posY);
                p[1] = new Vec2(posX + rw, posY + rh);
                p[2] = new Vec2(posX, posY + rh);
                shape = new Polygon(p);
                break;
            }
            case SHAPE_DIAGONAL_2: {
                final Vec2[] p = new Vec2[3];
                p[0] = new Vec2(posX + rw, posY);
                p[1] = new Vec2(posX + rw, posY + rh);
                p[2] = new Vec2(posX, posY + rh);
                shape = new Polygon(p);
                break;
            }
            case SHAPE_DIAGONAL_4: {
                final Vec2[] p = new Vec2[3];
                p[0] = new Vec2(posX, posY);
                p[1] = new Vec2(posX + rw, posY);
                p[2] = new Vec2(posX + rw, posY + rh);
                shape = new Polygon(p);
                break;
            }
            case SHAPE_DIAGONAL_6: {
                final Vec2[] p = new Vec2[3];
                p[0] = new Vec2(posX, posY);
                p[1] = new Vec2(posX + rw, posY);
                p[2] = new Vec2(posX, posY + rh);
                shape = new Polygon(p);
                break;
            }
            // stars: thirds of the block size in fixed point
            case SHAPE_STAR_UP: {
                final Vec2[] p = new Vec2[5];
                // Shifting numerator and divisor by the same amount cancels out, giving height / 3
                // and width / 3; a height of 30 units gives thirdH = 10.
                final int thirdH = (height << Units.shift) / (3 << Units.shift);
                final int thirdW = (width << Units.shift) / (3 << Units.shift);
                p[0] = new Vec2(posX + (width >> 1), posY);
                p[1] = new Vec2(posX + rw, posY + thirdH);
                p[2] = new Vec2(posX + (thirdW << 1), posY + rh);
                p[3] = new Vec2(posX + thirdW, posY + rh);
                p[4] = new Vec2(posX, posY + thirdH);
                shape = new Polygon(p);
                break;
            }
            case SHAPE_STAR_RIGHT: {
                final Vec2[] p = new Vec2[5];
                final int thirdH = (height << Units.shift) / (3 << Units.shift);
                final int thirdW = (width << Units.shift) / (3 << Units.shift);
                p[0] = new Vec2(posX, posY + thirdH);
                p[1] = new Vec2(posX + thirdW, posY);
                p[2] = new Vec2(posX + rw, posY + thirdH);
                p[3] = new Vec2(posX + rw, posY + (thirdH << 1));
                p[4] = new Vec2(posX + thirdW, posY + rh);
                shape = new Polygon(p);
                break;
            }
            case SHAPE_STAR_BOTTOM: {
                final Vec2[] p = new Vec2[5];
                final int thirdH = (height << Units.shift) / (3 << Units.shift);
                final int thirdW = (width << Units.shift) / (3 << Units.shift);
                p[0] = new Vec2(posX + thirdW, posY);
                p[1] = new Vec2(posX + (thirdW << 1), posY);
                p[2] = new Vec2(posX + rw, posY + (thirdH << 1));
                p[3] = new Vec2(posX + (width >> 1), posY + rh);
                p[4] = new Vec2(posX, posY + (thirdH << 1));
                shape = new Polygon(p);
                break;
            }
            case SHAPE_STAR_LEFT: {
                final Vec2[] p = new Vec2[5];
                final int thirdH = (height << Units.shift) / (3 << Units.shift);
                final int thirdW = (width << Units.shift) / (3 << Units.shift);
                p[0] = new Vec2(posX + (thirdW << 1), posY);
                p[1] = new Vec2(posX + rw, posY + (height >> 1));
                p[2] = new Vec2(posX + (thirdW << 1), posY + rh);
                p[3] = new Vec2(posX, posY + (thirdH << 1));
                p[4] = new Vec2(posX, posY + thirdH);
                shape = new Polygon(p);
                break;
            }
            default:
                shape = null;
                break;
        }
        collisionShape = shape;

        // Must follow the health assignment, because maxHealth is fixed here for scoring, the
        // health bar and reset.
        maxHealth = health;
        this.activeEvent = activeEvent;
        this.deathEvent = deathEvent;
    }

    /**
     * Advances the timed behaviour for dt: behaviour 4 spins animated blocks, behaviour 2 runs the
     * bounce of shape blocks, and behaviour 3 toggles invincibility on sprite blocks; all other
     * combinations do nothing.
     */
    final public void update(int dt) {
        if (animation != null) {
            switch (behavior) {
                case 4:
                    // spin is a rate, so multiplying by dt and dropping one shift gives the
                    // fixed-point degrees turned this step.
                    angle += (spin * dt) >> Units.shift;
                    short newAngle = (short) (angle >> Units.shift);
                    // Wraps whole degrees into 0..360; for example, 370 becomes 10 and -15 becomes
                    // 345.
                    while (newAngle > 360) {
                        newAngle -= 360;
                    }
                    while (newAngle < 0) {
                        newAngle += 360;
                    }
                    // The polygon is rotated again only when the whole-degree angle changes, so
                    // tiny spin steps cost nothing.
                    if (newAngle != angleDeg) {
                        this.moveShape(newAngle);
                        this.angleDeg = newAngle;
                    }
                    // Rebuilds the fixed-point angle from the wrapped degrees plus the old
                    // fractional bits, so the stored value cannot grow without bound.
                    this.angle = (newAngle << Units.shift) + (angle & (Units.one - 1));
                    break;
            }
            // Animated blocks never fall through to the shape or sprite behaviours below.
            return;
        }

        if (sprite == null) {
            switch (behavior) {
                case 2:
                    // A bounce is active only between a hit, which sets cooldown to 0, and
                    // cooldown reaching BOUNCING_TIME.
                    if (cooldown < BOUNCING_TIME) {
                        cooldown += (dt * Units.thousand) >> Units.shift >> Units.shift;
                        // Undoes the previous recentring so posX and posY are the base top-left
                        // again before the new size is applied.
                        posX += (width - baseWidth) >> 1;
                        posY += (height - baseHeight) >> 1;
                        // Progress of the bounce from 0 to Units.one; a cooldown of 1500 gives one
                        // half, and it is clamped at one.
                        final int ratio = Math.min((cooldown << Units.shift << Units.shift) / (BOUNCING_TIME << Units.shift), Units.one);
                        final int value = frameScales[frameIndex];
                        // The modulo wraps the last scale back to the first.
                        final int nextValue = frameScales[(frameIndex + 1) % frameScales.length];
                        final int deltaValue = ((nextValue - value) * ratio) >> Units.shift;
                        final int progress = value + deltaValue;
                        // damped oscillation around the interpolated scale
                        final int t = Units.one << Units.shift;
                        // The decay falls as ratio grows, so the wobble amplitude shrinks over the
                        // bounce.
                        final int decay = t / (ratio + t / Units.damping);
                        final int amplitude = decay * (2 << Units.shift << Units.shift) / Units.damping >> Units.shift;
                        final int periods = 5 << Units.shift;
                        final int phase = ((periods * Units.pi >> Units.shift) * ratio) >> Units.shift;
                        final int angle = (Units.degreesPerRadian * phase) >> Units.shift;
                        // Multiplies the interpolated scale by one plus a sine wobble; the phase
                        // spans five half-turns over the bounce, converted to degrees for
                        // Geom.sin.
                        final int scale = (progress * ((amplitude * Geom.sin((angle >> Units.shift) % 360) >> Units.shift) + Units.one)) >> Units.shift;
                        width = (baseWidth * scale) >> Units.shift;
                        height = (baseHeight * scale) >> Units.shift;
                        pixelWidth = width >> Units.shift;
                        pixelHeight = height >> Units.shift;
                        // Shifts the corner by half the growth so the centre stays fixed: growing
                        // from 10 to 14 wide moves posX left by 2.
                        posX -= (width - baseWidth) >> 1;
                        posY -= (height - baseHeight) >> 1;
                        // A full bounce moves on to the next scale pair; because cooldown then
                        // equals BOUNCING_TIME, the bounce stops until the next hit.
                        if (ratio == Units.one) {
                            frameIndex = (byte) ((frameIndex + 1) % frameScales.length);
                        }
                    }
                    break;

                default:
                    break;
            }
        } else {
            switch (behavior) {
                // Cycles a sprite block between normal and invincible states, showing frame 1
                // while invincible and frame 0 otherwise.
                case 3:
                    int ivalDelta = dt * Units.thousand >> Units.shift >> Units.shift;
                    if (delayRemaining > 0) {
                        // After the first countdown delayRemaining stays at or below zero, so
                        // later cycles run only on elapsed.
                        delayRemaining -= ivalDelta;
                        if (delayRemaining <= 0) {
                            savedHealth = health;
                            health = 32767;
                            frame = 1;
                            elapsed = 0;
                        }
                    } else {
                        elapsed += ivalDelta;
                        // While invincible, health is restored from savedHealth once
                        // resetThreshold has passed.
                        if (health == 32767) {
                            if (elapsed > resetThreshold) {
                                health = savedHealth;
                                frame = 0;
                                elapsed = 0;
                            }
                        } else if (elapsed > triggerThreshold) {
                            savedHealth = health;
                            health = 32767;
                            frame = 1;
                            elapsed = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws nothing for destroyed blocks; animated blocks are drawn rotated at their centre, shape
     * blocks by colour, and sprite blocks either into the shared layer image or straight to the
     * screen.
     */
    final public void draw(Graphics g) {
        if (health <= 0) {
            return; // do not render destroyed blocks
        }

        if (animation != null) {
            Physics.drawDrawable(g, animation, position.x, position.y, (short) (angle >> Units.shift), frame, true);
            return;
        }

        if (sprite == null) {
            int px;
            int py;

            // Screen axes are swapped from board axes, and mirroring decides which axis is counted
            // back from 208.
            if (GameScreen.mirrored) {
                px = 208 - (posY >> Units.shift) - pixelHeight;
                py = (posX >> Units.shift);
            } else {
                px = (posY >> Units.shift);
                py = 208 - (posX >> Units.shift) - pixelWidth;
            }

            switch (shapeType) {
                case SHAPE_CIRCLE :
                    // Circles are drawn as a full 360-degree arc whose width is used for both
                    // dimensions.
                    if (fillColor != -65281) {
                        g.setColor(fillColor);
                        g.fillArc(px, py, pixelWidth, pixelWidth, 0, 360);
                    }
                    if (strokeColor != -65281) {
                        g.setColor(strokeColor);
                        g.drawArc(px, py, pixelWidth, pixelWidth, 0, 360);
                    }
                    break;

                case SHAPE_RECT :
                case SHAPE_DIAMOND :
                case SHAPE_TRIANGLE_UP :
                case SHAPE_TRIANGLE_RIGHT :
                case SHAPE_TRIANGLE_BOTTOM :
                case SHAPE_TRIANGLE_LEFT :
                case SHAPE_DIAGONAL_8 :
                case SHAPE_DIAGONAL_2 :
                case SHAPE_DIAGONAL_4 :
                case SHAPE_DIAGONAL_6 :
                case SHAPE_STAR_UP :
                case SHAPE_STAR_RIGHT :
                case SHAPE_STAR_BOTTOM :
                case SHAPE_STAR_LEFT :
                    // Polygons are drawn from collisionShape, so what is drawn matches what is
                    // hit.
                    if (fillColor != -65281) {
                        g.setColor(fillColor);
                        Physics.fillPolygon(g, collisionShape, GameScreen.mirrored);
                    }
                    if (strokeColor != -65281) {
                        g.setColor(strokeColor);
                        Physics.drawPolygon(g, collisionShape, GameScreen.mirrored);
                    }
                    break;
            }
        } else if (Board.hasDominantLayer && hasSprite && !silent) {
            if (health > 0) {
                if (!spriteShown || frame != lastFrame) {
                    Physics.drawSprite(
                        Board.layerImage.getGraphics(),
                        Board.layerWidth,
                        Board.layerHeight,
                        sprite,
                        posX - (Board.layerLeft << 8),
                        posY - (Board.layerTop << 8),
                        frame);
                    spriteShown = true;
                    lastFrame = frame;
                }
            } else {
                if (spriteShown) {
                    world.drawRegion((posX >> Units.shift), (posY >> Units.shift), sprite.height, sprite.width);
                    spriteShown = false;
                }
            }
        } else {
            // Without a dominant layer, and for silent blocks, the sprite is drawn straight to the
            // screen every call.
            Physics.drawSpriteFlipped(g, sprite, posX, posY, frame);
        }
    }

    /**
     * Tests the ball against the circle or polygon; on a hit it applies damage and adds reward to
     * GameScreen.pullEnergy, and the caller gets the result.
     */
    final public boolean checkHit(Ball2 ball) {
        boolean ret = false;

        switch (shapeType) {
            case SHAPE_CIRCLE :
                ret = Physics.collidePointRadius(ball, position, width >> 1);
                break;
            case SHAPE_RECT :
            case SHAPE_DIAMOND :
            case SHAPE_TRIANGLE_UP :
            case SHAPE_TRIANGLE_RIGHT :
            case SHAPE_TRIANGLE_BOTTOM :
            case SHAPE_TRIANGLE_LEFT :
            case SHAPE_DIAGONAL_8 :
            case SHAPE_DIAGONAL_2 :
            case SHAPE_DIAGONAL_4 :
            case SHAPE_DIAGONAL_6 :
            case SHAPE_STAR_UP :
            case SHAPE_STAR_RIGHT :
            case SHAPE_STAR_BOTTOM :
            case SHAPE_STAR_LEFT :
                ret = Physics.collide(ball, collisionShape);
                break;
        }
        if (ret) {
            applyHit(ball, null);
            GameScreen.pullEnergy += reward;
        }
        return ret;
    }

    /**
     * Tests the bullet's point against the circle or polygon; the result reports contact even when
     * no damage is applied.
     */
    final public boolean checkHitBy(Bullet bullet) {
        if ((bullet.type == 17 || bullet.type == 18) && bullet.owner == null) {
            // bullets of these types without an owner pass through blocks
            return false;
        }

        boolean ret;
        switch (shapeType) {
            case SHAPE_CIRCLE :
                final int radius = width >> 1;
                ret = Geom.distance(bullet.position, position) <= radius;
                break;
            default :
                ret = Polygon.contains(bullet.position, collisionShape);
                break;
        }

        // A type-18 bullet touching an invincible block counts as a contact but deals no damage.
        if (ret && !(bullet.type == 18 && health == 32767)) {
            applyHit(null, bullet);
            // The bullet is detached only while the block survives, so a bullet that destroys a
            // block stays attached.
            if (health > 0) {
                bullet.detach();
            }
        }

        return ret;
    }

    // Called from checkHit method.
    private void applyHit(Ball2 ball, Bullet bullet) {
        // Exactly one of ball and bullet is non-null; its damage value is what the block loses.
        short speed = ball == null ? bullet.damage : ball.damage;
        // will the call be skipped?
        if (parent == null || (parent.ticks % period == phaseA)
            || (parent.ticks % period == phaseB)) {
            // Counting here lets blocks linked to this one gate their own hits on this hit count.
            ticks++;

            // Invincible blocks count the hit but never lose health.
            if (health != 32767) {
                health -= speed;
            }
        } else {
            return;
        }

        // Destroyed blocks skip the visual update below, but bonuses, the listener and the health
        // bar still run.
        if (health <= 0) {
            destroy();
        } else {
            if (animation != null) {
                switch (behavior) {
                    // Each surviving hit makes a behaviour-4 block spin faster by spinStep.
                    case 4:
                        spin += spinStep;
                        break;
                }
                switch (updateMode) {
                    case 0:
                        break;

                    case 3:
                        frame++;
                        break;

                    default:
                        throw new RuntimeException("Operation not implemented!");

                }
                // Keeps frame within the animation's frame range after stepping.
                if (frame < 0) {
                    frame = 0;
                } else if (frame >= animation.frameCount) {
                    frame = (byte) (animation.frameCount - 1);
                }
            } else if (sprite == null) {
                // Block has no sprite - dealing with shape-based behavior
                switch (behavior) {
                    // A circle with behaviour 1 jumps to the next frameScales size on each hit and
                    // keeps its centre; other shapes throw.
                    case 1:
                        switch (shapeType) {
                            case SHAPE_CIRCLE :
                                int prevWidth = width;
                                // Undo the old centring, resize from the base size, then recentre,
                                // as the bounce in update does.
                                posX += (width - baseWidth) >> 1;
                                posY += (height - baseHeight) >> 1;
                                frameIndex = (byte) ((frameIndex + 1) % frameScales.length);
                                width = (baseWidth * frameScales[frameIndex]) >> Units.shift;
                                boolean grown = width > prevWidth;
                                height = (baseHeight * frameScales[frameIndex]) >> Units.shift;
                                pixelWidth = width >> Units.shift;
                                pixelHeight = height >> Units.shift;
                                posX -= (width - baseWidth) >> 1;
                                posY -= (height - baseHeight) >> 1;
                                // position must follow the new size, because the circle hit test
                                // and pushAway use it as the centre.
                                position.set(posX + (width >> 1), posY + (height >> 1));
                                // When the circle grows, Geom.pushAway is given the ball's size
                                // plus the new radius plus one unit as the separation.
                                if (ball != null && grown) {
                                    Geom.pushAway(position, ball.position, ball.size + (width >> 1) + Units.one, Units.zero);
                                }
                                break;

                            default :
                                throw new RuntimeException("Operation not implemented!");
                        }
                        break;

                    case 2:
                        switch (shapeType) {
                            case SHAPE_CIRCLE :
                                // A new hit restarts the bounce only if none is running; a hit
                                // during a bounce leaves it alone.
                                if (cooldown >= BOUNCING_TIME) {
                                    cooldown = 0;
                                }
                                break;

                            default :
                                throw new RuntimeException("Operation not implemented!");
                        }
                        break;
                }
            } else {
                // Block has sprite - dealing with texture-based behavior
                switch (updateMode) {

                    case 0 :
                        break;

                    case 1 :
                        // growth is zero only when frameCount << shift << shift is smaller than
                        // health << shift, in which case frame stays 0.
                        if (growth == 0) {
                            frame = 0;
                        } else {
                            final int healthFixed = health << Units.shift;
                            // Computes frameCount + growth * health in fixed point, then drops to
                            // whole frames; see the example where growth is set.
                            frame = (byte) (((sprite.frameCount << Units.shift)
                                + ((growth * healthFixed) >> Units.shift))
                                >> Units.shift);
                        }
                        break;

                    case 2 :
                        // Cycles through all frames, wrapping from the last back to 0.
                        frame = (byte) ((frame + 1) % sprite.frameCount);
                        break;

                    case 3 :
                        frame++;
                        break;

                    default :
                        throw new RuntimeException("Operation not implemented!");
                }
                // Keeps the sprite frame within range, so updateMode 3 stops at the last frame.
                if (frame < 0) {
                    frame = 0;
                } else if (frame >= sprite.frameCount) {
                    frame = (byte) (sprite.frameCount - 1);
                }
            }

            if ((parent == null)
                || (parent.ticks % period == phaseA)
                || (parent.ticks % period == phaseB)) {
                // No active event fires while behaviour 3 holds the block invincible.
                if (!(behavior == 3
                        && health == 32767)) {
                    world.spawnSlotEffect(activeEvent, position.x, position.y, false);
                }
            }
        }

        // Zero-damage hits never spawn bonuses; with sparkChance 25, about one damaging hit in
        // four asks for a bonus at the block centre.
        if (speed > 0 && Math.abs(Rand.random.nextInt()) % 100 < sparkChance) {
            world.tryRandomBonus(
                posX + (width >> 1),
                posY + (height >> 1));
        }

        // Runs after destruction too, so the listener sees the final hit.
        if (listener != null) {
            listener.onBlockHit();
        }

        // Invincible blocks never show the bar; a destroyed block shows 0.
        if (health != 32767 && health >= 0) { // health is 0 if destroyed
            // Integer percentage of maxHealth: health 3 of 8 gives 300 / 8 = 37.
            byte percent = (byte) (100 * health / maxHealth);
            if (percent < 0) {
                percent = 0;
            }
            else if (percent > 100) {
                percent = 100;
            }
            Board.showHealth(percent);
        }
    }

    /**
     * Marks the block destroyed, scores it, removes it from the world if allowed, erases its
     * sprite from the layer image and fires deathEvent at the centre.
     */
    final public void destroy() {
        health = 0;
        // Blocks created invincible and silent blocks give no score; otherwise the score is the
        // starting health.
        if (maxHealth != 32767 && !silent) {
            GameScreen.addScore(maxHealth);
        }
        if (autoRemove) {
            world.removeBlock(this);
        }

        // Erases the sprite area from the layer image, since draw no longer paints a destroyed
        // block there.
        if (hasSprite && spriteShown) {
            world.drawRegion(
                (posX >> Units.shift) - Board.layerLeft,
                (posY >> Units.shift) - Board.layerTop,
                sprite.width,
                sprite.height);
            spriteShown = false;
        }
        // Runs even when the block is not removed, so the death event always fires.
        world.spawnSlotEffect(deathEvent, position.x, position.y, false);
    }

    /**
     * Restores full health and clears the counters, then puts each flavour back to its idle state:
     * animated blocks return to their starting angle with no spin, and shape blocks stop any
     * bounce.
     */
    final public void reset() {
        health = maxHealth;
        ticks = 0;
        frameIndex = 0;
        frame = 0;
        elapsed = 0;
        if (animation != null) {
            angle = initialAngle << Units.shift;
            angleDeg = initialAngle;
            spin = Units.zero;
            moveShape(initialAngle);
        } else if (sprite == null) {
            cooldown = BOUNCING_TIME;
        } else {
            cooldown = 0;
        }
    }

    /**
     * Makes this block's hits count only when the parent's hit count, modulo period, equals phaseA
     * or phaseB.
     */
    final public void linkTo(Block parent, byte period, byte phaseA, byte phaseB) {
        this.parent = parent;
        this.period = period;
        this.phaseA = phaseA;
        this.phaseB = phaseB;
    }

    /**
     * Asks the world whether any ball overlaps the block's circle or polygon; the circle centre is
     * rebuilt from posX and posY.
     */
    final public boolean isClear() {
        boolean result;

        switch (shapeType) {
            case SHAPE_CIRCLE :
                int radius = width >> 1;
                scratchPoint.set(posX + radius, posY + radius);
                result = world.nearBall(scratchPoint, radius);
                break;

            default :
                result = world.hitsAnyBall(collisionShape);
        }

        return result;
    }

    /**
     * Writes thirteen values in a fixed order that load reads back the same way; geometry and
     * configuration are not saved.
     */
    final public void save(DataOutputStream output) throws IOException {
        output.writeBoolean(silent);
        output.writeBoolean(autoRemove);
        output.writeShort(health);
        output.writeShort(savedHealth);
        output.writeByte(frameIndex);
        output.writeByte(frame);
        output.writeShort(ticks);
        output.writeInt(cooldown);
        output.writeInt(elapsed);
        output.writeInt(angle);
        output.writeInt(spin);
        output.writeShort(angleDeg);
        output.writeShort(delayRemaining);
    }

    /**
     * Must be called on a block built by the same factory call, since only mutable state is
     * restored.
     */
    final public void load(DataInputStream input) throws IOException {
        silent = input.readBoolean();
        autoRemove = input.readBoolean();
        health = input.readShort();
        savedHealth = input.readShort();
        frameIndex = input.readByte();
        frame = input.readByte();
        ticks = input.readShort();
        cooldown = input.readInt();
        elapsed = input.readInt();
        angle = input.readInt();
        spin = input.readInt();
        angleDeg = input.readShort();
        delayRemaining = input.readShort();

        // The rotated polygon is not stored, so it is rebuilt from the restored angle.
        if (animation != null) {
            moveShape((short) (angle >> Units.shift));
        }
    }

    // center of the most recently built shape
    private static final Vec2 scratchCenter = new Vec2();

    final public byte getKind() {
        return this.kind;
    }
}
