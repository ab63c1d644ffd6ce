// Stand-in for Minecraft 1.21.1's BlockBehaviour, written from the mod's calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    /** What a block is made of, as far as the stand-in needs: air, and whether it collides. */
    public static class Properties {
        boolean air;
        boolean collision = true;

        public static Properties of() { return new Properties(); }

        public Properties air() { air = true; collision = false; return this; }

        public Properties noCollission() { collision = false; return this; }

        /**
         * Ignored here; Minecraft sets destroy time and explosion resistance from it.
         */
        public Properties strength(float strength) { return this; }

        public boolean isAir() { return air; }

        public boolean hasCollision() { return collision; }
    }
}
