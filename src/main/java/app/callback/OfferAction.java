/*
 * Abstract action with a fixed kind and order; each subclass defines what execute does with a
 * CoreContext.
 */
package app.callback;

import androidx.annotation.NonNull;

import core.CoreContext;

public abstract class OfferAction {
    public final int kind;
    public final int order;

    public OfferAction(int kind, int order) {
        this.kind = kind;
        this.order = order;
    }

    public abstract void execute(@NonNull CoreContext coreContext);
}
