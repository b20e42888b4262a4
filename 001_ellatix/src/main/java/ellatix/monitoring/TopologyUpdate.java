package ellatix.monitoring;

import ellatix.core.TopologyObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is used to notify interested parties of changes of the topology according to the monitoring
 * results. It is an immutable data class, i.e., updates can only be created in their entirety on construction.
 */
public class TopologyUpdate {

	/**
	 * Shared instance with three empty sets; none of its sets can be modified, so one instance
	 * serves every caller.
	 */
	public static final TopologyUpdate EMPTY_UPDATE = new TopologyUpdate();
	
	final public Set<TopologyObject> newObjects;
	final public Set<TopologyObject> updatedObjects;
	final public Set<TopologyObject> removedObjects;
	
	TopologyUpdate(){
		this.newObjects = Collections.emptySet();
		this.updatedObjects = Collections.emptySet();
		this.removedObjects = Collections.emptySet();
	}
	
	/**
	 * Constructs a new update object containing the information provided.
	 * @param newObjects New topology objects that have been discovered
	 * @param updatedObjects Objects that have been updated
	 * @param removedObjects Objects that have been detected as removed
	 */
	TopologyUpdate(Set<? extends TopologyObject> newObjects, 
			Set<? extends TopologyObject> updatedObjects, 
			Set<? extends TopologyObject> removedObjects){
		// unmodifiableSet wraps the given sets without copying them, so a caller that later
		// changes an argument set also changes this update.
		this.newObjects = Collections.unmodifiableSet(newObjects);
		this.updatedObjects = Collections.unmodifiableSet(updatedObjects);
		this.removedObjects = Collections.unmodifiableSet(removedObjects);
	}
	
	/**
	 * Merges the updates given into a joint update. New, update and remove sets are merged appropriately,
	 * e.g., an object that is new and is removed afterwards is simply dropped.
	 * @param previous A previous update that will (from a semantic point of view) be applied first
	 * @param addition A "later" update that will (from a semantic point of view) be applied second 
	 */
	TopologyUpdate(TopologyUpdate previous, TopologyUpdate addition) {
		// The merge works on copies, so neither input update is ever modified.
		Set<TopologyObject> myNewObjects = new HashSet<TopologyObject>(previous.newObjects);
		Set<TopologyObject> myUpdatedObjects = new HashSet<TopologyObject>(previous.updatedObjects);
		Set<TopologyObject> myRemovedObjects = new HashSet<TopologyObject>(previous.removedObjects);
		
		// Objects new in both updates appear once.
		myNewObjects.addAll(addition.newObjects);
		
		for (TopologyObject o : addition.updatedObjects) {
			if(myNewObjects.contains(o)) {
				/*
				 * Update to an object that shall be newly added, we replace it
				 * by the updated value and keep it as new 
				 */
				myNewObjects.remove(o);
				// HashSet.add keeps an existing equal element, so the older snapshot is removed
				// first and the later one takes its place.
				myNewObjects.add(o);
			}else {
				myUpdatedObjects.remove(o);
				// Same remove-then-add as above, so the later snapshot replaces an earlier update
				// of the same object.
				myUpdatedObjects.add(o);
			}
		}
		
		// This runs after the update loop, so a removal also cancels an update to the same object
		// made in the addition.
		for (TopologyObject o : addition.removedObjects) {
			if(myNewObjects.contains(o)) {
				/*
				 * An object shall be removed that is also in the set of new objects, i.e.,
				 * it has been added and removed since the last call. We simply
				 * remove it from the set of newly added objects (or else it
				 * would be reported as new, even though it was not added to the local
				 * database yet).
				 */
				myNewObjects.remove(o);
			}else {
				// An object updated earlier and removed now is reported only as removed.
				myUpdatedObjects.remove(o);
				myRemovedObjects.add(o);
			}
		}
		
		newObjects = Collections.unmodifiableSet(myNewObjects);
		updatedObjects = Collections.unmodifiableSet(myUpdatedObjects);
		removedObjects = Collections.unmodifiableSet(myRemovedObjects);
	}
	
	@Override
	public String toString() {
		return "Update {NEW"+newObjects+", UPDATED"+updatedObjects+", REMOVED"+removedObjects+"}";
	}

	/**
	 * Returns true if and only if the update is empty, i.e., there are no new objects, no objects to be
	 * updated, and no objects to be removed.
	 * @return True, iff the update is essentially empty.
	 */
	public boolean isEmpty() {
		return newObjects.isEmpty() && updatedObjects.isEmpty() && removedObjects.isEmpty();
	}
	
}
