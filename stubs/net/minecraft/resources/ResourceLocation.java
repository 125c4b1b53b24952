// Stand-in for the game's ResourceLocation: a namespace and a path, written ns:path, the
// namespace minecraft when none is given, equal by value.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation parse(String id) {
        int c = id.indexOf(':');
        // No character check here; the game rejects invalid ids.
        return c < 0 ? new ResourceLocation("minecraft", id) : new ResourceLocation(id.substring(0, c), id.substring(c + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
