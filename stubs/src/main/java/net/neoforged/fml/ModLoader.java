// Stand-in for FML's mod loader: finds the mods on the class path, builds them and posts their start-up events in the game's order.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final List<ModContainer> MODS = new ArrayList<>();
    private static boolean loaded;

    private ModLoader() {
    }

    /** Loads the mod once per process: the game cannot fill its registries twice. */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        // Vanilla content is registered before any mod's.
        Stream.of(Blocks.AIR, Items.AIR).forEach(Object::hashCode);
        Stream.of(SoundEvents.ANVIL_USE, ParticleTypes.FLAME, MobEffects.POISON).forEach(Object::hashCode);
        try {
            URL toml = ModLoader.class.getClassLoader().getResource(MODS_TOML);
            Path root = Path.of(toml.toURI()).getParent().getParent();
            String modId = readModId(toml);
            List<Class<?>> classes = scan(root);
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = new ModContainer(modId, modBus);
            MODS.add(container);
            // This is the physical client, so client-only subscribers are loaded too.
            for (Class<?> type : classes) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))
                        && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                    (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
                }
            }
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    // This stub accepts only a public constructor taking exactly (ModContainer,
                    // IEventBus), while FML's Java mod loader accepts other parameter sets, such
                    // as none, either one alone or a Dist as well.
                    type.getConstructor(ModContainer.class, IEventBus.class).newInstance(container, modBus);
                }
            }
            // The other @Mod classes on the class path (the optional mod's stand-in) are mods too, each with its own
            // bus, unless named in -DdisabledMods (as if its jar were not installed).
            List<String> disabled = List.of(System.getProperty("disabledMods", "").split(","));
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && !mod.value().equals(modId) && !disabled.contains(mod.value())) {
                    IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                    ModContainer other = new ModContainer(mod.value(), bus);
                    MODS.add(other);
                    type.getConstructor(ModContainer.class, IEventBus.class).newInstance(other, bus);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the mod", e instanceof InvocationTargetException t ? t.getCause() : e);
        }
        // These events run one after another on the calling thread, while FML runs setup events in
        // parallel across mods and on a client also posts others, such as FMLClientSetupEvent and
        // FMLLoadCompleteEvent.
        for (Registry<?> registry : BuiltInRegistries.REGISTRIES) {
            postEvent(new RegisterEvent(registry));
        }
        postEvent(new EntityAttributeCreationEvent());
        postEvent(new RegisterPayloadHandlersEvent());
        postEvent(new FMLCommonSetupEvent());
        postEvent(new EntityRenderersEvent.RegisterRenderers());
        postEvent(new RegisterMenuScreensEvent(MenuScreens.screens()));
        postEvent(new RegisterClientTooltipComponentFactoriesEvent(ClientTooltipComponent.FACTORIES));
        postEvent(new RegisterClientReloadListenersEvent(Minecraft.RELOAD_LISTENERS));
    }

    private static String readModId(URL toml) throws IOException {
        try (Reader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
            List<Config> mods = new TomlParser().parse(reader).get("mods");
            // This stub reads only the first [[mods]] entry, while FML loads every mod that a mods
            // file lists.
            return mods.get(0).get("modId");
        }
    }

    private static List<Class<?>> scan(Path root) throws IOException, ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(p -> p.toString().endsWith(".class") && !p.getFileName().toString().contains("-info")).sorted().toList();
        }
        for (Path file : files) {
            String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
            classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, ModLoader.class.getClassLoader()));
        }
        return classes;
    }

    /** Posts an event on every mod's bus. */
    public static void postEvent(Event event) {
        MODS.forEach(mod -> mod.getEventBus().post(event));
    }

    public static List<ModContainer> getMods() {
        return MODS;
    }
}
