/*
 * Registers agent_state, the per-entity SwarmAgentState attachment, in a deferred register under
 * the mod's id; the holder resolves only after the register has been processed.
 */
package dev.mivebex.data;

import dev.mivebex.Mivebex;
import dev.mivebex.agent.SwarmAgentState;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Data the mod keeps on entities. */
public final class SwarmAttachments {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, Mivebex.MOD_ID);

    /** A mob that was never given a state reads the idle one. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SwarmAgentState>> AGENT_STATE =
            ATTACHMENT_TYPES.register("agent_state", () -> AttachmentType.builder(SwarmAgentState::idle).build());

    private SwarmAttachments() {}
}
