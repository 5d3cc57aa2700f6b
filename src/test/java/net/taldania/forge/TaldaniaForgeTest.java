package net.taldania.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

class TaldaniaForgeTest {

    @Test
    void auditsTheMixinEnvironmentOnlyWhenAsked() {
        MixinBootstrap.init();
        MixinEnvironment environment = MixinEnvironment.getCurrentEnvironment();
        // The stand-in host sets up no transformer: this one records what the audit is asked for.
        List<Object> audited = new ArrayList<>();
        environment.setActiveTransformer((IMixinTransformer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMixinTransformer.class}, (proxy, method, args) -> {
                    audited.add(method.getName() + " " + args[0]);
                    return null;
                }));
        try {
            System.clearProperty("taldania.verifyMixins");
            new TaldaniaForge();
            assertEquals(List.of(), audited);
            System.setProperty("taldania.verifyMixins", "TRUE");
            new TaldaniaForge();
            assertEquals(List.of("audit " + environment), audited);
        } finally {
            System.clearProperty("taldania.verifyMixins");
        }
    }
}
