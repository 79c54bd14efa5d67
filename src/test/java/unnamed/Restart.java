package unnamed;

/** Test helper: the program started again after an exit; runs one check of a test class, then ends. */
public final class Restart {

    public static void main(String[] args) {
        try {
            // The midlet is started before the check runs; a failure anywhere gives exit code 1.
            MidletCase.startMidlet();
            // args[0] names the test class and args[1] a static method of it that takes no
            // arguments.
            Class.forName(args[0]).getDeclaredMethod(args[1]).invoke(null);
            System.exit(0);
        } catch (Throwable failure) {
            failure.printStackTrace();
            System.exit(1);
        }
    }
}
