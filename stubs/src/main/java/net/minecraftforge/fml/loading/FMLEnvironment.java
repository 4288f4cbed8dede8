// Stand-in for Forge's FMLEnvironment (a stand-in, not the real class). The stand-in host is an
// integrated server inside a client, so the side is CLIENT.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
}
