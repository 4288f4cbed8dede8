// Stand-in for Forge's Event base class (a stand-in, not the real class).
package net.minecraftforge.eventbus.api;

public class Event {
}
