/*
 * Drives the mod end to end by feeding text commands to a new Connection and checking what the
 * client and the mod print to standard output. run points System.out and System.err at one buffer
 * while the commands execute, so each test reads a single transcript in order. nitc builds
 * gzipped, Base64-encoded NITC1 payloads, which the brand lines carry either whole (chunk 0 of 1)
 * or split into two chunks. MODPACK is the ID listing the tests expect when no valid lobby payload
 * is applied, and LOBBY is the listing expected after PAYLOAD is applied. A probe ping is expected
 * to turn the bridge on, and a configure command, which makes a new listener, is expected to turn
 * it off again.
 */
package dev.solvilor.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.protocol.common.ClientboundPingPacket;
import net.neoforged.neoforge.network.configuration.CheckExtensibleEnums;
import net.neoforged.neoforge.network.configuration.CheckFeatureFlags;
import net.neoforged.neoforge.network.negotiation.NegotiationResult;
import org.junit.jupiter.api.Test;
import stub.Connection;

/**
 * Runs each job through the stand-in client, with the mixins applied by the stand-in loader.
 */
class BridgeStateTest {
    /**
     * A ping line whose id is BridgeState.PROBE; the tests expect it to be answered with ACK and
     * to turn the bridge on.
     */
    private static final String PROBE = "ping " + BridgeState.PROBE;
    /**
     * Written as the first int of every payload; the failure cases write MAGIC + 1 to reach the
     * unsupported-payload path.
     */
    private static final int MAGIC = 0x4E495453;
    /**
     * GameData numbers every possible state of every registered block in registry order; oak_log's
     * one axis property gives three states, so the IDs run from 0 to 5.
     */
    private static final String MODPACK = "0 Block{minecraft:air}\n1 Block{minecraft:stone}\n"
        + "2 Block{examplemod:glow_crystal}\n3 Block{minecraft:oak_log}[axis=x]\n"
        + "4 Block{minecraft:oak_log}[axis=y]\n5 Block{minecraft:oak_log}[axis=z]\n";
    /**
     * The lobby's three states take IDs 0 to 2 in payload order; since the assertions use
     * endsWith, states must stop at ID 3, so no modpack state may remain mapped after them.
     */
    private static final String LOBBY =
        "0 Block{minecraft:air}\n1 Block{minecraft:oak_log}[axis=z]\n2 Block{minecraft:stone}\n";
    /**
     * The count is 3, matching the three states; "minecraft:oak_log axis=z" is written as the
     * block id followed by one axis=z pair.
     */
    private static final String PAYLOAD =
        nitc(MAGIC, 1, 3, "minecraft:air", "minecraft:oak_log axis=z", "minecraft:stone");
    /**
     * The brand header reads NITC1:index:total:, so this is chunk 0 of 2; cutting at length / 2
     * puts the extra character of an odd length into the second half, e.g. a length of 9 gives 4
     * and 5.
     */
    private static final String FIRST_HALF = "brand NITC1:0:2:" + PAYLOAD.substring(0, PAYLOAD.length() / 2);
    /**
     * Chunk 1 of 2; joined after FIRST_HALF it gives PAYLOAD back exactly.
     */
    private static final String SECOND_HALF = "brand NITC1:1:2:" + PAYLOAD.substring(PAYLOAD.length() / 2);

