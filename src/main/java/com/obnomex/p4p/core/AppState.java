/*
 * Bundles the app configuration and the data objects delivered by P4PDataSource modules into one
 * state object, assembled through the nested Builder. withModules sorts each source's data into a
 * typed field by its dataClass and also keeps every source in a key-to-source map. mergeFrom then
 * fills any typed field that is still null from an earlier state. isReady combines the config's
 * blocked flag with each module's up-to-date check.
 */
package com.obnomex.p4p.core;

import app.magazine.group.AppConfig;
import app.magazine.group.EditionCatalog;
import app.magazine.group.IssuePositionList;
import app.magazine.group.PdfPlaces;
import app.magazine.group.PurchaseList;
import app.magazine.group.SubscriptionProductList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AppState {

    protected AppConfig config;
    protected PurchaseList preferences;
    protected IssuePositionList storage;
    protected PdfPlaces session;
    protected EditionCatalog network;
    protected SubscriptionProductList resources;
    /**
     * Every source passed to withModules, keyed by its key; isReady checks each entry.
     */
    protected Map<String, P4PDataSource> modules = new HashMap<>();
    /**
     * Wall-clock milliseconds at construction time.
     */
    protected long created;

    protected AppState() {
        // Requires App to be initialised before any state is built, failing with
        // NullPointerException otherwise.
        Objects.requireNonNull(App.getInstance());
        created = System.currentTimeMillis();
    }

    public EditionCatalog getNetwork() {
        return network;
    }

    public AppConfig getConfig() {
        return config;
    }

    public PdfPlaces getSession() {
        return session;
    }

    /**
     * Needs config to be set, because config.blocked is read first; with an unblocked config and
     * no modules, the state counts as ready.
     */
    public boolean isReady() {
        if (config.blocked) return false;
        for (P4PDataSource i : modules.values()) {
            if (!i.isUpToDate()) return false;
        }
        return true;
    }

    public long getCreatedAt() {
        return created;
    }


    public static class Builder {

        protected AppState product;

        public Builder() {
            product = new AppState();
        }

        /**
         * Returns the same instance the builder keeps filling, so later builder calls still change
         * the built state.
         */
        public AppState build() {
            return product;
        }

        /**
         * Copies only typed fields that are still null here; config, modules and created are never
         * taken from other. Called after withModules, it keeps the modules' data and only fills
         * gaps; called before, withModules overwrites what it copied.
         */
        public Builder mergeFrom(AppState other) {
            if (other == null) return this;
            if (product.session == null) product.session = other.session;
            if (product.preferences == null) product.preferences = other.preferences;
            if (product.storage == null) product.storage = other.storage;
            if (product.network == null) product.network = other.network;
            if (product.resources == null) product.resources = other.resources;
            return this;
        }

        public Builder withConfig(AppConfig p) {
            product.config = p;
            return this;
        }

        public Builder withModules(List<P4PDataSource> list) {
            for (int i = 0; i < list.size(); i++) {
                P4PDataSource item = list.get(i);
                // A later source with the same dataClass overwrites the earlier one's data, and a
                // duplicate key replaces the earlier map entry.
                if (item.dataClass.equals(PdfPlaces.class)) {
                    product.session = (PdfPlaces) item.data;
                }
                if (item.dataClass.equals(PurchaseList.class)) {
                    product.preferences = (PurchaseList) item.data;
                }
                if (item.dataClass.equals(IssuePositionList.class)) {
                    product.storage = (IssuePositionList) item.data;
                }
                if (item.dataClass.equals(EditionCatalog.class)) {
                    product.network = (EditionCatalog) item.data;
                }
                if (item.dataClass.equals(SubscriptionProductList.class)) {
                    product.resources = (SubscriptionProductList) item.data;
                }
                product.modules.put(item.key, item);
            }

            return this;
        }


    }
}
