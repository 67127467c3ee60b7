/*
 * Application base class that supplies the app's own policy objects to the App framework. Each
 * create method builds a fresh instance of one policy class, such as the session store, loader,
 * bookmark store, cleanup, reader launcher, network, notification and push handlers. The framework
 * calls these factory hooks, and the returned objects are what calls such as
 * App.getInstance().getSessionStore() or getStatsManager() later reach. The class is abstract, so
 * a concrete subclass is the actual application.
 */
package com.obnomex.baseapp.base;

import app.cleanup.ObsoleteIssuesPolicy;
import app.cloud.CloudManager;
import app.cloud.CloudManagerFactory;
import app.access.PurchaseManager;
import app.bookmarks.BookmarkStore;
import app.loader.BaseAppLoader;
import app.push.action.NotificationRegistry;
import app.push2.PushMessageHandler;
import app.reader.ReaderLauncher;
import app.document.state.DocumentStateHolder;

import com.obnomex.baseapp.policy.ComponentPolicy;
import com.obnomex.baseapp.policy.DataLoadPolicy;
import com.obnomex.baseapp.policy.IssueClickPolicy;
import com.obnomex.baseapp.policy.IssueListPolicy;
import com.obnomex.baseapp.policy.LinkPolicy;
import com.obnomex.baseapp.policy.MPNetworkPolicy;
import com.obnomex.baseapp.policy.NotificationPolicy;
import com.obnomex.baseapp.policy.ObsoleteIssuePolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager2;
import com.obnomex.p4p.policies.network.NetworkPolicy;

public abstract class BaseApp extends App {

    @Override
    protected void initBookmarkCloud() {
        // The superclass setup runs first, and then the cloud manager factory is installed for
        // later CloudManager use.
        super.initBookmarkCloud();
        CloudManager.setFactory(new CloudManagerFactory());
    }

    @Override
    protected PurchaseManager createSessionStore() {
        // The session store is ComponentPolicy, which IssueClickPolicy and IssueListPolicy query
        // for purchases and access.
        return new ComponentPolicy();
    }

    @Override
    protected BaseAppLoader createAppStateProvider() {
        return new DataLoadPolicy();
    }

    @Override
    protected BookmarkStore createBookmarkStore() {
        return new CloudBookmarkManager2();
    }

    @Override
    public ObsoleteIssuesPolicy createTrackingHelper() {
        return new ObsoleteIssuePolicy();
    }

    @Override
    protected ReaderLauncher createTracker() {
        return new IssueClickPolicy();
    }

    @Override
    protected NetworkPolicy createNetworkPolicy() {
        return new MPNetworkPolicy();

    }

    @Override
    protected NotificationRegistry createNotificationConfig() {
        return new NotificationPolicy();
    }

    @Override
    protected PushMessageHandler createPushProvider() {
        return new LinkPolicy();

    }

    @Override
    protected DocumentStateHolder createStatsManager() {
        // IssueListPolicy is the state holder that ObsoleteIssuePolicy reads downloaded issues
        // from.
        return new IssueListPolicy();
    }
}
