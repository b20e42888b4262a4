/*
 * Checks that a plan taken from a Plan.PlanBuilder compares by its elements and stays the same
 * when the builder later gets more elements. It also checks that plan elements copied from an
 * element or from its builder are equal to the original.
 */
package ellatix.core.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class PlanTest {

    final UUID app = UUID.randomUUID(), source = UUID.randomUUID();

    @Test
    void plansAreEqualByTheirElementsAndKeepThemWhenTheBuilderChanges() {
        Plan.PlanBuilder builder = new Plan.PlanBuilder().add(new PlanElement.PlanElementBuilder(app, "c").buildPlanElement());
        Plan plan = builder.getPlan();
        assertNotEquals(Plan.EMPTY_PLAN, plan);
        // The builder gets a second element after getPlan was called, yet the plan taken before
        // must still hold exactly one element.
        builder.add(new PlanElement.PlanElementBuilder(source, "c").buildPlanElement());
        assertEquals(1, plan.getPlanElements().size());
        assertNotEquals(plan, builder.getPlan());
    }

    @Test
    void copiesKeepTheDescriptorAndEqualElementsHashAlike() {
        PlanElement.PlanElementBuilder builder = new PlanElement.PlanElementBuilder(app, "c").setDescriptor("d").setPredecessor(source, "127.0.0.1", 5012);
        PlanElement element = builder.buildPlanElement();
        assertEquals(element, new PlanElement.PlanElementBuilder(element).buildPlanElement());
        assertEquals(element, new PlanElement.PlanElementBuilder(builder).buildPlanElement());

        // Only the predecessor port differs (5012 against 5016), and both equality and the hash
        // codes are expected to match, so that port takes no part in element equality.
        PlanElement moved = builder.setPredecessor(source, "127.0.0.1", 5016).buildPlanElement();
        assertEquals(element, moved);
        assertEquals(element.hashCode(), moved.hashCode());
    }
}
