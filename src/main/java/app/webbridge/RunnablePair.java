package app.webbridge;

// Forwards the two callbacks of the base class to two runnables: c0() runs the first, b0() the second.
public final class RunnablePair extends n3.b_2 {
    public final Runnable firstAction;
    public final Runnable secondAction;

    /**
     * Neither runnable is null-checked before it runs, so both must be non-null by the time a
     * callback fires.
     */
    public RunnablePair(Runnable first, Runnable second) {
        this.firstAction = first;
        this.secondAction = second;
    }

    @Override
    public final void b0() {
        secondAction.run();
    }

    @Override
    public final void c0() {
        firstAction.run();
    }
}
