package unnamed;

/** Thrown by ServerConnection.send when the request was stopped. */
public final class RequestCancelledException extends Exception {
}
