package app.push;

public abstract class PushTask {

    /** Remaining attempts before the task is dropped. */
    protected int attempts = 1;

    public abstract boolean canRun();

    /**
     * False uses up an attempt; at the default of 1 there is no retry.
     */
    public abstract boolean execute();
}
