package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import framework.Rand;

/**
 * A creature on the game board that can be damaged by balls and bullets.
 */
public final class Creature extends Ball implements Persistable, Actor, IntHandler {
    public byte kind = -1;

	/**
	 * Sprite for the creature.
	 */
	private Sprite sprite;
	
	/**
	 * Board that this object is a part of.
	 */
	private Board world;
	
	/**
	 * Bottom bound the creature is kept above.
	 */
	private int bottomBound;

	/**
	 * Health of this creature.
	 */
	private short health;
	
	/**
	 * Maximum health of creature.
	 */
	private short maxHealth;
	
	/**
	 * Chance of spawning a bonus when hit.
	 */
	private byte attackChance;
	
	/**
	 * Effect resource invoked when creature is attacked.
	 */
	private String hitEffect;
	
	/**
	 * Effect resource invoked when creature is killed.
	 */
	private String deathEffect;
	
	/**
	 * Create a creature with the given health and static sprite.
	 *
	 * @param xi starting x position.
	 * @param yi starting y position.
	 * @param health of the creature which is also the value of the score for killing it.
	 * @param attackChance chance (in percent) of a bonus when the creature is hit.
	 * @param drawableResourceName name of the sprite resource.
	 * @param bottom bottom bound used when keeping the creature in bounds.
	 * @param board where it is placed.
	 * @param hitEffectResourceName effect shown when the creature is hit.
	 * @param explosionEffectResourceName effect shown when the creature is destroyed.
	 */
	public Creature(
	int xi, int yi,
	short health, byte attackChance,
	String drawableResourceName,
	int bottom, Board board,
	String hitEffectResourceName, String explosionEffectResourceName) {
		// This radius is replaced by the sprite-based size below.
		super(xi, yi, (1 << Units.shift) + Units.half);

		this.active = false;
		this.damping = (99 << Units.shift << Units.shift) / Units.hundred;
		this.bottomBound = bottom;
		this.health = health;
		this.attackChance = attackChance;
		this.world = board;
		this.hitEffect = hitEffectResourceName;
		this.deathEffect = explosionEffectResourceName;
		this.maxHealth = health;
		// the size used for collisions is half the sprite's height
		this.sprite = (Sprite) ResourceManager.getInstance().getResource(drawableResourceName, Board.poolId);
		// The collision size is half the sprite height in fixed point. For example, a 32-pixel
		// sprite gives 16 << Units.shift.
		this.size = sprite.height >> 1 << Units.shift;

		if(hitEffectResourceName != null && !hitEffectResourceName.equals(""))
			ResourceManager.getInstance().getResource(hitEffectResourceName, Board.poolId);
		if(explosionEffectResourceName != null && !explosionEffectResourceName.equals(""))
			ResourceManager.getInstance().getResource(explosionEffectResourceName, Board.poolId);
	}

	/**
	 * Update the creature based on the delta of time and
	 * keep it within the playable board.
	 *
	 * @param dt delta of time since last frame in milliseconds.
	 */
	public final void update(int dt) {
		super.update(dt);
		Physics.keepInBounds(
		this, Board.originX, Board.boardWidth,
		Board.originY, bottomBound);
	}

	/**
	 * Damage this creature by an impact from the given ball.
	 *
	 * @param agent colliding with this creature.
	 * @param impactDamage of the colliding object on impact.
	 * @return true if damage was committed, false if not.
	 */
	public final boolean damage(Ball agent, short impactDamage) {
		// A dead creature takes no further damage, so it is never scored or removed twice.
		if(this.health <= 0) return false;

		if(Physics.collideBalls(this, agent)) {
			Creature self = this;
			short impact = impactDamage;

			// Health of Short.MAX_VALUE marks a creature that never loses health.
			if(self.health != Short.MAX_VALUE) self.health -= impact;
			
			if(self.world != null) {
				if(self.health <= 0) {
					// this creature is dead!
					// notify the world it's time to die
					GameScreen.addScore(self.maxHealth);
					self.world.removeSpecial(self);
					
					// show the death effect
					self.world.spawnSlotEffect(self.deathEffect, self.position.x, self.position.y, false);

				} else if(impact > 0) {
					// damage was done...
					self.world.spawnSlotEffect(self.hitEffect, self.position.x, self.position.y, false);
				}
				
				// Each damaging hit spawns a bonus with a chance of about attackChance percent.
				if(impact > 0 && (Math.abs(Rand.random.nextInt()) % 100 < self.attackChance)) {
					self.world.tryRandomBonus(self.position.x, self.position.y);
				}
				
				if(self.health != Short.MAX_VALUE) {
					// report the remaining health in percent
					if(impact > 0 && self.health >= 0) {
						// This is the remaining health in percent. For example, 30 of 120 gives
						// 25. The clamp covers health that rose above maxHealth after a negative
						// impact.
						byte percent = (byte) (100*self.health / self.maxHealth);
						if(percent < 0)
							percent = 0;
						else
						if(percent > 100)
							percent = 100;
						Board.showHealth(percent);
					}
				}
			}

			return true;
		} else return false;
	}

    /**
     * Handle an intersection between this creature and a bullet.
     *
     * @param bullet that interrupts its flight space.
     * @return true if the intersection was successful the creature took damage, false if not.
     */
    public final boolean handleCollision(Bullet bullet) {
        // Creatures with no health left ignore bullets entirely.
        if(this.health <= 0) return false;

        // bullets of kinds 17 and 18 without an owner are ignored
        if((bullet.type == 17 ||
		bullet.type == 18) &&
		bullet.owner == null)
            return false;

        if(this.health > 0) {
            // Type 18 bullets pass through a creature whose health is Short.MAX_VALUE without
            // being detached.
            if(!(bullet.type == 18 &&
			this.health == Short.MAX_VALUE) &&
			
			this.damage(bullet, bullet.damage)) {
                // mark the bullet for deactivation
                bullet.detach();
                return true;
            }
        }

        return false;
    }

    public final void draw(Graphics g) {
		Physics.drawSpriteFlipped(
		g, this.sprite,
		this.position.x - this.size,
		this.position.y - this.size, 0);
    }	
	/**
	 * Health is written before the Ball state, and load() must read it in that order. maxHealth is
	 * not saved, so after load it keeps the constructor's value.
	 */
	public final void save(DataOutputStream o) throws IOException {
        o.writeShort(this.health);
        super.save(o);
    }

    public final void load(DataInputStream i) throws IOException {
        this.health = i.readShort();
        super.load(i);
    }
	
    public final byte getKind() {
        return kind;
    }
}
