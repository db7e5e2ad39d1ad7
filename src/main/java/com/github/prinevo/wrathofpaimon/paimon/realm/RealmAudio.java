/*
 * Registers the realm's two sound events on the mod bus and plays them by id. play resolves the
 * sound from the registry at call time, so callers pass only the ResourceLocation constants.
 */
package com.github.prinevo.wrathofpaimon.paimon.realm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD)
public final class RealmAudio {
	public static final ResourceLocation SNAP = ResourceLocation.fromNamespaceAndPath("wrathofpaimon",
			"fallen_snap");
	public static final ResourceLocation VEIL = ResourceLocation.fromNamespaceAndPath("wrathofpaimon",
			"fallen_veil");

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.SOUND_EVENT, h -> {
			// Variable-range events make the audible distance grow with the volume passed to play.
			h.register(SNAP, SoundEvent.createVariableRangeEvent(SNAP));
			h.register(VEIL, SoundEvent.createVariableRangeEvent(VEIL));
		});
	}

	public static void play(ServerLevel level, BlockPos pos, ResourceLocation id, float volume) {
		SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(id);
		// An unregistered id is skipped silently rather than raising an error.
		if (sound != null) {
			// A null player sends the sound to every nearby player. It plays in the hostile
			// category at normal pitch.
			level.playSound(null, pos, sound, SoundSource.HOSTILE, volume, 1.0F);
		}
	}
}
