/*
 * Creates the Familiar block, block entity type, items and entity types during the mod-bus
 * RegisterEvent and keeps them in static fields. Other code reads them through accessors that
 * throw if registration has not filled the field yet. The same class also adds entity attributes,
 * registers network payloads and fills creative tabs. Its nested client class registers entity
 * renderers. The block-entity and item callbacks reference wizardMarker, so the block registry
 * callback must have run before them.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import com.github.prinevo.wrathofpaimon.paimon.familiar.client.FamiliarPoisonOrbRenderer;
import com.github.prinevo.wrathofpaimon.paimon.familiar.client.MothRenderer;
import com.github.prinevo.wrathofpaimon.paimon.familiar.client.WizardRenderer;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The mod bus is required here, because registry, attribute, payload and creative-tab events are
 * posted there.
 */
@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD)
public final class FamiliarContent {
    /**
     * Every field stays null until its RegisterEvent callback runs.
     */
    private static Item emptyFamiliarSignet;
    private static Item familiarSignet;
    private static EntityType<CastleWizardEntity> wizard;
    private static EntityType<MothFamiliarEntity> moth;
    private static EntityType<FamiliarPoisonOrbEntity> poisonOrb;
    private static WizardPlacementBlock wizardMarker;
    private static BlockEntityType<WizardPlacementBlockEntity> wizardMarkerType;
    /**
     * The block item has no accessor and is only referenced by the creative-tab handler.
     */
    private static Item wizardMarkerItem;

    private FamiliarContent() {
    }

    public static Item signet() {
        // requireNonNull throws a NullPointerException if a caller reaches this before item
        // registration.
        return Objects.requireNonNull(familiarSignet);
    }

    public static Item emptySignet() {
        return Objects.requireNonNull(emptyFamiliarSignet);
    }

    public static EntityType<CastleWizardEntity> wizard() {
        return Objects.requireNonNull(wizard);
    }

    public static EntityType<MothFamiliarEntity> moth() {
        return Objects.requireNonNull(moth);
    }

    public static EntityType<FamiliarPoisonOrbEntity> poisonOrb() {
        return Objects.requireNonNull(poisonOrb);
    }

    public static BlockEntityType<WizardPlacementBlockEntity> wizardMarkerType() {
        return Objects.requireNonNull(wizardMarkerType);
    }

    @SubscribeEvent
    public static void register(final RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            wizardMarker = new WizardPlacementBlock();
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "wizard_placement"),
                    wizardMarker);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The block entity is valid only on wizardMarker. The null passed to build means no
            // data-fixer type is attached.
            wizardMarkerType = BlockEntityType.Builder
                    .of(WizardPlacementBlockEntity::new, wizardMarker)
                    .build(null);
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "wizard_placement"),
                    wizardMarkerType);
        });
        event.register(Registries.ITEM, helper -> {
            // Both signet items share the FamiliarSignetItem class and differ only by the
            // constructor flag.
            emptyFamiliarSignet = new FamiliarSignetItem(false);
            familiarSignet = new FamiliarSignetItem(true);
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "empty_familiar_signet"),
                    emptyFamiliarSignet);
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "familiar_signet"),
                    familiarSignet);
            wizardMarkerItem = new BlockItem(wizardMarker, new Item.Properties());
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "wizard_placement"),
                    wizardMarkerItem);
        });
        event.register(Registries.ENTITY_TYPE, helper -> {
            // Each size is width and height in blocks. The tracking range is in chunks and the
            // update interval in ticks. The moth and orb sync every tick, while the wizard syncs
            // every second tick.
            wizard = EntityType.Builder.of(CastleWizardEntity::new, MobCategory.CREATURE)
                    .sized(0.9F, 3.7F)
                    .fireImmune()
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build("wrathofpaimon:castle_wizard");
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "castle_wizard"), wizard);
            moth = EntityType.Builder.of(MothFamiliarEntity::new, MobCategory.CREATURE)
                    .sized(2.4F, 1.35F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("wrathofpaimon:moth_familiar");
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "moth_familiar"), moth);
            poisonOrb = EntityType.Builder.of(FamiliarPoisonOrbEntity::new, MobCategory.MISC)
                    .sized(0.55F, 0.55F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("wrathofpaimon:familiar_poison_orb");
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "familiar_poison_orb"), poisonOrb);
        });
    }

    @SubscribeEvent
    public static void attributes(final EntityAttributeCreationEvent event) {
        // Only the wizard and moth get attribute sets here. The poison orb is registered under
        // MobCategory.MISC and receives none.
        event.put(wizard(), CastleWizardEntity.createAttributes().build());
        event.put(moth(), MothFamiliarEntity.createAttributes().build());
    }

    @SubscribeEvent
    public static void payloads(final RegisterPayloadHandlersEvent event) {
        // Payloads are registered in their own mod-bus event, which comes before common setup.
        FamiliarNetwork.register(event);
    }

    @SubscribeEvent
    public static void creative(final BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            // Both items go into the tab as prepared stacks built by FamiliarSignetItem rather
            // than as bare items.
            event.accept(FamiliarSignetItem.creativeEmpty());
            event.accept(FamiliarSignetItem.creativeFinished());
        }
        if (event.getTabKey().equals(CreativeModeTabs.FUNCTIONAL_BLOCKS)) {
            event.accept(wizardMarkerItem);
        }
    }

    /**
     * Restricting this nested class to the client dist means the renderer classes are only loaded
     * on clients.
     */
    @EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ClientRegistration {
        @SubscribeEvent
        public static void renderers(final EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(wizard(), WizardRenderer::new);
            event.registerEntityRenderer(moth(), MothRenderer::new);
            event.registerEntityRenderer(poisonOrb(), FamiliarPoisonOrbRenderer::new);
        }
    }
}
