package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class, that manages resources (images, sprites, etc.). Implemented as singleton. Resources are separated into 5 
 * pools (0...4). Resource pools can be loaded asyncronously in the separate thread.
 */
public final class ResourceManager {
	/**
	 * Maximum number of resource pools.
	 */
	private static final int MAX_POOLS = 5;
	
	/**
	 * Ids of free pools. When new pool is loading, id of the first pool is obtained and removed from this array.
	 * When the pool is removed, its id is returned to this array.
	 */
	private Vector freeIds;
	
	/**
	 * Resources pools.
	 */
	private Hashtable[] pools = new Hashtable[MAX_POOLS];
	
	/**
	 * Reference to single instance of this class.
	 */
	private static ResourceManager instance;

	/**
	 * Hashtable to store reloadable resources.
	 */
	private Hashtable reloadable;
		
	/**
	 * An array that represents the state of resource pools: true means that pool is loading (i.e. data in it
	 * currently is not consistent), false - that it is not loading.
	 */
	private boolean[] loading = new boolean[MAX_POOLS];

	/**
	 * Resource manager constructor. Initializes pools.
	 */
	private ResourceManager() {
		// All pool ids start free, in ascending order, so pools are handed out lowest id first.
		freeIds = new Vector(MAX_POOLS);
		
		for(short i = 0; i < MAX_POOLS; i++) {
			loading[i] = false;
			freeIds.addElement(new Short(i));
		}
	}

	/**
	 * Add specified resource into specified resource pool.
	 * 
	 * @param  poolId        id of the pool, in which to add resource.
	 * @param  resourceName  name of the resource to add.
	 * @param  resource      resource to add.
	 */
	public final void addResource(short poolId, String resourceName, Object resource) {
		if(poolId < 0 || poolId >= pools.length || pools[poolId] == null) {
			throw new RuntimeException("Attempt to add resource " + resourceName + " to empty pool with id: " + poolId + "."); 
		}
		if(resourceName == null) throw new RuntimeException("ResourceName can't be null.");
		if(resource == null) throw new RuntimeException("Can't add null object. Resource name: " + resourceName);
		
		// Existing names are rejected, not overwritten, so a resource must be removed before it
		// can be reloaded under the same name.
		if(pools[poolId].containsKey(resourceName)) {
			throw new RuntimeException("Key " + resourceName + " alredy exists in pool.");
		}
		pools[poolId].put(resourceName, resource);
	}
	
	/**
	 * Loads resources pool asyncronously (asyncronously means that loading runs in the separate thread).
	 * Reports about its progress to the 'resourcesRequester'.
	 *                                
	 * @param   resourcesRequester  object, that implements 'ResourcesRequester' interface.
	 * @param   fileName            name of descriptor file describing resources to be loaded.                               
	 * @param   interval            interval passed to the loading task.
	 *                                    
	 * @return                      Thread that is responsible for loading of resources, or null if no free pool
	 *                              is left.
	 *                                     
	 * @see     ResourcesRequester#loadUnknownResource
	 * @see     ResourcesRequester#onResourcesLoadingProgress(short, short, String)
	 * @see     ResourceManager#loadAndWait
	 */
	public final Thread startLoading(ResourcesRequester resourcesRequester, String fileName, short interval) {
		if(resourcesRequester == null) {
			throw new RuntimeException("You can't pass null as resourcesRequester!" +
			" How would you know what's the id of created pool?");
		}
		
		try {
			// With no free ids, elementAt(0) throws ArrayIndexOutOfBoundsException, which is
			// handled below.
			short newId = ((Short) freeIds.elementAt(0)).shortValue();
			
			Thread resTask = new Thread(
    			new ResourceLoadTask(this, resourcesRequester, fileName, newId, interval)
    		);
			// The id is claimed only after the task has been built, and the pool exists and is
			// flagged as loading before the thread starts, so the task never sees a missing pool.
			freeIds.removeElementAt(0);
			pools[newId] = new Hashtable();
			// The flag stays true until the task calls clearLoading, and while it is set the pool
			// cannot be removed.
			loading[newId] = true;
			resTask.start();
			return resTask;
		} catch(ArrayIndexOutOfBoundsException e) {
			// seems to be an attempt to load more pools than allowed
			resourcesRequester.onResourcesLoadingProgress((short) -1, (short) -1, "Maximum number of resources pools exceeded.");
			
			return null;
		}
	}
	
