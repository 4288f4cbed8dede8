// Stand-in for the Recruits mod's main class (a stand-in, not the real class): its network channel.
package com.talhanation.recruits;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class Main {
    public static final SimpleChannel SIMPLE_CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("recruits", "default"), () -> "1", "1"::equals, "1"::equals);
}
