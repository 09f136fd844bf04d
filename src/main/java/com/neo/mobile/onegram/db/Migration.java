/*
 * Realm migration that upgrades the YouTubeItem schema step by step: the version-1 step adds the
 * base columns and then bumps oldVersion so the version-2 step, which adds createDate and
 * viewCount, runs in the same call. Each column is added only when it is missing, so rerunning a
 * step never adds a duplicate column.
 */
package com.neo.mobile.onegram.db;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class Migration implements RealmMigration {

    /**
     * oldVersion 부터 newVersion 까지 순차적으로 처리한다.
     * 잘못된 방식을 사용하면 DB가 깨지는 결과가 발생한다.
     */
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        if (oldVersion == 1) {
            // The class is created if absent, so a database lacking YouTubeItem still ends up with
            // the full set of columns.
            RealmObjectSchema youTubeItemSchema = schema.get("YouTubeItem");
            if (youTubeItemSchema == null)
                youTubeItemSchema = schema.create("YouTubeItem");
            if (youTubeItemSchema != null) {
                if (!youTubeItemSchema.hasField("videoId"))
                    youTubeItemSchema.addField("videoId", String.class, FieldAttribute.PRIMARY_KEY);
                if (!youTubeItemSchema.hasField("title"))
                    youTubeItemSchema.addField("title", String.class);
                if (!youTubeItemSchema.hasField("thumbnail"))
                    youTubeItemSchema.addField("thumbnail", String.class);
                if (!youTubeItemSchema.hasField("channelTitle"))
                    youTubeItemSchema.addField("channelTitle", String.class);
                if (!youTubeItemSchema.hasField("rank"))
                    youTubeItemSchema.addField("rank", String.class);
                // date here, and viewCount in the next step, are REQUIRED because the model fields
                // are primitive long, which cannot hold null.
                if (!youTubeItemSchema.hasField("date"))
                    youTubeItemSchema.addField("date", Long.class, FieldAttribute.REQUIRED);

                oldVersion++;
            }
        }
        if (oldVersion == 2) {
            RealmObjectSchema youTubeItemSchema = schema.get("YouTubeItem");
            if (youTubeItemSchema == null)
                youTubeItemSchema = schema.create("YouTubeItem");
            if (youTubeItemSchema != null) {
                if (!youTubeItemSchema.hasField("createDate"))
                    youTubeItemSchema.addField("createDate", String.class);
                if (!youTubeItemSchema.hasField("viewCount"))
                    youTubeItemSchema.addField("viewCount", Long.class, FieldAttribute.REQUIRED);
            }
        }

    }
}
