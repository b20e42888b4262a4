/*
 * Tests how a consumer controller supervises scripted external programs. A crashed process is
 * restarted and sent its plan again until it crashes too often, stopping ends the process with no
 * restart, a program that never opens its control link makes the start throw, and a process
 * handler keeps working after an empty control line. Output lines and application events go into
 * two queues filled from listener callbacks. The tests poll these queues against deadlines instead
 * of sleeping for fixed times, and nextRestart depends on the queues that startConsumer wires up.
 */
package ellatix.ultragrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ellatix.core.controllers.AppEvent;
import ellatix.core.controllers.AppStoppedEvent;
import ellatix.core.controllers.Controller;
import ellatix.core.plan.PlanElement;
import ellatix.core.utils.Tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class UltraGridControllerTest {

    /**
     * Lines from the consumer's line listener; String.valueOf keeps a null line from reaching
     * LinkedBlockingQueue, which rejects null elements.
     */
    final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Events reported through the callback given to runApplication; nextRestart scans this queue
     * without draining it.
     */
    final LinkedBlockingQueue<AppEvent> events = new LinkedBlockingQueue<>();

    ConsumerController startConsumer(ScriptedProgram program) throws Exception {
        UltraGridConsumerApplication app = new UltraGridConsumerApplication(UUID.randomUUID(), UUID.randomUUID(), "viewer", "cam",
                UltraGridConsumerApplication.Priority.MEDIUM, Collections.<String, String>emptyMap());
        ConsumerController ctrl = new ConsumerController(app, Tools.fromString("{\"path\": \"" + program.path + "\", \"arguments\": \"-d sdl\"}"),
                "viewer", new ConsumerLineListener(new LineListener() {
                    @Override
                    public void receiveLine(String line) {
                        lines.add(String.valueOf(line));
                    }
                }));
        ctrl.runApplication(events::add);
        // The patch is applied after runApplication returns, so a process is already running when
        // the plan arrives.
        ctrl.applyPatch(Collections.singletonList(new PlanElement.PlanElementBuilder(app.uuid, "cam")
                .setPredecessor(UUID.randomUUID(), "127.0.0.1", 6100).buildPlanElement()));
        return ctrl;
    }

    /** Waits for the restart of the process, or the stop of the application; true if restarted. */
    boolean nextRestart() throws InterruptedException {
        // Polls in 100 ms steps for up to five seconds, checking first for the restart marker line
        // and then for any stop event already seen.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if ("null:COM:event process restart".equals(line)) {
                return true;
            }
            // The queue is only iterated, not drained, so once a stop event has arrived every
            // later call returns false at once.
            for (AppEvent e : events) {
                if (e instanceof AppStoppedEvent) {
                    return false;
                }
            }
        }
        // Fails the test instead of letting it hang when neither outcome shows up within five
        // seconds.
        throw new AssertionError("neither restarted nor stopped");
    }

    @Test
    void aCrashedProcessIsRestartedWithItsPlanUntilItCrashesTooOften() throws Exception {
        ScriptedProgram program = new ScriptedProgram("");
        ConsumerController ctrl = startConsumer(program);
        int restarts = 0;
        // Kills every running process of the program four times; the assertions expect a restart
        // after each of the first three kills and a stop after the fourth, so four processes were
        // started in all.
        for (int crash = 1; crash <= 4; crash++) {
            program.running().forEach(ProcessHandle::destroyForcibly);
            if (nextRestart()) {
                restarts++;
            }
        }
        assertEquals(3, restarts, "the fourth crash within a minute stops the application");
        assertTrue(events.stream().anyMatch(e -> e instanceof AppStoppedEvent));
        assertEquals(4, program.arguments().size());
        // Each of the four processes, the first and the three restarts, must have been sent the
        // receiver port from the plan.
        assertEquals(4, Collections.frequency(program.commands(), "viewer receiver-port 6100"), "each new process gets the plan again");
        assertEquals(0, program.running().size());
    }

    @Test
    void stoppingTheApplicationEndsTheProcessWithoutRestart() throws Exception {
        ScriptedProgram program = new ScriptedProgram("");
        ConsumerController ctrl = startConsumer(program);
        assertEquals(Controller.Status.RUNNING, ctrl.getStatus());
        // Status and commands are checked right after stopApplication returns, with no waiting, so
        // the stop is expected to be complete by then.
        ctrl.stopApplication();
        assertEquals(Controller.Status.TERMINATED, ctrl.getStatus());
        assertEquals("viewer exit", program.commands().get(program.commands().size() - 1));
        assertEquals(1, program.arguments().size());
        assertTrue(events.stream().anyMatch(e -> e instanceof AppStoppedEvent));
        assertEquals(0, program.running().size());
        // Nothing drains lines in this test, so any restart marker seen since the start fails the
        // assertion.
        assertFalse(lines.contains("null:COM:event process restart"));
    }

    @Test
    void aProgramThatNeverConnectsFailsTheStartAndIsEnded() throws Exception {
        // The script only sleeps and never opens a control link. runApplication must throw
        // IOException, and afterwards no descendant process of this JVM may still be running the
        // script.
        Path silent = Files.createTempFile("silent", ".sh");
        Files.writeString(silent, "#!/bin/bash\nsleep 30\n");
        silent.toFile().setExecutable(true);
        UltraGridConsumerApplication app = new UltraGridConsumerApplication(UUID.randomUUID(), UUID.randomUUID(), "silent", "cam",
                UltraGridConsumerApplication.Priority.MEDIUM, Collections.<String, String>emptyMap());
        ConsumerController ctrl = new ConsumerController(app, Tools.fromString("{\"path\": \"" + silent + "\", \"arguments\": \"\"}"),
                "silent", new ConsumerLineListener(LineListener.NOOP_LISTENER));
        assertThrows(IOException.class, () -> ctrl.runApplication(events::add));
        assertEquals(0, ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains(silent.toString())).count());
    }

    @Test
    void anEmptyControlLineIsAnEventAndACommandAfterTheLinkEndedReturnsNull() throws Exception {
        Path script = Files.createTempFile("blank", ".sh");
        Files.writeString(script, "#!/bin/bash\nexec 3<>\"/dev/tcp/127.0.0.1/${3%:1}\"\necho >&3\n"
                + "while read -r line <&3; do [ \"$line\" = exit ] && exit 0; echo \"200 OK\" >&3; done\n");
        script.toFile().setExecutable(true);
        ProcessHandler handler = new ProcessHandler(new ProcessBuilder(), List.of(script.toString()), List.of(), "blank", () -> {},
                LineListenerAggregate.NOOP_LISTENER);
        handler.start();
        // A preemptive timeout makes a sendCommandBlocking that never returns fail the test after
        // five seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            assertEquals("200 OK", handler.sendCommandBlocking("stats on"), "the empty line leaves the link working");
            // The script exits without answering "exit", so that command yields null, and a
            // command sent after the link has closed also yields null instead of blocking.
            assertNull(handler.sendCommandBlocking("exit"));
            assertNull(handler.sendCommandBlocking("stats on"), "a command after the link ended");
        });
    }
}
