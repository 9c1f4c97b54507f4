package dalveza.esp.cli;

import org.apache.commons.chain.impl.ContextBase;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;

/**
 * The context of a command line run: the options of the arguments, parsed against the command map
 * (see {@link CommonsCLICommandDispatcher}). An option with a value is kept under its name with the
 * value (a String); a flag is kept under its name with {@code Boolean.TRUE}. Arguments that do not
 * parse are reported on the error stream and leave the context empty, so nothing runs.
 */
public class CommonsCLIContext extends ContextBase {

	private static final long serialVersionUID = 1L;

	private static final String FORCE_KEY = "force";

	public CommonsCLIContext(String[] args) {
		CommonsCLICommandDispatcher.Config config = CommonsCLICommandDispatcher.Config.load();
		CommandLine line;
		try {
			line = new DefaultParser().parse(config.options, args);
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			return;
		}
		for (Option option : line.getOptions()) {
			put(option.getOpt(), option.hasArg() ? option.getValue() : Boolean.TRUE);
		}
	}

	/**
	 * @return whether the -force flag was given
	 */
	public boolean force() {
		return containsKey(FORCE_KEY);
	}
}
