// Stand-in for GeckoLib's model: the ids of an animatable's geometry, texture and animation files, and its render type.
// As GeckoLib does, the model and animation files are read (once each, kept for every later draw) when a draw first needs them.
package software.bernie.geckolib.model;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Each file read so far: the names of an animation file's animations (none for a model), or empty if it could not be read. */
    private static final Map<ResourceLocation, Optional<Set<String>>> FILES = new HashMap<>();
    /** "file animation" for each animation already reported missing from its file. */
    private static final Set<String> MISSING = new HashSet<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /**
     * Reads the model and animation files this draw names; false, with the error logged once, when either is missing or
     * unreadable, so the model is not drawn. Each animation playing that its file lacks is logged once.
     */
    public boolean prepareDraw(T animatable, AnimatableManager<T> manager) {
        ResourceLocation animations = getAnimationResource(animatable);
        Optional<Set<String>> names = read(animations, "animations");
        if (read(getModelResource(animatable), "minecraft:geometry").isEmpty() || names.isEmpty()) {
            return false;
        }
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            RawAnimation playing = controller.getCurrentRawAnimation();
            if (playing == null) {
                continue;
            }
            for (RawAnimation.Stage stage : playing.getAnimationStages()) {
                if (!names.get().contains(stage.animationName()) && MISSING.add(animations + " " + stage.animationName())) {
                    LOGGER.error("Unable to find animation {} in {}", stage.animationName(), animations);
                }
            }
        }
        return true;
    }

    private static Optional<Set<String>> read(ResourceLocation file, String member) {
        return FILES.computeIfAbsent(file, id -> {
            try (Reader reader = new InputStreamReader(Minecraft.getInstance().getResourceManager().open(id), StandardCharsets.UTF_8)) {
                JsonElement body = JsonParser.parseReader(reader).getAsJsonObject().get(member);
                if (body == null) {
                    throw new JsonParseException("no \"" + member + "\"");
                }
                return Optional.of(body.isJsonObject() ? Set.copyOf(body.getAsJsonObject().keySet()) : Set.of());
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Unable to read {}: {}", id, e.toString());
                return Optional.empty();
            }
        });
    }
}