	/**
	 * Same as startLoading, but waits for loading to be finished.
	 * 
	 * @param  resourcesRequester  reference to the object, that implements 'ResourcesRequester' interface.
	 * @param  fileName            file that describes resources that should be loaded.
	 * 
	 * @see    ResourceManager#startLoading
	 * @see    ResourcesRequester
	 */
	public final void loadAndWait(ResourcesRequester resourcesRequester, String fileName) {
		// This always uses an interval of 5.
		Thread thread = startLoading(resourcesRequester, fileName, (short) 5);
		// the requester has already been told about the failure
		if(thread == null) return;
		
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new RuntimeException("Resources loading thread has been interrupted!");
		}
	}

	/**
	 * Gets single instance of 'ResourceManager'.
	 * 
	 * @return  single instance of 'ResourceManager'.
	 */
	public static ResourceManager getInstance() {
		if(instance == null) instance = new ResourceManager();
		return instance;
	}

	/** Reloadable resources of 'm' (for ResourceLoadTask). */
	static Hashtable getReloadable(ResourceManager m) {
		return m.reloadable;
	}

	/** Sets the reloadable resources of 'm'. */
	static void setReloadable(ResourceManager m, Hashtable h) {
		m.reloadable = h;
	}

	/** Marks pool 'poolId' of 'm' as loaded. */
	static void clearLoading(ResourceManager m, short poolId) {
		m.loading[poolId] = false;
	}
	
	/**
	 * Gets resource from specified pool.
	 * 
	 * @param   resourceName  name of resource to obtain.
	 * @param   poolId        id of the pool.
	 * 
	 * @return  requested resource.
	 */
	public final Object getResource(String resourceName, short poolId) {
		if(poolId < 0 || poolId >= pools.length || pools[poolId] == null) {
			throw new RuntimeException("Attempt to get resource '" + resourceName + "' from non-existing pool (" + poolId + ").");
		}
		
		try {
			return pools[poolId].get(resourceName);
		} catch(NullPointerException e) {
			// resourceName can't be null
			throw new RuntimeException("Specified key can't be null.");
		}
	}
	
	/**
	 * Gets keys in specified pool.
	 * 
	 * @param   poolId	specified pool.
	 * 
	 * @return  keys in the pool.
	 */
	public final Enumeration getKeys(short poolId) {
		if(poolId < 0 || poolId >= pools.length || pools[poolId] == null) {
			throw new RuntimeException("Attempt to access an empty pool with id: " + poolId + ".");
		}
		return pools[poolId].keys();
	}

	/**
	 * Removes pool by its id.
	 * 
	 * @param  poolId  id of the pool to remove.
	 */
	public final void removePool(short poolId) {
		// A pool cannot be removed while it is loading.
		if(!loading[poolId]) {
			// cleared pool is ready to use for loading
			pools[poolId].clear();
			pools[poolId] = null;
			freeIds.addElement(new Short(poolId));
			// then, remove all reloadable for the pool
			if(reloadable != null) {
				Vector toRemove = new Vector();
				Enumeration en = reloadable.keys();
				String key;
				while(en.hasMoreElements()) {
					key = (String) en.nextElement();
					// Reloadable keys have the form "poolId@name", and the prefix before '@'
					// selects the pool. A key without '@' makes the substring call throw.
					if(Short.parseShort(key.substring(0, key.indexOf("@"))) == poolId) {
						toRemove.addElement(key);
					}
				}
				
				for(int i = 0, s = toRemove.size(); i < s; i++) reloadable.remove(toRemove.elementAt(i));
				// When nothing is left the table is reset to null, and reloadResource treats null
				// as "not reloadable".
				if(reloadable.size() == 0) reloadable = null;
			}
			
			System.gc();
		} else {
			throw new RuntimeException("Couldn't remove the pool: it hasn't loaded yet!");
		}
	}
	
	/**
	 * Removes resource by pool id and resource name.
	 * 
	 * @param  poolId        id of the pool to remove.
	 * @param  resourceName  name of the resource to remove.
	 * @param  removeReload  remove reload information for resource or not.
	 */
	public final void removeResource(short poolId, String resourceName, boolean removeReload) {
		if(!loading[poolId]) {
			pools[poolId].remove(resourceName);
			if(removeReload && reloadable != null) {
				// This uses the same "poolId@name" key format as removePool.
				reloadable.remove(poolId + "@" + resourceName);
				if(reloadable.size() == 0) reloadable = null;
				System.gc();
			}
		} else {
			throw new RuntimeException("Couldn't remove the pool: it hasn't loaded yet!");
		}
	}
	
	/**
	 * Removes resource by pool id and resource name. Its reload information is kept.
	 * 
	 * @param  poolId        id of the pool to remove.
	 * @param  resourceName  name of the resource to remove.
	 */
	public final void removeResource(short poolId, String resourceName) {
		removeResource(poolId, resourceName, false);
	}
	
	/**
	 * Reload specified resource.
	 *
	 * @param poolId        id of the pool that holds the resource.
	 * @param resourceName  name of the resource to reload.
	 * @see createResource
	 */
	public final void reloadResource(short poolId, String resourceName) {
		// The stored triple holds type, file name and parameters, in that order.
		StringTriple reloadInfo = reloadable == null ? null : (StringTriple) reloadable.get(poolId + "@" + resourceName);
		if(reloadInfo == null) throw new RuntimeException("Resource " + resourceName + " was not marked as reloadable!");
		// No requester is passed, so a type that only a requester could load yields null, and
		// addResource then throws.
		addResource(poolId, resourceName, createResource(poolId, resourceName, reloadInfo.first, reloadInfo.second, reloadInfo.third, null));
	}
	
	/**
	 * Static method, which constructs resources by their type and parameters.
	 * 
	 * @param poolId            id of the pool.
	 * @param resourceName      name of the resource.
	 * @param resourceType      type of the resource.
	 * @param resourceFileName  file name of the resource.
	 * @param path              parameters of the resource.
	 * @param requester         requester used for unknown resource types, may be null.
	 * @return                  created resource, or null if it couldn't be created.
	 */
	public static Object createResource(short poolId, String resourceName, String resourceType, 
			String resourceFileName, String path, ResourcesRequester requester) {
		// Types not matched below go to the requester, or produce null without one. A malformed
		// numeric path throws NumberFormatException, which is not caught.
		System.out.println("poolId ===================> " + poolId);
		System.out.println("resourceName ==========================> " + resourceName);
		System.out.println("resourceType ================================> " + resourceType);
		System.out.println("resourceFileName ===================================> " + resourceFileName);
		// first, try to load as simple resources
		if(resourceType.equals("IMG")) {
			try {
				// An image that fails to load gives null, not an exception.
				return javax.microedition.lcdui.Image.createImage(resourceFileName);
			} catch(IOException e) { return null; }
		}
		if(resourceType.equals("SIMPLE_SPRITE")) {
			try {
				int frames = Integer.parseInt(path);
				javax.microedition.lcdui.Image temp = javax.microedition.lcdui.Image.createImage(resourceFileName);
				return new Sprite(temp, frames);
			} catch(IOException e) { return null; }
		}
		if(resourceType.equals("ROT_SIMPLE_SPRITE")) {
			try {
				// Here path.indexOf(' ') should differ from -1. Otherwise an exception will be thrown.
				int frames = Integer.parseInt(path.substring(0, path.indexOf(' ')));
				short stepDegree = Short.parseShort(path.substring(path.indexOf(' ') + 1));
				
				javax.microedition.lcdui.Image spritesHeap = javax.microedition.lcdui.Image.createImage(resourceFileName);
                // A step of 0 gives a plain, unrotated sprite.
                if(stepDegree == 0) return new Sprite(spritesHeap, frames);
                
                Drawable tempDrawable = new Drawable(spritesHeap, frames);
                Sprite result =  tempDrawable.getRotatedSprite(stepDegree);
                System.gc();
				return result;
			} catch(IOException e) { return null; }
		}
		if(resourceType.equals("ROTATEABLE_SPRITE")) {
            try {
                int frames = 1;
                // An empty or missing path means a single frame.
                if(path != null && !path.equals("")) frames = Integer.parseInt(path);
        
                return new Drawable(resourceFileName, frames);
            } catch(IOException e) { return null; }
        }
		if(resourceType.equals("FONT")) {
			try {
				javax.microedition.lcdui.Image temp = javax.microedition.lcdui.Image.createImage(resourceFileName);
				// Font sprites always have 75 frames.
				return new Sprite(temp, 75);
			} catch(IOException e) { return null; }
		}
		// For sound types, IO and media failures throw, unlike image types, which return null. AMR
		// and SP_MIDI produce null.
		if(resourceType.equals("WAV") || resourceType.equals("AMR") || resourceType.equals("MIDI") || resourceType.equals("SP_MIDI")) {
			try {
				if(resourceType.equals("WAV")) {
					return SoundManager.getInstance().load(resourceFileName,
						Integer.parseInt(path));
				} else
				if(resourceType.equals("AMR")) {
					return null; // not supported
				} else
				// midi
				if (resourceType.equals("MIDI")) {
					return MidiPlayer.register(resourceFileName);
				} else {
					return null; // not supported
				}
			} catch(IOException e) {
				throw new RuntimeException("IO Exception: " + e.getMessage());
			} catch(javax.microedition.media.MediaException e) {
				throw new RuntimeException("Media Exception: " + e.getMessage());
			}
		}
		// unknown resource types are left to the requester
		if(requester != null)
			return requester.loadUnknownResource(poolId, resourceName, resourceType, resourceFileName, path);
		else
			return null;
	}
}
