/*
 * Tests HdRumController in two ways. First, diffTargets compares targets keyed by address and
 * turns the differences into control commands. Second, with ScriptedProgram standing in for the
 * distributor program, the controller runs one process per predecessor port, stops a process whose
 * port leaves the plan, and restarts a killed process with its targets. Command expectations
 * compare as sets, so order does not matter.
 */
package ellatix.ultragrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ellatix.core.controllers.AppEvent;
import ellatix.core.plan.PlanElement;
import ellatix.core.utils.Tools;
import ellatix.ultragrid.monitoring.events.HdRumProcessStarted;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class HdRumControllerTest {

    static final UUID A = UUID.randomUUID();
    static final UUID B = UUID.randomUUID();
    static final UUID C = UUID.randomUUID();

    /**
     * Builds a target whose properties hold the codec and, only when reset is not null, a reset
     * value.
     */
    static PlanElement.Target target(UUID uuid, String ip, int port, String codec, String reset) {
        Map<String, String> properties = new HashMap<>();
        properties.put(Constants.VIDEO_COMPRESSION_PROPERTY_NAME, codec);
        if (reset != null) {
            properties.put(Constants.RESET_SSRC_PROPERTY_NAME, reset);
        }
        return new PlanElement.Target(uuid, ip, port, properties);
    }

    /**
     * Compares the commands as a set, so their order is ignored.
     */
    static HashSet<String> diff(List<PlanElement.Target> current, PlanElement.Target... next) {
        return new HashSet<>(HdRumController.diffTargets(HdRumController.byAddress(current), HdRumController.byAddress(Arrays.asList(next))));
    }

    @Test
    void patchesBecomeCommandsForTheTargetsThatChanged() {
        PlanElement.Target a = target(A, "10.0.0.1", 5012, "none", null);
        PlanElement.Target b = target(B, "10.0.0.2", 5016, "RTDXT:DXT1", null);
        // Starting from no targets, each new target becomes "root create-port <codec>
        // <ip>:<port>".
        assertEquals(new HashSet<>(Arrays.asList("root create-port none 10.0.0.1:5012", "root create-port RTDXT:DXT1 10.0.0.2:5016")),
                diff(Collections.<PlanElement.Target>emptyList(), a, b));
        // The same targets on both sides give no commands.
        assertEquals(new HashSet<>(), diff(Arrays.asList(a, b), a, b));

        PlanElement.Target aRecompressedReset = target(A, "10.0.0.1", 5012, "RTDXT:DXT5", "x");
        PlanElement.Target c = target(C, "::1", 5020, "none", null);
        // Here b is gone, giving a delete-port. a changes codec, giving recompress, and gains a
        // reset value, giving sock. c is new, and its IPv6 address is written in brackets as
        // [::1]:5020.
        assertEquals(new HashSet<>(Arrays.asList("root delete-port 10.0.0.2:5016", "port 10.0.0.1:5012 recompress RTDXT:DXT5",
                "port 10.0.0.1:5012 sock", "root create-port none [::1]:5020")),
                diff(Arrays.asList(a, b), aRecompressedReset, c));
        assertEquals(new HashSet<>(), diff(Arrays.asList(aRecompressedReset), aRecompressedReset), "a reset kept is not repeated");
        // Changing the reset value from "x" to "y" gives only a sock command, because the codec is
        // unchanged.
        assertEquals(new HashSet<>(Arrays.asList("port 10.0.0.1:5012 sock")),
                diff(Arrays.asList(aRecompressedReset), target(A, "10.0.0.1", 5012, "RTDXT:DXT5", "y")));
    }

    static PlanElement element(UUID distributor, int port, PlanElement.Target... targets) {
        return new PlanElement.PlanElementBuilder(distributor, "cam").setPredecessor(UUID.randomUUID(), "127.0.0.1", port)
                .addTargets(Arrays.asList(targets)).buildPlanElement();
    }

    @Test
    void oneProcessRunsPerReceivingPortAndACrashedOneIsRestartedWithItsTargets() throws Exception {
        ScriptedProgram program = new ScriptedProgram("");
        HdRumDistributorApplication app = new HdRumDistributorApplication(UUID.randomUUID(), UUID.randomUUID(), "distributor",
                Collections.<String, String>emptyMap());
        // "8M" is the factory argument. The expected command lines below show it placed before the
        // receiving port.
        HdRumController ctrl = new HdRumController(app, Tools.fromString("{\"path\": \"" + program.path + "\", \"arguments\": \"8M\"}"),
                LineListener.NOOP_LISTENER);
        final LinkedBlockingQueue<AppEvent> events = new LinkedBlockingQueue<>();
        ctrl.runApplication(events::add);
        PlanElement.Target a = target(A, "127.0.0.1", 5012, "none", null);
        PlanElement.Target b = target(B, "127.0.0.1", 5016, "none", null);
        // Two elements with receiving ports 6200 and 6204 start two processes. b appears in both
        // elements, but each port still gets only one process.
        ctrl.applyPatch(Arrays.asList(element(app.uuid, 6200, a, b), element(app.uuid, 6204, b)));
        assertEquals(new HashSet<>(Arrays.asList("[8M][6200]", "[8M][6204]")), new HashSet<>(stripControlPort(program.arguments())));

        // 6204 is left out of this patch, and the script records the "exit" sent to that process,
        // prefixed with its last argument, 6204.
        ctrl.applyPatch(Arrays.asList(element(app.uuid, 6200, a)));
        assertTrue(program.commands().contains("6204 exit"), "the process of a port left out is stopped: " + program.commands());

        // Kills the script's remaining processes, then waits up to 5 s for the restarted 6200
        // process to receive a second create-port for a.
        program.running().forEach(ProcessHandle::destroyForcibly);
        long deadline = System.currentTimeMillis() + 5000;
        while (Collections.frequency(program.commands(), "6200 root create-port none 127.0.0.1:5012") < 2
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // The first two argument lines come from the initial starts, in no fixed order, so only
        // those two are sorted. The third line is the restart.
        assertEquals(Arrays.asList("[8M][6200]", "[8M][6204]", "[8M][6200]"), sortedFirstTwo(stripControlPort(program.arguments())));
        assertEquals(2, Collections.frequency(program.commands(), "6200 root create-port none 127.0.0.1:5012"), "the restarted process gets its targets");
        // Three processes started: two from the first patch and one restart.
        assertEquals(3, events.stream().filter(e -> e instanceof HdRumProcessStarted).count());

        // An empty patch leaves no receiving ports, so every process is stopped.
        ctrl.applyPatch(Collections.<PlanElement>emptyList());
        assertEquals(0, program.running().size(), "a patch without ports stops every process");
        ctrl.stopApplication();
    }

    /**
     * Removes the "[--verbose][--control-port][<digits>:1]" prefix, whose port number changes from
     * run to run.
     */
    static List<String> stripControlPort(List<String> arguments) {
        List<String> ret = new ArrayList<>();
        for (String a : arguments) {
            ret.add(a.replaceAll("\\[--verbose\\]\\[--control-port\\]\\[[0-9]+:1\\]", ""));
        }
        return ret;
    }

    /**
     * Works on a copy and sorts only its first two entries in place through subList.
     */
    static List<String> sortedFirstTwo(List<String> list) {
        List<String> ret = new ArrayList<>(list);
        Collections.sort(ret.subList(0, 2));
        return ret;
    }
}
