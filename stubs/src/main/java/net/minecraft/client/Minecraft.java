// Stand-in for net.minecraft.client.Minecraft (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Function;

/**
 * The client: one per process ({@link #getInstance}). It holds the client level and player once a world is joined,
 * the open screen, options and key mappings, and the renderers. {@link #tick} does a client tick as the game does
 * (tasks, key bindings, screen, level, particles, the tick events); drawing goes through
 * {@link GameRenderer#render} and shows nothing.
 */
public class Minecraft {
    public static Minecraft instance;
    public final File gameDirectory;
    public final Thread gameThread = Thread.currentThread();
    public final Queue<Runnable> pendingRunnables = new ArrayDeque<>();
    public final Window window = new Window();
    public final RenderTarget mainRenderTarget;
    public final Options options;
    public final Font font = new Font();
    public final MouseHandler mouseHandler;
    public final ResourceManager resourceManager = new standin.ClientResources("assets");
    public final TextureManager textureManager = new TextureManager();
    public final ModelManager modelManager = new ModelManager(textureManager);
    public final BlockColors blockColors = new BlockColors();
    public final ItemColors itemColors = new ItemColors();
    public final EntityModelSet entityModels = new EntityModelSet();
    public final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager.getBlockModelShaper());
    public final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    public final BlockEntityWithoutLevelRenderer blockEntityWithoutLevelRenderer;
    public final ItemRenderer itemRenderer;
    public final EntityRenderDispatcher entityRenderDispatcher;
    public final RenderBuffers renderBuffers = new RenderBuffers();
    public final SoundManager soundManager = new SoundManager();
    public final ParticleEngine particleEngine;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Gui gui;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public ClientPacketListener connection;
    public IntegratedServer singleplayerServer;
    public Screen screen;
    public Overlay overlay;
    public Entity cameraEntity;
    public Entity crosshairPickEntity;
    public HitResult hitResult;
    public float partialTick;
    public boolean pause;
    public boolean windowActive = true;
    public volatile boolean running = true;
    public int rightClickDelay;
    public int missTime;
    public long clientTickCount;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory);
        this.mouseHandler = new MouseHandler(this);
        this.mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight()) {
        };
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font, () -> entityModels, () -> blockRenderer,
                this::getItemRenderer, this::getEntityRenderDispatcher);
        this.blockEntityWithoutLevelRenderer = new BlockEntityWithoutLevelRenderer(blockEntityRenderDispatcher, entityModels);
        this.itemRenderer = new ItemRenderer(this, textureManager, modelManager, itemColors, blockEntityWithoutLevelRenderer);
        this.entityRenderDispatcher = new EntityRenderDispatcher(itemRenderer, blockRenderer, font, options, entityModels);
        this.particleEngine = new ParticleEngine(null, textureManager);
        this.gameRenderer = new GameRenderer(this);
        this.gui = new Gui(this);
        resizeDisplay();
        setScreen(new TitleScreen());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public static boolean useFancyGraphics() {
        return instance.options.graphicsMode().get().getId() >= GraphicsStatus.FANCY.getId();
    }

    public static boolean useShaderTransparency() {
        // Skips Minecraft's check that turns this off in panoramic mode.
        return instance.options.graphicsMode().get().getId() >= GraphicsStatus.FABULOUS.getId();
    }

    /** Joins a level: the level, the player's connection and game mode, the particle engine and renderers follow. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        particleEngine.setLevel(level);
        entityRenderDispatcher.level = level;
        blockEntityRenderDispatcher.level = level;
        // Joining a level here also creates the packet listener and game mode when there is no
        // connection; in Minecraft both come from logging in over the network.
        if (level != null && connection == null) {
            this.connection = new ClientPacketListener(this);
            this.gameMode = new MultiPlayerGameMode(this, connection);
        }
        if (level != null && screen instanceof TitleScreen) {
            setScreen(null);
        }
    }

    /** Opens a screen (closing the old one); with none open and no level, the title screen. */
    public void setScreen(Screen newScreen) {
        if (screen != null && newScreen != screen) {
            screen.removed();
        }
        // No death screen: with no new screen and a level, Minecraft opens the death screen (or
        // respawns) when the player is dead, while this stub opens none.
        if (newScreen == null && level == null) {
            newScreen = new TitleScreen();
        }
        this.screen = newScreen;
        if (newScreen != null) {
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            newScreen.added();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            mouseHandler.grabMouse();
        }
        updatePause();
    }

    private void updatePause() {
        // Only a pause screen with a singleplayer server pauses here; Minecraft also pauses for a
        // pausing overlay and never while the world is open to LAN.
        this.pause = singleplayerServer != null && screen != null && screen.isPauseScreen();
    }

    /** Runs the task now on the client thread; from any other thread, at the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            synchronized (pendingRunnables) {
                pendingRunnables.add(task);
            }
        }
    }

    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (pendingRunnables) {
                task = pendingRunnables.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    /** One client tick. */
    public void tick() {
        runAllTasks();
        clientTickCount++;
        if (rightClickDelay > 0) {
            rightClickDelay--;
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        updatePause();
        gui.tick(pause);
        gameRenderer.pick(1.0F);
        if (!pause && level != null && gameMode != null) {
            gameMode.tick();
        }
        if (screen != null) {
            screen.tick();
        }
        if (overlay == null && screen == null && player != null) {
            handleKeybinds();
            if (missTime > 0) {
                missTime--;
            }
        }
        if (level != null && !pause) {
            level.tickEntities();
            level.tick(() -> true);
            particleEngine.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** What held and pressed keys do in game: open the inventory, attack, use. */
    public void handleKeybinds() {
        // Only hotbar slots, inventory, attack and use are handled; Minecraft's handler also
        // covers perspective, chat, commands, dropping, hand swapping and more.
        for (int i = 0; i < 9; i++) {
            if (options.keyHotbarSlots[i].consumeClick()) {
                player.getInventory().selected = i;
            }
        }
        while (options.keyInventory.consumeClick()) {
            setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(player));
        }
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) {
                gameMode.releaseUsingItem(player);
            }
            while (options.keyAttack.consumeClick()) {
            }
            while (options.keyUse.consumeClick()) {
            }
        } else {
            while (options.keyAttack.consumeClick()) {
                startAttack();
            }
            while (options.keyUse.consumeClick()) {
                startUseItem();
            }
        }
        if (options.keyUse.isDown() && rightClickDelay == 0 && !player.isUsingItem()) {
            startUseItem();
        }
        continueAttack(screen == null && options.keyAttack.isDown() && mouseHandler.isMouseGrabbed());
    }

    public boolean startAttack() {
        if (missTime > 0 || hitResult == null || player.isHandsBusy()) {
            return false;
        }
        boolean miss = false;
        switch (hitResult.getType()) {
            case ENTITY -> gameMode.attack(player, ((EntityHitResult) hitResult).getEntity());
            case BLOCK -> {
                BlockHitResult block = (BlockHitResult) hitResult;
                if (!level.getBlockState(block.getBlockPos()).isAir()) {
                    gameMode.startDestroyBlock(block.getBlockPos(), block.getDirection());
                } else {
                    miss = true;
                }
            }
            case MISS -> {
                miss = true;
                player.resetAttackStrengthTicker();
            }
        }
        player.swing(InteractionHand.MAIN_HAND);
        // A miss here starts the 10-tick delay only when hasInfiniteItems is true; Minecraft's
        // client starts it when the game mode has miss time, which creative lacks, and also on a
        // null hit result, which here returns with no delay.
        if (miss && gameMode.hasInfiniteItems()) {
            this.missTime = 10;
        }
        return miss;
    }

    public void startUseItem() {
        if (gameMode.isDestroying() || player.isHandsBusy()) {
            return;
        }
        this.rightClickDelay = 4;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (hitResult != null) {
                switch (hitResult.getType()) {
                    case ENTITY -> {
                        EntityHitResult entityHit = (EntityHitResult) hitResult;
                        InteractionResult result = gameMode.interactAt(player, entityHit.getEntity(), entityHit, hand);
                        if (!result.consumesAction()) {
                            result = gameMode.interact(player, entityHit.getEntity(), hand);
                        }
                        if (result.consumesAction()) {
                            player.swing(hand);
                            return;
                        }
                    }
                    case BLOCK -> {
                        BlockHitResult blockHit = (BlockHitResult) hitResult;
                        int count = stack.getCount();
                        InteractionResult result = gameMode.useItemOn(player, hand, blockHit);
                        if (result.consumesAction()) {
                            if (result.shouldSwing()) {
                                player.swing(hand);
                            }
                            return;
                        }
                        if (result == InteractionResult.FAIL) {
                            return;
                        }
                    }
                    default -> {
                    }
                }
            }
            if (!stack.isEmpty()) {
                InteractionResult result = gameMode.useItem(player, hand);
                if (result.consumesAction()) {
                    if (result.shouldSwing()) {
                        player.swing(hand);
                    }
                    return;
                }
            }
        }
    }

    public void continueAttack(boolean leftClick) {
        if (!leftClick) {
            this.missTime = 0;
        }
        if (missTime <= 0 && !player.isUsingItem()) {
            if (leftClick && hitResult != null && hitResult.getType() == HitResult.Type.BLOCK) {
                BlockHitResult block = (BlockHitResult) hitResult;
                if (!level.getBlockState(block.getBlockPos()).isAir()
                        && gameMode.continueDestroyBlock(block.getBlockPos(), block.getDirection())) {
                    // Minecraft's client also spawns block-hit particles on the struck face before
                    // this swing; this stub spawns none.
                    player.swing(InteractionHand.MAIN_HAND);
                }
            } else {
                gameMode.stopDestroyBlock();
            }
        }
    }

    /** Applies the GUI scale option to the window (0 picks the largest that fits 320×240) and re-lays the screen. */
    public void resizeDisplay() {
        int chosen = options.guiScale().get();
        int scale = 1;
        while (scale != chosen && scale < window.getWidth() && scale < window.getHeight()
                && window.getWidth() / (scale + 1) >= 320 && window.getHeight() / (scale + 1) >= 240) {
            scale++;
        }
        // No force-Unicode-font rounding: Minecraft raises an odd scale to the next even one when
        // that option is on.
        window.setGuiScale(scale);
        if (screen != null) {
            screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        mainRenderTarget.resize(window.getWidth(), window.getHeight(), false);
    }

    /** Asks the client to quit; whoever drives it stops when {@link #isRunning} turns false. */
    public void stop() {
        this.running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return pause;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public DeltaTracker getTimer() {
        // A new tracker frozen at the partialTick field on each call; Minecraft's timer advances
        // with real frame time.
        return new DeltaTracker.Fixed(partialTick);
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : connection;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        // Minecraft also outlines players for a spectator holding the spectator-outlines key; this
        // stub uses only the entity's own glowing state.
        return entity.isCurrentlyGlowing();
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        return modelManager.getAtlas(location)::getSprite;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }
}
