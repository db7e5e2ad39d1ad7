// Stand-in for the game's own commands that the mod's texts and rules name: /summon, /setblock, /tp, /kill, /gamemode, /difficulty, /damage, /gamerule mobGriefing.
package net.minecraft.server.commands;

import java.util.Comparator;
import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.LiteralMessage;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public final class VanillaCommands {
    private static final DynamicCommandExceptionType UNKNOWN_ENTITY =
        new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown entity: " + id));
    private static final SimpleCommandExceptionType NO_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    private static final DynamicCommandExceptionType UNKNOWN_BLOCK =
        new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block type '" + id + "'"));

    private VanillaCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The game's /summon takes exact coordinates and optional entity NBT. This stub reads a
        // block position and places the entity at that block's bottom centre.
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
            .then(Commands.argument("entity", ID).executes(c -> summon(c, c.getSource().getPosition()))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(c -> summon(c, Vec3.atBottomCenterOf(BlockPosArgument.getBlockPos(c, "pos")))))));
        dispatcher.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
            .then(Commands.argument("pos", BlockPosArgument.blockPos())
                .then(Commands.argument("block", BLOCK_STATE).executes(VanillaCommands::setBlock))));
        dispatcher.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
            .then(Commands.argument("location", BlockPosArgument.blockPos()).executes(c -> {
                // The game's /tp takes exact coordinates and can move any entity. This stub reads
                // a block position and moves the player to its bottom centre, so 10 64 -3 becomes
                // 10.5, 64, -2.5.
                Vec3 to = Vec3.atBottomCenterOf(BlockPosArgument.getBlockPos(c, "location"));
                Entity entity = c.getSource().getPlayerOrException();
                entity.teleportTo(to.x, to.y, to.z);
                c.getSource().sendSuccess(() -> Component.literal("Teleported " + entity.getName().getString() + " to "
                    + String.format("%.6f, %.6f, %.6f", to.x, to.y, to.z)), true);
                return 1;
            })));
        dispatcher.register(Commands.literal("kill").requires(s -> s.hasPermission(2)).executes(c -> {
            // With no target, the game's /kill kills the source entity. Here the source must be a
            // player.
            Entity entity = c.getSource().getPlayerOrException();
            entity.hurt(entity.damageSources().genericKill(), Float.MAX_VALUE);
            c.getSource().sendSuccess(() -> Component.literal("Killed " + entity.getName().getString()), true);
            return 1;
        }));
        dispatcher.register(Commands.literal("damage").requires(s -> s.hasPermission(2))
            .then(Commands.argument("target", NEAREST).then(Commands.argument("amount", DoubleArgumentType.doubleArg(0, Float.MAX_VALUE))
                .executes(VanillaCommands::damage))));
        gameMode(dispatcher);
        for (boolean value : new boolean[] {true, false}) {
            dispatcher.register(Commands.literal("gamerule").requires(s -> s.hasPermission(2))
                .then(Commands.literal("mobGriefing").then(Commands.literal(String.valueOf(value)).executes(c -> {
                    // The game keeps mobGriefing in the world's game rules. This stub sets one
                    // static field of EventHooks instead.
                    EventHooks.mobGriefing = value;
                    c.getSource().sendSuccess(() -> Component.literal("Gamerule mobGriefing is now set to: " + value), true);
                    return 1;
                }))));
        }
        for (Difficulty difficulty : Difficulty.values()) {
            String name = difficulty.name().toLowerCase(Locale.ROOT);
            dispatcher.register(Commands.literal("difficulty").requires(s -> s.hasPermission(2)).then(Commands.literal(name).executes(c -> {
                c.getSource().getServer().setDifficulty(difficulty);
                c.getSource().sendSuccess(() -> Component.literal("Set the difficulty to " + name), true);
                return 1;
            })));
        }
    }

    /** The player's own game mode (creative lets an operator use structure blocks). */
    private static void gameMode(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (GameType mode : GameType.values()) {
            String name = mode.name().toLowerCase(Locale.ROOT);
            dispatcher.register(Commands.literal("gamemode").requires(s -> s.hasPermission(2)).then(Commands.literal(name).executes(c -> {
                c.getSource().getPlayerOrException().setGameMode(mode);
                c.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + name), true);
                return 1;
            })));
        }
    }

    /** Makes the entity at the position, lets mods finalize or call off the spawn, and adds it. */
    private static int summon(CommandContext<CommandSourceStack> context, Vec3 pos) throws CommandSyntaxException {
        ResourceLocation id = context.getArgument("entity", ResourceLocation.class);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        ServerLevel level = context.getSource().getLevel();
        Entity entity = type == null ? null : type.create(level);
        if (entity == null) {
            throw UNKNOWN_ENTITY.create(id);
        }
        entity.moveTo(pos.x, pos.y, pos.z, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.COMMAND, null);
            if (mob.isSpawnCancelled() || !level.addFreshEntity(mob)) {
                context.getSource().sendFailure(Component.literal("Unable to summon entity"));
                return 0;
            }
        } else if (!level.addFreshEntity(entity)) {
            context.getSource().sendFailure(Component.literal("Unable to summon entity"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString()), true);
        return 1;
    }

    /** Generic damage to the nearest entity of the type in the source's level. */
    private static int damage(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ResourceLocation type = context.getArgument("target", ResourceLocation.class);
        float amount = (float) DoubleArgumentType.getDouble(context, "amount");
        Vec3 at = context.getSource().getPosition();
        Entity target = context.getSource().getLevel().entityList().stream()
            .filter(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).equals(type))
            .min(Comparator.comparingDouble(e -> e.distanceToSqr(at))).orElseThrow(NO_ENTITY::create);
        if (!target.hurt(target.damageSources().generic(), amount)) {
            context.getSource().sendFailure(Component.literal(target.getName().getString() + " took no damage"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Applied " + amount + " damage to " + target.getName().getString()), true);
        return 1;
    }

    /** The selector of the nearest entity of a type: @n[type=<entity>]. */
    private static final ArgumentType<ResourceLocation> NEAREST = reader -> {
        reader.expect('@');
        reader.expect('n');
        reader.expect('[');
        if (!readId(reader).equals("type")) {
            throw NO_ENTITY.createWithContext(reader);
        }
        reader.expect('=');
        ResourceLocation type = ResourceLocation.parse(readId(reader));
        reader.expect(']');
        return type;
    };

    private static int setBlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        BlockState state = context.getArgument("block", BlockState.class);
        if (!context.getSource().getLevel().setBlock(pos, state, 3)) {
            context.getSource().sendFailure(Component.literal("Could not set the block"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    /** A namespaced id: ns:path, or path in the minecraft namespace. */
    private static final ArgumentType<ResourceLocation> ID = reader -> ResourceLocation.parse(readId(reader));

    /** A block id with optional [name=value,...] properties. */
    private static final ArgumentType<BlockState> BLOCK_STATE = reader -> {
        // The game's block state argument also accepts block entity NBT in braces after the
        // properties. This stub reads only an id and the bracketed properties.
        String id = readId(reader);
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        if (block == null) {
            throw UNKNOWN_BLOCK.create(id);
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", id);
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            CompoundTag properties = new CompoundTag();
            while (reader.canRead() && reader.peek() != ']') {
                String name = readId(reader);
                reader.expect('=');
                properties.putString(name, readId(reader));
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                }
            }
            reader.expect(']');
            tag.put("Properties", properties);
        }
        return BlockState.load(tag);
    };

    private static String readId(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isLetterOrDigit(reader.peek()) || "_:/.-".indexOf(reader.peek()) >= 0)) {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
