// Stand-in: the driver's helper for running shell commands.
package Common;

import java.nio.charset.StandardCharsets;

public class ShellHelper {
    // Runs the command with sh -c; returns its stdout, or "" if it could not run.
    public static String RunShellCommandStdOut(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        } catch (Exception e) {
            return "";
        }
    }
}
