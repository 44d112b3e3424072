// Stand-in for net.minecraft.world.InteractionResultHolder (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    /**
     * Public in this stub, while Minecraft keeps result and object private behind the getters.
     */
    public final InteractionResult result;
    public final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    public InteractionResult getResult() {
        return result;
    }

    public T getObject() {
        return object;
    }

    public static <T> InteractionResultHolder<T> success(T type) {
        return new InteractionResultHolder<>(InteractionResult.SUCCESS, type);
    }

    public static <T> InteractionResultHolder<T> consume(T type) {
        return new InteractionResultHolder<>(InteractionResult.CONSUME, type);
    }

    public static <T> InteractionResultHolder<T> pass(T type) {
        return new InteractionResultHolder<>(InteractionResult.PASS, type);
    }

    public static <T> InteractionResultHolder<T> fail(T type) {
        return new InteractionResultHolder<>(InteractionResult.FAIL, type);
    }

    public static <T> InteractionResultHolder<T> sidedSuccess(T object, boolean isClientSide) {
        return isClientSide ? success(object) : consume(object);
    }
}
