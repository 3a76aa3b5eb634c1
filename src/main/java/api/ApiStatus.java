package api;

/**
 * How the server answered a request: done, refused, or refused because what it names does not exist.
 */
public enum ApiStatus {
    SUCCESS, ERROR, NOT_FOUND
}
