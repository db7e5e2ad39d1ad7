// Stand-in for the game's structure template store: templates by id, from the world's generated folder or the data resources (written from the mod's calls).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class StructureTemplateManager {
    private final ResourceManager resourceManager;
    private final Path generatedDir;
    private final Map<ResourceLocation, StructureTemplate> templates = new ConcurrentHashMap<>();

    // generatedDir is the world's "generated" folder, where saved templates go.
    public StructureTemplateManager(ResourceManager resourceManager, Path generatedDir) {
        this.resourceManager = resourceManager;
        this.generatedDir = generatedDir;
    }

    // A new template read from template-file NBT; it is not stored under any id.
    public StructureTemplate readStructure(CompoundTag tag) {
        StructureTemplate template = new StructureTemplate();
        template.load(tag);
        return template;
    }

    // The template for the id: one already held, else the world's saved file, else data resource
    // "<ns>:structure/<path>.nbt". Empty when none exists or it cannot be read.
    public Optional<StructureTemplate> get(ResourceLocation id) {
        StructureTemplate held = templates.get(id);
        if (held != null) {
            return Optional.of(held);
        }
        Optional<StructureTemplate> found = loadFromGenerated(id).or(() -> loadFromResources(id));
        found.ifPresent(template -> templates.put(id, template));
        return found;
    }

    // The template for the id, or a new empty one held under it (to be filled and saved).
    public StructureTemplate getOrCreate(ResourceLocation id) {
        Optional<StructureTemplate> found = get(id);
        if (found.isPresent()) {
            return found.get();
        }
        StructureTemplate template = new StructureTemplate();
        templates.put(id, template);
        return template;
    }

    // Writes the held template to the generated folder (gzip NBT); false when none is held or writing fails.
    public boolean save(ResourceLocation id) {
        StructureTemplate template = templates.get(id);
        if (template == null) {
            return false;
        }
        try {
            Path file = getPathToGeneratedStructure(id);
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                NbtIo.writeCompressed(template.save(new CompoundTag()), out);
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            LogUtils.getLogger().warn("Could not save structure {}: {}", id, e.toString());
            return false;
        }
    }

    // Forgets the held template, so the next get reads it again.
    public void remove(ResourceLocation id) {
        templates.remove(id);
    }

    // generated/<namespace>/structures/<path>.nbt under the world folder.
    public Path getPathToGeneratedStructure(ResourceLocation id) {
        if (id.getPath().contains("..")) {
            throw new IllegalArgumentException("Invalid structure path " + id);
        }
        return generatedDir.resolve(id.getNamespace()).resolve("structures").resolve(id.getPath() + ".nbt");
    }

    private Optional<StructureTemplate> loadFromGenerated(ResourceLocation id) {
        Path file;
        try {
            file = getPathToGeneratedStructure(id);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try (InputStream in = Files.newInputStream(file)) {
            return Optional.of(readStructure(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap())));
        } catch (IOException e) {
            LogUtils.getLogger().warn("Could not read structure {}: {}", id, e.toString());
            return Optional.empty();
        }
    }

    private Optional<StructureTemplate> loadFromResources(ResourceLocation id) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt");
        Optional<Resource> resource = resourceManager.getResource(file);
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        try (InputStream in = resource.get().open()) {
            return Optional.of(readStructure(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap())));
        } catch (IOException e) {
            LogUtils.getLogger().warn("Could not read structure {}: {}", file, e.toString());
            return Optional.empty();
        }
    }
}
