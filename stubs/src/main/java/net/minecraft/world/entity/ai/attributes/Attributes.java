// Stand-in for the game's entity attributes the mod names.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    /**
     * Plain unregistered Attribute objects here, whereas the game's are registered
     * Holder<Attribute> entries.
     */
    public static final Attribute MAX_HEALTH = new Attribute("attribute.name.generic.max_health", 20, 1, 1024);
    public static final Attribute MOVEMENT_SPEED = new Attribute("attribute.name.generic.movement_speed", 0.7, 0, 1024);
    public static final Attribute FLYING_SPEED = new Attribute("attribute.name.generic.flying_speed", 0.4, 0, 1024);
    public static final Attribute ATTACK_DAMAGE = new Attribute("attribute.name.generic.attack_damage", 2, 0, 2048);
    public static final Attribute ATTACK_SPEED = new Attribute("attribute.name.generic.attack_speed", 4, 0, 1024);
    public static final Attribute ARMOR = new Attribute("attribute.name.generic.armor", 0, 0, 30);
    public static final Attribute ARMOR_TOUGHNESS = new Attribute("attribute.name.generic.armor_toughness", 0, 0, 20);
    public static final Attribute KNOCKBACK_RESISTANCE = new Attribute("attribute.name.generic.knockback_resistance", 0, 0, 1);
    public static final Attribute FOLLOW_RANGE = new Attribute("attribute.name.generic.follow_range", 32, 0, 2048);

    private Attributes() {
    }
}
