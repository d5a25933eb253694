// Stand-in for NeoForge 21.1's payload negotiation result (see README).
package net.neoforged.neoforge.network.negotiation;

import java.util.List;

public record NegotiationResult(List<String> missingChannels, boolean success) {
}
