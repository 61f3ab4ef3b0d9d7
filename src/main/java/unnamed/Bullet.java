/*
 * Short-lived projectiles that the board spawns and removes: it initializes each instance by type,
 * then calls update every tick, detach on collision and draw for rendering. The type sets size,
 * mass and sprite frame. Types 17 and 18 ride in front of their owner until detached, then count
 * down and explode. Type 15 explodes on contact, and every explosion fires four type -2 fragments
 * through the board. Save and load stream the fields in a fixed order and link the owner by its
 * index in the board's ball list.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Bullet extends Ball implements Persistable, Actor, IntHandler
{
	public static int nextId = 0;
	/**
	 * Scratch vectors shared by every bullet, so their contents only mean something within a
	 * single call.
	 */
	private static final Vec2 offset = new Vec2();
	private static final Vec2 direction = new Vec2();
	private static final Vec2 scratch = new Vec2();
	public int id;
	public short damage;
	private short splashDamage;								
	public byte type;
	/**
	 * Integer.MIN_VALUE means the bullet never expires; any other value is reduced by the elapsed
	 * time on each update.
	 */
	private int life;												//Duration
	public static Sprite image;
	/**
	 * Sprite frame index; -1 means draw renders nothing.
	 */
	private byte frame;
	private Board world;
	public Ball2 owner;
	
	
	public Bullet (Board world)
	{
		super(Units.zero, Units.zero, Units.one);
		
		// The id stays -1 until assignId is called, and the sprite sheet is loaded once and shared
		// by all bullets.
		this.id = -1;
		active = false;
		this.world = world;
		if (Bullet.image == null)
		{
			Bullet.image = (Sprite) ResourceManager.getInstance().getResource("BULLETS", BreakQuestMIDlet.commonResourcesPoolId);
		}
	}
	
	
	//Initiates a bullet with given properties
	//Sets unit sizes and speeds according to bullet type
	public final void initialize(byte type, int x, int y, int vx, int vy, int scale, short damage, short splashDamage, int life, Ball2 owner)
	{
		position.x = x;
		position.y = y;
		this.type = type;
		this.damage = damage;
		this.splashDamage = splashDamage;
		this.life = life;
		this.owner = owner;
		
		velocity.set(vx, vy);
		velocity.scale(scale);
		switch (type)
		{
			case -2:
			
			size = Units.one;
			mass = Units.half;
			frame = -1;
			return;
			
			case 12:
			case 13:
			
			size = 3 << Units.shift;
			mass = Units.one + Units.half;
			frame = 0;
			return;
			
			case 14:
			
			size = Units.one;
			mass = Units.half;
			frame = 1;
			return;
			
			case 15:
			
			size = 3 << Units.shift;
			mass = Units.one + Units.half;
			frame = 2;
			return;
			
			case 16:
			
			size = 3 << Units.shift;
			mass = Units.one;
			frame = 3;
			return;
			
			case 17:
			
			size = 4 << Units.shift;
			mass = Units.one;
			frame = 4;
			// The owner keeps this bullet as its carried item until detach clears the link.
			if (owner != null) owner.carriedItem = this; 
			return;
			
			case 18:
			
			size = 4 << Units.shift;
			mass = Units.one;
			frame = 5;
			if (owner != null) owner.carriedItem = this; 
			return;
			
			default:
			
			throw new RuntimeException("At Bullet.initialize(): Unknown type of the weapon.");
		}
	}
	
	
	//Updates a bullet
	//If its lifetime has run out the bullet is removed (mortars explode first)
	//Carried mortars follow their owner, other bullets move and are removed once they leave the board
	public final void update(int elapsed)
	{
		if (life != Integer.MIN_VALUE)
		{
			life -= elapsed;
			if (life <= 0)
			{
				// Carried types explode when their countdown ends; detach starts that countdown at
				// one and a half units.
				if ((type == 17 || type == 18)) explode();
				world.removeLaser(this);
				return;
			}
		}
		switch (type)
		{
			case 17:
			case 18:
			if (owner != null)
			{
				// Keeps the bullet just ahead of the owner along its direction of motion, at a
				// distance of both radii plus a three-unit gap.
				position.copyFrom(owner.position);
				scratch.copyFrom(owner.velocity);
				scratch.normalizeRough();
				scratch.scale(size + owner.size + (3 << Units.shift));
				position.add(scratch);
			}
			return;
			
			default:
			
			super.update(elapsed);
			// The bullet is removed only once all of it, radius included, lies past a board edge.
			if ((position.x + size < Board.originX) || (position.x - size > Board.boardWidth) || (position.y + size < Board.originY) || (position.y - size > Board.boardHeight))
			{
				world.removeLaser(this);
			}
		}
	}
	
	
	//At collision either explodes and removes the bullet, or releases a carried mortar from its owner
	public final void detach()
	{
		switch (type)
		{
			case 15:
			
				// Falls through, so an exploded bullet is also removed.
				explode();
					
			default:
			
				world.removeLaser(this);
				break;
			
			case 17:
			case 18:
			
				// Acts only while the bullet is still carried with no countdown, so a second
				// detach does nothing.
				if (life == Integer.MIN_VALUE)
				{
					life= Units.one + Units.half;
					if (owner != null)
					{
						owner.released = false;
						owner.carriedItem = null;
						owner = null;
					}
				}
		}
	}
	
	
	//Explodes the bullet by spawning maxSplits number of smaller bullets around the original
	private void explode()
	{
		int maxSplits = 4;
		offset.set(0, - Units.one);
		direction.set(0, - Units.one);
		for (int i = 1; i <= maxSplits; i++)
		{
			// Each fragment starts four times the direction vector away from the centre, moves
			// along it, deals the splash damage, has no splash and no owner, and lasts half a tile
			// size.
			world.fireLaser((byte) -2, position.x + (direction.x << 2), position.y + (direction.y << 2), direction.x, direction.y, Units.one, splashDamage, (short) 0, Units.tileSize >> 1, null);
			// Rotating the upward vector by i times 90 degrees gives the next direction, so the
			// fragments go up and then at 90, 180 and 270 degrees.
			Geom.rotate(offset, i * (360 / maxSplits), direction);
		}
		world.spawnSlotEffect("EXPLODE", position.x, position.y, true);
	}
		
	
	public final void draw(Graphics g)
	{
		// Width and height are pixel sizes shifted into fixed-point units, so the frame is centred
		// on the position.
		if (frame != -1) Physics.drawSpriteFlipped(g, image, position.x - ((image.width >> 1) << Units.shift), position.y - ((image.height >> 1) << Units.shift), frame);
	}
	
	
	//Gives the bullet the next free id
	public final void assignId()
	{
		id = nextId++;
	}
	
	
	//Implementation of Persistable
	//Saving and loading complete weapon state
	public final void save(DataOutputStream out) throws IOException
	{
		// The write order must match the read order in load exactly.
		out.writeInt(id);
		out.writeByte(type);
		out.writeShort(damage);
		out.writeShort(splashDamage);
		out.writeInt(life);
		out.writeByte(frame);
		// The owner is stored as its index in the board's ball list, and load treats -1 as no
		// owner.
		out.writeByte(world.indexOfBall(owner));
		super.save(out);
	}
	public final void load(DataInputStream in) throws IOException
	{
		id = in.readInt();
		type = in.readByte();
		damage = in.readShort();
		splashDamage = in.readShort();
		life = in.readInt();
		frame = in.readByte();
		byte ownerIndex;
		// The board's balls must already be loaded, in the same order as when they were saved.
		if ((ownerIndex = in.readByte()) != -1) owner = (Ball2) world.getBalls().elementAt(ownerIndex);
		super.load(in);
	}
	public final byte getKind()
	{
		return -1;
	}
}
