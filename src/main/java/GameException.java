/**
 * A failure inside the game, naming the place where it happened and the exception behind it.
 */
class GameException extends Exception {
    private Exception cause;

    /**
     * GameException() constructor.
     */
    GameException(Exception cause, String where) {
        super(where + ": " + cause);
        this.cause = cause;
    }

    /**
     * printStackTrace() - Print this trace, then the trace of the exception behind it.
     */
    public void printStackTrace() {
        super.printStackTrace();
        cause.printStackTrace();
    }
}
