// Stand-in for the game's render type: a named way of drawing (vertex format and texture), no GL state behind it.
package net.minecraft.client.renderer;

import java.util.Objects;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only a name, vertex format and texture, with no GL state to set up or clear, unlike the
 * game's class; equality on name and texture makes repeated factory calls one map key.
 */
public class RenderType {
    private final String name;
    private final VertexFormat format;
    private final ResourceLocation texture;

    protected RenderType(String name, VertexFormat format, ResourceLocation texture) {
        this.name = name;
        this.format = format;
        this.texture = texture;
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent", DefaultVertexFormat.NEW_ENTITY, texture);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return new RenderType("entity_translucent_cull", DefaultVertexFormat.NEW_ENTITY, texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, texture);
    }

    public String name() {
        return name;
    }

    public VertexFormat format() {
        return format;
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && name.equals(other.name) && Objects.equals(texture, other.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
