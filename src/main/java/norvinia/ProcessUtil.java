package norvinia;

import java.io.IOException;

public class ProcessUtil {

	/**
	 * Starts the command without waiting for it. Its output is discarded, so it never blocks on a
	 * full pipe, and its input is closed.
	 */
	public static Process startCommand(String... command) {
		try {
			Process process = new ProcessBuilder(command)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD)
					.start();
			process.getOutputStream().close();
			return process;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
