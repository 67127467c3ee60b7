/*
 * Starts the fast init from cache: it marks the loader as fast, records the start time and log
 * label, then loads appData on the loader's executor, so the result arrives in AppLoader.onEvent.
 */
package app.loader;

import app.magazine.group.AppConfig;

class FastInitTask implements Runnable {

    final String initId;
    final AppLoader loader;

    FastInitTask(AppLoader loader, String initId) {
        this.loader = loader;
        this.initId = initId;
    }

    @Override
    public void run() {
        loader.fastInit = true;
        loader.startTime = System.currentTimeMillis();
        loader.initLog = new StringBuilder().append(initId).append(" done in ").toString();
        loader.appData.load(new AppConfig(), loader.getExecutor());
    }
}
