package ellatix.monitoring;

import ellatix.core.NodeInterface;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.mediaApplications.ProducerApplication;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Class representing transmissions. A transmission is identified by its source and target applications,
 * source and target interfaces and target port.
 */
public class Transmission implements TopologyObject {

    public final UUID uuid;

    public final MediaApplication sourceApp;
    public final MediaApplication targetApp;
    
    public final NodeInterface sourceIface;
    public final NodeInterface targetIface;
    
    public final int targetPort;
    public final long bandwidth;
    
    public final Map<String,String> properties;
    
    public final Transmission preceedingTransmission;
    public final ProducerApplication producerApp;
    
    /**
     * Constructs a new transmission object. 
     * @param sourceApp Source application
     * @param targetApp Target application
     * @param targetPort Target port 
     * @param bandwidth Bandwidth (0, if not known)
     * @param sourceIface Source interface
     * @param targetIface Target interface
     * @param properties Desired properties of the transmission 
     * @param precedeedingTransmission Transmission preceding this one
     * @param producerApp Associated producer application at the end of a transmission path
     */
    public Transmission(MediaApplication sourceApp, MediaApplication targetApp,
    		int targetPort, long bandwidth, NodeInterface sourceIface, NodeInterface targetIface, 
    		Map<String,String> properties, Transmission precedeedingTransmission,
    		ProducerApplication producerApp){
    	
    	// The UUID is built from the source app UUID, the target app UUID, both interface
    	// addresses and the target port. Equal values give equal UUIDs and therefore equal
    	// transmissions. Bandwidth, properties, predecessor and producer are not part of this
    	// identity. sourceApp may be null and is appended as "null"; the other four must not be
    	// null.
    	StringBuilder sb = new StringBuilder();
    	sb.append(sourceApp==null?null:sourceApp.getUuid());
    	sb.append(targetApp.getUuid());
        sb.append(sourceIface.address);
        sb.append(targetIface.address);
        sb.append(targetPort );
        
        // The bytes come from the platform default charset.
        this.uuid = UUID.nameUUIDFromBytes(sb.toString().getBytes());
    	this.sourceApp = sourceApp;
    	this.targetApp = targetApp;
    	this.targetPort = targetPort;
    	this.bandwidth = bandwidth;
    	this.sourceIface = sourceIface;
    	this.targetIface = targetIface;
    	// properties must not be null; the map is wrapped, not copied.
    	this.properties = Collections.unmodifiableMap(properties);
    	this.preceedingTransmission = precedeedingTransmission;
    	this.producerApp = producerApp;
    }

    
    @Override
    public UUID getUuid(){
        return this.uuid;
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Transmission other = (Transmission) obj;
        // Equality uses only the UUID, matching hashCode.
        if (!Objects.equals(this.uuid, other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean hasChanged(TopologyObject that) throws IllegalArgumentException {
    	// Precondition: both are snapshots of the same transmission. An object of another class
    	// with the same UUID makes the cast below throw ClassCastException.
    	if(!this.uuid.equals(that.getUuid())) {
    		throw new IllegalArgumentException("Not snapshot of the same object");
    	}
    	
    	Transmission t = (Transmission) that;
    	
    	if(this.bandwidth != t.bandwidth || !this.properties.equals(t.properties)) {
    		return true;
    	}
    	
    	// The check recurses along the predecessor chain. A different predecessor, or a changed
    	// one, counts as a change of this transmission.
    	if(this.preceedingTransmission==null) {
    		return t.preceedingTransmission != null;
    	}else {
    		return !this.preceedingTransmission.equals(t.preceedingTransmission) || this.preceedingTransmission.hasChanged(t.preceedingTransmission);  
    	}
    }


	public String getContent() {
		// Null when no producer application is attached.
		return this.producerApp==null?null:this.producerApp.getProvidedContentDescriptor();
	}


	@Override
	public String toString() {
		return "T("+getContent()+"): "+ sourceIface.address+"->"+targetIface.address+":"+this.targetPort ; 
	}

}
