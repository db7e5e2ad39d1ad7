// Stand-in for NeoForge's spawn egg whose entity type is looked up only when it is used: used on a block, it
// spawns the entity on the clicked face, facing the player.
package net.neoforged.neoforge.common;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class DeferredSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Entity>> type;
    private final int backgroundColor;
    private final int highlightColor;

    public DeferredSpawnEggItem(Supplier<? extends EntityType<? extends Entity>> type, int backgroundColor, int highlightColor,
            Properties properties) {
        super(properties);
        this.type = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    public EntityType<?> getType() {
        return type.get();
    }

    /** The egg's colour for tint layer 0 (background) or 1 (spots). */
    public int getColor(int tintIndex) {
        return tintIndex == 0 ? backgroundColor : highlightColor;
    }

    /**
     * Unlike vanilla's spawn egg, this ignores spawner blocks, skips the mob's spawn finalization
     * and emits no entity-placed game event.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        BlockPos pos = context.getClickedPos();
        if (!level.getBlockState(pos).isAir()) {
            pos = pos.relative(context.getClickedFace());
        }
        Entity entity = getType().create(level);
        if (entity == null) {
            return InteractionResult.FAIL;
        }
        Player player = context.getPlayer();
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player == null ? 0.0F : player.getYRot() + 180.0F, 0.0F);
        level.addFreshEntity(entity);
        if (player == null || !player.getAbilities().instabuild) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.CONSUME;
    }
}
