/*
 * Holds an immutable, JSON- and Java-serialisable list of plan elements that describe how streams
 * flow between media applications. Each element carries its own UUID, the UUID of the element
 * feeding it, the port it receives on, and targets given as UUID and port. Elements with no
 * predecessor are stream roots. Links are followed by matching a target's UUID and port against an
 * element's UUID and receiving port, which drives printing, predecessor and successor lookup and
 * getStreamSource. PlanBuilder collects elements in a mutable list and hands a copy to the private
 * constructor, and every Plan reports the same fixed UUID for hasChanged.
 */
package ellatix.core.plan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class Plan implements Serializable, TopologyObject {

    private static final Logger logger = Logger.getLogger(Plan.class);

    //<editor-fold defaultstate="collapsed" desc="printPlan()">
    public static void printPlan(final PrintStream out, Plan plan, final String offset) {
        final HashMap<PlanElement.Target, LinkedList<PlanElement>> map = new HashMap<>();
        final HashMap<PlanElement.Target, PlanElement.Target> parentMap = new HashMap<>();
        // Roots are elements whose predecessor is null; getByPredecessor uses Objects.equals, so a
        // null argument matches them.
        final List<PlanElement> pesWithoutPredecessors = plan.getByPredecessor(null);

        out.println("Printing plan with " + plan.size() + " elements and " + pesWithoutPredecessors.size() + " distribution roots");

        out.println(plan);

        // Sorting roots, and targets below, by UUID string keeps the printed order independent of
        // list order.
        Collections.sort(pesWithoutPredecessors, new Comparator<PlanElement>() {

            @Override
            public int compare(PlanElement t, PlanElement t1) {
                return t.uuid.toString().compareTo(t1.uuid.toString());
            }
        });
        for (final PlanElement pe : pesWithoutPredecessors) {
            printPlanTree(out, plan, pe, 0, offset);
        }
    }

    /**
     * Prints root indented by depth copies of offset, then each target one level deeper, then
     * recurses into the elements that target feeds. With depth 1 and an offset of two spaces, the
     * element is indented 4 characters and its targets 6.
     */
    public static void printPlanTree(final PrintStream out, Plan plan, final PlanElement root, final int depth, final String offset) {
        for (int i = 0; i < depth; i++) {
            out.print(offset);
        }
        out.println(root);
        final List<PlanElement.Target> targetList = new ArrayList<>(root.getTargets());
        Collections.sort(targetList, new Comparator<PlanElement.Target>() {

            @Override
            public int compare(PlanElement.Target t, PlanElement.Target t1) {
                return t.uuid.toString().compareTo(t1.uuid.toString());
            }
        });
        for (final PlanElement.Target target : targetList) {
            for (int i = 0; i <= depth; i++) {
                out.print(offset);
            }
            out.println("Target: " + target.toString());
            // Children are found by scanning all elements for the target's UUID and port, so a
            // target that feeds nothing prints only its own line.
            for (final PlanElement pe : plan.getPlanElements()) {
                if (pe.uuid.equals(target.uuid) && pe.receivingPort == target.port) {
                    printPlanTree(out, plan, pe, depth + 1, offset);
                }
            }
        }
    }

    //</editor-fold>
    public static final Plan EMPTY_PLAN = new Plan(Collections.EMPTY_LIST);
    /**
     * Name-based UUID, identical for every Plan; getUuid returns it, so all plans count as
     * snapshots of one topology object.
     */
    private final static UUID uuid = UUID.nameUUIDFromBytes("Plan default UUID string".getBytes());
    /**
     * Serialised under planElements; size is left out of JSON because the constructor recomputes
     * it.
     */
    @JsonProperty("planElements")
    public final List<PlanElement> elements;
    @JsonIgnore
    private final int size;

    @Override
    @JsonIgnore
    public UUID getUuid() {
        return uuid;
    }

    public static class PlanBuilder {

        private List<PlanElement> elements = new LinkedList<>();

        public PlanBuilder() {
        }

        /**
         * Copies the given list into the builder's own LinkedList, so the copy constructors below
         * share no list with their source.
         */
        public PlanBuilder(List<PlanElement> elemenets) {
            this.elements.addAll(elemenets);
        }

        public PlanBuilder(PlanBuilder builder) {
            this(builder.elements);
        }

        public PlanBuilder(Plan plan) {
            this(plan.elements);
        }

        public PlanBuilder add(PlanElement pe) {
            elements.add(pe);
            return this;
        }

        public void addAll(Set<PlanElement> elements) {
            for (PlanElement pe : elements) {
                this.add(pe);
            }
        }

        /**
         * Removes every element with that UUID. The string is parsed inside the loop, so a
         * malformed one throws IllegalArgumentException only when the builder holds at least one
         * element.
         */
        public PlanBuilder remove(String uuid) {
            Iterator<PlanElement> it = this.elements.iterator();
            while (it.hasNext()) {
                PlanElement el = it.next();
                if (el.uuid.equals(UUID.fromString(uuid))) {
                    it.remove();
                }
            }
            return this;
        }

        /**
         * Removes only the first element equal to el.
         */
        public PlanBuilder remove(PlanElement el) {
            elements.remove(el);
            return this;
        }

        /**
         * The plan gets a copy of this builder's list, so later builder changes do not reach it.
         */
        public Plan getPlan() {
            return new Plan(new ArrayList<>(elements));
        }
    }

    @JsonCreator
    private Plan(@JsonProperty("planElements") List<PlanElement> elements) {
        // Wraps the given list read-only without copying it; getPlan passes a fresh copy, and
        // Jackson passes the list it built.
        this.elements = Collections.unmodifiableList(elements);
        final Set<UUID> uniqueUuids = new HashSet<>();
        for (PlanElement el : elements) {
            uniqueUuids.add(el.uuid);
        }
        // size counts distinct UUIDs, not elements: A on port 0, A on port 1 and B give size 2
        // while elements holds 3.
        this.size = uniqueUuids.size();
    }

    public final List<PlanElement> get(final MediaApplication app) {
        return get(app.getUuid());
    }

    public final List<PlanElement> get(final UUID uuid) {
        final LinkedList<PlanElement> ret = new LinkedList<>();
        for (PlanElement el : elements) {
            if (el.uuid.equals(uuid)) {
                ret.add(el);
            }
        }
        return ret;
    }

    /**
     * A null uuid returns the root elements.
     */
    public final List<PlanElement> getByPredecessor(final UUID uuid) {
        final LinkedList<PlanElement> ret = new LinkedList<>();
        for (PlanElement el : elements) {
            if (Objects.equals(el.predecessorUuid, uuid)) {
                ret.add(el);
            }
        }
        return ret;
    }

    public final int size() {
        return size;
    }

    @JsonIgnore
    public final Collection<PlanElement> getPlanElements() {
        return elements;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.elements);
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
        return Objects.equals(this.elements, ((Plan) obj).elements);
    }

    @Override
    public boolean hasChanged(TopologyObject that) throws IllegalArgumentException {
        // Throws when that reports a different UUID, which no Plan does, since all Plans share
        // one; otherwise it compares the element lists.
        if (!uuid.equals(that.getUuid())) {
            throw new IllegalArgumentException("Not a snapshot of the same object");
        }
        return !Objects.equals(this.elements, ((Plan) that).elements);
    }

    @Override
    public String toString() {
        return "Plan{" + "size=" + size + ", elements=" + elements + '}';
    }

    /**
     * Searches the elements carrying pe's predecessor UUID for one whose target names pe's UUID
     * and receiving port, and returns null if none does.
     */
    public PlanElement getPredecessorPlanElement(PlanElement pe) {
        final List<PlanElement> elements = get(pe.predecessorUuid);
        for (PlanElement el : elements) {
            for (PlanElement.Target t : el.targets) {
                if (t.uuid.equals(pe.uuid) && t.port == pe.receivingPort) {
                    return el;
                }
            }
        }
        return null;
    }

    /**
     * Returns the source plan element of the stream. For example if a stream
     * goes CAPT -> EFF1 it's source (the entry point of the stream) is CAPT.
     *
     * @param pe the plan element (usually EFF1 or EFF2...) of the stream of
     * interest
     * @return the stream source plan element
     */
    public PlanElement getStreamSource(final PlanElement pe) {
        // Walks back one link at a time to an element with no predecessor. For CAPT -> EFF1 ->
        // EFF2, starting at EFF2 it visits EFF1, then CAPT, whose null predecessor ends the loop.
        // A broken link logs the whole plan and throws NullPointerException.
        PlanElement mpe = pe;
        while (mpe.predecessorUuid != null) {
            mpe = getPredecessorPlanElement(mpe);
            if (mpe == null) {
                NullPointerException ex = new NullPointerException("Malformed plan (Missing predecessor plan element for "
                        + pe + ")");
                logger.error("Malformed plan (Missing predecessor plan element for "
                        + pe + "): " + this, ex);
                throw ex;
            }
        }
        return mpe;
    }

    /**
     * Returns the first element with the target's UUID whose receiving port equals the target's
     * port, or null when there is none.
     */
    public PlanElement getSuccessorPlanElement(final PlanElement pe, final PlanElement.Target t) {
        for (PlanElement successorPe : get(t.uuid)) {
            if (Objects.equals(successorPe.receivingPort, t.port)) {
                return successorPe;
            }
        }
        return null;
    }
}
