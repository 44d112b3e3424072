// Part of the stand-in host (not Minecraft or NeoForge code): reads the mod's JSON block and item models into baked models.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads block and item models the way the game's model loader does, from {@code assets/<ns>/models}: parents,
 * texture variables, elements and their faces, display transforms, GUI light, item overrides, and block state files
 * ({@code variants} and {@code multipart}). The game's own base models that mods name as parents ({@code block/cube_all},
 * {@code item/generated}...) are built in, since the game's assets are not on the classpath. Each texture becomes a
 * sprite of the blocks atlas with its name; a missing texture or model is the missing one.
 */
public final class JsonModels {
    public final TextureAtlas atlas;
    public final Map<ResourceLocation, JsonObject> unbaked = new HashMap<>();
    public final Map<ResourceLocation, BakedModel> baked = new HashMap<>();
    public final BakedModel missingModel;

    public JsonModels(TextureAtlas atlas) {
        this.atlas = atlas;
        this.missingModel = missing(atlas);
    }

    /** Bakes every item's inventory model, every block state's model and the additional standalone models (the missing model where none loads). */
    public static Map<ModelResourceLocation, BakedModel> bakeAll(TextureAtlas atlas, Collection<ModelResourceLocation> additional,
            BakedModel missing) {
        JsonModels models = new JsonModels(atlas);
        Map<ModelResourceLocation, BakedModel> result = new LinkedHashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            BakedModel model = models.model(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath()));
            if (model == null && "minecraft".equals(id.getNamespace())) {
                model = models.vanillaItem(item, id);
            }
            // As in the game's baking, a top-level model that cannot be loaded is the missing model.
            result.put(ModelResourceLocation.inventory(id), model != null ? model : missing);
        }
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            JsonElement states = Resources.json("assets/" + id.getNamespace() + "/blockstates/" + id.getPath() + ".json");
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
                BakedModel model = states instanceof JsonObject object ? models.forState(object, location.variant())
                        : "minecraft".equals(id.getNamespace())
                                ? models.model(ResourceLocation.withDefaultNamespace("block/" + id.getPath())) : null;
                // For a game block with no block state file, this guesses a full cube textured
                // block/<path>; the game makes no such guess and reads the model named in its own
                // block state file.
                if (model == null && states == null && "minecraft".equals(id.getNamespace())) {
                    model = models.cubeAll(ResourceLocation.withDefaultNamespace("block/" + id.getPath()));
                }
                result.put(location, model != null ? model : missing);
            }
        }
        for (ModelResourceLocation location : additional) {
            BakedModel model = models.model(location.id());
            result.put(location, model != null ? model : missing);
        }
        return result;
    }

    // ---- block states ----

    /** The model for a variant string from a block state file; several applied parts are combined. */
    public BakedModel forState(JsonObject states, String variant) {
        Map<String, String> values = new HashMap<>();
        if (!variant.isEmpty()) {
            for (String pair : variant.split(",")) {
                int eq = pair.indexOf('=');
                values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (states.has("variants")) {
            for (Map.Entry<String, JsonElement> e : states.getAsJsonObject("variants").entrySet()) {
                if (matchesKey(e.getKey(), values)) {
                    // Only the first key that matches, in file order, is used, and the variant's
                    // "x", "y" and "uvlock" fields are never read. A rotated variant therefore
                    // shows unrotated here, whereas the game rotates the model.
                    return model(ResourceLocation.parse(firstModel(e.getValue())));
                }
            }
            return null;
        }
        if (states.has("multipart")) {
            List<BakedModel> parts = new ArrayList<>();
            for (JsonElement part : states.getAsJsonArray("multipart")) {
                JsonObject object = part.getAsJsonObject();
                if (!object.has("when") || matchesWhen(object.get("when").getAsJsonObject(), values)) {
                    BakedModel model = model(ResourceLocation.parse(firstModel(object.get("apply"))));
                    if (model != null) {
                        parts.add(model);
                    }
                }
            }
            return parts.isEmpty() ? null : parts.size() == 1 ? parts.get(0) : combine(parts);
        }
        return null;
    }

    private static String firstModel(JsonElement apply) {
        // From a list of weighted models only the first entry is taken. The game picks among all
        // of them by weight, varying by block position.
        JsonObject object = apply.isJsonArray() ? apply.getAsJsonArray().get(0).getAsJsonObject() : apply.getAsJsonObject();
        return object.get("model").getAsString();
    }

    private static boolean matchesKey(String key, Map<String, String> values) {
        if (key.isEmpty() || key.equals("normal")) {
            return true;
        }
        for (String pair : key.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0 || !pair.substring(eq + 1).equals(values.get(pair.substring(0, eq)))) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesWhen(JsonObject when, Map<String, String> values) {
        if (when.has("OR") || when.has("AND")) {
            boolean or = when.has("OR");
            for (JsonElement term : when.getAsJsonArray(or ? "OR" : "AND")) {
                boolean matches = matchesWhen(term.getAsJsonObject(), values);
                if (or && matches) {
                    return true;
                }
                if (!or && !matches) {
                    return false;
                }
            }
            return !or;
        }
        for (Map.Entry<String, JsonElement> e : when.entrySet()) {
            String want = e.getValue().getAsString();
            boolean negate = want.startsWith("!");
            boolean any = false;
            for (String option : (negate ? want.substring(1) : want).split("\\|")) {
                any |= option.equals(values.get(e.getKey()));
            }
            if (any == negate) {
                return false;
            }
        }
        return true;
    }

    private BakedModel combine(List<BakedModel> parts) {
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        List<BakedQuad> unculled = new ArrayList<>();
        // Multipart parts are merged once, with a fixed seed, into one quad set. The game keeps
        // the parts separate and asks each matching part for quads at render time.
        RandomSource random = RandomSource.create(42L);
        for (BakedModel part : parts) {
            for (Direction d : Direction.values()) {
                culled.computeIfAbsent(d, k -> new ArrayList<>()).addAll(part.getQuads(null, d, random));
            }
            unculled.addAll(part.getQuads(null, null, random));
        }
        BakedModel first = parts.get(0);
        return new Simple(culled, unculled, first.getParticleIcon(), first.getTransforms(), first.isGui3d(),
                first.useAmbientOcclusion(), false, first.usesBlockLight());
    }

    // ---- models ----

    /** The baked model with an id such as {@code tc4modern:block/crucible}; null when there is no such model. */
    public BakedModel model(ResourceLocation id) {
        if (baked.containsKey(id)) {
            return baked.get(id);
        }
        baked.put(id, null);
        JsonObject json = json(id);
        BakedModel model = json == null ? null : bake(id, json);
        baked.put(id, model);
        return model;
    }

    /** The model file, or the game's base model of that name, or null. */
    public JsonObject json(ResourceLocation id) {
        if (unbaked.containsKey(id)) {
            return unbaked.get(id);
        }
        JsonElement element = Resources.json("assets/" + id.getNamespace() + "/models/" + id.getPath() + ".json");
        JsonObject json = element instanceof JsonObject object ? object : builtin(id);
        unbaked.put(id, json);
        return json;
    }

    /** The chain from a model to its furthest parent (the model first). */
    private List<JsonObject> chain(JsonObject json) {
        List<JsonObject> chain = new ArrayList<>();
        JsonObject at = json;
        while (at != null && chain.size() < 32) {
            chain.add(at);
            if (!at.has("parent")) {
                break;
            }
            String parent = at.get("parent").getAsString();
            if (parent.startsWith("builtin/")) {
                JsonObject marker = new JsonObject();
                marker.addProperty("builtin", parent.substring("builtin/".length()));
                chain.add(marker);
                break;
            }
            at = json(ResourceLocation.parse(parent));
        }
        return chain;
    }

    private BakedModel bake(ResourceLocation id, JsonObject json) {
        List<JsonObject> chain = chain(json);
        Map<String, String> textures = new HashMap<>();
        for (int i = chain.size() - 1; i >= 0; i--) {
            if (chain.get(i).has("textures")) {
                chain.get(i).getAsJsonObject("textures").entrySet().forEach(e -> textures.put(e.getKey(), e.getValue().getAsString()));
            }
        }
        JsonArray elements = null;
        String guiLight = "side";
        boolean ambientOcclusion = true;
        boolean customRenderer = false;
        boolean generated = false;
        JsonArray overrides = null;
        for (JsonObject at : chain) {
            if (elements == null && at.has("elements")) {
                elements = at.getAsJsonArray("elements");
            }
            if (at.has("builtin")) {
                customRenderer |= at.get("builtin").getAsString().equals("entity");
                generated |= at.get("builtin").getAsString().equals("generated");
            }
            if (overrides == null && at.has("overrides")) {
                overrides = at.getAsJsonArray("overrides");
            }
        }
        for (int i = chain.size() - 1; i >= 0; i--) {
            if (chain.get(i).has("gui_light")) {
                guiLight = chain.get(i).get("gui_light").getAsString();
            }
            if (chain.get(i).has("ambientocclusion")) {
                ambientOcclusion = chain.get(i).get("ambientocclusion").getAsBoolean();
            }
        }
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            culled.put(d, new ArrayList<>());
        }
        List<BakedQuad> unculled = new ArrayList<>();
        if (generated && elements == null) {
            for (int layer = 0; textures.containsKey("layer" + layer); layer++) {
                TextureAtlasSprite sprite = sprite(textures, "#layer" + layer);
                // A generated item here is only two flat faces at z 7.5 and 8.5, each mapping the
                // whole sprite. The game also builds edge quads from the sprite's opaque pixels,
                // which gives the item its visible thickness.
                unculled.add(quad(new float[] {0, 0, 7.5F}, new float[] {16, 16, 8.5F}, Direction.SOUTH, sprite, layer, true));
                unculled.add(quad(new float[] {0, 0, 7.5F}, new float[] {16, 16, 8.5F}, Direction.NORTH, sprite, layer, true));
            }
        } else if (elements != null) {
            for (JsonElement element : elements) {
                JsonObject e = element.getAsJsonObject();
                // The element's "rotation" is not read, so rotated elements stay axis-aligned
                // here. For example, the two planes of block/cross are not turned 45 degrees about
                // the block centre as they are in the game.
                float[] from = vec(e.getAsJsonArray("from"));
                float[] to = vec(e.getAsJsonArray("to"));
                boolean shade = !e.has("shade") || e.get("shade").getAsBoolean();
                int light = light(e, 0);
                for (Map.Entry<String, JsonElement> face : e.getAsJsonObject("faces").entrySet()) {
                    Direction direction = Direction.byName(face.getKey());
                    JsonObject f = face.getValue().getAsJsonObject();
                    int tint = f.has("tintindex") ? f.get("tintindex").getAsInt() : -1;
                    // The face's "uv" and "rotation" are ignored, so every face maps the full
                    // sprite. The game honours explicit values, and without them takes the UVs
                    // from the element's extent on that face: a face 4 units wide uses a quarter
                    // of the sprite's width.
                    BakedQuad quad = quad(from, to, direction, sprite(textures, f.get("texture").getAsString()), tint, shade);
                    quad.getVertices()[6] = quad.getVertices()[14] = quad.getVertices()[22] = quad.getVertices()[30] = light(f, light);
                    if (f.has("cullface")) {
                        culled.get(Direction.byName(f.get("cullface").getAsString())).add(quad);
                    } else {
                        unculled.add(quad);
                    }
                }
            }
        }
        TextureAtlasSprite particle = textures.containsKey("particle") ? sprite(textures, "#particle")
                : textures.containsKey("layer0") ? sprite(textures, "#layer0") : atlas.getSprite(TextureAtlas.MISSING_TEXTURE);
        Simple model = new Simple(culled, unculled, particle, transforms(chain), !guiLight.equals("front"),
                ambientOcclusion, customRenderer, !guiLight.equals("front"));
        if (overrides != null) {
            for (JsonElement o : overrides) {
                JsonObject override = o.getAsJsonObject();
                Map<ResourceLocation, Float> predicate = new LinkedHashMap<>();
                override.getAsJsonObject("predicate").entrySet()
                        .forEach(p -> predicate.put(ResourceLocation.parse(p.getKey()), p.getValue().getAsFloat()));
                ResourceLocation target = ResourceLocation.parse(override.get("model").getAsString());
                model.overrides.add(new ItemOverride(predicate, target.equals(id) ? model : model(target)));
            }
        }
        return model;
    }

    /** A texture reference ({@code #name} or a sprite id) as a blocks-atlas sprite; unresolved is the missing sprite. */
    private TextureAtlasSprite sprite(Map<String, String> textures, String reference) {
        String value = reference;
        for (int i = 0; i < 16 && value != null && value.startsWith("#"); i++) {
            value = textures.get(value.substring(1));
        }
        return atlas.getSprite(value == null || value.startsWith("#") ? TextureAtlas.MISSING_TEXTURE : ResourceLocation.parse(value));
    }

    /** The packed light of NeoForge's {@code neoforge_data} ({@code block_light}, {@code sky_light}) on an element or face. */
    private static int light(JsonObject object, int fallback) {
        if (!object.has("neoforge_data")) {
            return fallback;
        }
        JsonObject data = object.getAsJsonObject("neoforge_data");
        int block = data.has("block_light") ? data.get("block_light").getAsInt() : fallback >> 4 & 0xF;
        int sky = data.has("sky_light") ? data.get("sky_light").getAsInt() : fallback >> 20 & 0xF;
        return block << 4 | sky << 20;
    }

    private static float[] vec(JsonArray array) {
        return new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    /** One face of a box (coordinates in 1/16 block) as a quad of four packed vertices. */
    private static BakedQuad quad(float[] from, float[] to, Direction face, TextureAtlasSprite sprite, int tint, boolean shade) {
        float[][] corners = switch (face) {
            case DOWN -> new float[][] {{from[0], from[1], to[2]}, {from[0], from[1], from[2]}, {to[0], from[1], from[2]}, {to[0], from[1], to[2]}};
            case UP -> new float[][] {{from[0], to[1], from[2]}, {from[0], to[1], to[2]}, {to[0], to[1], to[2]}, {to[0], to[1], from[2]}};
            case NORTH -> new float[][] {{to[0], to[1], from[2]}, {to[0], from[1], from[2]}, {from[0], from[1], from[2]}, {from[0], to[1], from[2]}};
            case SOUTH -> new float[][] {{from[0], to[1], to[2]}, {from[0], from[1], to[2]}, {to[0], from[1], to[2]}, {to[0], to[1], to[2]}};
            case WEST -> new float[][] {{from[0], to[1], from[2]}, {from[0], from[1], from[2]}, {from[0], from[1], to[2]}, {from[0], to[1], to[2]}};
            case EAST -> new float[][] {{to[0], to[1], to[2]}, {to[0], from[1], to[2]}, {to[0], from[1], from[2]}, {to[0], to[1], from[2]}};
        };
        float[][] uv = {{sprite.getU0(), sprite.getV0()}, {sprite.getU0(), sprite.getV1()}, {sprite.getU1(), sprite.getV1()},
            {sprite.getU1(), sprite.getV0()}};
        int[] vertices = new int[32];
        for (int i = 0; i < 4; i++) {
            vertices[i * 8] = Float.floatToRawIntBits(corners[i][0] / 16.0F);
            vertices[i * 8 + 1] = Float.floatToRawIntBits(corners[i][1] / 16.0F);
            vertices[i * 8 + 2] = Float.floatToRawIntBits(corners[i][2] / 16.0F);
            vertices[i * 8 + 3] = -1;
            vertices[i * 8 + 4] = Float.floatToRawIntBits(uv[i][0]);
            vertices[i * 8 + 5] = Float.floatToRawIntBits(uv[i][1]);
        }
        return new BakedQuad(vertices, tint, face, sprite, shade);
    }

    private static final String[] CONTEXTS = {"thirdperson_lefthand", "thirdperson_righthand", "firstperson_lefthand",
        "firstperson_righthand", "head", "gui", "ground", "fixed"};

    /** The display transforms, each context taken from the nearest model in the chain that sets it. */
    private static ItemTransforms transforms(List<JsonObject> chain) {
        ItemTransform[] result = new ItemTransform[CONTEXTS.length];
        for (int c = 0; c < CONTEXTS.length; c++) {
            for (JsonObject at : chain) {
                if (at.has("display") && at.getAsJsonObject("display").has(CONTEXTS[c])) {
                    result[c] = transform(at.getAsJsonObject("display").getAsJsonObject(CONTEXTS[c]));
                    break;
                }
            }
        }
        for (int c = 0; c < 4; c += 2) {
            if (result[c] == null) {
                result[c] = result[c + 1];
            }
        }
        for (int c = 0; c < result.length; c++) {
            if (result[c] == null) {
                result[c] = ItemTransform.NO_TRANSFORM;
            }
        }
        return new ItemTransforms(result[0], result[1], result[2], result[3], result[4], result[5], result[6], result[7]);
    }

    private static ItemTransform transform(JsonObject json) {
        Vector3f rotation = json.has("rotation") ? vector(json.getAsJsonArray("rotation")) : new Vector3f();
        Vector3f translation = json.has("translation") ? vector(json.getAsJsonArray("translation")).mul(0.0625F) : new Vector3f();
        translation.set(clamp(translation.x(), -5, 5), clamp(translation.y(), -5, 5), clamp(translation.z(), -5, 5));
        Vector3f scale = json.has("scale") ? vector(json.getAsJsonArray("scale")) : new Vector3f(1, 1, 1);
        scale.set(clamp(scale.x(), -4, 4), clamp(scale.y(), -4, 4), clamp(scale.z(), -4, 4));
        return new ItemTransform(rotation, translation, scale);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static Vector3f vector(JsonArray array) {
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    // ---- the game's own base models ----

    private static final Map<String, String> BUILTIN = Map.ofEntries(
            Map.entry("block/block", """
                    {"gui_light":"side","display":{"gui":{"rotation":[30,225,0],"scale":[0.625,0.625,0.625]},
                    "ground":{"translation":[0,3,0],"scale":[0.25,0.25,0.25]},"fixed":{"scale":[0.5,0.5,0.5]},
                    "thirdperson_righthand":{"rotation":[75,45,0],"translation":[0,2.5,0],"scale":[0.375,0.375,0.375]},
                    "firstperson_righthand":{"rotation":[0,45,0],"scale":[0.40,0.40,0.40]},
                    "firstperson_lefthand":{"rotation":[0,225,0],"scale":[0.40,0.40,0.40]}}}"""),
            Map.entry("block/cube", """
                    {"parent":"block/block","elements":[{"from":[0,0,0],"to":[16,16,16],"faces":{
                    "down":{"texture":"#down","cullface":"down"},"up":{"texture":"#up","cullface":"up"},
                    "north":{"texture":"#north","cullface":"north"},"south":{"texture":"#south","cullface":"south"},
                    "west":{"texture":"#west","cullface":"west"},"east":{"texture":"#east","cullface":"east"}}}]}"""),
            Map.entry("block/cube_all", """
                    {"parent":"block/cube","textures":{"particle":"#all","down":"#all","up":"#all","north":"#all",
                    "east":"#all","south":"#all","west":"#all"}}"""),
            Map.entry("block/leaves", """
                    {"parent":"block/cube_all"}"""),
            Map.entry("block/cube_column", """
                    {"parent":"block/cube","textures":{"particle":"#side","down":"#end","up":"#end","north":"#side",
                    "east":"#side","south":"#side","west":"#side"}}"""),
            Map.entry("block/cube_column_horizontal", """
                    {"parent":"block/cube","textures":{"particle":"#side","down":"#side","up":"#side","north":"#end",
                    "east":"#side","south":"#end","west":"#side"}}"""),
            Map.entry("block/cube_bottom_top", """
                    {"parent":"block/cube","textures":{"particle":"#side","down":"#bottom","up":"#top","north":"#side",
                    "east":"#side","south":"#side","west":"#side"}}"""),
            Map.entry("block/cube_top", """
                    {"parent":"block/cube","textures":{"particle":"#side","down":"#side","up":"#top","north":"#side",
                    "east":"#side","south":"#side","west":"#side"}}"""),
            Map.entry("block/orientable", """
                    {"parent":"block/cube","textures":{"particle":"#front","down":"#top","up":"#top","north":"#front",
                    "east":"#side","south":"#side","west":"#side"}}"""),
            Map.entry("block/cross", """
                    {"ambientocclusion":false,"textures":{"particle":"#cross"},"elements":[
                    {"from":[0.8,0,8],"to":[15.2,16,8],"shade":false,"faces":{"north":{"texture":"#cross"},"south":{"texture":"#cross"}}},
                    {"from":[8,0,0.8],"to":[8,16,15.2],"shade":false,"faces":{"west":{"texture":"#cross"},"east":{"texture":"#cross"}}}]}"""),
            Map.entry("block/tinted_cross", """
                    {"ambientocclusion":false,"textures":{"particle":"#cross"},"elements":[
                    {"from":[0.8,0,8],"to":[15.2,16,8],"shade":false,"faces":{"north":{"texture":"#cross","tintindex":0},"south":{"texture":"#cross","tintindex":0}}},
                    {"from":[8,0,0.8],"to":[8,16,15.2],"shade":false,"faces":{"west":{"texture":"#cross","tintindex":0},"east":{"texture":"#cross","tintindex":0}}}]}"""),
            Map.entry("block/thin_block", """
                    {"gui_light":"side","display":{"thirdperson_righthand":{"rotation":[75,45,0],"translation":[0,2.5,2],"scale":[0.375,0.375,0.375]},
                    "firstperson_righthand":{"rotation":[0,45,0],"scale":[0.40,0.40,0.40]},"firstperson_lefthand":{"rotation":[0,225,0],"scale":[0.40,0.40,0.40]}}}"""),
            Map.entry("item/generated", """
                    {"parent":"builtin/generated","gui_light":"front","display":{"ground":{"translation":[0,2,0],"scale":[0.5,0.5,0.5]},
                    "head":{"rotation":[0,180,0],"translation":[0,13,7],"scale":[1,1,1]},
                    "thirdperson_righthand":{"translation":[0,3,1],"scale":[0.55,0.55,0.55]},
                    "firstperson_righthand":{"rotation":[0,-90,25],"translation":[1.13,3.2,1.13],"scale":[0.68,0.68,0.68]},
                    "fixed":{"rotation":[0,180,0],"scale":[1,1,1]}}}"""),
            Map.entry("item/handheld", """
                    {"parent":"item/generated","display":{"thirdperson_righthand":{"rotation":[0,-90,55],"translation":[0,4.0,0.5],"scale":[0.85,0.85,0.85]},
                    "thirdperson_lefthand":{"rotation":[0,90,-55],"translation":[0,4.0,0.5],"scale":[0.85,0.85,0.85]},
                    "firstperson_righthand":{"rotation":[0,-90,25],"translation":[1.13,3.2,1.13],"scale":[0.68,0.68,0.68]},
                    "firstperson_lefthand":{"rotation":[0,90,-25],"translation":[1.13,3.2,1.13],"scale":[0.68,0.68,0.68]}}}"""),
            Map.entry("item/template_spawn_egg", """
                    {"parent":"item/generated","textures":{"layer0":"item/spawn_egg","layer1":"item/spawn_egg_overlay"}}"""));

    private static JsonObject builtin(ResourceLocation id) {
        if (!"minecraft".equals(id.getNamespace())) {
            return null;
        }
        // These base models are reduced versions of the game's. For example, block/leaves here
        // just reuses block/cube_all with no tintindex, while the game's leaves faces carry
        // tintindex 0 for biome colouring.
        String json = BUILTIN.get(id.getPath());
        return json == null ? null : JsonParser.parseString(json).getAsJsonObject();
    }

    /** A game item without its model file here: its block's cube for a block item, else a flat item with its sprite. */
    private BakedModel vanillaItem(Item item, ResourceLocation id) {
        JsonObject json = new JsonObject();
        JsonObject textures = new JsonObject();
        if (item instanceof BlockItem) {
            json.addProperty("parent", "minecraft:block/cube_all");
            textures.addProperty("all", "minecraft:block/" + id.getPath());
        } else {
            json.addProperty("parent", "minecraft:item/generated");
            textures.addProperty("layer0", "minecraft:item/" + id.getPath());
        }
        json.add("textures", textures);
        return bake(id, json);
    }

    private BakedModel cubeAll(ResourceLocation id) {
        JsonObject json = new JsonObject();
        json.addProperty("parent", "minecraft:block/cube_all");
        JsonObject textures = new JsonObject();
        textures.addProperty("all", id.toString());
        json.add("textures", textures);
        return bake(id, json);
    }

    /** The model shown for anything without one: a full cube with the missing texture. */
    public static BakedModel missing(TextureAtlas atlas) {
        TextureAtlasSprite sprite = atlas.getSprite(TextureAtlas.MISSING_TEXTURE);
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) {
            faces.put(d, List.of(quad(new float[] {0, 0, 0}, new float[] {16, 16, 16}, d, sprite, -1, true)));
        }
        return new Simple(faces, List.of(), sprite, ItemTransforms.NO_TRANSFORMS, true, true, false, true);
    }

    /** An item override: when every property is at least its value, the item shows another model. */
    public record ItemOverride(Map<ResourceLocation, Float> predicate, BakedModel model) {
    }

    /** A baked model: quads per culling face and unculled, a particle sprite, item transforms and overrides. */
    public static class Simple implements BakedModel {
        public final Map<Direction, List<BakedQuad>> culled;
        public final List<BakedQuad> unculled;
        public final TextureAtlasSprite particle;
        public final ItemTransforms transforms;
        public final boolean gui3d;
        public final boolean ambientOcclusion;
        public final boolean customRenderer;
        public final boolean blockLight;
        public final List<ItemOverride> overrides = new ArrayList<>();

        public Simple(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled, TextureAtlasSprite particle,
                ItemTransforms transforms, boolean gui3d, boolean ambientOcclusion, boolean customRenderer,
                boolean blockLight) {
            this.culled = culled;
            this.unculled = unculled;
            this.particle = particle;
            this.transforms = transforms;
            this.gui3d = gui3d;
            this.ambientOcclusion = ambientOcclusion;
            this.customRenderer = customRenderer;
            this.blockLight = blockLight;
        }

        /** The model an item stack shows: the last override whose properties all match, or this one. */
        public BakedModel resolve(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
            for (int i = overrides.size() - 1; i >= 0; i--) {
                ItemOverride override = overrides.get(i);
                boolean matches = true;
                for (Map.Entry<ResourceLocation, Float> e : override.predicate().entrySet()) {
                    ItemPropertyFunction property = ItemProperties.getProperty(stack, e.getKey());
                    float value = property == null ? Float.NEGATIVE_INFINITY : property.call(stack, level, entity, seed);
                    if (value < e.getValue()) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    return override.model() == null ? this : override.model();
                }
            }
            return this;
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random) {
            return direction == null ? unculled : culled.getOrDefault(direction, List.of());
        }

        @Override
        public boolean useAmbientOcclusion() {
            return ambientOcclusion;
        }

        @Override
        public boolean isGui3d() {
            return gui3d;
        }

        @Override
        public boolean usesBlockLight() {
            return blockLight;
        }

        @Override
        public boolean isCustomRenderer() {
            return customRenderer;
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return particle;
        }

        @Override
        public ItemTransforms getTransforms() {
            return transforms;
        }
    }
}
