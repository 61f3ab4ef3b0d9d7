package unnamed;

/**
 * Interface, which should be implemented by objects that are supposed to request resource loading task.
 */
public interface ResourcesRequester {
	/**
	 * Notifies this requester about the progress of the resources loading task.
	 *
	 * @param  poolId    id of the pool being loaded, or -1 on error.
	 * @param  percent   share of its resources loaded so far, in percent, or -1 on error.
	 * @param  message   null, or the situation message if the task has failed
	 *
     */
	public void onResourcesLoadingProgress(short poolId, short percent, String message);
	
	/**
	 * Load user-dependent resources.
	 * 
	 * @param  poolId          id of resources pool.
	 * @param  resourceName    name of the resource.
	 * @param  resourceType    type of resources to load.
	 * @param  resourceFile    (file) name of resources (from description file).
	 * @param  args            parameters of resources, as contained in the description file.
	 * 
	 * @return                 loaded Object, or null, if resource can't be loaded in current environment.
	 */
	public Object loadUnknownResource(short poolId, String resourceName, String resourceType, String resourceFile, String args);
}
