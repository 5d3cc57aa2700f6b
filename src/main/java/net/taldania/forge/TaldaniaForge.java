package net.taldania.forge;

import net.minecraftforge.fml.common.Mod;

/**
 * Forge entrypoint for the {@code taldania} mod.
 */
@Mod("taldania")
public final class TaldaniaForge {

    /**
     * Leaving the property unset, or any value other than "true" in any case, skips the audit.
     */
    public TaldaniaForge() {
        // Setting -Dscopenet.verifyMixins=true makes the mixin environment audit all mixins
        if (Boolean.getBoolean("taldania.verifyMixins")) {
            org.spongepowered.asm.mixin.MixinEnvironment.getCurrentEnvironment().audit();
        }
    }
}
