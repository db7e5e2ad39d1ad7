/*
 * Defines the signet item, which keeps a familiar quest's progress and a bound familiar's state in
 * a custom tag that is read and written through PortItemData. An empty signet moves from EMPTY to
 * SATED once task one is met (powerful soul, 100 cult kills, every required boss soul). After
 * that, finish copies its data onto the finished item and forces the BOUND stage with a binding
 * UUID. The static accessors check isSignet, then read or update single tag keys, so callers can
 * pass any stack. Missing defaults are filled in lazily on the server's inventory tick, and the
 * display name is a per-character animated gradient.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import com.github.prinevo.wrathofpaimon.paimon.PortItemData;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class FamiliarSignetItem extends Item {

    /**
     * Stages are stored as their ordinal, so the order of the constants is part of the saved
     * format.
     */
    public enum Stage {
        EMPTY, SATED, BOUND;
        /**
         * An out-of-range stored value such as 5 or -1 maps to EMPTY, so bad tag data never
         * throws.
         */
        static Stage from(int value) { return value >= 0 && value < values().length ? values()[value] : EMPTY; }
    }

    /**
     * Modes are persisted by ordinal under MODE, so reordering the constants would remap the mode
     * on saved stacks.
     */
    public enum Mode {
        PASSIVE("Passive"), RESTORATION("Restoration"), BROOD("Brood"), REBIRTH("Rebirth");
        private final String label;

        Mode(String label) { this.label = label; }

        public String label() { return label; }

        /**
         * Out-of-range ordinals fall back to PASSIVE.
         */
        public static Mode from(int value) {
            return value >= 0 && value < values().length ? values()[value] : PASSIVE;
        }
    }

    /**
     * Tag keys inside the PortItemData compound; renaming one leaves the data already saved on
     * existing stacks unread.
     */
    private static final String STAGE = "WizardQuestStage";
    private static final String SOURCE_WIZARD = "QuestWizardUUID";
    private static final String BINDING = "FamiliarBindingUUID";
    private static final String SOULS = "StoredSoulHP";
    private static final String MODE = "SelectedFamiliarMode";
    private static final String SUMMONED = "FamiliarSummoned";
    private static final String POWERFUL = "PowerfulSoulComplete";
    private static final String CULT = "CultKills";
    private static final String BOSSES = "RequiredSpecialBossSoulFlags";
    private static final String STICK = "ControlStickDelivered";
    private static final String INITIALIZED = "FamiliarSignetInitialized";
    // 预先设置的是冷却到达的游戏刻，每次判定时都要跟当前游戏刻比较
    private static final String RESPAWN_READY = "FamiliarRespawnReadyTick";
    public static final int WHEEL_HOLD_TICKS = 7;
    /**
     * Picks the rarity and decides which initialisation path inventoryTick takes.
     */
    private final boolean finishedVariant;

    public FamiliarSignetItem(boolean finishedVariant) {
        super(new Item.Properties().stacksTo(1)
                .rarity(finishedVariant ? Rarity.EPIC : Rarity.UNCOMMON).fireResistant());
        this.finishedVariant = finishedVariant;
    }

    public boolean finishedVariant() { return finishedVariant; }
    public static boolean isSignet(ItemStack stack) { return stack != null && stack.getItem() instanceof FamiliarSignetItem; }
    public static boolean isFinishedItem(ItemStack stack) { return stack != null && stack.getItem() instanceof FamiliarSignetItem item && item.finishedVariant(); }
    /**
     * True for any signet whose stage is not BOUND, including a finished-variant stack whose
     * stored stage is EMPTY or SATED.
     */
    public static boolean isEmptyItem(ItemStack stack) { return isSignet(stack) && stage(stack) != Stage.BOUND; }

    /**
     * Only writes keys that are missing, so existing progress survives re-initialisation. BOSSES
     * is checked for NBT type 10 (compound), so a value of any other type is replaced with an
     * empty compound.
     */
    private static void initCommon(ItemStack stack) {
        CompoundTag tag = PortItemData.read(stack);
        if (!tag.contains(SOULS)) tag.putDouble(SOULS, 0.0D);
        if (!tag.contains(MODE)) tag.putInt(MODE, Mode.PASSIVE.ordinal());
        if (!tag.contains(SUMMONED)) tag.putBoolean(SUMMONED, false);
        if (!tag.contains(POWERFUL)) tag.putBoolean(POWERFUL, false);
        if (!tag.contains(CULT)) tag.putInt(CULT, 0);
        if (!tag.contains(BOSSES, 10)) tag.put(BOSSES, new CompoundTag());
        if (!tag.contains(STICK)) tag.putBoolean(STICK, false);
        if (!tag.contains(RESPAWN_READY)) tag.putLong(RESPAWN_READY, 0L);
        // Set unconditionally; inventoryTick uses it to run initialisation at most once per stack.
        tag.putBoolean(INITIALIZED, true);
        PortItemData.write(stack, tag);
    }

    /**
     * The stage is written only when absent, so a SATED stage already on the stack is kept.
     */
    private static void initEmpty(ItemStack stack) {
        initCommon(stack);
        if (!PortItemData.read(stack).contains(STAGE)) {
            PortItemData.update(stack, wopTag -> wopTag.putInt(STAGE, Stage.EMPTY.ordinal()));
        }
    }

    /**
     * Forces BOUND and the delivered stick whatever the stack held. An existing binding is kept;
     * otherwise a random UUID is generated.
     */
    private static void initFinished(ItemStack stack) {
        initCommon(stack);
        CompoundTag tag = PortItemData.read(stack);
        tag.putInt(STAGE, Stage.BOUND.ordinal());
        tag.putBoolean(STICK, true);
        if (!tag.hasUUID(BINDING)) tag.putUUID(BINDING, UUID.randomUUID());
        PortItemData.write(stack, tag);
    }

    /**
     * A null wizardId leaves SOURCE_WIZARD absent, so assignSourceWizard can fill it in later.
     */
    public static ItemStack empty(UUID wizardId) {
        ItemStack stack = new ItemStack(FamiliarContent.emptySignet());
        initEmpty(stack);
        if (wizardId != null) PortItemData.update(stack, wopTag -> wopTag.putUUID(SOURCE_WIZARD, wizardId));
        return stack;
    }

    public static ItemStack creativeEmpty() { return empty(null); }
    /**
     * Removes BINDING and INITIALIZED, so isBound is false until the first server inventory tick.
     * That tick runs initFinished (finished variant, stage BOUND), giving each copy its own random
     * binding.
     */
    public static ItemStack creativeFinished() {
        ItemStack stack = new ItemStack(FamiliarContent.signet());
        initCommon(stack);
        CompoundTag tag = PortItemData.read(stack);
        tag.putInt(STAGE, Stage.BOUND.ordinal());
        tag.putBoolean(STICK, true);
        tag.putBoolean(SUMMONED, false);
        tag.remove(BINDING);
        tag.remove(INITIALIZED);
        PortItemData.write(stack, tag);
        return stack;
    }
    public static ItemStack finished() {
        ItemStack stack = new ItemStack(FamiliarContent.signet());
        initFinished(stack);
        return stack;
    }

    /**
     * Source components are applied first so the stored souls, wizard, mode and progress carry
     * over. initFinished then overrides the stage, stick and binding, and only afterwards is
     * SUMMONED set to the given value.
     */
    public static ItemStack finish(ItemStack source, boolean summoned) {
        ItemStack out = new ItemStack(FamiliarContent.signet());
        out.applyComponents(source.getComponentsPatch());
        initFinished(out);
        PortItemData.update(out, wopTag -> wopTag.putBoolean(SUMMONED, summoned));
        return out;
    }

    /**
     * Non-signets report EMPTY; a signet without a STAGE key falls back to BOUND or EMPTY
     * depending on which item it is.
     */
    public static Stage stage(ItemStack stack) {
        if (!isSignet(stack)) return Stage.EMPTY;
        CompoundTag tag = PortItemData.read(stack);
        if (!tag.contains(STAGE)) return isFinishedItem(stack) ? Stage.BOUND : Stage.EMPTY;
        return Stage.from(tag.getInt(STAGE));
    }
    public static void setStage(ItemStack stack, Stage stage) { if (isSignet(stack)) PortItemData.update(stack, wopTag -> wopTag.putInt(STAGE, stage.ordinal())); }
    /**
     * All three checks are needed: a creativeFinished stack is BOUND but has no binding until it
     * has ticked.
     */
    public static boolean isBound(ItemStack stack) { return isFinishedItem(stack) && stage(stack) == Stage.BOUND && binding(stack) != null; }
    public static UUID sourceWizard(ItemStack stack) { return PortItemData.has(stack) && PortItemData.read(stack).hasUUID(SOURCE_WIZARD) ? PortItemData.read(stack).getUUID(SOURCE_WIZARD) : null; }
    public static void assignSourceWizard(ItemStack stack, UUID wizard) {
        // Sets the wizard only once, and only on non-bound signets.
        if (isEmptyItem(stack) && wizard != null && sourceWizard(stack) == null) {
            PortItemData.update(stack, wopTag -> wopTag.putUUID(SOURCE_WIZARD, wizard));
        }
    }
    public static UUID binding(ItemStack stack) { return PortItemData.has(stack) && PortItemData.read(stack).hasUUID(BINDING) ? PortItemData.read(stack).getUUID(BINDING) : null; }

    /**
     * Negative stored values read as 0.
     */
    public static double souls(ItemStack stack) { return isSignet(stack) ? Math.max(0.0D, PortItemData.read(stack).getDouble(SOULS)) : 0.0D; }
    public static void setSouls(ItemStack stack, double value) { if (isSignet(stack)) PortItemData.update(stack, wopTag -> wopTag.putDouble(SOULS, Math.max(0.0D, value))); }
    /**
     * Negative additions are ignored: with 3.0 stored, adding -2 keeps 3.0, and adding 1.5 stores
     * and returns 4.5.
     */
    public static double addSouls(ItemStack stack, double value) {
        double next = Math.max(0.0D, souls(stack) + Math.max(0.0D, value));
        setSouls(stack, next);
        return next;
    }

    // 灵魂数值是浮点数，累加后可能略小于所需值，这里留一个很小的阈值以容忍误差
    public static boolean spend(ItemStack stack, double value) {
        // A negative cost is clamped to 0 and always succeeds. With 9.99999995 stored, spending 10
        // passes the tolerance check; the result of -0.00000005 is then clamped to 0 by setSouls.
        value = Math.max(0.0D, value);
        double now = souls(stack);
        if (now + 0.0000001D < value) return false;
        setSouls(stack, now - value);
        return true;
    }

    public static Mode mode(ItemStack stack) { return isSignet(stack) ? Mode.from(PortItemData.read(stack).getInt(MODE)) : Mode.PASSIVE; }
    public static void setMode(ItemStack stack, Mode mode) { if (isSignet(stack)) PortItemData.update(stack, wopTag -> wopTag.putInt(MODE, mode.ordinal())); }
    public static boolean summoned(ItemStack stack) { return isSignet(stack) && PortItemData.read(stack).getBoolean(SUMMONED); }
    public static void setSummoned(ItemStack stack, boolean value) { if (isSignet(stack)) PortItemData.update(stack, wopTag -> wopTag.putBoolean(SUMMONED, value)); }
    /**
     * Absolute game tick at which respawn becomes allowed; 0 means no pending cooldown.
     */
    public static long respawnReadyTick(ItemStack stack) {
        return isSignet(stack) ? Math.max(0L, PortItemData.read(stack).getLong(RESPAWN_READY)) : 0L;
    }

    /**
     * With ready tick 1600 and game time 1000 this returns 600; once the time passes 1600 it
     * returns 0. A negative game time is treated as 0.
     */
    public static long respawnCooldownRemaining(ItemStack stack, long gameTime) {
        return Math.max(0L, respawnReadyTick(stack) - Math.max(0L, gameTime));
    }

    public static boolean respawnReady(ItemStack stack, long gameTime) {
        return respawnCooldownRemaining(stack, gameTime) <= 0L;
    }

    /**
     * Only bound signets accept a cooldown; both inputs are clamped to be non-negative before they
     * are added.
     */
    public static void setDeathCooldown(ItemStack stack, long gameTime, long ticks) {
        if (isBound(stack)) {
            PortItemData.update(stack, wopTag -> wopTag.putLong(
                    RESPAWN_READY, Math.max(0L, gameTime) + Math.max(0L, ticks)));
        }
    }

    /**
     * Sets a fixed cooldown of 600 ticks from gameTime.
     */
    public static void startDeathCooldown(ItemStack stack, long gameTime) {
        setDeathCooldown(stack, gameTime, 600L);
    }

    /**
     * Unlike setDeathCooldown, this works on any signet, bound or not.
     */
    public static void clearDeathCooldown(ItemStack stack) {
        if (isSignet(stack)) PortItemData.update(stack, wopTag -> wopTag.putLong(RESPAWN_READY, 0L));
    }
    public static boolean powerfulSoul(ItemStack stack) { return isSignet(stack) && PortItemData.read(stack).getBoolean(POWERFUL); }
    public static void markPowerful(ItemStack stack) { if (isSignet(stack)) PortItemData.update(stack, wopTag -> wopTag.putBoolean(POWERFUL, true)); }

    public static int cultKills(ItemStack stack) { return isSignet(stack) ? Math.max(0, PortItemData.read(stack).getInt(CULT)) : 0; }
    /**
     * Capped at 100, the same threshold taskOneComplete checks.
     */
    public static void addCultKill(ItemStack stack) {
        if (isSignet(stack)) PortItemData.update(stack, wopTag -> wopTag.putInt(CULT, Math.min(100, cultKills(stack) + 1)));
    }

    /**
     * Colons in ids are stored as underscores (for example "a:b" becomes "a_b"); markBossSoul
     * applies the same mapping, so lookups match.
     */
    public static boolean bossSoul(ItemStack stack, String id) {
        return isSignet(stack) && PortItemData.read(stack).getCompound(BOSSES).getBoolean(id.replace(':', '_'));
    }
    /**
     * The boss compound is modified on a copy of the root tag and put back, so the entry is stored
     * even when BOSSES was missing.
     */
    public static void markBossSoul(ItemStack stack, String id) {
        if (isSignet(stack)) {
            CompoundTag root = PortItemData.read(stack);
            CompoundTag bosses = root.getCompound(BOSSES);
            bosses.putBoolean(id.replace(':', '_'), true);
            root.put(BOSSES, bosses);
            PortItemData.write(stack, root);
        }
    }

    public static boolean controlStickDelivered(ItemStack stack) { return isSignet(stack) && PortItemData.read(stack).getBoolean(STICK); }
    /**
     * Does nothing on bound signets. It sets every task-one criterion, so taskOneComplete becomes
     * true, and then moves the stage straight to SATED.
     */
    public static void completeTaskOne(ItemStack stack) {
        if (!isEmptyItem(stack)) return;
        markPowerful(stack);
        PortItemData.update(stack, wopTag -> wopTag.putInt(CULT, 100));
        for (String id : CultAzazelBridge.requiredBossIds()) markBossSoul(stack, id);
        setStage(stack, Stage.SATED);
    }

    /**
     * Every requirement must hold: the powerful soul, at least 100 cult kills, and a soul for each
     * id CultAzazelBridge requires.
     */
    public static boolean taskOneComplete(ItemStack stack) {
        if (!isSignet(stack) || !powerfulSoul(stack) || cultKills(stack) < 100) return false;
        for (String id : CultAzazelBridge.requiredBossIds()) if (!bossSoul(stack, id)) return false;
        return true;
    }

    /**
     * Only promotes EMPTY to SATED; it never demotes a stage.
     */
    public static void refreshStage(ItemStack stack) {
        if (isEmptyItem(stack) && stage(stack) == Stage.EMPTY && taskOneComplete(stack)) setStage(stack, Stage.SATED);
    }

    /**
     * Runs only on the server and only until INITIALIZED is set. A finished-variant stack with a
     * stored non-BOUND stage gets common defaults only, keeping its stage. Any other finished
     * stack is made BOUND, and the empty variant gets empty defaults.
     */
    @Override public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.inventoryTick(stack, level, entity, slot, selected);
        if (!level.isClientSide && !PortItemData.read(stack).getBoolean(INITIALIZED)) {
            CompoundTag tag = PortItemData.read(stack);
            if (finishedVariant && tag.contains(STAGE) && Stage.from(tag.getInt(STAGE)) != Stage.BOUND)
                initCommon(stack);
            else if (finishedVariant)
                initFinished(stack);
            else
                initEmpty(stack);
            // Marks the player's inventory as changed so the newly written tag data is synced and
            // saved.
            if (entity instanceof ServerPlayer player) player.getInventory().setChanged();
        }
    }

    /**
     * Shows the enchantment glint for SATED and BOUND signets.
     */
    public boolean isFoil(ItemStack stack) { return stage(stack) != Stage.EMPTY; }
    /**
     * Using the item in any way does nothing here; each handler passes.
     */
    public InteractionResult interactLivingEntity(ItemStack stack, Player user, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResultHolder<ItemStack> use(Level level, Player user, InteractionHand hand) {
        return InteractionResultHolder.pass(user.getItemInHand(hand));
    }
    public void releaseUsing(ItemStack stack, Level level, LivingEntity living, int timeLeft) {}

    /**
     * A BOUND stage on an empty-variant item matches neither branch and shows the plain grey name.
     */
    @Override public Component getName(ItemStack stack) {
        // 绑定与饱足阶段使用渐变动画名，空印记使用固定颜色
        if (stage(stack) == Stage.BOUND && isFinishedItem(stack)) return animatedName("Soulbound Signet", 0x8E174F, 0xE84A8C, 0x9B52E8);
        if (stage(stack) == Stage.SATED) return animatedName("Sated Signet", 0x7E4A65, 0xD68CA9, 0xA66CC7);
        return Component.literal("Hollow Signet").withStyle(style -> style.withColor(0x8E8795));
    }

    /**
     * Time is wall-clock milliseconds divided by 50. Each character's phase cycles through a, b
     * and c over 3 units, offset by 0.075 per index, so the colours travel along the text. For
     * example, at time 0 the first character is exactly colour a.
     */
    private static Component animatedName(String text, int a, int b, int c) {
        double time = Util.getMillis() / 50.0D;
        MutableComponent out = Component.empty();
        for (int i = 0; i < text.length(); i++) {
            double phase = positiveMod(time * 0.035D + i * 0.075D, 3.0D);
            int color = phase < 1.0D ? blend(a, b, ease(phase)) : phase < 2.0D ? blend(b, c, ease(phase - 1.0D))
                    : blend(c, a, ease(phase - 2.0D));
            // The sine is mapped to 0..1 and raised to the 16th power, so only the peak shows. At
            // 1.0 the colour blends 52% toward the highlight; at 0.9 it blends about 0.185 × 0.52,
            // roughly 10%.
            double crest = Math.pow(0.5D + 0.5D * Math.sin(time * 0.145D - i * 0.68D), 16.0D);
            color = blend(color, 0xFFD8EC, crest * 0.52D);
            // Copied into a new local because the style lambda needs an effectively final value.
            int rgb = color;
            out.append(Component.literal(text.substring(i, i + 1))
                    .withStyle(style -> style.withColor(rgb).withBold(true)));
        }
        return out;
    }

    /**
     * Keeps the result in [0, mod): for example, -0.5 with mod 3 gives 2.5.
     */
    private static double positiveMod(double value, double mod) {
        double r = value % mod;
        return r < 0.0D ? r + mod : r;
    }
    /**
     * Clamps to [0, 1], then applies cosine easing: 0 → 0, 0.5 → 0.5, 1 → 1.
     */
    private static double ease(double value) { value = Mth.clamp(value, 0.0D, 1.0D); return 0.5D - 0.5D * Math.cos(Math.PI * value); }
    /**
     * Interpolates each RGB channel linearly and truncates. Blending 0x000000 with 0xFFFFFF at 0.5
     * gives 127.5 per channel, truncated to 0x7F7F7F.
     */
    private static int blend(int a, int b, double t) {
        t = Mth.clamp(t, 0.0D, 1.0D);
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = (int) (ar + (br - ar) * t), g = (int) (ag + (bg - ag) * t), bl = (int) (ab + (bb - ab) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
