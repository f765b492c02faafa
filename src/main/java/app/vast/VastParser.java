package app.vast;

/**
 * The VAST parser the SDK creates for each VAST response: load() fills it from a VAST document or
 * tag URL, following wrappers.
 */
public class VastParser extends VastAd {
}
