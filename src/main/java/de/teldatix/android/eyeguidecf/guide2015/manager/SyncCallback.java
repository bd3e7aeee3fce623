/*
 * Callbacks marking a sync's start and finish and each changed object's ID, type and operation.
 */
package de.teldatix.android.eyeguidecf.guide2015.manager;

public interface SyncCallback {

    void onObjectChanged(String objectId, Class objectType, Integer operation);

    void onSyncStarted();

    void onSyncFinished();
}
