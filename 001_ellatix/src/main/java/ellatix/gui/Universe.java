/*
 * Singleton root topology object with a fixed UUID, so the whole-topology view can be selected
 * like any other object; it never reports changes.
 */
package ellatix.gui;

import ellatix.core.TopologyObject;

import java.util.UUID;

public class Universe implements TopologyObject {
	
	public static final UUID UNIVERSE_UUID = UUID.fromString("7b0ebd38-a1aa-4793-b86b-53fb9fd48bda");

	public static final Universe UNIVERSE = new Universe();
	
	private Universe(){}

	@Override
	public UUID getUuid() {
		return UNIVERSE_UUID;
	}
	
	public String toString(){
		return "Universe topology object";
	}

	@Override
	public boolean hasChanged(TopologyObject that) throws IllegalArgumentException{
		return false;
	}
	
}
