// Stand-in for Minecraft 1.21.1's EntityType: the mobs the mod works with, written from its calls.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<Bee> BEE = register("bee", Bee::new, 0.7F, 0.6F, 0.3D);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6F, 1.95F, 0.23D);
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Skeleton::new, 0.6F, 1.99F, 0.25D);
    public static final EntityType<Spider> SPIDER = register("spider", Spider::new, 1.4F, 0.9F, 0.3D);
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper::new, 0.6F, 1.7F, 0.25D);
    public static final EntityType<ServerPlayer> PLAYER = register("player", ServerPlayer::new, 0.6F, 1.8F, 0.1D);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F, 0.0D);

    private final String id;
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final double movementSpeed;

    private EntityType(String id, EntityFactory<T> factory, float width, float height, double movementSpeed) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.movementSpeed = movementSpeed;
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityFactory<T> factory,
                                                             float width, float height, double speed) {
        EntityType<T> type = new EntityType<>("minecraft:" + path, factory, width, height, speed);
        BY_ID.put(type.id, type);
        return type;
    }

    /** "minecraft:zombie" or "zombie". */
    public static Optional<EntityType<?>> byString(String id) {
        return Optional.ofNullable(BY_ID.get(id.contains(":") ? id : "minecraft:" + id));
    }

    public T create(Level level) { return factory.create(this, level); }

    public float width() { return width; }
    public float height() { return height; }

    /** Blocks a tick at a speed modifier of 1. */
    public double movementSpeed() { return movementSpeed; }

    /**
     * Gives the id, such as minecraft:zombie, while Minecraft's EntityType prints its description
     * key, entity.minecraft.zombie.
     */
    @Override public String toString() { return id; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
