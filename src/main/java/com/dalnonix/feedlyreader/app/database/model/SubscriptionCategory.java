/*
 * Link row in subscription_category that pairs one subscription with one category; each foreign
 * field stores only the id of the row it points to.
 */
package com.dalnonix.feedlyreader.app.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "subscription_category")
public class SubscriptionCategory {

    /**
     * ORMLite needs this no-argument constructor to build rows from query results.
     */
    public SubscriptionCategory() {
    }

    public SubscriptionCategory(Subscription subscription, Category category) {
        this.subscription = subscription;
        this.category = category;
    }

    @DatabaseField(columnName = "subscription_id", foreign = true)
    public Subscription subscription;
    @DatabaseField(columnName = "category_id", foreign = true)
    public Category category;

}
