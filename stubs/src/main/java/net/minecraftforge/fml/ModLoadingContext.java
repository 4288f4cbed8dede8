// Stand-in for Forge's ModLoadingContext (a stand-in, not the real class): the context of the mod
// being loaded; it records the configs the mod registers.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static ModLoadingContext current;

    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();

    ModLoadingContext(String modId) {
        this.modId = modId;
    }

    public static ModLoadingContext get() {
        return current;
    }

    static void set(ModLoadingContext context) {
        current = context;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    /** Host helper: the mod this context belongs to. */
    public String getModId() {
        return modId;
    }

    /** Host helper: the configs registered so far. */
    public List<ModConfig> getConfigs() {
        return configs;
    }
}
