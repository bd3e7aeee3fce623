/*
 * Base entity with an id and a uuid that is generated lazily. The first call to getUuid creates a
 * random UUID when none is set and keeps it, so later calls return the same value. getCode falls
 * back to the id.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

import android.text.TextUtils;

import java.util.UUID;

public abstract class BaseEntity implements Entity {
    protected String id;
    protected String uuid = null;

    protected BaseEntity() {
    }

    @Override
    public String getId() {
        return id;
    }

    public BaseEntity(BaseEntity other) {
        // Only the id is copied, so the copy generates its own uuid the first time it is asked for
        // one.
        this.id = other.id;
    }

    @Override
    public String getCode() {
        return getId();
    }

    public String joinWithNewline(String s1, String s2) {
        return s1 + "\n" + s2;
    }

    @Override
    public String getUuid() {
        // An empty string also counts as unset and is replaced by a random UUID.
        if (TextUtils.isEmpty(this.uuid)) {
            this.uuid = UUID.randomUUID().toString();
        }
        return this.uuid;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    public abstract Entity copy();
}
