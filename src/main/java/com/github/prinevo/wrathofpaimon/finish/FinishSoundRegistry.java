/*
 * Adds sound events in the wrathofpaimon namespace, all with paths under the finish. prefix, to
 * the game's sound event registry when the mod bus fires its registration event. Each register
 * call in the lambda builds one id string twice: once as the registry key and once as the location
 * stored inside the SoundEvent, so the two always agree. No event is kept in a field, so other
 * code reaches these sounds through the registry by id. This registration must have run before any
 * such lookup.
 */
package com.github.prinevo.wrathofpaimon.finish;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Subscribes on the mod bus because RegisterEvent is fired there during startup; a handler on the
 * game bus would not receive it.
 */
@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD)
public final class FinishSoundRegistry {
    /**
     * Private constructor: the class only holds the static handler that the annotation picks up.
     */
    private FinishSoundRegistry() {}

    /**
     * RegisterEvent fires once per registry; passing Registries.SOUND_EVENT to event.register
     * makes the lambda run only for the sound event pass, so the other registries are left
     * untouched.
     */
    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, helper -> {
            // Variable range events have no fixed audible range; their range grows with the volume
            // they are played at, so louder calls carry farther. The key and the event's own
            // location are built from the same namespace and path, and changing one without the
            // other would register an event whose location no longer matches its id.
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.blade_draw"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.blade_draw")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.slash"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.slash")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.hit"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.hit")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.impact"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.impact")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.cast"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.cast")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.edict"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.edict")));
            // The client resolves each id to a sound definition of the same name in the
            // namespace's sounds.json, so a path added here needs a matching entry there to
            // produce any sound.
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.verdict"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.verdict")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.beam_charge"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.beam_charge")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.beam"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.beam")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.comet"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.comet")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.halo"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.halo")));
            // No entry depends on another, so lines can be added, removed or reordered freely, as
            // long as each path stays unique within the namespace, since a registry holds one
            // entry per key.
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.phantom"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.phantom")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.rush"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.rush")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.storm"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.storm")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.spear"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.spear")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.fire_cast"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.fire_cast")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.slam_charge"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.slam_charge")));
            // Paths are plain strings, so a typo is not caught at compile time; code that plays a
            // sound must spell the same path, such as finish.book_open, to find it.
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.book_open"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.book_open")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.book_hurt"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.book_hurt")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.book_lunge"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.book_lunge")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.book_death"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.book_death")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.book_flutter"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.book_flutter")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.moth_orb"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.moth_orb")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.moth_hurt"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.moth_hurt")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.moth_death"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.moth_death")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.moth_wings"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.moth_wings")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.mob_hurt"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.mob_hurt")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.mob_death"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.mob_death")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.dialogue"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.dialogue")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.forge_start"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.forge_start")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.forge_finish"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.forge_finish")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.item_use"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.item_use")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.teleport"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.teleport")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.soul"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.soul")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.summon"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.summon")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.rebirth"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.rebirth")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.bind"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.bind")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.mode"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.mode")));
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.unsummon"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.unsummon")));
            // Last of the forty entries; the lambda returns once all of them are registered.
            helper.register(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.affix"), SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish.affix")));
        });
    }
}
