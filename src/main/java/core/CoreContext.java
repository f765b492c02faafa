package core;

/**
 * The context an OfferAction executes in. Nothing implements it yet.
 */
public interface CoreContext {
}
