package unnamed;

import java.io.DataOutputStream;
import java.io.File;

/**
 * Toggles touchscreen hover by having a root shell write to a sysfs command file.
 */
public final class HoverProvider {

    public final File cmdFile = new File("/sys/class/sec/tsp/cmd");
    public final String[] enableCommands = new String[]{"echo \"hover_enable,1\">/sys/class/sec/tsp/cmd"};
    public final String[] disableCommands = new String[]{"echo \"hover_enable,0\">/sys/class/sec/tsp/cmd"};
    public boolean enabled = false;

    /**
     * Returns true once the commands are written to su. It waits for the process to end but does not
     * check its exit status. Each command goes on its own line, and exit ends the shell.
     */
    public static boolean runCommands(String[] commands) {
        try {
            StringBuilder cmdString = new StringBuilder();
            for(String command: commands)
                cmdString.append(command).append(";");

            Logger.log("MainActivity.HoverProvider: Executing commands " + cmdString + "...");
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream stream = new DataOutputStream(process.getOutputStream());
            for(String command: commands)
                stream.writeBytes(command + "\n");

            stream.writeBytes("exit\n");
            stream.flush();
            stream.close();
            process.waitFor();
            process.getInputStream().close();
            process.getErrorStream().close();
            process.destroy();
        } catch(Exception e) {
           Logger.error(e);
           return false;
        }
        return true;
    }
    public final void enable() {
        // Tries only when the command file exists, and does the work on a new thread.
        if(cmdFile.isFile()) {
            Logger.log("TSP Hovering is available. Trying to enable...");
            new Thread(new HoveringToggleTask(this, 1)).start();
        }
    }
}
