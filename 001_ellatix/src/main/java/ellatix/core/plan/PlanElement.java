/*
 * Describes one immutable plan step: its own UUID, an optional predecessor with the address and
 * port the step receives on, a content string, a descriptor and a set of Target endpoints it sends
 * to. PlanElementBuilder collects these values in mutable fields and makes a new PlanElement on
 * every buildPlanElement or get call, so one builder can be edited and rebuilt many times. The
 * PlanElement constructor copies the target set, so later builder edits do not reach elements
 * already built. Target is a value type compared by UUID, IP, port and properties.
 */
package ellatix.core.plan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public final class PlanElement implements Serializable {

  private static final Logger logger = Logger.getLogger(PlanElement.class);

  /**
   * Endpoint that an element sends to. The property map is wrapped read-only, not copied, so
   * changes made later through the caller's own map stay visible here.
   */
  public static class Target implements Serializable {

    public final UUID uuid;
    public final String ip;
    public final int port;
    public final Map<String, String> properties;

    /**
     * Jackson creates targets through this constructor, and the JSON key "format" fills
     * properties. A null uuid or ip is rejected, and the port is not range checked. A null map
     * becomes an empty map, so properties is never null.
     */
    @JsonCreator
    public Target(@JsonProperty("uuid") UUID uuid, @JsonProperty("ip") String ip, @JsonProperty("port") int port, @JsonProperty("format") Map<String, String> properties) {
      if (uuid == null || "".equals(uuid) || ip == null) {
        throw new IllegalArgumentException("Cannot create target " + uuid + ", " + ip + ":" + port + " @" + properties);
      }
      this.uuid = uuid;
      this.ip = ip;
      this.properties = (properties == null ? Collections.EMPTY_MAP : Collections.unmodifiableMap(properties));
      this.port = port;
    }

    /**
     * Hashes the same four fields that equals compares, so equal targets get equal hashes inside
     * the element's HashSet.
     */
    @Override
    public int hashCode() {
      int hash = 7;
      hash = 79 * hash + Objects.hashCode(this.uuid);
      hash = 79 * hash + Objects.hashCode(this.ip);
      hash = 79 * hash + Objects.hashCode(this.properties);
      hash = 79 * hash + this.port;
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final Target other = (Target) obj;
      if (!Objects.equals(this.uuid, other.uuid)) {
        return false;
      }
      if (!Objects.equals(this.ip, other.ip)) {
        return false;
      }
      if (!Objects.equals(this.properties, other.properties)) {
        return false;
      }
      if (this.port != other.port) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return "Target{" + ip + ":" + port + " (" + uuid + ") @" + properties + "}";
    }
  }

  /**
   * Holds uuid and content fixed from construction. The predecessor fields, descriptor and targets
   * can be changed until the element is built and after it.
   */
  public static class PlanElementBuilder {

    private final UUID uuid;
    private String descriptor = null;
    private UUID predecessorUuid = null;
    private String receivingAddress = null;
    private Integer receivingPort = null;
    private final String content;
    /**
     * A target equal to one already added is dropped, using Target.equals.
     */
    private final Set<Target> targets = new HashSet<>();

    public PlanElementBuilder(UUID uuid, String content) {
      if (content == null || uuid == null) {
        throw new NullPointerException("UUID: " + uuid + ", content: " + content);
      }
      this.uuid = uuid;
      this.content = content;
    }

    /**
     * Copies every field of an existing element so it can be edited and rebuilt. The targets go
     * into this builder's own set, not the element's set.
     */
    public PlanElementBuilder(PlanElement that) {
      this.uuid = that.uuid;
      this.predecessorUuid = that.predecessorUuid;
      this.receivingAddress = that.receivingAddress;
      this.receivingPort = that.receivingPort;
      this.targets.addAll(that.getTargets());
      this.content = that.content;
      this.descriptor = that.descriptor;
    }

    /**
     * Builds an element from the other builder first, so the PlanElement predecessor check also
     * runs on this copy.
     */
    public PlanElementBuilder(PlanElementBuilder that) {
      this(that.buildPlanElement());
    }

    /**
     * Sets all three predecessor fields together, which keeps the all-or-none rule that the
     * PlanElement constructor enforces. A negative port is rejected with the same
     * NullPointerException as a null argument, while port 0 passes.
     */
    public PlanElementBuilder setPredecessor(UUID uuid, String receivingAddress, int port) {
      if (uuid == null || receivingAddress == null || port < 0) {
        throw new NullPointerException("Cannot set predecessor to " + uuid + " " + receivingAddress + ":" + port);
      }
      Logger.getLogger(this.getClass()).trace("setPredecessor: " + uuid + " " + receivingAddress + ":" + port);
      this.predecessorUuid = uuid;
      this.receivingAddress = receivingAddress;
      this.receivingPort = port;
      return this;
    }

    public PlanElementBuilder setDescriptor(String descriptor) {
      this.descriptor = descriptor;
      Logger.getLogger(this.getClass()).trace("setDescriptor: " + descriptor);
      return this;
    }

    /**
     * Rejecting null here keeps null out of every built element's target set.
     */
    public PlanElementBuilder addTarget(Target target) {
      if (target == null) {
        throw new NullPointerException("Cannot add null target!");
      }
      this.targets.add(target);
      return this;
    }

    public PlanElementBuilder addTarget(UUID uuid, String ip, int port, Map<String, String> format) {
      return addTarget(new Target(uuid, ip, port, format));
    }

    /**
     * Adds the targets one at a time. If a null element turns up partway through, the targets
     * before it stay added.
     */
    public PlanElementBuilder addTargets(Collection<Target> targets) {
      if (targets == null) {
        throw new NullPointerException("Collection of targets is null!");
      }
      for (Target target : targets) {
        addTarget(target);
      }
      return this;
    }

    /**
     * Every call makes a new element, whose constructor copies the current targets, so the builder
     * can keep changing afterwards.
     */
    public PlanElement buildPlanElement() {
      return new PlanElement(uuid, predecessorUuid, receivingAddress, receivingPort, content, targets, descriptor);
    }

    public PlanElement get() {
      return buildPlanElement();
    }

    public void clearTargets() {
      this.targets.clear();
    }

    @Override
    public String toString() {
      return buildPlanElement().toString();
    }
  }

  public final UUID uuid;
  public final UUID predecessorUuid;
  public final String receivingAddress;
  /**
   * Boxed so that null can mean there is no predecessor.
   */
  public final Integer receivingPort;
  public final String content;
  public final Map<String, String> properties = new HashMap<>();
  public final Set<Target> targets;
  public final String descriptor;

  private PlanElement(
          UUID uuid, UUID predecessorUuid, String receivingAddress, Integer receivingPort,
          String content, Set<Target> targets) {
    this(uuid, predecessorUuid, receivingAddress, receivingPort, content, targets, null);
  }

  /**
   * Creator used by Jackson for whole elements. The predecessor UUID, receiving address and
   * receiving port must be all null or all set. For example, a UUID with a null port gives false ^
   * true, which is true, so the constructor throws. A null targets set becomes an empty read-only
   * set, and any other set is copied.
   */
  @JsonCreator
  public PlanElement(
          UUID uuid, UUID predecessorUuid, String receivingAddress, Integer receivingPort,
          String content, Set<Target> targets, String descriptor) {
    if (((predecessorUuid == null) ^ (receivingPort == null)) || ((predecessorUuid == null) ^ (receivingAddress == null))) {
      throw new NullPointerException("Invalid predecessor " + predecessorUuid + " " + receivingAddress + ":" + receivingPort);
    }
    this.uuid = uuid;
    this.predecessorUuid = predecessorUuid;
    this.receivingAddress = receivingAddress;
    this.receivingPort = receivingPort;
    this.content = content;
    this.descriptor = descriptor;
    this.targets = (targets == null ? Collections.EMPTY_SET : new HashSet<>(targets));
  }

  /**
   * Uses only uuid, predecessor, targets and descriptor, the same fields as equals. Content,
   * receiving address, receiving port and properties play no part in equality.
   */
  @Override
  public int hashCode() {
    int hash = 5;
    hash = 79 * hash + Objects.hashCode(this.uuid);
    hash = 79 * hash + Objects.hashCode(this.predecessorUuid);
    hash = 79 * hash + Objects.hashCode(this.targets);
    hash = 79 * hash + Objects.hashCode(this.descriptor);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final PlanElement other = (PlanElement) obj;
    if (!Objects.equals(this.uuid, other.uuid)) {
      return false;
    }
    if (!Objects.equals(this.predecessorUuid, other.predecessorUuid)) {
      return false;
    }
    if (!Objects.equals(this.targets, other.targets)) {
      return false;
    }
    if (!Objects.equals(this.descriptor, other.descriptor)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "PlanElement " + descriptor + " {" + uuid + ", receiving at " + receivingPort + ", sending to " + targets + "}";
  }

  @JsonIgnore
  public final Set<Target> getTargets() {
    return Collections.unmodifiableSet(targets);
  }

  /**
   * @return target if targets.size() == 1, otherwise error will be thrown if
   * targets.size() > 1, or null if targets.size() == 0
   */
  public final Target getTarget() throws IllegalStateException {
    if (targets.size() == 0) {
      return null;
    }
    if (targets.size() != 1) {
      throw new IllegalStateException("Target list has " + targets.size() + " elements");
    }
    return targets.iterator().next();
  }

  @JsonIgnore
  public final Target getTarget(PlanElement target) {
    for (Target t : targets) {
      if (t.uuid.equals(target.uuid)) {
        return t;
      }
    }
    return null;
  }

}
