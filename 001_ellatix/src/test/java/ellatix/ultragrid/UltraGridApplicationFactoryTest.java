/*
 * Starts one server node and points the UltraGrid producer, consumer and distributor factories at
 * ScriptedProgram in place of the real programs. One test checks the command line each factory
 * builds and the control commands each process receives. Another checks how the capability output
 * is split into sections and which compressions become producer stream formats, and that a failing
 * or missing program gives an error. The last test checks that a program flooding both stdout and
 * stderr still yields its formats within 10 s.
 */
package ellatix.ultragrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.clientServerCommunication.ClientConnector;
import ellatix.core.Core;
import ellatix.core.controllers.AppEventListener;
import ellatix.core.controllers.Controller;
import ellatix.core.plan.PlanElement;
import ellatix.core.utils.Tools;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UltraGridApplicationFactoryTest {

    /**
     * Lines without the "[cap] " prefix are ignored. "[cap] Name:" opens a section, and each "(…)"
     * line after it is added to that section. The expected map shows "(ignored;entry)" is not kept
     * after "Not a section", and that "broken;1" stays under Compressions even though it has too
     * few fields to become a format.
     */
    static final String CAPABILITIES = "some text first\n"
            + "[cap] Capturers:\n"
            + "[cap] (testcard;Testing card)\n"
            + "[cap] (v4l2:/dev/video0;Camera)\n"
            + "[cap] Displays:\n"
            + "[cap] (gl;OpenGL)\n"
            + "[cap] Not a section\n"
            + "[cap] (ignored;entry)\n"
            + "[cap] Compressions:\n"
            + "[cap] (none;100;7864320;0;0;0;0;0;0)\n"
            + "[cap] (RTDXT:DXT1;60;2000;1;0.5;0;1;0.5;0)\n"
            + "[cap] (broken;1)\n";

    Core core;
    ScriptedProgram program;

    @BeforeEach
    void setUp() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The core has no factories configured, so each test creates the factories it needs
        // directly.
        core = Core.startCore(Tools.fromString("{\"name\": \"factory-test\","
                + " \"interfaces\": [{\"name\": \"lo\", \"address\": \"127.0.0.1\", \"subnet\": \"local\"}],"
                + " \"connector\": {\"startServer\": true, \"serverAddress\": \"localhost\", \"serverPort\": " + port + "}}"),
                ClientConnector.getConnectorFactory());
        // Each test gets a new temporary directory, so the argument and command files start empty.
        program = new ScriptedProgram(CAPABILITIES);
    }

    @AfterEach
    void tearDown() {
        core.stop();
    }

    /**
     * Joins the script's path with the given extra fields into one factory configuration.
     */
    ObjectNode factoryConfig(String more) {
        return Tools.fromString("{\"path\": \"" + program.path + "\", " + more + "}");
    }

    @Test
    void eachApplicationRunsItsProgramWithTheFactoryAndApplicationArguments() throws Exception {
        UltraGridProducerFactory producers = new UltraGridProducerFactory("producer", core);
        // The factory arguments "-m 9000" come before the application's own arguments. The
        // expected line shows that the quotes around RTDXT:DXT1 are removed, and that the video
        // source is passed last as -t.
        producers.setConfiguration(factoryConfig("\"arguments\": \"-m 9000\", \"video\": \"testcard:2:2:5\""));
        ObjectNode producerConfig = producers.newTemplate();
        producerConfig.put("arguments", "-c \"RTDXT:DXT1\"");
        Controller producer = producers.startApplication(UUID.randomUUID(), producerConfig);
        // Each application is stopped before the next factory starts its program, which fixes the
        // order of the argument lines checked below.
        producer.runApplication(AppEventListener.VOID_LISTENER);
        producer.stopApplication();

        UltraGridConsumerFactory consumers = new UltraGridConsumerFactory("consumer", core);
        consumers.setConfiguration(factoryConfig("\"arguments\": \"-m 9000\", \"video\": \"sdl\", \"audio\": \"alsa\""));
        ObjectNode consumerConfig = consumers.newTemplate();
        consumerConfig.put("name", "viewer one");
        // For the consumer, the application name becomes --window-title, audio "alsa" becomes -r,
        // and video "sdl" becomes -d.
        consumerConfig.put("arguments", "-P 6100");
        Controller consumer = consumers.startApplication(UUID.randomUUID(), consumerConfig);
        consumer.runApplication(AppEventListener.VOID_LISTENER);
        consumer.stopApplication();

        HdRumFactory distributors = new HdRumFactory("distributor", core);
        distributors.setConfiguration(factoryConfig("\"arguments\": \"8M\""));
        Controller distributor = distributors.startApplication(UUID.randomUUID(), distributors.newTemplate());
        distributor.runApplication(AppEventListener.VOID_LISTENER);
        // A plan element with predecessor port 6200 and no targets starts one distributor process
        // for that port.
        distributor.applyPatch(Collections.singletonList(new PlanElement.PlanElementBuilder(distributor.getMediaApplication().getUuid(), "cam")
                .setPredecessor(UUID.randomUUID(), "127.0.0.1", 6200).buildPlanElement()));
        distributor.stopApplication();

        // Replaces the varying control port in each line with P.
        List<String> arguments = program.arguments().stream().map(a -> a.replaceAll("\\[[0-9]+:1\\]", "[P:1]")).collect(Collectors.toList());
        // Only the producer's line contains --start-paused.
        assertEquals(Arrays.asList(
                "[--verbose][--control-port][P:1][--start-paused][-m][9000][-c][RTDXT:DXT1][-t][testcard:2:2:5]",
                "[--verbose][--control-port][P:1][-m][9000][-P][6100][-r][alsa][-d][sdl][--window-title][viewer one]",
                "[--verbose][--control-port][P:1][8M][6200]"), arguments);
        // The producer's first two commands are pause and then stats on. Each command is prefixed
        // with the last argument, testcard:2:2:5.
        assertEquals(Arrays.asList("testcard:2:2:5 pause", "testcard:2:2:5 stats on"), program.commands().subList(0, 2));
        // Each process received exit when stopped. The consumer's last argument, and so its
        // prefix, is the window title.
        assertTrue(program.commands().containsAll(Arrays.asList("testcard:2:2:5 exit", "viewer one exit", "6200 exit")));
    }

    @Test
    void everyCapabilitySectionIsReadAndTheCompressionsBecomeTheProducerFormats() throws Exception {
        UltraGridConsumerFactory consumers = new UltraGridConsumerFactory("consumer", core);
        consumers.setConfiguration(factoryConfig("\"arguments\": \"\""));
        // Reads the capabilities by running the program with --capabilities.
        Capabilities capabilities = consumers.readCapabilities(consumers.newTemplate());
        assertTrue(capabilities.succeeded(), capabilities.getError());
        assertEquals(Map.of("Capturers", Arrays.asList("testcard;Testing card", "v4l2:/dev/video0;Camera"),
                "Displays", Arrays.asList("gl;OpenGL"),
                "Compressions", Arrays.asList("none;100;7864320;0;0;0;0;0;0", "RTDXT:DXT1;60;2000;1;0.5;0;1;0.5;0", "broken;1")),
                capabilities.getCapabilities());

        UltraGridProducerFactory producers = new UltraGridProducerFactory("producer", core);
        producers.setConfiguration(factoryConfig("\"arguments\": \"\", \"video\": \"testcard:2:2:5\""));
        UltraGridProducerApplication producer = (UltraGridProducerApplication) producers
                .startApplication(UUID.randomUUID(), producers.newTemplate()).getMediaApplication();
        // Only "none" and "RTDXT:DXT1" become stream formats; "broken;1" does not.
        assertEquals(new TreeSet<>(Arrays.asList("none", "RTDXT:DXT1")), new TreeSet<>(producer.getStreamFormatMap().keySet()));
        // The bandwidth is the third field of the entry: 7864320 for "none".
        assertEquals(7864320, producer.getStreamFormatMap().get("none").getBandwidth());

        // Creating the fail file makes the script print its capabilities and then exit with status
        // 3.
        program.failCapabilities();
        assertFalse(consumers.readCapabilities(consumers.newTemplate()).succeeded(), "a failing program gives an error");
        // The path now names a file that does not exist.
        consumers.setConfiguration(Tools.fromString("{\"path\": \"" + program.dir.resolve("missing") + "\"}"));
        assertFalse(consumers.readCapabilities(consumers.newTemplate()).succeeded(), "a missing program gives an error");
    }

    @Test
    void aProgramWritingMoreThanThePipesHoldStillGivesItsFormats() throws Exception {
        // The wrapper writes 4000 lines to stdout and 4000 to stderr, then runs the script with
        // the same arguments.
        Path noisy = program.dir.resolve("noisy");
        Files.writeString(noisy, "#!/bin/bash\nfor i in $(seq 4000); do echo \"output line $i filling the pipe\"; echo \"error line $i filling the pipe\" >&2; done\n"
                + "exec \"" + program.path + "\" \"$@\"\n");
        noisy.toFile().setExecutable(true);
        UltraGridProducerFactory producers = new UltraGridProducerFactory("producer", core);
        producers.setConfiguration(Tools.fromString("{\"path\": \"" + noisy + "\", \"arguments\": \"\", \"video\": \"testcard:2:2:5\"}"));
        // Starting the producer, which reads the capabilities, must finish within 10 s, and the
        // formats must still be parsed from the output that follows the noise.
        UltraGridProducerApplication producer = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> (UltraGridProducerApplication) producers
                .startApplication(UUID.randomUUID(), producers.newTemplate()).getMediaApplication());
        assertEquals(new TreeSet<>(Arrays.asList("none", "RTDXT:DXT1")), new TreeSet<>(producer.getStreamFormatMap().keySet()));
    }
}
