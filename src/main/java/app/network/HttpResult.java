package app.network;

/**
 * What HttpClient hands its callback: the server's answer or the error that stopped the request.
 */
public abstract class HttpResult {

    public static class HttpSuccessResult extends HttpResult {
        public final Object value;

        public HttpSuccessResult(Object value) {
            this.value = value;
        }
    }

    public static class HttpErrorResult extends HttpResult {
        public final Throwable error;

        public HttpErrorResult(Throwable error) {
            this.error = error;
        }
    }
}
