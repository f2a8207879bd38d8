package uk.co.privevel.pdv.ui.screens;

/**
 * The result of background work: empty on success, or the throwable that ended it.
 */
public class BackgroundReturn<T> {

    private Throwable throwable = null;

    public BackgroundReturn() {
    }

    /**
     * Passing null gives the same result as the no-argument constructor: success.
     */
    public BackgroundReturn(Throwable throwable) {
        this.throwable = throwable;
    }

    public boolean containsThrowable() {
        return throwable != null;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
