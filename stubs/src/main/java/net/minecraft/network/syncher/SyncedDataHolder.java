// Stand-in for net.minecraft.network.syncher.SyncedDataHolder (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);

    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
