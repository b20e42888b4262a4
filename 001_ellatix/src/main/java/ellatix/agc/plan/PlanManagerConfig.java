package ellatix.agc.plan;

import java.util.HashMap;
import java.util.Map;

/**
 * Named init parameters of a planner, e.g. {@code workerThreads} (Integer) or {@code inflate}
 * (Boolean). An absent parameter leaves the planner's default in force.
 */
public class PlanManagerConfig {

    private final Map<String, Object> properties = new HashMap<>();

    /**
     * @return the value, or null when the parameter is not set
     */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * @return false when the parameter is not set
     */
    public boolean getBooleanProperty(String name) {
        // A value that is not a Boolean, even the string "true", also reads as false.
        return Boolean.TRUE.equals(properties.get(name));
    }
}
