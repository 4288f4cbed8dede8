// Stand-in for Forge's mod loader (a stand-in, not the real loader). It sets the loading context,
// constructs the @Mod class, and registers on MinecraftForge.EVENT_BUS every class of the mod
// annotated @Mod.EventBusSubscriber for that mod id, found by scanning the mod's classes.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

public class ModLoader {

    /** Loads the mod whose main class is given; returns its constructed instance. */
    public static Object load(Class<?> modClass) {
        String modId = modClass.getAnnotation(Mod.class).value();
        ModLoadingContext.set(new ModLoadingContext(modId));
        try {
            Object instance = modClass.getConstructor().newInstance();
            for (String name : classNames(modClass)) {
                Class<?> type = Class.forName(name, true, modClass.getClassLoader());
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber != null && subscriber.modid().equals(modId) && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
                    MinecraftForge.EVENT_BUS.register(type);
                }
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load mod " + modId, e);
        }
    }

    /** The classes under the main class's package, from its folder or jar. */
    private static List<String> classNames(Class<?> modClass) {
        String prefix = modClass.getPackageName().replace('.', '/') + "/";
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            List<String> paths;
            if (Files.isDirectory(root)) {
                try (Stream<Path> walk = Files.walk(root)) {
                    paths = walk.map(p -> root.relativize(p).toString().replace('\\', '/')).toList();
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    paths = jar.stream().map(e -> e.getName()).toList();
                }
            }
            return paths.stream().filter(p -> p.startsWith(prefix) && p.endsWith(".class"))
                    .map(p -> p.substring(0, p.length() - ".class".length()).replace('/', '.'))
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
