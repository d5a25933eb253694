/*
 * Holds the client-side switch for a loader fallback and, once it is on, rebuilds NeoForge's
 * block-state ID map from a payload the server sends in chunks. A ping whose id equals PROBE is
 * answered with ACK through acknowledge, which sets the shared active flag;
 * completeNeoForgeVanillaFallback sets the same flag from a thread marked by
 * beginNeoForgeVanillaFallback. While active, handleCustomPayload collects brand-payload chunks,
 * and when all have arrived it decodes, gunzips and applies them, saving the loader's original
 * states first. reset puts those saved states back and clears everything.
 */
package dev.solvilor.bridge;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

public final class BridgeState {
    /**
     * Ping id that turns the bridge on; any other id passes through acknowledge unchanged.
     */
    public static final int PROBE = 0x4E495443;
    /**
     * Value that acknowledge returns for a PROBE id, replacing it in the reply.
     */
    public static final int ACK = 0x4E495442;
    /**
     * Shared switch read from other threads without locking, hence volatile; it is set only under
     * the class lock and cleared only by reset.
     */
    private static volatile boolean active;
    /**
     * Per-thread marker, false by default, so a fallback attempt on one thread does not change the
     * checks seen by another.
     */
    private static final ThreadLocal<Boolean> NEOFORGE_VANILLA_FALLBACK =
        ThreadLocal.withInitial(() -> false);
    /**
     * Snapshot of the loader's block-state ID map taken before the first canonical apply; null
     * means there is nothing to restore.
     */
    private static List<Object> neoForgeBlockStates;
    /**
     * Slots for Base64 chunks indexed by chunk number; null until the first chunk arrives and
     * again after a full set is consumed.
     */
    private static String[] canonicalBlockStateChunks;

    private BridgeState() {
    }

