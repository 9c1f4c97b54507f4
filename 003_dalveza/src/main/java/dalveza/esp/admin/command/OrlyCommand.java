/*
 * Prints a small ASCII owl with a two-line exchange to stdout. It ignores the context and returns
 * false.
 */
package dalveza.esp.admin.command;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class OrlyCommand implements Command {
    @Override
    public boolean execute(Context context) throws Exception
    {
        System.out.println("\t ___");
        System.out.println("\t{o,o}");
        System.out.println("\t(__(|");
        System.out.println("\t-\"-\"-");
        System.out.println("\n\tO RLY?");
        System.out.println("\tYA RLY.");
        return false;
    }
}
