/*
 * Minimal entity that holds a name and a random UUID created at construction. That UUID serves as
 * its id, code and uuid, so two instances with the same name still differ in identity.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

import java.util.UUID;

public final class SimpleEntity implements Entity {
    final String name;
    final String uuid;

    public SimpleEntity(String name) {
        this.name = name;
        this.uuid = UUID.randomUUID().toString();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    @Override
    public String getId() {
        return this.uuid;
    }

    @Override
    public String getCode() {
        return this.uuid;
    }

    @Override
    public boolean isLocal() {
        return false;
    }
}