    /**
     * Non-probe ids are returned as they are, so normal pings answer as before. A PROBE turns the
     * bridge on and returns ACK; because the method is synchronized, concurrent probes log only
     * once.
     */
    public static synchronized int acknowledge(int requestId) {
        if (requestId != PROBE) {
            return requestId;
        }
        if (!active) {
            active = true;
            System.out.println("[NameITBridge] SolviLor lobby detected; enabling loader fallback bridge");
        }
        return ACK;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Marks the current thread as running a NeoForge vanilla-fallback attempt.
     */
    public static void beginNeoForgeVanillaFallback() {
        NEOFORGE_VANILLA_FALLBACK.set(true);
    }

    public static void endNeoForgeVanillaFallback() {
        // remove is used rather than set(false), so the thread-local entry is dropped and get
        // falls back to the initial false.
        NEOFORGE_VANILLA_FALLBACK.remove();
    }

    /**
     * Clears the current thread's marker and then turns the bridge on, so later checks pass
     * through the global flag instead of the thread marker.
     */
    public static synchronized void completeNeoForgeVanillaFallback() {
        endNeoForgeVanillaFallback();
        if (!active) {
            active = true;
            System.out.println("[NameITBridge] NeoForge proxy/vanilla fallback enabled");
        }
    }

    public static boolean isNeoForgeVanillaFallback() {
        return NEOFORGE_VANILLA_FALLBACK.get();
    }

    /**
     * Saved states are restored before the flag is cleared, and half-collected chunks are
     * discarded, so a new connection starts from an empty set.
     */
    public static synchronized void reset() {
        restoreNeoForgeBlockStates();
        canonicalBlockStateChunks = null;
        active = false;
    }

    /**
     * Reads the packet through reflection (payload, its type id, then brand), so no game classes
     * are needed at compile time. Returns false when the bridge is off or the payload is not a
     * brand starting with NITC1:; every other outcome, errors included, returns true to say the
     * packet was consumed.
     */
    public static synchronized boolean handleCustomPayload(Object packet) {
        if (!active) {
            return false;
        }
        try {
            Object payload = packet.getClass().getMethod("payload").invoke(packet);
            Object type = payload.getClass().getMethod("type").invoke(payload);
            if (!"minecraft:brand".equals(type.getClass().getMethod("id").invoke(type).toString())) {
                return false;
            }
            String brand = (String) payload.getClass().getMethod("brand").invoke(payload);
            if (!brand.startsWith("NITC1:")) {
                return false;
            }
            // Header is NITC1:<index>:<count>:<data>, and searching from 6 skips the prefix.
            // Example: for NITC1:2:5:QUJD the first separator is at 7 and the second at 9, giving
            // index 2, count 5 and data from position 10.
            int firstSeparator = brand.indexOf(':', 6);
            int secondSeparator = brand.indexOf(':', firstSeparator + 1);
            if (firstSeparator < 0 || secondSeparator < 0) {
                throw new IllegalStateException("malformed canonical block-state chunk header");
            }
            int chunkIndex = Integer.parseInt(brand.substring(6, firstSeparator));
            int chunkCount = Integer.parseInt(brand.substring(firstSeparator + 1, secondSeparator));
            // Count must be 1 to 64 and the index must fall inside it; non-numeric fields make
            // parseInt throw, which the catch below handles.
            if (chunkCount <= 0 || chunkCount > 64 || chunkIndex < 0 || chunkIndex >= chunkCount) {
                throw new IllegalStateException(
                    "invalid canonical block-state chunk " + chunkIndex + "/" + chunkCount
                );
            }
            try {
                // Passing false only looks the class up without initializing it.
                Class.forName(
                    "net.neoforged.neoforge.registries.GameData",
                    false,
                    BridgeState.class.getClassLoader()
                );
            } catch (ClassNotFoundException unsupportedLoader) {
                // No NeoForge block-state mapper to repair; consume the packet.
                return true;
            }
            // A different chunk count starts a fresh set and drops chunks from an earlier transfer
            // of another size; with the same count the slots are reused, so a repeated index
            // overwrites its slot.
            if (canonicalBlockStateChunks == null || canonicalBlockStateChunks.length != chunkCount) {
                canonicalBlockStateChunks = new String[chunkCount];
            }
            canonicalBlockStateChunks[chunkIndex] =
                canonicalBlockStateChunk(brand, secondSeparator + 1);
            // Wait until every chunk has arrived, then decode them in order.
            StringBuilder encoded = new StringBuilder();
            for (String encodedChunk : canonicalBlockStateChunks) {
                if (encodedChunk == null) return true;
                encoded.append(encodedChunk);
            }
            // Cleared before decoding, so a failed decode leaves no full set behind and the next
            // chunk starts a fresh one.
            canonicalBlockStateChunks = null;
            byte[] compressed = Base64.getDecoder().decode(encoded.toString());
            // Compressed bytes must be between 1 byte and 1 MiB.
            if (compressed.length <= 0 || compressed.length > 1_048_576) {
                throw new IllegalStateException(
                    "invalid canonical block-state payload size: " + compressed.length
                );
            }
            applyCanonicalBlockStates(compressed);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            System.err.println(
                "[NameITBridge] Could not read canonical block-state payload: "
                    + reflectionCause(error)
            );
            return true;
        }
    }

    /**
     * Returns the Base64 characters starting at {@code offset}, up to the first
     * character outside the Base64 alphabet.
     */
    private static String canonicalBlockStateChunk(String brand, int offset) {
        int endExclusive = offset;
        while (endExclusive < brand.length()) {
            char character = brand.charAt(endExclusive);
            boolean isBase64Character = (character >= 'A' && character <= 'Z')
                || (character >= 'a' && character <= 'z')
                || (character >= '0' && character <= '9')
                || character == '+'
                || character == '/'
                || character == '=';
            if (!isBase64Character) break;
            endExclusive++;
        }
        // A chunk with no Base64 characters at the offset is an error rather than an empty slot,
        // because null slots mean a chunk has not yet arrived.
        if (endExclusive == offset) {
            throw new IllegalStateException("empty canonical block-state chunk");
        }
        return brand.substring(offset, endExclusive);
    }

    /**
     * Stream layout is a header int, version 1, an entry count, then for each entry a block id in
     * UTF, an unsigned-byte property count and name/value UTF pairs. Entries are added to the
     * mapper in stream order, so each one's position becomes its wire ID. Any failure is logged
     * and the saved map is restored.
     */
    private static void applyCanonicalBlockStates(byte[] compressed) {
        try (DataInputStream input = new DataInputStream(
            new GZIPInputStream(new ByteArrayInputStream(compressed))
        )) {
            // A wrong header or any version other than 1 is rejected before the map is touched.
            if (input.readInt() != 0x4E495453 || input.readInt() != 1) {
                throw new IllegalStateException("unsupported canonical block-state payload");
            }
            int count = input.readInt();
            if (count <= 0 || count > 100_000) {
                throw new IllegalStateException("invalid canonical block-state count: " + count);
            }

            Object mapper = neoForgeBlockStateMapper();
            // Snapshot is taken only once until restored, so a second payload cannot overwrite the
            // original loader map with an already replaced one.
            if (neoForgeBlockStates == null) {
                neoForgeBlockStates = copyEntries(mapper);
            }
            // Map is emptied before refilling, so entries are numbered from ID 0 upward.
            clearMapper(mapper);

            // Game classes and methods are looked up once, outside the entry loop.
            ClassLoader loader = BridgeState.class.getClassLoader();
            Class<?> resourceLocationClass = Class.forName(
                "net.minecraft.resources.ResourceLocation", false, loader
            );
            Method parse = resourceLocationClass.getMethod("parse", String.class);
            Object blockRegistry = Class.forName(
                "net.minecraft.core.registries.BuiltInRegistries", false, loader
            ).getField("BLOCK").get(null);
            Method registryGet = Class.forName(
                "net.minecraft.core.Registry", false, loader
            ).getMethod("get", resourceLocationClass);
            Class<?> blockClass = Class.forName(
                "net.minecraft.world.level.block.Block", false, loader
            );
            Method defaultState = blockClass.getMethod("defaultBlockState");
            Method stateDefinition = blockClass.getMethod("getStateDefinition");
            Method getProperty = Class.forName(
                "net.minecraft.world.level.block.state.StateDefinition", false, loader
            ).getMethod("getProperty", String.class);
            Class<?> propertyClass = Class.forName(
                "net.minecraft.world.level.block.state.properties.Property", false, loader
            );
            Method getValue = propertyClass.getMethod("getValue", String.class);
            Method setValue = Class.forName(
                "net.minecraft.world.level.block.state.StateHolder", false, loader
            ).getMethod("setValue", propertyClass, Comparable.class);
            Method add = mapper.getClass().getMethod("add", Object.class);

            for (int index = 0; index < count; index++) {
                // Each entry starts from the block's default state and overrides only the listed
                // properties.
                Object location = parse.invoke(null, input.readUTF());
                Object block = registryGet.invoke(blockRegistry, location);
                Object state = defaultState.invoke(block);
                Object definition = stateDefinition.invoke(block);
                int propertyCount = input.readUnsignedByte();
                for (int propertyIndex = 0; propertyIndex < propertyCount; propertyIndex++) {
                    String propertyName = input.readUTF();
                    String propertyValue = input.readUTF();
                    Object property = getProperty.invoke(definition, propertyName);
                    // An unknown property name or value fails the whole apply, which leads to
                    // restoring the snapshot.
                    if (property == null) {
                        throw new IllegalStateException(
                            "missing property " + propertyName + " for " + location
                        );
                    }
                    @SuppressWarnings("unchecked")
                    Optional<Comparable<?>> selected = (Optional<Comparable<?>>) getValue.invoke(property, propertyValue);
                    if (selected.isEmpty()) {
                        throw new IllegalStateException(
                            "missing value " + propertyValue + " for " + location + "." + propertyName
                        );
                    }
                    state = setValue.invoke(state, property, selected.get());
                }
                add.invoke(mapper, state);
            }
            // Bytes left after the last entry mean the count and the data disagree.
            if (input.read() != -1) {
                throw new IllegalStateException("trailing canonical block-state data");
            }
            // ID 0 must be air, judged by the state's string form.
            Object air = mapper.getClass().getMethod("byId", int.class).invoke(mapper, 0);
            if (air == null || !air.toString().startsWith("Block{minecraft:air}")) {
                throw new IllegalStateException("canonical block-state ID 0 is not air: " + air);
            }
            System.out.println("[NameITBridge] Applied " + count + " canonical lobby block-state IDs");
        } catch (IOException | ReflectiveOperationException | RuntimeException error) {
            System.err.println(
                "[NameITBridge] Could not apply canonical block-state IDs: "
                    + reflectionCause(error)
            );
            // Rolls back to the snapshot and clears it, so a later payload takes a new snapshot.
            restoreNeoForgeBlockStates();
        }
    }

    /**
     * Field is nulled before trying, so a failed restore is not retried and reset does nothing
     * when no map was replaced.
     */
    private static void restoreNeoForgeBlockStates() {
        if (neoForgeBlockStates == null) return;
        List<Object> states = neoForgeBlockStates;
        neoForgeBlockStates = null;
        try {
            Object mapper = neoForgeBlockStateMapper();
            clearMapper(mapper);
            Method add = mapper.getClass().getMethod("add", Object.class);
            for (Object state : states) add.invoke(mapper, state);
            System.out.println("[NameITBridge] Restored the modpack block-state wire IDs");
        } catch (ReflectiveOperationException | RuntimeException error) {
            System.err.println(
                "[NameITBridge] Could not restore modpack block-state wire IDs: "
                    + reflectionCause(error)
            );
        }
    }

    private static Object neoForgeBlockStateMapper() throws ReflectiveOperationException {
        Class<?> gameData = Class.forName(
            "net.neoforged.neoforge.registries.GameData",
            false,
            BridgeState.class.getClassLoader()
        );
        return gameData.getMethod("getBlockStateIDMap").invoke(null);
    }

    /**
     * Treats the mapper as Iterable and keeps its entries in iteration order; restore re-adds them
     * in that same order.
     */
    private static List<Object> copyEntries(Object mapper) {
        @SuppressWarnings("unchecked")
        Iterable<Object> iterable = (Iterable<Object>) mapper;
        List<Object> copy = new ArrayList<>();
        for (Object entry : iterable) copy.add(entry);
        return copy;
    }

    private static void clearMapper(Object mapper) throws ReflectiveOperationException {
        // clear is looked up among the mapper class's own declared methods and access is forced,
        // so it works even when not public; a clear declared only in a superclass would not be
        // found.
        Method clear = mapper.getClass().getDeclaredMethod("clear");
        clear.setAccessible(true);
        clear.invoke(mapper);
    }

    /**
     * Unwraps exceptions thrown inside reflected calls, so the log shows the underlying cause.
     */
    private static Throwable reflectionCause(Throwable error) {
        return error instanceof InvocationTargetException invocation
            && invocation.getCause() != null
            ? invocation.getCause()
            : error;
    }
}
