// Part of the stand-in host (not Minecraft or NeoForge code): the client's start, world join and frames.
package standin;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RecipesUpdatedEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the game's client start does for the mod: {@link #create} makes the client, {@link #load} posts the client
 * registration events on the mod bus in NeoForge's order and then builds what they registered (entity model layers,
 * renderers, baked models, reload listeners). {@link #join} puts the client into a world, {@link #frame} draws one
 * frame. The launcher calls these; client setup ({@code FMLClientSetupEvent}) is the launcher's.
 */
public final class Client {
    private Client() {
    }

    /** Reload listeners the mod registered, run on every resource reload. */
    public static final List<PreparableReloadListener> RELOAD_LISTENERS = new ArrayList<>();

    public static Minecraft create(File gameDirectory) {
        return new Minecraft(gameDirectory);
    }

    /** Posts the client registration events and builds the client's renderers and models from them. */
    public static void load(IEventBus modBus, Minecraft minecraft) {
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
        RegisterClientReloadListenersEvent reload = modBus.post(new RegisterClientReloadListenersEvent());
        RELOAD_LISTENERS.addAll(reload.listeners);
        modBus.post(new RegisterColorHandlersEvent.Block(minecraft.getBlockColors()));
        modBus.post(new RegisterColorHandlersEvent.Item(minecraft.getItemColors(), minecraft.getBlockColors()));
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new RegisterClientTooltipComponentFactoriesEvent());
        modBus.post(new RegisterDimensionSpecialEffectsEvent());
        EntityRenderersEvent.RegisterLayerDefinitions layers = modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        layers.layers.forEach((location, supplier) -> minecraft.getEntityModels().roots.put(location, supplier.get()));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterShadersEvent(minecraft.getResourceManager()));
        reloadResources(modBus, minecraft);
    }

    /** Bakes the models (posting the model events) and rebuilds the renderers, then runs the reload listeners. */
    public static void reloadResources(IEventBus modBus, Minecraft minecraft) {
        ModelEvent.RegisterAdditional additional = modBus.post(new ModelEvent.RegisterAdditional());
        TextureAtlas blocks = minecraft.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        Map<ModelResourceLocation, BakedModel> models = new LinkedHashMap<>(JsonModels.bakeAll(blocks, additional.models,
                minecraft.getModelManager().getMissingModel()));
        modBus.post(new ModelEvent.ModifyBakingResult(models, (Material material) ->
                minecraft.getModelManager().getAtlas(material.atlasLocation()).getSprite(material.texture())));
        minecraft.getModelManager().setModels(models);
        modBus.post(new ModelEvent.BakingCompleted(minecraft.getModelManager(), models));
        var resources = minecraft.getResourceManager();
        minecraft.getEntityRenderDispatcher().onResourceManagerReload(resources);
        minecraft.getBlockEntityRenderDispatcher().onResourceManagerReload(resources);
        minecraft.blockEntityWithoutLevelRenderer.onResourceManagerReload(resources);
        for (PreparableReloadListener listener : RELOAD_LISTENERS) {
            if (listener instanceof ResourceManagerReloadListener simple) {
                simple.onResourceManagerReload(resources);
            }
        }
        minecraft.levelRenderer.allChanged();
    }

    /** Puts the client into a world: the server, level and player, then the login and recipe events. */
    public static void join(Minecraft minecraft, IntegratedServer server, ClientLevel level, LocalPlayer player) {
        minecraft.singleplayerServer = server;
        minecraft.player = player;
        minecraft.setLevel(level);
        player.connection = minecraft.connection;
        minecraft.mouseHandler.grabMouse();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(minecraft.gameMode, player));
        if (level.getRecipeManager() != null) {
            NeoForge.EVENT_BUS.post(new RecipesUpdatedEvent(level.getRecipeManager()));
        }
    }

    /** Leaves the world: the logout event, then no level, player or server. */
    public static void leave(Minecraft minecraft) {
        if (minecraft.player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.gameMode, minecraft.player));
        }
        minecraft.player = null;
        minecraft.connection = null;
        minecraft.gameMode = null;
        minecraft.singleplayerServer = null;
        minecraft.setLevel(null);
        minecraft.setScreen(null);
    }

    /** Draws one frame at a partial tick: the level, hands, GUI layers and open screen, with their events. */
    public static void frame(Minecraft minecraft, float partialTick) {
        minecraft.gameRenderer.render(new DeltaTracker.Fixed(partialTick), true);
    }
}
