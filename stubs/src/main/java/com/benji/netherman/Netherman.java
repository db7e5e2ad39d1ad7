// Stand-in for the optional mod "netherman" (written from the bridges' look-ups): its entities, items and sounds.
package com.benji.netherman;

import java.util.List;

import com.benji.netherman.common.entity.AzazelEntity;
import com.benji.netherman.common.entity.AzazelHumanEntity;
import com.benji.netherman.common.entity.CultMonster;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@Mod(Netherman.MODID)
public final class Netherman {
    public static final String MODID = "netherman";
    private static final List<String> MONSTERS = List.of("guardian", "bell_guardian", "manipulator", "welcomer");
    private static final List<String> SOUNDS = List.of("stomp", "swing1", "fire_charge", "dodge", "azazel_damage1",
        "defence", "azazel_pray", "fireball", "azazel_phase");

    public Netherman(ModContainer container, IEventBus modBus) {
        modBus.addListener(RegisterEvent.class, Netherman::register);
        modBus.addListener(EntityAttributeCreationEvent.class, Netherman::attributes);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    private static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            helper.register(id("azazel"), EntityType.Builder.of(AzazelEntity::new, MobCategory.MONSTER).sized(1.4F, 2.6F).build("netherman:azazel"));
            helper.register(id("azazel_human"), EntityType.Builder.of(AzazelHumanEntity::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build("netherman:azazel_human"));
            MONSTERS.forEach(name -> helper.register(id(name), EntityType.Builder.of(CultMonster::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build("netherman:" + name)));
        });
        event.register(Registries.ITEM, helper -> {
            helper.register(id("quota"), new Item(new Item.Properties().stacksTo(1)));
            helper.register(id("manipulator_stick"), new Item(new Item.Properties().stacksTo(1)));
        });
        event.register(Registries.SOUND_EVENT, helper -> SOUNDS.forEach(name -> helper.register(id(name), SoundEvent.createVariableRangeEvent(id(name)))));
    }

    @SuppressWarnings("unchecked")
    private static void attributes(EntityAttributeCreationEvent event) {
        for (String name : List.of("azazel", "azazel_human", "guardian", "bell_guardian", "manipulator", "welcomer")) {
            EntityType<? extends CultMonster> type = (EntityType<? extends CultMonster>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(id(name));
            event.put(type, (name.startsWith("azazel") ? AzazelEntity.bossAttributes() : CultMonster.attributes()).build());
        }
    }
}
