/*
 * Common contract for loaded records, covering identity, code, uuid, display name and a local
 * flag.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

public interface Entity {
    String getId();

    String getCode();

    String getUuid();

    boolean isLocal();

    String getName();
}
