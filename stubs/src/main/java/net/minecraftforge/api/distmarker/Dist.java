// Stand-in for Forge's Dist (a stand-in, not the real enum): which side the game runs as.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
