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

        // Each step advances oldVersion, so a version-1 database also runs the step after it.
        if (oldVersion == 1) {
            // Each field is added only when it is absent, so a partly migrated schema does not
            // fail on duplicate fields.
            RealmObjectSchema personSchema = schema.get("YouTubeItem");
            // The class is created when absent, so older files without it still end up with the
            // full schema.
            if (personSchema == null)
                personSchema = schema.create("YouTubeItem");
            if (personSchema != null) {
                if (!personSchema.hasField("videoId"))
                    personSchema.addField("videoId", String.class, FieldAttribute.PRIMARY_KEY);
                if (!personSchema.hasField("title"))
                    personSchema.addField("title", String.class);
                if (!personSchema.hasField("thumbnail"))
                    personSchema.addField("thumbnail", String.class);
                if (!personSchema.hasField("channelTitle"))
                    personSchema.addField("channelTitle", String.class);
                if (!personSchema.hasField("rank"))
                    personSchema.addField("rank", String.class);
                if (!personSchema.hasField("date"))
                    personSchema.addField("date", Long.class, FieldAttribute.REQUIRED);

                oldVersion++;
            }
        }
        if (oldVersion == 2) {
            RealmObjectSchema personSchema = schema.get("YouTubeItem");
            if (personSchema == null)
                personSchema = schema.create("YouTubeItem");
            if (personSchema != null) {
                // Unlike the first step, this one leaves oldVersion unchanged, so it is the last
                // step run.
                if (!personSchema.hasField("createDate"))
                    personSchema.addField("createDate", String.class);
                if (!personSchema.hasField("viewCount"))
                    personSchema.addField("viewCount", Long.class, FieldAttribute.REQUIRED);
            }
        }

    }
}
