// Stand-in for net.neoforged.fml.event.lifecycle.ParallelDispatchEvent (FML): not the real class; only what tc4modern calls.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * A setup event whose listeners may queue work for the main thread. The queued work runs, in order, when the poster
 * calls {@link #runEnqueuedWork()} after the event has been posted.
 */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    public List<Runnable> enqueued = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        enqueued.add(() -> {
            try {
                work.run();
                future.complete(null);
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
                throw e;
            }
        });
        return future;
    }

    public <T> CompletableFuture<T> enqueueWork(java.util.function.Supplier<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        enqueued.add(() -> future.complete(work.get()));
        return future;
    }

    public void runEnqueuedWork() {
        List<Runnable> work = new ArrayList<>(enqueued);
        enqueued.clear();
        for (Runnable runnable : work) {
            runnable.run();
        }
    }
}
