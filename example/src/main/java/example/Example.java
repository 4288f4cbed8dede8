// Example host for the stand-in integrated server (not part of the mod): loads the mod through the
// stand-in loader, builds a small scene, then runs each line of standard input as a chat command
// the player types, ticks the server one second after each, and prints the chat lines the player
// gets.
package example;

import com.ixremex.recruitsaddon.ModMain;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CommanderEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.HorsemanEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.entities.RecruitShieldmanEntity;
import com.talhanation.recruits.util.RecruitCommanderUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModLoader;

public class Example {
    private static boolean modLoaded;

    public final MinecraftServer server;
    public final ServerPlayer player;
    public final CommanderEntity leader;
    public final List<AbstractRecruitEntity> army = new ArrayList<>();
    public final CommanderEntity strangerLeader;

    /** Loads the mod once, as the game does at start. */
    public static synchronized void loadMod() {
        if (!modLoaded) {
            ModLoader.load(ModMain.class);
            modLoaded = true;
        }
    }

    /** Starts a server with the player (op) at the origin and the client on it. */
    public static ServerPlayer startServer() {
        loadMod();
        ServerPlayer player = new MinecraftServer().addPlayer("Steve", 2, 0, Level.GROUND_Y, 0);
        new Minecraft(player);
        return player;
    }

    /** Adds an entity at x, z on the ground. */
    public static <T extends Entity> T spawn(ServerLevel level, Function<Level, T> kind, double x, double z) {
        T entity = kind.apply(level);
        entity.setPos(x, Level.GROUND_Y, z);
        return level.addFreshEntity(entity);
    }

    /** Adds a recruit of the kind owned by the player, in the group. */
    public static <T extends AbstractRecruitEntity> T recruit(ServerPlayer owner, Function<Level, T> kind, int group, double x, double z) {
        T recruit = kind.apply(owner.m_9236_());
        recruit.setOwnerUUID(owner.m_20148_());
        recruit.setGroup(group);
        recruit.setPos(x, Level.GROUND_Y, z);
        return owner.m_9236_().addFreshEntity(recruit);
    }

    public Example() {
        player = startServer();
        server = player.f_8924_;
        ServerLevel level = server.overworld();

        army.add(recruit(player, RecruitEntity::new, 1, 2, 8));
        army.add(recruit(player, RecruitEntity::new, 1, 4, 8));
        army.add(recruit(player, RecruitShieldmanEntity::new, 1, 6, 8));
        army.add(recruit(player, RecruitShieldmanEntity::new, 1, 8, 8));
        army.add(recruit(player, BowmanEntity::new, 2, 2, 10));
        army.add(recruit(player, BowmanEntity::new, 2, 4, 10));
        army.add(recruit(player, CrossBowmanEntity::new, 2, 6, 10));
        army.add(recruit(player, HorsemanEntity::new, 2, 8, 10));

        // The leader is given its army the way the Recruits mod does, then joins the level.
        leader = new CommanderEntity(level);
        leader.setCustomName("Commander Aldric");
        leader.setOwnerUUID(player.m_20148_());
        leader.setPos(5, Level.GROUND_Y, 5);
        RecruitCommanderUtil.setRecruitsFollow(army, leader.m_20148_());
        RecruitCommanderUtil.setRecruitsListen(army, false);
        leader.army.getAllRecruitUnits().addAll(army);
        level.addFreshEntity(leader);

        spawn(level, Zombie::new, -10, 8);
        spawn(level, Zombie::new, -12, 9);

        strangerLeader = new CommanderEntity(level);
        strangerLeader.setCustomName("Wandering Captain");
        strangerLeader.setPos(40, Level.GROUND_Y, 0);
        level.addFreshEntity(strangerLeader);
    }

    /** Runs one chat command as the player, ticks one second, returns the chat lines it caused. */
    public List<String> type(String command) {
        int before = player.getMessages().size();
        server.runCommand(player, command);
        for (int i = 0; i < 20; i++) {
            server.tick();
        }
        List<String> lines = player.getMessages();
        return new ArrayList<>(lines.subList(before, lines.size()));
    }

    public static void main(String[] args) throws IOException {
        Example example = new Example();
        System.out.println("Player " + example.player.m_7755_().getString() + " is at 0 " + Level.GROUND_Y
                + " 0 with " + example.leader.m_7755_().getString() + " (" + example.leader.m_20148_() + ") and "
                + example.army.size() + " units. Type commands such as /siege status.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.trim());
            example.type(line.trim()).forEach(text -> System.out.println(text.replaceAll("§.", "")));
        }
    }
}