    /**
     * Feeds the lines to a new connection and returns what the client and the mod printed.
     */
    private static String run(String... lines) {
        // Kept so the finally block can restore the real streams even when a command throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Standard error now goes to the capturing stream as well, so anything the mod logs there
        // lands in the same transcript, in order.
        System.setErr(System.out);
        try {
            // GameData's ID map and BridgeState are static and shared by all tests; each run
            // starts with a new listener, the same step the configure command takes, which the
            // tests expect to bring back the modpack IDs and turn the bridge off.
            Connection connection = new Connection();
            for (String line : lines) connection.run(line);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    /**
     * Base64 of gzip of an NITC1 payload; a state is a block id, then "name=value" pairs.
     */
    private static String nitc(int magic, int version, int count, String... states) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // GZIPOutputStream writes its trailer only when closed, which try-with-resources does
        // before toByteArray is read.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            // Three header ints: magic, version and the declared count, which may differ from the
            // number of states given, as the failure cases need.
            out.writeInt(magic);
            out.writeInt(version);
            out.writeInt(count);
            for (String state : states) {
                // "minecraft:oak_log axis=z" splits into the block id and one pair, so writeByte
                // stores 1; "minecraft:air" gives 0 pairs.
                String[] parts = state.split(" ");
                out.writeUTF(parts[0]);
                out.writeByte(parts.length - 1);
                for (int index = 1; index < parts.length; index++) {
                    // Each pair is written as two modified-UTF-8 strings, name then value; a part
                    // without "=" would throw ArrayIndexOutOfBoundsException here.
                    out.writeUTF(parts[index].split("=")[0]);
                    out.writeUTF(parts[index].split("=")[1]);
                }
            }
        } catch (IOException error) {
            // Rethrown unchecked so nitc can be called from the static field initializers, which
            // cannot throw checked exceptions.
            throw new UncheckedIOException(error);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static String whole(String encoded) {
        // Chunk 0 of a set of 1, so the payload applies from a single brand line.
        return "brand NITC1:0:1:" + encoded;
    }

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty strings, so pieces minus one counts the matches
        // even at the end: "a,b," split on "," gives 3 pieces, 2 matches; Pattern.quote keeps the
        // brackets in a part literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void aProbeIsAnsweredWithAckAndTurnsTheBridgeOnOnce() {
        // "ping 7" is an ordinary ping answered with its own id; both probes are answered with
        // ACK, but the lobby must be announced only once.
        String printed = run("ping 7", PROBE, PROBE);
        assertTrue(printed.contains("sent ServerboundPongPacket[id=7]"));
        assertEquals(2, count(printed, "sent ServerboundPongPacket[id=" + BridgeState.ACK + "]"));
        assertEquals(1, count(printed, "SolviLor lobby detected"));
    }

    @Test
    void modPayloadsStayOffTheWireWhileTheBridgeIsOn() {
        // The send before the probe reaches the wire and the one after it must not, so the
        // transcript ends with the probe's pong.
        String printed = run("send hello", PROBE, "send hello");
        assertEquals(1, count(printed, "sent ServerboundCustomPayloadPacket"));
        assertTrue(printed.endsWith("sent ServerboundPongPacket[id=" + BridgeState.ACK + "]\n"));
    }

    @Test
    void inboundPayloadsGoToTheBridgeWhileOnAndAnOtherBrandChangesNothing() {
        // The brand before the probe is printed by the listener; after it, "brand lobby" must not
        // be printed, and since it is no NITC1 chunk the IDs stay MODPACK with nothing logged.
        String printed = run("brand vanilla", PROBE, "brand lobby", "states");
        assertTrue(printed.contains("server brand vanilla"));
        assertFalse(printed.contains("server brand lobby"));
        assertFalse(printed.contains("Could not"));
        assertTrue(printed.endsWith(MODPACK));
    }

    @Test
    void theLobbysBlockStateIdsApplyOnceEveryChunkIsIn() {
        // Chunk 1 arrives before chunk 0; the lobby IDs are expected once both are in, and neither
        // chunk may be printed as a server brand.
        String printed = run(PROBE, SECOND_HALF, FIRST_HALF, "states");
        assertFalse(printed.contains("server brand"));
        assertTrue(printed.endsWith(LOBBY));
    }

    @Test
    void aNewConfigurationRestoresTheIdsDropsPartialChunksAndTurnsTheBridgeOff() {
        // The whole payload applies the lobby IDs and FIRST_HALF leaves a partial set; after
        // configure the send reaches the wire again, and SECOND_HALF, even after a new probe, must
        // not complete the dropped half.
        String printed = run(PROBE, whole(PAYLOAD), FIRST_HALF, "configure", "send hello", PROBE, SECOND_HALF, "states");
        assertTrue(printed.contains("sent ServerboundCustomPayloadPacket"));
        assertTrue(printed.endsWith(MODPACK));
    }

    @Test
    void aMissingTrailingBooleanReadsFalseOnlyWhileOn() {
        // An empty buffer first throws, printed by Connection, and "01" reads true; after the
        // probe the empty buffer reads false, and ">> 2 >>" skips the probe's pong and lobby
        // lines.
        String printed = run("bool ", "bool 01", PROBE, "bool ", "bool 01");
        assertLinesMatch(List.of("java.lang.IndexOutOfBoundsException.*", "true", ">> 2 >>", "false", "true"),
            printed.lines().toList());
    }

    @Test
    void neoForgesVanillaFallbackLetsTheConnectionThroughAndTurnsTheBridgeOn() {
        // Each features line runs the vanilla-connection setup, whose channel, enum and flag
        // checks would each disconnect; both runs must finish configured, the fallback is
        // announced once, and the later send stays off the wire.
        String printed = run("features", "features", "send hello");
        assertFalse(printed.contains("disconnected"));
        assertEquals(2, count(printed, "connection configured"));
        assertEquals(1, count(printed, "NeoForge proxy/vanilla fallback enabled"));
        assertFalse(printed.contains("sent ServerboundCustomPayloadPacket"));
        // The flag lasts only for one initializeOtherConnection call, so it must read false once
        // the runs are over.
        assertFalse(BridgeState.isNeoForgeVanillaFallback());
    }

    @Test
    void theGuardsPassWhileTheBridgeIsOnAfterAProbe() {
        // The stub classes are called directly rather than through run, so the guard results are
        // checked as return values; the new listener is made first, as a new configuration does.
        ClientConfigurationPacketListenerImpl listener = new ClientConfigurationPacketListenerImpl();
        // The record is built with success false, and before the probe it must report just that;
        // after the probe the same construction must report true.
        assertFalse(new NegotiationResult(List.of("examplemod:crystal_sync"), false).success());
        listener.handlePing(new ClientboundPingPacket(BridgeState.PROBE));
        assertTrue(new NegotiationResult(List.of("examplemod:crystal_sync"), false).success());
        assertTrue(CheckExtensibleEnums.handleVanillaServerConnection(listener));
        assertTrue(CheckFeatureFlags.handleVanillaServerConnection(listener));
    }

    @Test
    void badChunkHeadersAreLoggedAndConsumed() {
        // The first header lacks its index and total, index 2 of 2 is past the last chunk, and a
        // total of 65 must be refused; all three are logged and dropped, leaving MODPACK.
        String printed = run(PROBE, "brand NITC1:x", "brand NITC1:2:2:QUJD", "brand NITC1:0:65:QUJD", "states");
        assertTrue(printed.contains("malformed canonical block-state chunk header"));
        assertTrue(printed.contains("invalid canonical block-state chunk 2/2"));
        assertTrue(printed.contains("invalid canonical block-state chunk 0/65"));
        assertTrue(printed.endsWith(MODPACK));
    }

    @Test
    void aNewCountDropsThePartialSetAndARepeatedIndexReplacesItsChunk() {
        // A chunk with a new total of 3 discards the stored chunk 1 of 2, so FIRST_HALF alone
        // cannot complete a set; in the second run FIRST_HALF replaces the short chunk at index 0,
        // so the two halves make up PAYLOAD.
        assertTrue(run(PROBE, SECOND_HALF, "brand NITC1:0:3:QUJD", FIRST_HALF, "states").endsWith(MODPACK));
        assertTrue(run(PROBE, "brand NITC1:0:2:QUJD", FIRST_HALF, SECOND_HALF, "states").endsWith(LOBBY));
    }

    @Test
    void aBadPayloadIsLoggedAndLeavesTheModpackIds() {
        // One payload per rule: wrong magic, wrong version, a value the property lacks, more
        // states than the count, and a first state that is not air.
        Map<String, String> failures = Map.of(
            nitc(MAGIC + 1, 1, 1, "minecraft:air"), "unsupported canonical block-state payload",
            nitc(MAGIC, 2, 1, "minecraft:air"), "unsupported canonical block-state payload",
            nitc(MAGIC, 1, 2, "minecraft:air", "minecraft:oak_log axis=w"), "missing value w for minecraft:oak_log.axis",
            nitc(MAGIC, 1, 1, "minecraft:air", "minecraft:stone"), "trailing canonical block-state data",
            nitc(MAGIC, 1, 2, "minecraft:stone", "minecraft:air"), "canonical block-state ID 0 is not air");
        failures.forEach((payload, failure) -> {
            // Each case runs on its own connection, so no case inherits chunks or IDs left by
            // another.
            String printed = run(PROBE, whole(payload), "states");
            assertTrue(printed.contains("Could not apply canonical block-state IDs: java.lang.IllegalStateException: " + failure), printed);
            assertTrue(printed.endsWith(MODPACK), printed);
        });
    }

    @Test
    void aResetAfterTwoPayloadsBringsBackTheModpackIdsNotTheFirstLobbys() {
        // Two whole payloads apply one after the other; configure must bring back the modpack's
        // IDs, not the first lobby's.
        String printed = run(PROBE, whole(PAYLOAD), whole(nitc(MAGIC, 1, 2, "minecraft:air", "minecraft:stone")),
            "configure", "states");
        assertTrue(printed.endsWith(MODPACK));
    }
}
