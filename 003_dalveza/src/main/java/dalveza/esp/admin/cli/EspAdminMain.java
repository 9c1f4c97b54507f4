/*
 * Command-line entry point: the static block points the dispatcher at the admin tool's command
 * configuration, then main hands the arguments over.
 */
package dalveza.esp.admin.cli;

import dalveza.esp.cli.CommonsCLICommandDispatcher;
import dalveza.esp.cli.CommonsCLIContext;

public class EspAdminMain {
  
  static {
     System.setProperty("estensis.esp.cli.config-file", "/dalveza/esp/admin/cli/esp-admin-cli-config.xml");
  }
  
  public static void main(String[] args) {
    CommonsCLIContext context = new CommonsCLIContext(args);
    CommonsCLICommandDispatcher dispatcher = new CommonsCLICommandDispatcher();
    try {
      dispatcher.dispatch(context);
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println("The tool encountered a serious problem.");
    }
  }
   
} // EspAdminMain
