/*
 * Plays one sprite's animation on many particles at once, each a BodyState holding its position,
 * current frame in kind and elapsed time in flags. spawnParticle moves a particle from
 * pooledParticles to activeParticles, advance steps frames by elapsed time and returns finished
 * non-looping particles to the pool, and draw renders each one offset from its position.
 * activeCount mirrors the active list's size and bounds the loops, so every add or remove updates
 * it.
 */
package unnamed;

import app.BreakQuestMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
    Animaciones de un sprite no ligadas a objetos del juego.
    Cada instancia reproduce el sprite en varias particulas a la vez.
*/

public final class SimpleAnimation implements Persistable {
	private short poolSize;

	private Sprite sprite;
	// tiempo que se mantiene cada cuadro del sprite antes
	// de avanzar al siguiente
	private short frameDuration;
	public boolean loop;
	private Vector activeParticles;
	private Vector pooledParticles;
	private short activeCount;
	public int width, height;
	private int offsetX, offsetY;

	public String name;
	public boolean enabled;

	public SimpleAnimation(String name, String spriteName, short resourcesPool, short frameDuration, short poolSize, boolean loop, boolean enabled){
		// debugString records how far construction got.
		BreakQuestMIDlet.debugString = "SimpleAnimation Constructor";

		sprite = (Sprite) ResourceManager.getInstance().getResource(spriteName,resourcesPool);

		BreakQuestMIDlet.debugString = "SimpleAnimation 1";

		this.name = name;
		this.enabled = enabled;
		BreakQuestMIDlet.debugString = "SimpleAnimation 2";

		this.poolSize = poolSize;
		if(sprite == null)
		{
			BreakQuestMIDlet.debugString = "SimpleAnimation 3";

			throw new RuntimeException("Sprite for SimpleAnimation object can't be null!");
		}

		BreakQuestMIDlet.debugString = "SimpleAnimation 4";

		width = sprite.width;
		height = sprite.height;

		this.frameDuration = frameDuration;
		this.loop = loop;
		
		activeParticles = new Vector<BodyState>(poolSize);

		// Half the sprite size in fixed-point, negated, added in draw.
		offsetX = -((height << Units.shift) >> 1);
		offsetY = -((width << Units.shift) >> 1);

		BreakQuestMIDlet.debugString = "SimpleAnimation 5";

		createPool(poolSize);

		BreakQuestMIDlet.debugString = "SimpleAnimation 6";
	}

	/**
	 * Takes a particle from the pool, or a new one when it is empty, places it and makes it
	 * active; it is returned so the caller can set more fields.
	 */
	public final BodyState spawnParticle(int posX, int posY) {
		BodyState particle = obtainParticle();
		particle.posX = posX;
		particle.posY = posY;
		activeParticles.addElement(particle);
		activeCount += 1;

		return particle;
	}

	public final void advance(int elapsedTime) {
		// anima el sprite de cada particula
		// recicla las partículas que terminaron la animación
		for (int i = 0; i < activeCount; i += 1) {
			BodyState particle = (BodyState) activeParticles.elementAt(i);
			// frames
			particle.flags += elapsedTime;
			// flags gathers elapsed time, and each whole frameDuration moves the frame on: with
			// frameDuration 100 and flags 250 it advances two frames and keeps 50. frameDuration
			// must be nonzero or the division throws ArithmeticException.
			particle.kind += particle.flags / frameDuration;

			// Past the last frame, a looping particle restarts at frame 0 with the leftover time
			// dropped, while any other leaves the active list.
			if (particle.kind >= sprite.frameCount) {
				if (loop) {
					particle.kind = 0;
					particle.flags = 0;
				} else {
					// reciclar
					activeParticles.removeElementAt(i);
					activeCount -=1;
					// Stepping back keeps the element that slid into slot i from being skipped.
					i -= 1;
					particle.id = -1;
					pooledParticles.addElement(particle);
				}
			} else particle.flags %= frameDuration;
		}
	}

	public final void draw(Graphics g) {
		// dibujar centrado
		for (int i = 0; i < activeCount; i += 1) {
			BodyState particle = (BodyState) activeParticles.elementAt(i);
			Physics.drawSpriteFlipped(g, sprite, particle.posX + offsetX, particle.posY + offsetY, particle.kind);
		}
	}

	public final void reset() {
		// Discards all particles and refills the pool with new ones.
		activeParticles.removeAllElements();
		pooledParticles.removeAllElements();
		activeCount = 0;
		createPool(poolSize);
	}

	private void createPool(short poolSize) {
		pooledParticles = new Vector<BodyState>(poolSize);

		// The loop count comes from the field; the argument only sets the vector's starting
		// capacity.
		for (int i = 0; i < this.poolSize; i += 1)
			pooledParticles.addElement(new BodyState(this));
	}

	private BodyState obtainParticle() {
		BodyState particle;
		int poolSize = pooledParticles.size();
		if (poolSize > 0) {
			// Takes from the end of the pool so no elements shift.
			particle = (BodyState)pooledParticles.elementAt(poolSize - 1);
			particle.assignId();
			// reset para evitar estados intermedios
			particle.kind = 0;
			particle.flags = 0;
			pooledParticles.removeElementAt(poolSize - 1);
		}
		else {
			particle = new BodyState(this);
			particle.assignId();
		}

		return particle;
	}

	public final void releaseParticle(BodyState particle) {
		// Only a particle found in the active list is pooled and counted down, so releasing one
		// twice has no effect.
		if (activeParticles.removeElement(particle)) {
			particle.id = -1;
			pooledParticles.addElement(particle);
			activeCount -= 1;
		}
	}

	public final BodyState findParticle(int id) {
		if (activeParticles == null) {
			return null;
		}
		byte count = (byte)activeParticles.size();
		for (int i = 0; i < count; i += 1) {
			BodyState particle = (BodyState)activeParticles.elementAt(i);
			if (particle.id == id) {
				return particle;
			}
		}
		return null;
	}

	public final void save(DataOutputStream output) throws IOException {
		// The count goes ahead of the list that Physics.writeList adds.
		output.writeShort(activeCount);
		Physics.writeList(output, activeParticles);
	}

	public final void load(DataInputStream input) throws IOException {
		activeCount = input.readShort();
		// Each particle comes from the pool and is appended to activeParticles without clearing
		// it.
		byte count = input.readByte();
		for (int i = 0; i < count; i += 1) {
			BodyState particle = obtainParticle();
			particle.load(input);
			activeParticles.addElement(particle);
		}
	}

	public final byte getKind() {
        return -1;
    }
}
