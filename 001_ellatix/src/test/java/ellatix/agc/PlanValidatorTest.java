/*
 * Builds small hand-made plans over two fake nodes and checks that PlanValidator.validate rejects
 * each broken one. The broken cases are a sender target port that differs from the receiver's
 * port, two consumers on one node sharing a port, a target address that does not belong to the
 * receiver's node, and a target whose element receives on no port. The nodes are passed as a set,
 * the same form as the aggregator's present nodes used elsewhere.
 */
package ellatix.agc;

import static org.junit.jupiter.api.Assertions.assertFalse;

import ellatix.core.NetworkNode;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;
import ellatix.ultragrid.HdRumDistributorApplication;
import ellatix.ultragrid.UltraGridConsumerApplication;
import ellatix.ultragrid.UltraGridProducerApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PlanValidatorTest {

    final Universe.FakeNode p = new Universe.FakeNode("p", "127.0.0.1");
    final Universe.FakeNode c = new Universe.FakeNode("c", "127.0.0.2");
    final UltraGridProducerApplication producer = p.producer("apples");
    final HdRumDistributorApplication distributor = p.distributor("jimmy");
    final UltraGridConsumerApplication basket = c.consumer("apples", "basket");
    final UltraGridConsumerApplication jar = c.consumer("apples", "jar");
    /**
     * The validator checks addresses and ports against these two nodes, which are built from the
     * fake nodes' single interfaces.
     */
    final Set<NetworkNode> nodes = new HashSet<>(Arrays.asList(p.node(), c.node()));

    /** producer -> distributor (127.0.0.1:5012) -> basket (basketIp:basketPort), jar (127.0.0.2:jarPort) */
    Plan plan(String basketIp, int basketTargetPort, int basketPort, int jarPort) {
        // basketIp and basketTargetPort are where the distributor sends the basket's stream, and
        // basketPort is where the basket says it receives. jarPort is used on both ends of the jar
        // link, so only the basket link or a shared port can break a rule.
        return new Plan.PlanBuilder()
                .add(new PlanElement.PlanElementBuilder(producer.getUuid(), "apples")
                        .addTarget(distributor.getUuid(), "127.0.0.1", 5012, null).buildPlanElement())
                .add(new PlanElement.PlanElementBuilder(distributor.getUuid(), "apples")
                        .setPredecessor(producer.getUuid(), "127.0.0.1", 5012)
                        .addTarget(basket.getUuid(), basketIp, basketTargetPort, null)
                        .addTarget(jar.getUuid(), "127.0.0.2", jarPort, null).buildPlanElement())
                .add(new PlanElement.PlanElementBuilder(basket.getUuid(), "apples")
                        .setPredecessor(distributor.getUuid(), "127.0.0.2", basketPort).buildPlanElement())
                .add(new PlanElement.PlanElementBuilder(jar.getUuid(), "apples")
                        .setPredecessor(distributor.getUuid(), "127.0.0.2", jarPort).buildPlanElement())
                .getPlan();
    }

    @Test
    void rejectsPortMismatchSharedPortAndForeignAddress() {
        // the distributor sends to another port than the basket receives at
        assertFalse(PlanValidator.validate(plan("127.0.0.2", 5020, 5012, 5016), nodes));
        // two consumers of one node receive at one port
        assertFalse(PlanValidator.validate(plan("127.0.0.2", 5012, 5012, 5012), nodes));
        // the target address is not one of the basket's node
        assertFalse(PlanValidator.validate(plan("127.0.0.1", 5012, 5012, 5016), nodes));
    }

    @Test
    void rejectsATargetWhoseApplicationReceivesNothing() {
        // The basket element has no setPredecessor call, so it has no receiving port while the
        // producer targets it at 5012.
        Plan plan = new Plan.PlanBuilder()
                .add(new PlanElement.PlanElementBuilder(producer.getUuid(), "apples")
                        .addTarget(basket.getUuid(), "127.0.0.2", 5012, null).buildPlanElement())
                .add(new PlanElement.PlanElementBuilder(basket.getUuid(), "apples").buildPlanElement())
                .getPlan();
        assertFalse(PlanValidator.validate(plan, nodes));
    }
}
